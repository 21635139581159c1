/*
 * Lays out a flat list of contact items as a grid of rows. generateLookupTable groups
 * mContactItems into rows of at most mCols cells, each stored as a ContactListItemSetRef of start
 * and end indices. It also records each separator's text in mHeaders, keyed by the position of the
 * row that follows it. getView recycles or inflates a row view, and getContactsView fills each
 * cell from the items its row reference spans, binding names, photos, click handlers and selection
 * state. The column count is read from the row layout and recomputed when a recycled row was built
 * for another orientation.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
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

/**
 * Grid variant of the sublist adapter: each adapter position is one row of several contact cells,
 * optionally topped by a section header.
 */
public class PhoneGridContactsListAdapter extends AbstractSublistContactsListAdapter
{
    /**
     * Cells per row, taken from the number of children in the row layout's contact container. It
     * stays 0 if inflation fails; then rows close only at separators and getContactsView draws no
     * cells.
     */
    private int mCols;
    /**
     * Maps a row position in mSectionLookupTable to the separator text shown above that row; rows
     * without a key show no header.
     */
    private Map<Integer, String> mHeaders = new TreeMap<>();

    public PhoneGridContactsListAdapter(ContactsListFragment contactsListPage)
    {
        super(contactsListPage);

        mTag = "PhoneGridContactsListAdapter";
        mHeaders = new TreeMap<>();

        setColsCount();
    }

    /**
     * Derives mCols by inflating a throwaway row of the current layout and counting the cell views
     * in its container. The count must match what setContactViewHolder and setFriendsViewHolder
     * later build from a real row.
     */
    private void setColsCount()
    {
        mCols = 0;
        // Inflated with no parent only to count children; the view itself is discarded.
        View row = mInflater.inflate(getLayout(), null);
        if (row == null)
        {
            return;
        }

        ViewGroup holder = (ViewGroup) row.findViewById(R.id.ll_phone_contacts_container);
        if (holder != null)
        {
            mCols = holder.getChildCount();
        }
    }

    /**
     * Blocked-contacts management uses its own row layout, which may hold a different number of
     * cells, so every inflate and the column count go through this choice.
     */
    private int getLayout()
    {
        return (mContactListPage.getListMode() == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS) ? R.layout.contact_row_grid_settings
                                                                                                          : R.layout.phone_contact_row_grid;
    }

