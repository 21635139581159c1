/*
 * List entry that ties a contact's ID and names to one phone number, in both plain and
 * international form, so one contact can fill one row per number; its type is always
 * CONTACT_SINGLE_NUMBER.
 */
package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * List item: a contact that displays a single phone number per list entry.
 */
public class ContactListContactSingleNumber extends ContactListContact {
    /*
     * Attributes.
     */
    private String mNumber;
    private String mInternationalNumber;

    /*
     * Constructor.
     */
    public ContactListContactSingleNumber(long contactId, String firstName, String surname, String number, String internationalNumber) {
        // Uses the protected parent constructor because the public ones would tag the item as
        // CONTACT.
        super(BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER, contactId, firstName, surname);

        this.mNumber = number;
        this.mInternationalNumber = internationalNumber;
    }

    public ContactListContactSingleNumber(BaseContact contact, PhoneNumber number) {
        // Both number forms come from the same PhoneNumber, so they match until one setter changes
        // only one of them.
        this(contact.getId(), contact.getFirstName(), contact.getSurname(), number.getValue(), number.getInternationalValue());
    }

    /*
     * Getters and setters.
     */
    public String getNumber() {
        return mNumber;
    }

    public String getInternationalNumber() {
        return mInternationalNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public void setInternationalNumber(String internationalNumber) {
        this.mInternationalNumber = internationalNumber;
    }
}
