package com.calmetra.wmc.contacts.list.entities;

/**
 * Represents an item that corresponds to the item located in index X of a larger set of items.
 */
public class ContactListItemRef extends BaseContactListItem {

    private int mIndex;

    /**
     * The index is stored unchecked. Bounds against the larger set are the reader's concern.
     */
    public ContactListItemRef(int index) {
        super(ContactItemType.ITEM_REF);
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
