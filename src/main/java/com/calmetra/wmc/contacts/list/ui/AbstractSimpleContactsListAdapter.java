/*
 * Adapts contact list items for simple list views. The parent adapter's item list is indexed by
 * position, and each row reports its item type's ordinal as its view type. Info or capability
 * changes refresh the list only when an updated contact is in a row now on screen.
 */
package com.calmetra.wmc.contacts.list.ui;

import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;

import java.util.Set;

/**
 * Class that shares common methods to all simple contact list adapters
 */
public abstract class AbstractSimpleContactsListAdapter extends AbstractContactsListAdapter {

    /**
     * Six item types the list can show; the array's length sets the number of view types reported
     * to the list view.
     */
    private BaseContactListItem.ContactItemType itemViewTypes[] = new BaseContactListItem.ContactItemType[]{BaseContactListItem.ContactItemType.CONTACT,
            BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER,
            BaseContactListItem.ContactItemType.SEPARATOR,
            BaseContactListItem.ContactItemType.MY_PROFILE,
            BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST,
            BaseContactListItem.ContactItemType.BLACKLIST_CONTACT};

    /**
     * Constructor of Simple Contacts List Adapter
     *
     * @param contactListPage Parent Fragment
     */
    public AbstractSimpleContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);

        mTag = "AbstractSimpleContactsListAdapter";
    }

    @Override
    protected boolean isContactVisible(Set<Long> contactsUpdated) {
        int min = mListView.getFirstVisiblePosition();
        int max = mListView.getLastVisiblePosition();
        // Only rows on screen are checked; with visible positions 3 to 7 and 5 items, just 3 and 4
        // are read. Single-number rows never match here.
        for (int i = min; i <= max; i++) {
            if (getCount() > i) {
                BaseContactListItem item = getItem(i);
                if (item != null && item.getType() == BaseContactListItem.ContactItemType.CONTACT) {
                    ContactListContact contactItem = (ContactListContact) item;
                    if (contactsUpdated.contains(contactItem.getContactId())) {
                        // we found a contact to update, break now and update the list
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public BaseContactListItem getItem(int position) {
        // Past the end this returns null instead of throwing.
        return mContactItems.size() > position ? mContactItems.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return itemViewTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        BaseContactListItem item = getItem(position);
        // A null item falls back to the first type's ordinal; Android's ListView expects values
        // from 0 to getViewTypeCount() minus one.
        return item != null ? item.getType().ordinal() : itemViewTypes[0].ordinal();
    }
}
