package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;

/**
 * List item: contact.
 */
public class ContactListContact extends BaseContactListItem {
    /*
     * Attributes.
     */
    protected long mContactId;

    protected String mFirstName;
    protected String mSurname;

    /*
     * Constructors.
     */
    protected ContactListContact(ContactItemType type, long contactId, String firstName, String surname) {
        // Subclasses use this constructor to set their own item type. The public constructors
        // always produce CONTACT.
        super(type);
        mContactId = contactId;
        mFirstName = firstName;
        mSurname = surname;
    }

    public ContactListContact(long contactId, String firstName, String surname) {
        super(BaseContactListItem.ContactItemType.CONTACT);
        mContactId = contactId;
        mFirstName = firstName;
        mSurname = surname;
    }

    public ContactListContact(BaseContact contact) {
        // The id and names are read once, here. Later changes to the BaseContact do not reach this
        // item.
        this(contact.getId(), contact.getFirstName(), contact.getSurname());
    }

    /**
     * Retrieves the contact ID.
     *
     * @return ID
     */
    public long getContactId() {
        return mContactId;
    }

    /**
     * Sets the contact's ID.
     *
     * @param contactId contact ID
     */
    public void setContactId(long contactId) {
        // Only the id can change after construction. The names keep the values they were given.
        this.mContactId = contactId;
    }

    /**
     * Retrieves the first name.
     *
     * @return first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Retrieves the surname.
     *
     * @return surname
     */
    public String getSurname() {
        return mSurname;
    }
}
