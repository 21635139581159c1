/*
 * Provides the contact manager on top of the NAB address book. It builds a data source for Android
 * platform contacts, a cache manager, a photo manager, and an address book listener that shares
 * the same cache and photo managers, and it registers itself for items added to the cache. Reads
 * are answered from the cache, while writes such as starring, updating, adding and deleting are
 * converted with NABContactFactory and sent to NABAPI. The change events from those writes return
 * through the listener, which reloads the cache. importContacts copies Android contacts that have
 * phone numbers into NAB on a separate thread.
 */
package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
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
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.NABContactFactory;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the contact manager backed by the NAB address book.
 * This manager holds a cache of the managed contacts and provides several getters for them and performs updates
 * on the address book.
 */
public class NABContactManagerImpl implements IContactManagerInternal, NABContactsCacheManager.ICacheUpdateListener {

	private AndroidContactsDataSource mAndroidDataSource;
    private NABContactsCacheManager mCacheManager;
    private NABContactPhotoManager mContactPhotoManager;
    private NABAddressBookListener mAddressBookListener;

	private static final String TAG = "NABContactManagerImpl";

	protected NABContactManagerImpl() {
		mAndroidDataSource = new AndroidContactsDataSource();
        mCacheManager = new NABContactsCacheManager();
        mContactPhotoManager = new NABContactPhotoManager();
        // The listener gets the same cache and photo manager instances, so the reloads and photo
        // loads it triggers update the data this class reads.
        mAddressBookListener = new NABAddressBookListener(mCacheManager, mContactPhotoManager);
        // Lets onItemAdded schedule a photo load for each contact added to the cache.
        mCacheManager.subscribeCacheChanges(this);
        bindSettings();
	}

    @Override
    public void syncContacts() {
        NABAPI.syncContactList(true);
    }

	@Override
	public void updateCapabilities(Capabilities capabilities) {
	}

	@Override
	public Uri getLookupUri(long contactId, String lookupKey) {
		return null;
	}

    @Override
    public void retrieveContact(final long contactId, String lookupkey, final IContactLoadedCallback cb) {
        // NAB ids are ints, so a long id outside int range wraps when cast.
        NABAPI.retrieveContact((int) contactId, new NABAPI.GetContactCallback() {
            @Override
            public void onGetContact(NABDefinitions.NABError nabError, NABContact nabContact) {
                if (nabError != NABDefinitions.NABError.NAB_ERROR_NONE) {
                    // Any error other than NAB_ERROR_NONE is reported to the caller as a null
                    // contact.
                    cb.onContactLoaded(null);
                } else {
                    cb.onContactLoaded(new Contact(nabContact));
                    // A successful retrieval also schedules the contact's photo, as if the cache
                    // had added it.
                    onItemAdded(contactId, nabContact);
                }
            }
        });
    }

	@Override
	public boolean isSimContact(Contact contact) {
		return false;
	}

	@Override
	public String getNumberFromDataUri(Uri uri) {
		return mAndroidDataSource.getNumberFromDataUri(uri);
	}

	@Override
	public Contact getContactFromDataUri(Uri uri) {
		long id = mAndroidDataSource.getContactIdFromDataUri(uri);
		// -1 means the URI yielded no contact id; otherwise the answer comes from the cache, not
		// from the platform provider.
		return (id == -1 ? null : getCachedContactById(id));
	}

	@Override
	public String getMimeTypeFromDataUri(Uri uri) {
		return mAndroidDataSource.getMimeTypeFromDataUri(uri);
	}

	@Override
	public Contact getContactFromRawContactUri(Uri uri) {
		long id = mAndroidDataSource.getContactIdFromRawContactUri(uri);
		return (id == -1 ? null : getCachedContactById(id));
	}

	@Override
	public void subscribeCacheLoaded(IContactCacheLoadedCallback callback) {
		mCacheManager.subscribeCacheLoaded(callback);
	}

	@Override
	public Set<Contact> getCachedContacts() {
		return mCacheManager.getCachedContacts(null);
	}

	@Override
	public int getCachedContactsCount() {
		return mCacheManager.getCachedContactsCount();
	}

	public Set<Contact> getCachedContacts(String searchCriteria) {
		return mCacheManager.getCachedContacts(searchCriteria);
	}

	@Override
	public Set<Contact> getCachedContactsByNumber(String containedNumber) {
		return mCacheManager.getContactsByNumber(containedNumber);
	}

	@Override
	public Contact getCachedContactById(long id) {
		return mCacheManager.getContactById(id);
	}

	/**
	 * Returns a collection with all available phone numbers in the cache
	 *
	 * @return a set of phone numbers
	 */
	@Override
	public Set<String> getCachedPhoneNumbers() {
		return mCacheManager.getAllPhoneNumbers();
	}

	/**
	 * Reloads the contacts cache
	 *
	 * @param loadEmails Whether e-mails should also be loaded
	 */
	@Override
	public void reloadContactsCache(boolean loadEmails) {
		mCacheManager.reloadContacts(loadEmails);
	}

    @Override
    public void refreshContactPhoto() {
        mContactPhotoManager.refreshDefaultPhoto();
    }

