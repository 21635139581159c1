package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;

import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IImportContactsCallback;
import com.calmetra.wmc.contacts.entities.Contact;

/**
 * IContactManagerInternal interface
 */
public interface IContactManagerInternal extends IContactManager {

    /**
     * Reload the contacts cache.
     *
     * @param loadEmails Whether email addresses should be loaded too
     */
    void reloadContactsCache(boolean loadEmails);

    /**
     * Get the number of cached contacts.
     *
     * @return The number of cached contacts
     */
    int getCachedContactsCount();

    /**
     * Get a contact from the device contacts.
     * The contact is delivered through the callback.
     *
     * @param contactId The id of the contact to retrieve
     * @param lookupKey The lookupkey of the contact to retrieve
     * @param contactLoadedCallback The callback to receive the contact
     */
    void retrieveContact(long contactId, String lookupKey, IContactLoadedCallback contactLoadedCallback);

    /**
     * Add a new contact to the device.
     *
     * @param contact The contact to be added
     * @param photo The photo to be associated to the contact
     * @throws UnsupportedOperationException If the operation is not supported
     */
    void addContact(Contact contact, Bitmap photo) throws UnsupportedOperationException;

    /**
     * Update an existing contact on the device.
     *
     * @param contact The contact to be updated
     * @param photo The new photo to be associated to the contact
     * @throws UnsupportedOperationException If the operation is not supported
     */
    void updateContact(Contact contact, Bitmap photo) throws UnsupportedOperationException;

    /**
     * Trigger contacts synchronization.
     */
    void syncContacts();

    /**
     * Triggers a contacts import.
     *
     * @param callback The callback to be notified about the import
     */
    void importContacts(IImportContactsCallback callback);

    /**
     * Verify if the contact is a SIM contact
     */
    boolean isSimContact(Contact contact);
}
