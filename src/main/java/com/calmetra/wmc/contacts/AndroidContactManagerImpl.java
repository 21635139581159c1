/*
 * Implements the contact manager interface by handing each call to one of five Android
 * address-book components built once in the constructor: a data source for reads and writes, a
 * sync handler for scheduled sync work, a photo manager, a contact cache, and an address book
 * listener. The data source is shared by all the others, and the photo manager is shared by the
 * cache and the listener. Lookups by data or raw-contact URI first resolve an id through the data
 * source and then read the contact from the cache. Loading a contact by id runs on a new thread
 * and reports back through a callback.
 */
package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IImportContactsCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.sync.ContactSyncHandler;
import com.calmetra.wmc.utils.Preferences;

import java.util.Set;

public class AndroidContactManagerImpl implements IContactManagerInternal {

    // Contacts datasource handler
    private AndroidContactsDataSource mContactsDataSource;
    // Contact synchronization thread
    private ContactSyncHandler mContactSyncHandler;
    // Contact photo manager handler
    private AndroidContactPhotoManager mContactPhotoManager;
    // Contacts cache
    private AndroidContactsCacheManager mContactCacheManager;
    // Address book listener
    private AndroidAddressBookListener mAddressBookListener;

    /**
     * Construction order matters: the data source comes first because every other component
     * receives it. The photo manager must exist before the cache and the listener, and the cache
     * before the listener, since each is passed into the later constructors.
     */
    protected AndroidContactManagerImpl() {
        super();
        // Init the data source, sync handler, photo manager, cache and address book listener
        mContactsDataSource = new AndroidContactsDataSource();
        mContactSyncHandler = new ContactSyncHandler(mContactsDataSource);
        mContactPhotoManager = new AndroidContactPhotoManager(mContactsDataSource);
        mContactCacheManager = new AndroidContactsCacheManager(mContactsDataSource,
                mContactPhotoManager);
        mAddressBookListener = new AndroidAddressBookListener(mContactsDataSource,
                mContactPhotoManager, mContactCacheManager);
        // Settings are bound only after all components are in place, through the static
        // ContactManager.bindSettings call.
        bindSettings();
    }

    @Override
    public void syncContacts() {
        // Only sync contacts if preference is enabled
        if (Preferences.isRawContactsIntegrationEnabled()) {
            mContactSyncHandler.scheduleFullSync();
        } else {
            mContactSyncHandler.scheduleDeleteAll();
        }
    }

    @Override
    public void updateCapabilities(Capabilities capabilities) {
        mContactSyncHandler.scheduleUpdateCapabilities(capabilities);
    }

    @Override
    public Uri getLookupUri(long id, String lookup) {
        return mContactsDataSource.getContactUri(id, lookup);
    }

    @Override
    public void retrieveContact(final long id, final String key, final IContactLoadedCallback cb) {
        // Load contact async
        new Thread(new Runnable() {
            @Override
            public void run() {
                Contact contact = mContactsDataSource.getContact(id, key);
                cb.onContactLoaded(contact);
            }
        }).start();
    }

    @Override
    public boolean isSimContact(Contact contact) {
        return mContactsDataSource.isSimContact(contact.getId());
    }

    @Override
    public String getNumberFromDataUri(Uri uri) {
        return mContactsDataSource.getNumberFromDataUri(uri);
    }

    @Override
    public Contact getContactFromDataUri(Uri uri) {
        long id = mContactsDataSource.getContactIdFromDataUri(uri);
        // The data source returns -1 when the URI resolves to no contact. That case returns null
        // at once, without going to the cache.
        return (id == -1) ? null : getCachedContactById(id);
    }

    @Override
    public String getMimeTypeFromDataUri(Uri uri) {
        return mContactsDataSource.getMimeTypeFromDataUri(uri);
    }

    @Override
    public Contact getContactFromRawContactUri(Uri uri) {
        long id = mContactsDataSource.getContactIdFromRawContactUri(uri);
        // This uses the same -1 rule as the data-URI lookup, but resolves through the raw-contact
        // URI instead.
        return (id == -1) ? null : getCachedContactById(id);
    }

    @Override
    public void subscribeCacheLoaded(IContactCacheLoadedCallback cb) {
        mContactCacheManager.subscribeCacheLoaded(cb);
    }

    @Override
    public Set<Contact> getCachedContacts() {
        // This passes a null query to the cache. The public String overload below sends a caller's
        // query through the same cache method.
        return mContactCacheManager.getCachedContacts(null);
    }

    @Override
    public int getCachedContactsCount() {
        return mContactCacheManager.getCachedContactsCount();
    }

    public Set<Contact> getCachedContacts(String query) {
        return mContactCacheManager.getCachedContacts(query);
    }

    @Override
    public Set<Contact> getCachedContactsByNumber(String number) {
        return mContactCacheManager.getContactsByNumber(number);
    }

    @Override
    public Contact getCachedContactById(long id) {
        return mContactCacheManager.getContactById(id);
    }

    @Override
    public Set<String> getCachedPhoneNumbers() {
        return mContactCacheManager.getAllPhoneNumbers();
    }

    @Override
    public void reloadContactsCache(boolean loadEmails) {
        mContactCacheManager.reloadContacts(loadEmails);
    }

    @Override
    public void refreshContactPhoto() {
        mContactPhotoManager.refreshDefaultPhoto();
    }

    @Override
    public ContactPhotoBitmap getContactPhoto(long id, boolean prioritize,
            IContactPhotoLoadedCallback cb) {
        return mContactPhotoManager.get(id, prioritize, cb);
    }

    @Override
    public void setContactStarred(boolean starred, long id, String lookupKey) {
        mContactsDataSource.setContactStarred(starred, id, lookupKey);
    }

    @Override
    public void updateContact(Contact contact, Bitmap photo) throws UnsupportedOperationException {
        mContactsDataSource.updateContact(contact, photo);
    }

    @Override
    public void addContact(Contact contact, Bitmap photo) throws UnsupportedOperationException {
        mContactsDataSource.addContact(contact, photo);
    }

    @Override
    public boolean deleteContact(Contact contact) {
        // The result is true only when the data source reports more than zero deleted rows. A
        // count of 0, meaning nothing matched the id and lookup key, gives false.
        return (mContactsDataSource.deleteContact(contact.getId(), contact.getLookupKey()) > 0);
    }

    @Override
    public void importContacts(IImportContactsCallback cb) {
        /*
         * Not implemented
         */
    }

    @Override
    public MyContact getMyProfile() {
        return mContactsDataSource.getMyProfile();
    }

    @Override
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback cb) {
        return mAddressBookListener.subscribeContactChanges(cb);
    }

    @Override
    public void unsubscribeContactChanges(IBaseContactUpdateCallback cb) {
        mAddressBookListener.unsubscribeContactChanges(cb);
    }

    @Override
    public void subscribeContactChanges(ISpecificContactUpdateCallback cb, Contact contact) {
        // Specific subscriptions are keyed by the contact's reference, not by the Contact object.
        // To unsubscribe, pass a contact that yields the same reference.
        mAddressBookListener.subscribeContactChanges(cb, contact.getReference());
    }

    @Override
    public void unsubscribeContactChanges(ISpecificContactUpdateCallback cb, Contact contact) {
        mAddressBookListener.unsubscribeContactChanges(cb, contact.getReference());
    }

    private void bindSettings() {
        // This delegates to ContactManager's static setting binding, which is called once from the
        // constructor.
        ContactManager.bindSettings();
    }
}