    /**
     * Rebuilds the row table from mContactItems. With mCols 3 and items [S_A, c1, c2, c3, c4, S_B,
     * c5], it produces refs (1,3), (4,5) and (6,7) with headers {0: A, 2: B}. The end index is the
     * item that closed the row, which is drawn only when it is a contact.
     */
    @Override
    protected void generateLookupTable()
    {
        long init = System.currentTimeMillis();

        mHeaders.clear();
        List<BaseContactListItem> tmpList = new ArrayList<>();
        // lastStartSectionIndex is the first item index of the row being filled, -1 until the
        // first row closes. inRowIndex counts items since the last close, including the closing
        // separator.
        int lastStartSectionIndex = -1, inRowIndex = 0;

        // Create a list of contact group references (reference to a section - separator and row of contacts)
        for (int i = 0; i < mContactItems.size(); i++)
        {
            inRowIndex++;
            // A row closes when it reaches mCols items or when a separator is met. A separator
            // always starts a fresh section, even if the current row is only partly filled.
            if (inRowIndex == mCols || mContactItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR
                    || mContactItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)
            {
                inRowIndex = 0;
                // A row is only added when it has items, is a full contact row, or would otherwise
                // leave a pending header without a row. For [S_A, S_B, c1], the second separator
                // adds the empty ref (1,1) so header A at row 0 still gets a row to show on.
                if (lastStartSectionIndex != -1 && (lastStartSectionIndex < i || mHeaders.containsKey(tmpList.size())
                        || (mContactItems.get(i).getType() != BaseContactListItem.ContactItemType.SEPARATOR
                        && mContactItems.get(i).getType() != BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)))
                {
                    tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, i));
                }
                if (mContactItems.size() > i)
                {
                    // The next row begins just after the item that closed this one; for a full row
                    // that item is the last cell already drawn via the end-index rule.
                    lastStartSectionIndex = i + 1;
                }
                else
                {
                    lastStartSectionIndex = i;
                }
                // Keyed by tmpList.size(), so the header attaches to the next row added, not to
                // any row already in the list.
                if (mContactItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR)
                {
                    mHeaders.put(tmpList.size(), ((ContactListSeparator) mContactItems.get(i)).getText());
                }
                else if (mContactItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST)
                {
                    mHeaders.put(tmpList.size(),
                                 ((ContactListSeparatorBlacklist) mContactItems.get(i)).getText());
                }
            }
        }
        // Flushes the items after the last close, and also emits an empty row when the list ends
        // with a separator whose header still needs a row.
        if (lastStartSectionIndex != -1
                && (lastStartSectionIndex < mContactItems.size() || mHeaders.containsKey(tmpList.size())))
        {
            tmpList.add(new ContactListItemSetRef(lastStartSectionIndex, mContactItems.size()));
        }

        // Swaps in the finished table in one assignment, so readers never see a partly built list.
        mSectionLookupTable = new ArrayList<>(tmpList);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                             "generateLookupTable: Lookup tablet generated in " + (System.currentTimeMillis() - init) + " ms");
    }

    /**
     * Returns one grid row. It reuses convertView only if it carries a RowViewHolder built for the
     * current orientation; otherwise it inflates a new row so cell counts match mCols.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        RowViewHolder rowViewHolder;

        // Recycle ViewHolder's items
        if (convertView == null || convertView.getTag() == null)
        {
            // A view without a tag was never fully bound, so it is rebuilt rather than trusted.
            convertView = mInflater.inflate(getLayout(), parent, false);
            rowViewHolder = setRowViewHolder(convertView);
        }
        else
        {
            rowViewHolder = (RowViewHolder) convertView.getTag();

            //check orientation
            if (rowViewHolder.orientation != mContactListPage.mOrientation)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,
                                     "getView: Orientation changed. Contact list will be redrawn");

                // The column count must be refreshed before the table is rebuilt and the new row
                // inflated; otherwise rows would be grouped for the old cell count.
                setColsCount();
                // Forces the lookup table and every visible row to be regenerated with the new
                // mCols.
                notifyDataSetChanged();

                convertView = mInflater.inflate(getLayout(), parent, false);
                rowViewHolder = setRowViewHolder(convertView);
            }
        }

        getContactsView(position, convertView, rowViewHolder);

        return convertView;
    }

    /**
     * Binds row `position`: it shows or hides the header, then walks up to mCols cells starting at
     * the row's start index. Each cell is filled from its item or hidden when it falls outside the
     * row.
     */
    private void getContactsView(final int position, View convertView, RowViewHolder rowViewHolder)
    {
        // The list may ask for a row that a shorter, newly generated table no longer has; the
        // adapter refreshes instead of reading past the end, leaving this view unbound.
        if (position >= mSectionLookupTable.size())
        {
            notifyDataSetChanged();
            return;
        }

        // Separator
        if (mHeaders.containsKey(position))
        {
            // Header text comes from the separator recorded for this row position during table
            // generation.
            rowViewHolder.tvSeparator.setVisibility(View.VISIBLE);
            rowViewHolder.tvSeparator.setText(mHeaders.get(position));
        }
        else
        {
            rowViewHolder.tvSeparator.setVisibility(View.GONE);
        }

        // Contacts
        ContactListItemSetRef item = (ContactListItemSetRef) mSectionLookupTable.get(position);

        // Index into the row's cell holders, advanced once per slot whether the cell is shown or
        // hidden.
        int viewIndex = 0;

        // Always visits mCols item indices; cells past the row's real items are hidden below so
        // recycled rows don't keep old contacts.
        for (int i = item.getStartIndex(); i < item.getStartIndex() + mCols; i++)
        {
            // A row inflated with fewer cells than mCols stops here instead of overrunning the
            // holder array.
            if (rowViewHolder.contactsViewHolder.length <= viewIndex)
            {
                break;
            }

            // Items before the end index are drawn. The end index itself is drawn only if it is a
            // contact, i.e. the row closed by being full. In ref (4,5) from the example, index 5
            // is separator S_B, so only c4 is shown and the other two cells are hidden.
            if (i < item.getEndIndex()
                    || (i == item.getEndIndex() && mContactItems.size() > item.getEndIndex() &&
                    (mContactItems.get(item.getEndIndex()).getType() == BaseContactListItem.ContactItemType.CONTACT
                            || mContactItems.get(item.getEndIndex()).getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT
                            || mContactItems.get(item.getEndIndex()).getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER)))
            {
                rowViewHolder.contactsViewHolder[viewIndex].vContainer.setVisibility(View.VISIBLE);

                // Filled per item type and then written into the name views; they stay null for
                // types the switch ignores.
                String firstName = null, surname = null;
                switch (mContactItems.get(i).getType())
                {
                    case MY_PROFILE:
                        final ContactListContactMyProfile contactItemMyProfile = (ContactListContactMyProfile) mContactItems.get(
                                i);

                        firstName = contactItemMyProfile.getFirstName();
                        surname = contactItemMyProfile.getSurname();

                        // When the profile has no stored photo, the volatile placeholder path is
                        // used instead of leaving the recycled image in place.
                        if (mPhotosAvailable)
                        {
                            Bitmap photo = MyProfileManager.getInstance().getProfile().getPhoto();
                            if (photo == null)
                            {
                                ContactUtils.loadVolatilePhoto(rowViewHolder.contactsViewHolder[viewIndex].ivContactImage);
                            }
                            else
                            {
                                rowViewHolder.contactsViewHolder[viewIndex].ivContactImage.setImageBitmap(photo);
                            }
                        }

                        rowViewHolder.contactsViewHolder[viewIndex].vContainer.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        mContactListPage.onItemClickForGrid(contactItemMyProfile);
                                    }
                                });

                        rowViewHolder.contactsViewHolder[viewIndex].tvContactFirstName.setText(firstName);
                        // In SURNAME_FIRST the holder's first-name and surname fields point at
                        // swapped views (see setContactViewHolder), so the first name lands in the
                        // surname view and the surname plus comma lands in the first-name view.
                        if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
                        {
                            rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setVisibility(View.VISIBLE);
                            rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setText(surname);
                        }
                        else if (mContactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
                        {
                            if (TextUtils.isEmpty(surname))
                            {
                                rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setVisibility(View.GONE);
                            }
                            else
                            {
                                // Visibility is only changed when needed, since this cell may have
                                // been hidden by a previous bind.
                                if (rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.getVisibility() != View.VISIBLE)
                                {
                                    rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setVisibility(View.VISIBLE);
                                }
                                rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setText(new StringBuilder(
                                        surname).append(",")
                                                                                                                       .toString());
                            }
                        }
                        break;
                    case CONTACT:
                    case CONTACT_SINGLE_NUMBER:
                    case BLACKLIST_CONTACT:
                        // All three contact types share ContactListContact, so one path binds
                        // them. They differ only in the number line and in how selection is
                        // checked.
                        final ContactListContact contactItem = (ContactListContact) mContactItems.get(i);

                        // The data source depends on the page's filter. Android contacts are
                        // looked up in the contact cache and Facebook friends in the friend cache,
                        // both by the item's contact reference.
                        if (mContactListPage.getListFilter().fromAndroid())
                        {
                            Contact contact = ContactUtils.getCachedContact(contactItem);
                            // If the cached entry is not valid for display, binding of the whole
                            // row stops here; later cells and the row tag are left as they were.
                            if (!isValidViewObj(contact))
                            {
                                return;
                            }

                            /// Set elements for ContactListFilter #fromAndroid
                            firstName = contact.getFirstName();
                            surname = contact.getSurname();

                            // RCS status only exists on ContactViewHolder, so the check guards
                            // against rows built with Facebook holders.
                            if (mDisplayRcsStatus && rowViewHolder.contactsViewHolder[viewIndex] instanceof ContactViewHolder)
                            {
                                int rcseVisibility = contact.isRcs() ? View.VISIBLE : View.GONE;
                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).ivRcseStatus.setVisibility(
                                        rcseVisibility);
                            }

                            if (mPhotosAvailable)
                            {
                                loadContactPhoto(rowViewHolder.contactsViewHolder[viewIndex].ivContactImage, contact);
                            }

                            // Single-number items show the number they stand for. The cast relies
                            // on Android-filter rows having been built with ContactViewHolder by
                            // setRowViewHolder.
                            if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER)
                            {
                                String number = ((ContactListContactSingleNumber) contactItem).getNumber();

                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).tvNumber.setText(
                                        number);
                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).tvNumber.setVisibility(
                                        View.VISIBLE);
                            }
                            else if (rowViewHolder.contactsViewHolder[viewIndex] instanceof ContactViewHolder)
                            {
                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).tvNumber.setVisibility(
                                        View.GONE);
                            }
                        }
                        else if (mContactListPage.getListFilter().fromFacebook())
                        {
                            FacebookFriend friend = FacebookManager.getInstance()
                                                                   .getCachedFriendById(contactItem.getContactId());
                            if (!isValidViewObj(friend))
                            {
                                return;
                            }

                            /// Set elements for ContactListFilter #fromFacebook
                            firstName = friend.getFirstName();
                            surname = friend.getSurname();

                            if (mPhotosAvailable)
                            {
                                loadFacebookPhoto(rowViewHolder.contactsViewHolder[viewIndex].ivContactImage, friend);
                            }
                        }

                        rowViewHolder.contactsViewHolder[viewIndex].vContainer.setOnClickListener(
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        mContactListPage.onItemClickForGrid(contactItem);
                                    }
                                });

                        rowViewHolder.contactsViewHolder[viewIndex].tvContactFirstName.setText(firstName);
                        // An empty surname hides its view, so the cell does not keep a stale name
                        // or show a lone comma.
                        if (TextUtils.isEmpty(surname))
                        {
                            rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setVisibility(View.GONE);
                        }
                        else
                        {
                            rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setVisibility(View.VISIBLE);
                            if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
                            {
                                rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setText(surname);
                            }
                            else
                            {
                                rowViewHolder.contactsViewHolder[viewIndex].tvContactSurname.setText(new StringBuilder(
                                        surname).append(",").toString());
                            }
                        }

                        // In single-select mode, only email invites mark cells as selected, via
                        // the contact's email values; the caps and selection logic below is
                        // skipped.
                        if (!mIsMultipleSelector)
                        {

                            if (mContactListPage.getListMode() == ContactValues.ContactsListMode.INVITE_FRIENDS
                                    && mContactListPage.getInviteMode() == ContactValues.InviteFriendsMode.EMAIL)
                            {
                                Contact contact = ContactManager.getInstance().getCachedContactById(contactItem.getContactId());
                                boolean isSelected = mContactListPage.isEmailSelected(contact.getId(),
                                                                                      contact.getEmailValues());
                                rowViewHolder.contactsViewHolder[viewIndex].vContainer.setSelected(isSelected);
                            }
                            break;
                        }
                        // The fetching indicator is cleared first and only turned back on below
                        // for an unselected number that is still fetching capabilities.
                        if (rowViewHolder.contactsViewHolder[viewIndex] instanceof ContactViewHolder)
                        {
                            ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).ivFetchCapsStatus.setVisibility(
                                    View.GONE);
                        }
                        // Single-number items are selected by number, others by contact id. The
                        // final state is then: selected → selected, not pressed; unselected and
                        // fetching → selected and pressed; unselected, not fetching → neither.
                        boolean isSelected;
                        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER)
                        {
                            String number = ((ContactListContactSingleNumber) contactItem).getNumber();
                            isSelected = mContactListPage.isNumberSelected(number);
                        }
                        else
                        {
                            isSelected = mContactListPage.isContactSelected(contactItem.getContactId());
                        }

                        rowViewHolder.contactsViewHolder[viewIndex].vContainer.setSelected(isSelected);
                        rowViewHolder.contactsViewHolder[viewIndex].vContainer.setPressed(!isSelected);

                        // When single number update caps
                        if (!isSelected)
                        {
                            boolean isFetchingCaps = false;

                            if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER)
                            {
                                String number = ((ContactListContactSingleNumber) contactItem).getNumber();
                                isFetchingCaps = mContactListPage.isNumberFetchingCaps(number);
                            }

                            // Overrides the states set just above: an unselected cell is
                            // highlighted only while its capabilities are being fetched.
                            rowViewHolder.contactsViewHolder[viewIndex].vContainer.setSelected(isFetchingCaps);
                            rowViewHolder.contactsViewHolder[viewIndex].vContainer.setPressed(isFetchingCaps);

                            if (rowViewHolder.contactsViewHolder[viewIndex] instanceof ContactViewHolder)
                            {
                                int fetchCapsVisibility = isFetchingCaps ? View.VISIBLE : View.GONE;
                                ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).ivFetchCapsStatus.setVisibility(
                                        fetchCapsVisibility);

                                // While the progress indicator shows, the RCS icon is hidden so
                                // the two do not overlap.
                                if (fetchCapsVisibility == View.VISIBLE)
                                {
                                    ((ContactViewHolder) rowViewHolder.contactsViewHolder[viewIndex]).ivRcseStatus.setVisibility(
                                            View.GONE);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // Slots past the row's items are hidden rather than removed, keeping the row's
                // cell layout fixed.
                rowViewHolder.contactsViewHolder[viewIndex].vContainer.setVisibility(View.GONE);
            }
            viewIndex++;
        }

        // Cancel click event of fragment parent
        convertView.setOnClickListener(null);

        // Stores the holder so getView can reuse this row and compare its orientation later.
        convertView.setTag(rowViewHolder);
    }

    /**
     * Builds the holder for a freshly inflated row. The cell holder type is chosen by the page's
     * list filter, and the current orientation is recorded so getView can detect rotation.
     */
    private RowViewHolder setRowViewHolder(View convertView)
    {
        RowViewHolder itemViewHolder = new RowViewHolder();
        // Captured at creation; a mismatch with the page's orientation later marks the view as
        // unusable.
        itemViewHolder.orientation = mContactListPage.mOrientation;
        itemViewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_separator);
        itemViewHolder.llContainer = (LinearLayout) convertView.findViewById(R.id.ll_phone_contacts_container);
        // Cancel click event of fragment parent
        itemViewHolder.llContainer.setOnClickListener(null);

        // Cell holders are created only for the Android and Facebook filters; getContactsView
        // binds using the same filter test.
        if (mContactListPage.getListFilter().fromAndroid())
        {
            itemViewHolder.contactsViewHolder = setContactViewHolder(itemViewHolder.llContainer);
        }
        else if (mContactListPage.getListFilter().fromFacebook())
        {
            itemViewHolder.contactsViewHolder = setFriendsViewHolder(itemViewHolder.llContainer);
        }

        return itemViewHolder;
    }

    /**
     * Creates one holder per child of the cell container, so the array length matches that row's
     * layout.
     */
    private ContactViewHolder[] setContactViewHolder(ViewGroup container)
    {
        ContactViewHolder[] contactViewHolder = new ContactViewHolder[container.getChildCount()];

        for (int i = 0; i < container.getChildCount(); i++)
        {
            View parent = container.getChildAt(i);
            contactViewHolder[i] = new ContactViewHolder();
            contactViewHolder[i].vContainer = parent.findViewById(R.id.ll_contact_row_list_item);
            contactViewHolder[i].ivContactImage = (ImageView) parent.findViewById(R.id.iv_contact_picture);
            contactViewHolder[i].ivRcseStatus = (ImageView) parent.findViewById(R.id.iv_contact_rcse_status);
            contactViewHolder[i].ivFetchCapsStatus = (ProgressBar) parent.findViewById(R.id.iv_contact_fetching_caps);

            // For SURNAME_FIRST the two name fields are bound to swapped view ids. Binding code
            // can always write the leading name into tvContactFirstName and the trailing one into
            // tvContactSurname.
            if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
            {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_first_name);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_surname);
            }
            else if (mContactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
            {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_surname);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_first_name);
            }
            contactViewHolder[i].tvNumber = (TextView) parent.findViewById(R.id.tv_contact_number);
        }

        return contactViewHolder;
    }

    /**
     * Same as setContactViewHolder but without RCS, caps and number views, which Facebook cells do
     * not use.
     */
    private FacebookFriendViewHolder[] setFriendsViewHolder(ViewGroup container)
    {
        FacebookFriendViewHolder[] contactViewHolder = new FacebookFriendViewHolder[container.getChildCount()];

        for (int i = 0; i < container.getChildCount(); i++)
        {
            View parent = container.getChildAt(i);
            contactViewHolder[i] = new FacebookFriendViewHolder();
            contactViewHolder[i].vContainer = parent.findViewById(R.id.ll_contact_row_list_item);
            contactViewHolder[i].ivContactImage = (ImageView) parent.findViewById(R.id.iv_contact_picture);

            if (mContactsViewMode == ContactValues.ContactsViewMode.FIRST_NAME_FIRST)
            {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_first_name);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_surname);
            }
            else if (mContactsViewMode == ContactValues.ContactsViewMode.SURNAME_FIRST)
            {
                contactViewHolder[i].tvContactFirstName = (TextView) parent.findViewById(R.id.tv_contact_surname);
                contactViewHolder[i].tvContactSurname = (TextView) parent.findViewById(R.id.tv_contact_first_name);
            }
        }

        return contactViewHolder;
    }

    /**
     * Every contact set counts as visible in the grid, whatever ids it holds.
     */
    @Override
    protected boolean isContactVisible(Set<Long> contactIds)
    {
        return true;
    }

    /**
     * Views shared by every grid cell: the clickable container, photo and the two name slots.
     */
    abstract static class BaseContactViewHolder
    {
        public View vContainer;

        public ImageView ivContactImage;
        public TextView tvContactFirstName;
        public TextView tvContactSurname;
    }

    /**
     * Android-contact cells add RCS status, a capabilities-fetch progress indicator and a number
     * line.
     */
    static class ContactViewHolder extends BaseContactViewHolder
    {
        public ImageView ivRcseStatus;
        public ProgressBar ivFetchCapsStatus;
        public TextView tvNumber;
    }

    /**
     * Facebook cells use only the shared views.
     */
    static class FacebookFriendViewHolder extends BaseContactViewHolder
    {
    }

    /**
     * Per-row holder stored as the row view's tag.
     */
    static class RowViewHolder
    {
        /**
         * Orientation the row was inflated for; -1 until setRowViewHolder sets it.
         */
        public int orientation = -1;
        public TextView tvSeparator;
        public LinearLayout llContainer;
        public BaseContactViewHolder[] contactsViewHolder;
    }
}
