/*
 * Lays out a flat list of contact items (contacts, the user's own profile and section separators)
 * as grid rows of at most mCols cells. generateLookupTable splits mContactItems into rows, each a
 * ContactListItemSetRef holding start and end indexes into that list, and records in mHeaders
 * which row positions start a new section and with what text. getView inflates or reuses a row
 * view, rebuilds it when the screen orientation has changed, and getContactsView fills each cell
 * from the cached Android contact, the cached Facebook friend or the profile, along with the
 * selection and capability-fetching state. mCols is counted from the children of the layout's cell
 * container, and generateLookupTable reads it, so the count must be set before the table is built.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactMyProfile;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListItemSetRef;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pt.vodafone.ephoneonenet.R;

public class GridContactsListAdapter extends AbstractSublistContactsListAdapter {

    /**
     * Maps a row position in mSectionLookupTable to the separator text shown above that row; the
     * key is the row index, not an index into mContactItems.
     */
    private Map<Integer, String> mHeaders;

    /**
     * Cells per row, taken from the child count of ll_contacts_container. It stays 0 if the layout
     * or container is missing; then inRowIndex in generateLookupTable is at least 1 when compared,
     * so rows break only at separators, and the cell loop in getContactsView runs zero times.
     */
    private int mCols;

    /**
     * Cell holder used when the list filter is from Android. getContactsView casts to it without
     * an instanceof check inside the Android branch, which relies on setRowViewHolder building
     * these for that filter.
     */
    static class ContactViewHolder extends BaseContactViewHolder {
        public TextView tvNumber;
        public ImageView ivRcseStatus;
        public ProgressBar ivFetchCapsStatus;
    }

    /**
     * In SURNAME_FIRST mode the two name fields are bound to swapped view ids, so
     * tvContactFirstName then refers to the surname view.
     */
    abstract static class BaseContactViewHolder {
        public View vContainer;
        public ImageView ivContactImage;
        public TextView tvContactFirstName;
        public TextView tvContactSurname;
    }

    /**
     * Facebook cells carry no number, RCS status or capability views, so code touching those views
     * checks for ContactViewHolder first.
     */
    static class FacebookFriendViewHolder extends BaseContactViewHolder {

    }

    /**
     * One per row view, stored as its tag. contactsViewHolder has one entry per child of
     * llContainer, in the same order as the cells.
     */
    static class RowViewHolder {
        public TextView tvSeparator;
        public LinearLayout llContainer;
        public BaseContactViewHolder[] contactsViewHolder;
        /**
         * Holds -1 until setRowViewHolder copies the page orientation; getView compares it with
         * the current orientation to detect a rotation.
         */
        public int orientation = -1;
    }

    /**
     * Class constructor
     * <p/>
     * Used to create a list of items by number of portraits
     *
     * @param contactListPage the instance of the page implementing this
     */
    public GridContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
        mTag = "GridContactsListAdapter";
        mHeaders = new TreeMap<>();

        // Counted once here; getView recounts whenever a reused row was built under another
        // orientation.
        setColsCount();
    }

    private void setColsCount() {
        // Reset first so a layout without the container leaves the count at 0 rather than a stale
        // value.
        mCols = 0;

        // Inflated without a parent only to count the cells; the view is then discarded.
        final View rowView = mInflater.inflate(getLayout(), null);
        if (rowView != null) {
            final ViewGroup layout = (ViewGroup) rowView.findViewById(R.id.ll_contacts_container);
            if (layout != null) {
                mCols = layout.getChildCount();
            }
        }
    }

    /**
     * Both layouts must contain ll_contacts_container whose direct children are the cells, since
     * setColsCount and setRowViewHolder both count those children.
     */
    private int getLayout() {
        return mContactListPage.getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS
                ? R.layout.contact_row_grid_settings : R.layout.contact_row_grid;
    }

    @Override
    protected void generateLookupTable() {
        // Start time for the duration written to the debug log at the end.
        final long init = System.currentTimeMillis();
        // Headers are keyed by row position, which changes whenever the items change, so all are
        // rebuilt.
        mHeaders.clear();

        // Rows are gathered here and published to mSectionLookupTable only once the whole pass is
        // done.
        List<BaseContactListItem> tmpList = new ArrayList<>();
        //line and previous section first index
        int inRowIndex = 0, lastStartSectionIndex = -1;
        // Example with mCols 3 and items S0 C1 C2 C3 C4 S5 C6: S0 sets header 0; C3 fills the row,
        // giving row 0 = (1,3); S5 closes row 1 = (4,5) and sets header 2; the pass after the loop
        // adds row 2 = (6,7).
        for (int i = 0; i < mContactItems.size(); i++) {
            // Counts items since the last boundary; reaching mCols means the current row is full.
            inRowIndex++;
            if (inRowIndex == mCols || mContactItems.get(i).getType() == ContactItemType.SEPARATOR
                    || mContactItems.get(i).getType() == ContactItemType.SEPARATOR_BLACKLIST) {
                inRowIndex = 0;

                // -1 means no boundary has been seen yet, so there is no open row to close. A
                // separator right after a full row closes no row, unless a header waits for one.
                if (lastStartSectionIndex != -1 && (lastStartSectionIndex < i || mHeaders.containsKey(tmpList.size())
                        || (mContactItems.get(i).getType() != ContactItemType.SEPARATOR
                        && mContactItems.get(i).getType() != ContactItemType.SEPARATOR_BLACKLIST))) {
                    // The end index is the boundary item. getContactsView shows that item when it
                    // is a contact, which closes a full row, and skips it when it is a separator.
                    // Two separators in a row yield an empty row (i, i) that only carries the
                    // first header.
                    tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, i));
                }

                if (mContactItems.size() > i) {
                    // The next row starts right after the boundary item.
                    lastStartSectionIndex = i + 1;
                } else {
                    lastStartSectionIndex = i;
                }

                // tmpList.size() is the position of the next row to be added, so the text appears
                // above the first row after the separator.
                if (mContactItems.get(i).getType() == ContactItemType.SEPARATOR) {
                    mHeaders.put(tmpList.size(),
                            ((ContactListSeparator) mContactItems.get(i)).getText());
                } else if (mContactItems.get(i).getType()
                        == ContactItemType.SEPARATOR_BLACKLIST) {
                    mHeaders.put(tmpList.size(),
                            ((ContactListSeparatorBlacklist) mContactItems.get(i)).getText());
                }
            }
        }

        // Closes a trailing partial row, or adds an empty row when the list ends with a separator
        // so its header is still shown.
        if (lastStartSectionIndex != -1
                && (lastStartSectionIndex < mContactItems.size() || mHeaders.containsKey(tmpList.size()))) {
            tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, mContactItems.size()));
        }

        mSectionLookupTable = new ArrayList<>(tmpList);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                "generateLookupTable: Lookup tablet generated in " + (System.currentTimeMillis()
                        - init) + " ms");
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        RowViewHolder rowViewHolder;

        // A view is reused only when it already carries a RowViewHolder; views whose binding
        // returned early have no tag and are inflated again.
        if (convertView != null && convertView.getTag() != null) {
            rowViewHolder = (RowViewHolder) convertView.getTag();
            // The layout may hold a different number of cells in another orientation, so the
            // column count is recounted, the adapter is told its data changed and a new row view
            // replaces the old one.
            if (rowViewHolder.orientation != mContactListPage.mOrientation) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                        "getView: Orientation changed. Contact list will be redrawn");
                setColsCount();
                notifyDataSetChanged();
                convertView = mInflater.inflate(getLayout(), parent, false);
                rowViewHolder = setRowViewHolder(convertView);
            }
        } else {
            convertView = mInflater.inflate(getLayout(), parent, false);
            rowViewHolder = setRowViewHolder(convertView);
        }

        // Binding also sets the holder as the view's tag.
        getContactsView(position, convertView, rowViewHolder);

        return convertView;
    }

    private void getContactsView(final int position, final View convertView, RowViewHolder rowViewHolder) {
        // A position past the table means the table is behind the data; the adapter is notified
        // and the view is returned without being bound.
        if (position >= mSectionLookupTable.size()) {
            notifyDataSetChanged();
        } else {
            if (mHeaders.containsKey(position)) {
                rowViewHolder.tvSeparator.setVisibility(View.VISIBLE);
                rowViewHolder.tvSeparator.setText(mHeaders.get(position));
            } else {
                rowViewHolder.tvSeparator.setVisibility(View.GONE);
            }

            final ContactListItemSetRef item = (ContactListItemSetRef) mSectionLookupTable
                    .get(position);
            // i walks the item indexes this row could hold, and j is the cell index. Cells beyond
            // the holder array are skipped, which matters if mCols and the inflated layout
            // disagree.
            for (int i = item.getStartIndex(), j = 0; i < item.getStartIndex() + mCols; i++) {
                if (rowViewHolder.contactsViewHolder.length > j) {
                    // The end index is included only when that item is a contact. Example: row
                    // (1,3) with C3 shows items 1, 2 and 3; row (4,5) with a separator at 5 shows
                    // only item 4.
                    if (i < item.getEndIndex() || (i == item.getEndIndex()
                            && mContactItems.size() > item.getEndIndex()
                            && (mContactItems.get(item.getEndIndex()).getType()
                            == ContactItemType.CONTACT
                            || mContactItems.get(item.getEndIndex()).getType()
                            == ContactItemType.BLACKLIST_CONTACT
                            || mContactItems.get(item.getEndIndex()).getType()
                            == ContactItemType.CONTACT_SINGLE_NUMBER))) {
                        rowViewHolder.contactsViewHolder[j].vContainer.setVisibility(View.VISIBLE);

                        String firstName = null;
                        String surname = null;

                        switch (mContactItems.get(i).getType()) {
                            case CONTACT:
                            case CONTACT_SINGLE_NUMBER:
                            case BLACKLIST_CONTACT:
                                final ContactListContact contactItem = (ContactListContact) mContactItems
                                        .get(i);
                                // The list filter decides the source of the data and matches the
                                // holder type chosen in setRowViewHolder.
                                if (mContactListPage.getListFilter().fromAndroid()) {
                                    final Contact contact = ContactUtils
                                            .getCachedContact(contactItem);
                                    // Returning here leaves the remaining cells with their earlier
                                    // contents and skips setting the tag at the end of this
                                    // method.
                                    if (!isValidViewObj(contact)) {
                                        return;
                                    }

                                    firstName = contact.getFirstName();
                                    surname = contact.getSurname();

                                    // Only show rcse status icon if status display is enabled
                                    if (mDisplayRcsStatus && rowViewHolder.contactsViewHolder[j]
                                            instanceof ContactViewHolder) {
                                        int visibility = contact.isRcs() ? View.VISIBLE : View.GONE;
                                        ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                .ivRcseStatus.setVisibility(visibility);
                                    }

                                    if (mPhotosAvailable) {
                                        loadContactPhoto(
                                                rowViewHolder.contactsViewHolder[j].ivContactImage,
                                                contact);
                                    }

                                    // Only single-number items show their number; for others the
                                    // view is hidden, so a recycled cell does not keep an old
                                    // number.
                                    if (contactItem.getType()
                                            == ContactItemType.CONTACT_SINGLE_NUMBER) {
                                        final String number = ((ContactListContactSingleNumber) contactItem)
                                                .getNumber();

                                        ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                .tvNumber.setText(number);
                                        ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                .tvNumber.setVisibility(View.VISIBLE);
                                    } else {
                                        ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                .tvNumber.setVisibility(View.GONE);
                                    }
                                } else if (mContactListPage.getListFilter().fromFacebook()) {
                                    // Facebook items are looked up by their contact id in the
                                    // friend cache.
                                    final FacebookFriend friend = FacebookManager.getInstance()
                                            .getCachedFriendById(contactItem.getContactId());
                                    if (!isValidViewObj(friend)) {
                                        return;
                                    }

                                    firstName = friend.getFirstName();
                                    surname = friend.getSurname();

                                    if (mPhotosAvailable) {
                                        loadFacebookPhoto(
                                                rowViewHolder.contactsViewHolder[j].ivContactImage,
                                                friend);
                                    }
                                }

                                // The listener captures the final contactItem, so each rebind
                                // replaces it with one for the item now shown.
                                rowViewHolder.contactsViewHolder[j].vContainer.setOnClickListener(
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mContactListPage
                                                        .onItemClickForGrid(contactItem);
                                            }
                                        });

                                rowViewHolder.contactsViewHolder[j].tvContactFirstName
                                        .setText(firstName);

                                // An empty or null surname hides its view instead of showing a
                                // blank line.
                                if (TextUtils.isEmpty(surname)) {
                                    rowViewHolder.contactsViewHolder[j].tvContactSurname
                                            .setVisibility(View.GONE);
                                } else {
                                    rowViewHolder.contactsViewHolder[j].tvContactSurname
                                            .setVisibility(View.VISIBLE);

                                    // In SURNAME_FIRST mode this view is the first-name view (see
                                    // setContactViewHolder), so the cell reads as surname followed
                                    // by a comma, then the first name.
                                    if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                                        rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                .setText(surname);
                                    } else {
                                        rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                .setText(surname + ",");
                                    }
                                }

                                // Highlight the selection in multiple selection mode
                                if (mIsMultipleSelector) {
                                    // In multiple selection mode hide the fetching caps indicator
                                    if (rowViewHolder.contactsViewHolder[j] instanceof ContactViewHolder) {
                                        ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                .ivFetchCapsStatus.setVisibility(View.GONE);
                                    }

                                    // Stays false for items that are not single-number items,
                                    // since only those are checked for an ongoing capability
                                    // fetch.
                                    boolean fetchingCaps = false;
                                    final boolean selected;
                                    if (contactItem.getType()
                                            == ContactItemType.CONTACT_SINGLE_NUMBER) {
                                        final String number = ((ContactListContactSingleNumber) contactItem)
                                                .getNumber();
                                        selected = mContactListPage.isNumberSelected(number);
                                    } else {
                                        selected = mContactListPage
                                                .isContactSelected(contactItem.getContactId());
                                    }

                                    // When the item is selected these stay as set: selected and
                                    // not pressed. Otherwise both are overwritten below.
                                    rowViewHolder.contactsViewHolder[j].vContainer
                                            .setSelected(selected);
                                    rowViewHolder.contactsViewHolder[j].vContainer
                                            .setPressed(!selected);

                                    // When not selected, highlight the item while its caps are being fetched
                                    if (!selected) {
                                        if (contactItem.getType()
                                                == ContactItemType.CONTACT_SINGLE_NUMBER) {
                                            final String number = ((ContactListContactSingleNumber) contactItem)
                                                    .getNumber();
                                            fetchingCaps = mContactListPage
                                                    .isNumberFetchingCaps(number);
                                        }

                                        // Unselected cells are highlighted only while a fetch
                                        // runs; for example, an unselected item with several
                                        // numbers ends up neither selected nor pressed.
                                        rowViewHolder.contactsViewHolder[j].vContainer.setSelected(fetchingCaps);
                                        rowViewHolder.contactsViewHolder[j].vContainer.setPressed(fetchingCaps);

                                        if (rowViewHolder.contactsViewHolder[j]
                                                instanceof ContactViewHolder) {
                                            // Show image when fetching caps is ongoing
                                            int visibility = fetchingCaps ? View.VISIBLE : View.GONE;
                                            ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                    .ivFetchCapsStatus.setVisibility(visibility);

                                            // The progress indicator takes the place of the RCS
                                            // status icon while it is shown.
                                            if (visibility == View.VISIBLE) {
                                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[j])
                                                        .ivRcseStatus.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                } else if (mContactListPage.getListMode()
                                        == ContactsListMode.INVITE_FRIENDS
                                        && mContactListPage.getInviteMode()
                                        == InviteFriendsMode.EMAIL) {
                                    // In e-mail invite mode the selection depends on the contact's e-mails
                                    final Contact contact = ContactManager.getInstance()
                                            .getCachedContactById(contactItem.getContactId());

                                    final boolean selected = mContactListPage
                                            .isEmailSelected(contact.getId(),
                                                    contact.getEmailValues());
                                    rowViewHolder.contactsViewHolder[j].vContainer
                                            .setSelected(selected);
                                }
                                break;
                            // Profile items take their names from the list item itself, not from a
                            // contact cache.
                            case MY_PROFILE:
                                final ContactListContactMyProfile contactItemMyProfile = (ContactListContactMyProfile) mContactItems
                                        .get(i);

                                firstName = contactItemMyProfile.getFirstName();
                                surname = contactItemMyProfile.getSurname();

                                if (mPhotosAvailable) {
                                    final Bitmap photo = MyProfileManager.getInstance().getProfile()
                                            .getPhoto();
                                    // With no profile photo, a placeholder image is loaded through
                                    // ContactUtils.
                                    if (photo == null) {
                                        ContactUtils.loadVolatilePhoto(
                                                rowViewHolder.contactsViewHolder[j].ivContactImage);
                                    } else {
                                        rowViewHolder.contactsViewHolder[j].ivContactImage
                                                .setImageBitmap(photo);
                                    }
                                }

                                rowViewHolder.contactsViewHolder[j].vContainer.setOnClickListener(
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mContactListPage.onItemClickForGrid(
                                                        contactItemMyProfile);
                                            }
                                        });

                                rowViewHolder.contactsViewHolder[j].tvContactFirstName
                                        .setText(firstName);

                                // In FIRST_NAME_FIRST mode the surname view is shown even when the
                                // surname is empty; view modes other than these two leave it
                                // unchanged.
                                if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                                    rowViewHolder.contactsViewHolder[j].tvContactSurname
                                            .setVisibility(View.VISIBLE);
                                    rowViewHolder.contactsViewHolder[j].tvContactSurname
                                            .setText(surname);
                                } else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                                    if (TextUtils.isEmpty(surname)) {
                                        rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                .setVisibility(View.GONE);
                                    } else {
                                        // Shows the view only if it was not already visible, since
                                        // a recycled cell may have hidden it.
                                        if (rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                .getVisibility() != View.VISIBLE) {
                                            rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                    .setVisibility(View.VISIBLE);
                                        }
                                        rowViewHolder.contactsViewHolder[j].tvContactSurname
                                                .setText(surname + ",");
                                    }
                                }
                                break;
                        }
                    } else {
                        // Cells past the row's end are hidden, for example the third cell of a
                        // last row holding two items.
                        rowViewHolder.contactsViewHolder[j].vContainer.setVisibility(View.GONE);
                    }
                    j++;
                }
            }

            // The row itself takes no clicks; only the cells have listeners.
            convertView.setOnClickListener(null);
            // Stored only after a full bind, so getView can reuse this holder next time.
            convertView.setTag(rowViewHolder);
        }
    }

    /**
     * Records the current orientation so getView can later tell whether the row must be rebuilt.
     */
    private RowViewHolder setRowViewHolder(View convertView) {
        final RowViewHolder itemViewHolder = new RowViewHolder();
        itemViewHolder.orientation = mContactListPage.mOrientation;
        itemViewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_separator);
        itemViewHolder.llContainer = (LinearLayout) convertView
                .findViewById(R.id.ll_contacts_container);
        itemViewHolder.llContainer.setOnClickListener(null);
        // Only the Android and Facebook filters get a cell holder array.
        if (mContactListPage.getListFilter().fromAndroid()) {
            itemViewHolder.contactsViewHolder = setContactViewHolder(itemViewHolder.llContainer);
        } else if (mContactListPage.getListFilter().fromFacebook()) {
            itemViewHolder.contactsViewHolder = setFriendsViewHolder(itemViewHolder.llContainer);
        }
        return itemViewHolder;
    }

    /**
     * Builds one holder per container child, in child order, matching the j index used in
     * getContactsView.
     */
    private ContactViewHolder[] setContactViewHolder(ViewGroup container) {
        final ContactViewHolder[] contactViewHolder = new ContactViewHolder[container
                .getChildCount()];

        for (int i = 0; i < container.getChildCount(); i++) {
            View parent = container.getChildAt(i);
            contactViewHolder[i] = new ContactViewHolder();
            contactViewHolder[i].vContainer = parent.findViewById(R.id.ll_contact_row_list_item);
            contactViewHolder[i].ivContactImage = (ImageView) parent.findViewById(R.id.iv_contact_picture);
            contactViewHolder[i].ivRcseStatus = (ImageView) parent.findViewById(R.id.iv_contact_rcse_status);
            contactViewHolder[i].ivFetchCapsStatus = (ProgressBar) parent.findViewById(R.id.iv_contact_fetching_caps);

            // The two name fields are bound to swapped view ids per view mode, so the binding code
            // always writes the first name to tvContactFirstName; in any other mode both stay
            // null.
            if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_first_name);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_surname);
            } else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_surname);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_first_name);
            }
            // The number view is looked up for every cell; getContactsView decides whether it is
            // shown.
            contactViewHolder[i].tvNumber = (TextView) parent.findViewById(R.id.tv_contact_number);
        }
        return contactViewHolder;
    }

    /**
     * Same as setContactViewHolder, but without the number, RCS status and capability views.
     */
    private FacebookFriendViewHolder[] setFriendsViewHolder(ViewGroup container) {
        final FacebookFriendViewHolder[] contactViewHolder = new FacebookFriendViewHolder[container
                .getChildCount()];

        for (int i = 0; i < container.getChildCount(); i++) {
            View parent = container.getChildAt(i);
            contactViewHolder[i] = new FacebookFriendViewHolder();
            contactViewHolder[i].vContainer = parent.findViewById(R.id.ll_contact_row_list_item);
            contactViewHolder[i].ivContactImage = (ImageView) parent.findViewById(R.id.iv_contact_picture);

            if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_first_name);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_surname);
            } else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_surname);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_first_name);
            }
        }

        return contactViewHolder;
    }

    @Override
    protected boolean isContactVisible(Set<Long> contactIds) {
        return true;
    }
}
