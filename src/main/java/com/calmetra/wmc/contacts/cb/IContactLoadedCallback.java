package com.calmetra.wmc.contacts.cb;

import com.calmetra.wmc.contacts.entities.Contact;

/**
 * Told when an asynchronously loaded contact is ready (null when it was not found).
 */
public interface IContactLoadedCallback {
    void onContactLoaded(Contact contact);
}
