/*
 * Binds the tiles of one horizontal contact row: the row's slice of items comes in through
 * setData, and getView turns each item into a tile. getView takes one of two paths, chosen by the
 * page's list filter. Device contacts are resolved through ContactUtils' cache, and Facebook
 * friends through FacebookManager's cache. Both paths inflate the same row layout and keep a view
 * holder in the view's tag. Selection, RCS and capability-fetch state are read from the owning
 * page on each bind, so a notify after a page state change refreshes the tiles.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A row adapter for a specific contact list page.
 * This row adapters are responsible for showing the
 * each item of a specific contact list page row.
 * 
 */
public class HorizontalTilesContactsListRowAdapter extends AbstractContactsListRowAdapter {

    /**
     * Holder for device-contact tiles; it adds the number label, the RCS icon and the
     * capability-fetch progress bar to the shared fields.
     */
    static class ContactViewHolder extends BaseContactViewHolder {
        public TextView tvNumber;
        public ImageView ivRcseStatus;
        public ProgressBar ivFetchCapsStatus;
    }

    /**
     * Facebook tiles bind only the shared fields, because friends have no number, RCS or
     * capability state here.
     */
    static class FacebookFriendViewHolder extends BaseContactViewHolder {
    }

    /**
     * Shared holder fields. For surname-first mode, getView swaps which layout views the two name
     * fields point to, so code that writes these fields needs no ordering logic of its own.
     */
    abstract static class BaseContactViewHolder {
        public View vContainer;
        public ImageView ivContactImage;
        public TextView tvContactFirstName;
        public TextView tvContactSurname;
    }

    /**
     * Constructor
     * 
     * @param contactListPage Current contact list fragment
     */
    public HorizontalTilesContactsListRowAdapter(ContactsListFragment contactListPage) {

        // The superclass supplies mContactItems, mInflater, mContactListPage and the display flags
        // used below.
        super(contactListPage);

    }

    /**
     * Sets the row data.
     * 
     * @param data Row data
     */
    public void setData(List<BaseContactListItem> data) {

        // Replaces the whole row content with the caller's list instead of copying it, then asks
        // the row view to rebind all tiles.
        mContactItems = data;
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {

        return mContactItems.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public BaseContactListItem getItem(int position) {

        return mContactItems.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {

        // The id is the position inside this row; the parent adapter's click handler adds the row
        // start index to it to get the absolute list position.
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every item in a row is cast to ContactListContact, so a row slice must hold only contact
        // entries, not separators or references.
        ContactListContact contactItem = (ContactListContact) getItem(position);

        if (mContactListPage.getListFilter().fromAndroid()) {

            Contact contact = ContactUtils.getCachedContact(contactItem);

            ContactViewHolder contactHolder;

            // A recycled view keeps the holder and the name-field mapping it was given when it was
            // inflated.
            if (convertView == null) {

                contactHolder = new ContactViewHolder();
                convertView = mInflater.inflate(R.layout.contacts_row, parent, false);
                convertView.setVisibility(View.VISIBLE);

                contactHolder.vContainer = convertView.findViewById(R.id.ll_contact_row_list_item);
                contactHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);
                contactHolder.ivRcseStatus = (ImageView) convertView.findViewById(R.id.iv_contact_rcse_status);
                contactHolder.ivFetchCapsStatus = (ProgressBar) convertView.findViewById(R.id.iv_contact_fetching_caps);
                if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                    contactHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
                    contactHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
                }
                else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                    // In surname-first mode the fields are crossed. The first-name text goes into
                    // the surname slot of the layout, and the surname goes into the first-name
                    // slot, which places the surname first on screen.
                    contactHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
                    contactHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
                }
                contactHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_contact_number);

                convertView.setTag(contactHolder);
            }
            else
                contactHolder = (ContactViewHolder) convertView.getTag();

            loadContactPhoto(contactHolder.ivContactImage, contact);

            contactHolder.tvContactFirstName.setText(contact.getFirstName());

            // An empty or null surname hides its label so no blank line or lone comma remains. In
            // surname-first mode a comma follows the surname, so it reads as "Surname," and then
            // the first name.
            if (TextUtils.isEmpty(contact.getSurname()))
                contactHolder.tvContactSurname.setVisibility(View.GONE);
            else {
                contactHolder.tvContactSurname.setVisibility(View.VISIBLE);

                if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
                    contactHolder.tvContactSurname.setText(contact.getSurname());
                else
                    contactHolder.tvContactSurname.setText(contact.getSurname() + ",");
            }

            // When this flag is off, the RCS icon's visibility is not touched, so it keeps
            // whatever state the layout or a recycled tile left.
            if (mDisplayRcsStatus) {

                int visibility = contact.isRcs() ? View.VISIBLE : View.GONE;

                contactHolder.ivRcseStatus.setVisibility(visibility);
            }

            if (mIsMultipleSelector) {

                // The progress bar is hidden first so a recycled tile that was fetching does not
                // keep showing it. It is shown again below only for an unselected number that is
                // still fetching.
                contactHolder.ivFetchCapsStatus.setVisibility(View.GONE);

                boolean isSelected;
                // Single-number items are tracked by their number, so two entries of one contact
                // are selected independently; other items are tracked by contact id.
                if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER) {
                    String number = ((ContactListContactSingleNumber) contactItem).getNumber();
                    isSelected = mContactListPage.isNumberSelected(number);
                }
                else
                    isSelected = mContactListPage.isContactSelected(contactItem.getContactId());

                contactHolder.vContainer.setSelected(isSelected);
                // Pressed is set to the opposite of selected here, and then overwritten below when
                // the item is unselected.
                contactHolder.vContainer.setPressed(!isSelected);

                if (!isSelected) {

                    // Example: for an unselected single-number item whose capabilities are being
                    // fetched, the container becomes selected and pressed, the progress bar shows
                    // and the RCS icon is hidden. For one not fetching, both flags are false and
                    // the bar stays hidden. Items that are not single-number never count as
                    // fetching.
                    boolean isFetchingCaps = contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER
                            && mContactListPage.isNumberFetchingCaps(((ContactListContactSingleNumber) contactItem).getNumber());
                    contactHolder.vContainer.setSelected(isFetchingCaps);
                    contactHolder.vContainer.setPressed(isFetchingCaps);

                    int visibility = isFetchingCaps ? View.VISIBLE : View.GONE;

                    contactHolder.ivFetchCapsStatus.setVisibility(visibility);

                    if (visibility == View.VISIBLE) {

                        contactHolder.ivRcseStatus.setVisibility(View.GONE);
                    }
                }
            }
            else if (mContactListPage.getListMode() == ContactsListMode.INVITE_FRIENDS && mContactListPage.getInviteMode() == InviteFriendsMode.EMAIL) {
                // In email-invite mode with no multiple selector, the selection comes from the
                // contact id together with its email values.
                boolean isSelected = mContactListPage.isEmailSelected(contact.getId(), contact.getEmailValues());
                contactHolder.vContainer.setSelected(isSelected);
            }