    @Override
    public ContactPhotoBitmap getContactPhoto(long id, boolean needNow, IContactPhotoLoadedCallback callback) {
        return mContactPhotoManager.get(id, needNow, callback);
    }

	@Override
	public void setContactStarred(boolean starred, long contactId, String lookupkey) {
		// Only a contact present in the cache can be starred; an unknown id does nothing.
		Contact contact = mCacheManager.getContactById(contactId);
		if(contact != null){
			contact.setStarred(starred);
			updateContact(contact);
		}
	}

    /**
     * Updates the contact, feeding the {@link NABContact} with the file path
     * of the stored photo.
     */
    private void updateContact(Contact contact) {
        // Sends the photo manager's stored path for this id instead of a bitmap, unlike the public
        // overload, which takes an explicit photo.
        NABContact nabContact = NABContactFactory.makeContact(contact, mContactPhotoManager.getPath(contact.getId()));
        NABAPI.updateContact(nabContact);
    }

	@Override
	public void updateContact(Contact contact, Bitmap photo) {
        NABContact nabContact = NABContactFactory.makeContact(contact, photo);
        NABAPI.updateContact(nabContact);
	}

    @Override
    public void addContact(Contact contact, Bitmap picture) {
        NABContact nabContact = NABContactFactory.makeContact(contact, picture);
        // The result and error are ignored; the cache only learns of the new contact through the
        // address book events.
        NABAPI.addContact(nabContact, new NABAPI.AddContactsCallback() {
            @Override
            public void onAddContacts(NABDefinitions.NABError error, List<Integer> contactsIds) {
            }
        });
    }

    @Override
	public boolean deleteContact(Contact contact) {
        NABAPI.removeContact((int) contact.getId());
		// Returns true as soon as the removal request is issued, without waiting for its outcome.
		return true;
	}

    @Override
    public void importContacts(final IImportContactsCallback cb) {
        // Import contacts in background
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // importContacts takes a list of NABContact, so we need to convert the retrieved contacts
                List<NABContact> nabContacts = new ArrayList<>();
                // The same preference is passed to all three queries, so the contact, number and
                // email maps cover the same set of contacts.
                boolean showNonSipManagedContacts = Preferences.isShowAllContactsEnabled();

                Map<Long, Contact> contacts = mAndroidDataSource.getAllContacts(showNonSipManagedContacts);
                Map<Long, Set<PhoneNumber>> numbers = mAndroidDataSource.getAllPhoneNumbersById(showNonSipManagedContacts);
                Map<Long, Set<Email>> emails = mAndroidDataSource.getAllEmailsById(showNonSipManagedContacts);

                Iterator<Long> contactIterator = contacts.keySet().iterator();
                while (contactIterator.hasNext()) {
                    long id = contactIterator.next();
                    // Example: contact 7 with numbers {"", "555"} gains only "555", and only if it
                    // does not already hold it. A contact with no entry in the numbers map is
                    // dropped.
                    if (numbers.containsKey(id) && !numbers.get(id).isEmpty()) {
                        for(PhoneNumber num : numbers.get(id)) {
                            if(!TextUtils.isEmpty(num.getValue()) && !contacts.get(id).hasNumber(num)){
                                contacts.get(id).addNumber(num);
                            }
                        }
                    } else {
                        // Contacts without phone numbers are not imported
                        contactIterator.remove();
                        // Skips the email merge for the dropped contact, whose map entry is
                        // already gone.
                        continue;
                    }

                    if (emails.containsKey(id)) {
                        for (Email email : emails.get(id)) {
                            // Emails are added without the duplicate check used for numbers.
                            contacts.get(id).addEmail(email);
                        }
                    }
                }

                for (Contact contact : contacts.values()) {
                    // Each remaining contact's photo is read from the platform one at a time on
                    // this thread.
                    Bitmap picture = mAndroidDataSource.getContactPhoto(contact.getId());
                    NABContact nabContact = NABContactFactory.makeContact(contact, picture);
                    nabContacts.add(nabContact);
                }

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addContacts: Adding " + nabContacts.size() + " contacts");
                NABAPI.importContacts(nabContacts, new NABAPI.AddContactsCallback() {
                    @Override
                    public void onAddContacts(NABDefinitions.NABError nabError, List<Integer> contactIds) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "addContacts: Contacts added");
                        // Reached even when nabError reports a failure, and a null callback is
                        // allowed.
                        if (cb != null) {
                            cb.onContactsImported();
                        }
                    }
                });
            }
        });
        t.start();
    }

	@Override
	public MyContact getMyProfile() {
		return mAndroidDataSource.getMyProfile();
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
		mAddressBookListener.subscribeContactChanges(cb, (int) contact.getId());
	}

	@Override
	public void unsubscribeContactChanges(ISpecificContactUpdateCallback cb, Contact contact) {
		mAddressBookListener.unsubscribeContactChanges(cb, (int) contact.getId());
	}

    private void bindSettings() {
        ContactManager.bindSettings();
    }

    @Override
    public void onItemAdded(long contactId, NABContact nabContact) {
        // No callback is given, so the photo is loaded without notifying anyone; listeners are
        // notified through NABAddressBookListener instead.
        mContactPhotoManager.scheduleAdd(contactId, false, nabContact.getPicturePath(), null);
    }
}
