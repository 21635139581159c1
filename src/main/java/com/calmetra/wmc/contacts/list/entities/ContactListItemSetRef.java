/*
 * Marks a range of a larger item collection by start and end index, stored as given with no check
 * of their order or bounds.
 */
package com.calmetra.wmc.contacts.list.entities;

/**
 * Represents a set of items of a larger set.
 */
public class ContactListItemSetRef extends BaseContactListItem {

    private int mStartIndex;
    private int mEndIndex;

    public ContactListItemSetRef(int startIndex, int endIndex) {
        super(ContactItemType.ITEM_SET_REF);
        mStartIndex = startIndex;
        mEndIndex = endIndex;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }
}
