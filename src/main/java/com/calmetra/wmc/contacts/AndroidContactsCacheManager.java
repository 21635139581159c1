package com.calmetra.wmc.contacts;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contacts cache manager for Android contacts data sources.
 *
 */
public class AndroidContactsCacheManager extends BaseContactsCacheManager {

	private static final String TAG = "AndroidContactsCacheManager";
	private AndroidContactsDataSource mContactsDataSource;
	private AndroidContactPhotoManager mPhotoManager;
	// Whether any request merged into the pending follow-up load asked for emails.
	private boolean mReloadEmailsNeeded;

    /**
     * The fields are set before start(), which can already start a load when configuration is
     * present.
     */
    public AndroidContactsCacheManager(AndroidContactsDataSource contactsDataSource, AndroidContactPhotoManager photoManager) {
		mContactsDataSource = contactsDataSource;
		mPhotoManager = photoManager;
		start();
	}

	@Override
	public void initialLoadContacts() {
        loadContacts(true, false);
        // The numbers already in the address book go to the capabilities polling once loaded, as
        // those of later address book changes do.
        subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                CapabilitiesManager.getInstance().refreshPoolingList();
            }
        });
	}

	@Override
	public void reloadContacts(final boolean loadEmails) {
        loadContacts(false, loadEmails);
	}

    /**
     * Each load runs on a new thread. Requests arriving while a load runs are merged into one
     * follow-up load, not queued one by one.
     */
    private synchronized void loadContacts(final boolean loadPhotos, final boolean loadEmails) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "loadContacts: Loading contact data to cache...");
        // if a load is already running, request another one once it finishes
        if (mCacheIsReloading) {
            mCacheReloadNeeded = true;
            mReloadEmailsNeeded |= loadEmails;
        } else {
            mCacheIsReloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doLoadContacts(loadPhotos, loadEmails);
                }
            }).start();
        }
    }

	/**
	 * Fetch all information associated to a contact - number of Contact objects.
	 */
	private void doLoadContacts(boolean loadPhotos, boolean loadEmails) {
        // load basic data and add contacts to map
		Map<Long, Contact> contactsById = mContactsDataSource.getAllContacts(Preferences.isShowAllContactsEnabled());
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "loadContacts: Basic data loaded. " + contactsById.size() + " contacts loaded into cache");

        synchronized (mContactsByNumber) {
            // loadPhoneNumbers also removes contacts that have no numbers from contactsById, so it
            // must run before that map is published as mContactsById.
            mContactsByNumber = loadPhoneNumbers(contactsById);
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "loadContacts: Phone numbers loaded");
        }

        if (loadEmails) {
            loadEmails(contactsById);
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "loadContacts: Email addresses loaded");
        }

		// update info
		mContactsById = contactsById;
		// Flags are updated before listeners are notified, so a callback that subscribes from
		// inside onCacheLoaded is called at once unless another load is already pending.
		boolean reloadNeeded;
		boolean reloadEmails;
		synchronized (this) {
			reloadNeeded = mCacheReloadNeeded;
			reloadEmails = mReloadEmailsNeeded;
			mCacheReloadNeeded = false;
			mReloadEmailsNeeded = false;
			mCacheIsReloading = reloadNeeded;
		}
        mCacheInitialized = true;
		// load photos
        if (loadPhotos)
            loadContactPhotos(mContactsById.keySet());
		// notify that we're done or reload if another reload was requested
        notifyListeners();
        // Any number of requests made during this pass cause exactly one more full pass, on this
        // same thread.
        if (reloadNeeded) {
            doLoadContacts(loadPhotos, reloadEmails);
        }
	}

    /**
     * Fetch phone numbers for all contacts.
     *
     * @param contactsById The map of contacts
     */
    private Map<String, List<Long>> loadPhoneNumbers(Map<Long, Contact> contactsById) {
        Map<Long, Set<PhoneNumber>> numbersPerContact = mContactsDataSource.getAllPhoneNumbersById(Preferences.isShowAllContactsEnabled());

        // This is a fresh index that replaces the old one in a single assignment, so lookups never
        // see a half-built index.
        Map<String, List<Long>> localContactsByNumber = new ConcurrentHashMap<>();
        // An explicit iterator is used so contacts can be removed while looping.
        for (Iterator<Long> iterator = contactsById.keySet().iterator(); iterator.hasNext();) {
            long contactId = iterator.next();
            // A contact with no phone numbers is dropped from the cache entirely.
            if (!numbersPerContact.containsKey(contactId) || numbersPerContact.get(contactId).isEmpty()) {
                // remove contact without numbers
                iterator.remove();
                continue;
            }

            for (PhoneNumber number: numbersPerContact.get(contactId)) {
                // exclude numbers with empty value
                if (TextUtils.isEmpty(number.getValue()))
                    continue;

                // exclude numbers currently already existing on the contact
                if (contactsById.get(contactId).hasNumber(number))
                    continue;

                contactsById.get(contactId).addNumber(number);
                // update localContactsByNumber keys and entries with international phone numbers
                String internationalPhoneNumber = number.getInternationalValue();
                // The index is keyed by the international value. A number shared by contacts 12
                // and 40 maps to the list [12, 40].
                if (!localContactsByNumber.containsKey(internationalPhoneNumber)) {
                    localContactsByNumber.put(internationalPhoneNumber, new ArrayList<Long>());
                }
                localContactsByNumber.get(internationalPhoneNumber).add(contactId);
            }
        }

        return localContactsByNumber;
    }

    /**
     * Fetch email addresses for all contacts.
     *
     * @param contactsById The map of contacts
     */
    private void loadEmails(Map<Long, Contact> contactsById) {
        Map<Long, Set<Email>> emailsPerContact = mContactsDataSource.getAllEmailsById(Preferences.isShowAllContactsEnabled());

        // Contacts with no email entry are left unchanged.
        for (long contactId: contactsById.keySet()) {
            if (emailsPerContact.containsKey(contactId)) {
                for (Email email: emailsPerContact.get(contactId))
                    contactsById.get(contactId).addEmail(email);
            }
        }
    }

    /**
     * Load photos for the IDs specified.
     *
     * @param contactIds The IDs to load photos for
     */
    private void loadContactPhotos(Set<Long> contactIds) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "loadContactPhotos: Loading contact photos...");
        for (long contactId: contactIds)
            mPhotoManager.refreshPhoto(contactId);
    }
}
