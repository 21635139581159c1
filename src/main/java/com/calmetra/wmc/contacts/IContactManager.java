package com.calmetra.wmc.contacts;

import android.net.Uri;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.MyContact;

import java.util.Set;

/**
 * IContactManager interface
 */
public interface IContactManager {

    /**
     * Get the analyzed MyProfile data.
     *
     * @return The analyzed my profile object
     */
    MyContact getMyProfile();

    /**
     * Update contacts cache with new capabilities data.
     *
     * @param capabilities The new capabilities
     */
    void updateCapabilities(Capabilities capabilities);

    /**
     * Refresh the contact photo.
     */
    void refreshContactPhoto();

    /**
     * Get the photo for a contact.
     *
     * @param contactId The ID of the contact to get the photo from
     * @param prioritize Whether the photo should be loaded with the highest priority
     * @param photoLoadedCallback The callback to be notified back once the request completes
     * @return The immediate result of the operation
     */
    ContactPhotoBitmap getContactPhoto(long contactId, boolean prioritize, IContactPhotoLoadedCallback photoLoadedCallback);

    /**
     * Get a set of all phone numbers available in the cache.
     *
     * @return The set of all phone numbers in cache
     */
    Set<String> getCachedPhoneNumbers();

    /**
     * Get a set of all cached contacts.
     *
     * @return The set of cached contacts
     */
    Set<Contact> getCachedContacts();

    /**
     * Get a given contact from cache.
     *
     * @param contactId The contact to retrieve
     * @return The matching contact or null if no match found
     */
    Contact getCachedContactById(long contactId);

    /**
     * Get a set of contacts by number.
     * 
     * @param number The number to search for
     * @return The set of matching contacts
     */
    Set<Contact> getCachedContactsByNumber(String number);

    /**
     * Get the contact associated to the data uri specified.
     *
     * @param uri The datauri of the contact to get the contact from
     * @return The matching contact
     */
    Contact getContactFromDataUri(Uri uri);

    /**
     * Get the contact associated to the raw contact uri specified.
     *
     * @param uri The raw contact uri of the contact to get the contact from
     * @return The matching contact
     */
    Contact getContactFromRawContactUri(Uri uri);

    /**
     * Delete a contact from device.
     *
     * @param contact The contact to delete
     * @return If the delete was successful or not
     */
    boolean deleteContact(Contact contact);

    /**
     * Star or unstar a contact.
     *
     * @param starred If the contact should be favorite or not
     * @param contactId The ID of the contact to star or unstar
     * @param lookupKey The lookup key of the contact
     */
    void setContactStarred(boolean starred, long contactId, String lookupKey);

    /**
     * Get a contact lookup uri.
     * 
     * @param contactId The id of the contact
     * @param lookupKey The lookup key of the contact
     * @return The lookup uri
     */
    Uri getLookupUri(long contactId, String lookupKey);

    /**
     * Get the mimetype of the data uri specified.
     *
     * @param dataUri The datauri
     * @return The mimetype
     */
    String getMimeTypeFromDataUri(Uri dataUri);

    /**
     * Get the number from a datauri.
     *
     * @param dataUri The data uri
     * @return The number
     */
    String getNumberFromDataUri(Uri dataUri);

    /**
     * Subscribe to general contacts update data.
     * 
     * @param callback The callback to receive notification about contacts being updated
     * @return If the subscription was successful
     */
    boolean subscribeContactChanges(IGeneralContactUpdateCallback callback);

    /**
     * Unsubscribe general contacts updates.
     * 
     * @param callback The callback subscribed
     */
    void unsubscribeContactChanges(IBaseContactUpdateCallback callback);

    /**
     * Subscribe to a specific contact update data.
     *
     * @param callback The callback to be notified about contact changes
     * @param contact The contact to subscribe to
     */
    void subscribeContactChanges(ISpecificContactUpdateCallback callback, Contact contact);

    /**
     * Unsubscribe from a contact update data.
     *
     * @param callback The callback to be no longer notified about contact changes
     * @param contact The contact to unsubscribe from updates
     */
    void unsubscribeContactChanges(ISpecificContactUpdateCallback callback, Contact contact);

    /**
     * Subscribe to be notifications about the cache being loaded.
     *
     * @param callback The callback to be called
     */
    void subscribeCacheLoaded(IContactCacheLoadedCallback callback);
}
