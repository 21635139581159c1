package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;

/**
 * List item: the user's own profile, shown on top of the contacts list.
 */
public class ContactListContactMyProfile extends ContactListContact {

    public ContactListContactMyProfile(String firstName, String surname) {
        super(ContactItemType.MY_PROFILE, BaseContact.DEFAULT_CONTACT_ID, firstName, surname);
    }
}
