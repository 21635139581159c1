package com.calmetra.wmc.contacts.list.entities;

/**
 * Base contact list item. Extended by the different types of elements listed
 * but can also be used directly.
 */
public class BaseContactListItem {
    /*
     * Attributes.
     */
    private ContactItemType mType;

    /*
     * Constructors.
     */
    public BaseContactListItem(ContactItemType type) {
        // The type is fixed at construction and has no setter, so a check on getType() holds for
        // the item's whole lifetime.
        mType = type;
    }

    /**
     * Retrieves the item type.
     *
     * @return type
     */
    public ContactItemType getType() {
        return mType;
    }

    /*
     * Types of items that can be listed in a contact list.
     */
    public enum ContactItemType {
        SEPARATOR,
        SEPARATOR_BLACKLIST,
        CONTACT,
        CONTACT_SINGLE_NUMBER,
        BLACKLIST_CONTACT,
        MY_PROFILE,
        ITEM_REF,
        ITEM_SET_REF
    }
}