            // The number label is shown only for single-number entries and is hidden otherwise, so
            // recycled tiles do not show a stale number.
            if (contactItem.getType() == ContactItemType.CONTACT_SINGLE_NUMBER) {
                String number = ((ContactListContactSingleNumber) contactItem).getNumber();
                contactHolder.tvNumber.setText(number);
                contactHolder.tvNumber.setVisibility(View.VISIBLE);
            }
            else
                contactHolder.tvNumber.setVisibility(View.GONE);

        }
        else if (mContactListPage.getListFilter().fromFacebook()) {

            FacebookFriend friend = FacebookManager.getInstance().getCachedFriendById(contactItem.getContactId());

            FacebookFriendViewHolder friendHolder;

            if (convertView == null) {

                friendHolder = new FacebookFriendViewHolder();
                convertView = mInflater.inflate(R.layout.contacts_row, parent, false);
                convertView.setVisibility(View.VISIBLE);

                friendHolder.vContainer = convertView.findViewById(R.id.ll_contact_row_list_item);
                friendHolder.ivContactImage = (ImageView) convertView.findViewById(R.id.iv_contact_picture);
                if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST) {
                    friendHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
                    friendHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_surname);
                }
                else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                    friendHolder.tvContactFirstName = (TextView) convertView.findViewById(R.id.tv_contact_surname);
                    friendHolder.tvContactSurname = (TextView) convertView.findViewById(R.id.tv_contact_first_name);
                }

                convertView.setTag(friendHolder);
            }
            else
                friendHolder = (FacebookFriendViewHolder) convertView.getTag();

            loadFacebookPhoto(friendHolder.ivContactImage, friend);

            friendHolder.tvContactFirstName.setText(friend.getFirstName());

            // In first-name-first mode the surname is set without changing its visibility. In
            // surname-first mode an empty surname hides the label, and a later non-empty one makes
            // it visible again before the text with its trailing comma is set.
            if (mContactsViewMode == ContactsViewMode.FIRST_NAME_FIRST)
                friendHolder.tvContactSurname.setText(friend.getSurname());
            else if (mContactsViewMode == ContactsViewMode.SURNAME_FIRST) {
                if (TextUtils.isEmpty(friend.getSurname()))
                    friendHolder.tvContactSurname.setVisibility(View.GONE);
                else {
                    if (friendHolder.tvContactSurname.getVisibility() != View.VISIBLE)
                        friendHolder.tvContactSurname.setVisibility(View.VISIBLE);
                    friendHolder.tvContactSurname.setText(friend.getSurname() + ",");
                }
            }

            // Friends are selected only by contact id; the capability-fetch and email states do
            // not apply to them.
            if (mIsMultipleSelector) {
                boolean isSelected = mContactListPage.isContactSelected(contactItem.getContactId());
                friendHolder.vContainer.setSelected(isSelected);
            }

        }

        // When the filter is neither device nor Facebook, the view passed in is returned
        // unchanged.
        return convertView;
    }

}
