package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.Contact;

/**
 * List item: blacklist contact.
 */
public class ContactListBlacklistContact extends ContactListContact {
    /*
     * Attributes.
     */
    private String mNumber;
    private boolean mIsVolatile = false;

    /*
     * Constructors.
     */
    public ContactListBlacklistContact(Contact contact) {
        super(ContactItemType.BLACKLIST_CONTACT, contact.getId(), contact.getFirstName(), contact.getSurname());

        // volatile block? there is no contact saved on the blacklist
        mIsVolatile = contact.getId() == -2L;

        // Only a volatile entry keeps a number, taken from the contact's first phone number. A
        // saved contact, or one with no numbers, leaves mNumber null until setNumber is called.
        if (mIsVolatile && contact.getNumbersCount() > 0)
            mNumber = contact.getNumbers().get(0).getValue();
    }

    /*
     * Getters and setters.
     */
    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public boolean isVolatile() {
        return mIsVolatile;
    }
}
