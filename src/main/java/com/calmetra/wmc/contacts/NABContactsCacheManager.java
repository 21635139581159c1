/*
 * Keeps an in-memory copy of the device contacts, indexed by id and by international phone number,
 * and rebuilds it when the session reports registration or a reload is requested. Both load
 * methods fetch the list asynchronously and hand it to onContactsLoaded, which builds fresh maps,
 * reports each contact to per-item listeners, swaps the maps in and notifies observers. The
 * reloading flag allows one fetch at a time; requests arriving meanwhile set pending flags that
 * are replayed when the fetch completes.
 */
package com.calmetra.wmc.contacts;

import android.text.TextUtils;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager to store, retrieve and update information on the contact's cache </br>
 * </br> This cache stores all contacts locally for quick access</br></br>
 *
 */
public class NABContactsCacheManager extends BaseContactsCacheManager implements SessionAPI.EventRegistrationCallback {

    private static final String TAG = "NABContactsCacheManager";
    private List<ICacheUpdateListener> mListeners;
    /**
     * Set when an initial load is requested while a fetch is running; onContactsLoaded then
     * repeats the initial load, including its pooling refresh and sync request.
     */
    private boolean mCacheSyncNeeded;

    public interface ICacheUpdateListener {
        void onItemAdded(long contactId, NABContact contact);
    }

    /**
     * @see NABContactsCacheManager
     */
    public NABContactsCacheManager() {
        super();

        mListeners = new CopyOnWriteArrayList<>();
        mCacheSyncNeeded = false;

        // Register for session events to start loading contacts after
        // getting registered
        ControlManager.getInstance().subscribeSessionEvents(this);
        start();
    }

    @Override
    public void initialLoadContacts() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "initialLoadContacts: Loading contact data to cache...");

        // A fetch is already in flight, so the request is deferred instead of starting a second
        // one.
        if (mCacheIsReloading) {
            mCacheSyncNeeded = true;
        } else {
            mCacheIsReloading = true;

            NABAPI.retrieveContactList(new NABAPI.GetContactsCallback() {
                @Override
                public void onGetContacts(final NABDefinitions.NABError error, final List<NABContact> contacts) {
                    NABContactsCacheManager.this.onContactsLoaded(error, contacts);
                    // Only the initial-load path does this, after onContactsLoaded has swapped in
                    // the new maps; reloadContacts skips both the pooling refresh and the sync
                    // request.
                    CapabilitiesManager.getInstance().refreshPoolingList();
                    // request a synchronization after loading contacts from
                    // device
                    NABAPI.syncContactList(true);
                }
            });
        }
    }

    @Override
    public void reloadContacts(final boolean loadEmails) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "reloadContacts: Loading contact data to cache...");

        if (mCacheIsReloading) {
            mCacheReloadNeeded = true;
        } else {
            mCacheIsReloading = true;

            NABAPI.retrieveContactList(new NABAPI.GetContactsCallback() {
                @Override
                public void onGetContacts(final NABDefinitions.NABError error, final List<NABContact> contacts) {
                    NABContactsCacheManager.this.onContactsLoaded(error, contacts);
                }
            });
        }
    }

    private void onContactsLoaded(NABDefinitions.NABError error, List<NABContact> contacts) {
        if (error != NABDefinitions.NABError.NAB_ERROR_NONE) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onContactsLoaded: Error received: " + error);
        }

        // The maps are built locally and assigned below in one step, so readers keep using the
        // previous maps until the whole list is processed. The list is processed even when an
        // error was reported.
        Map<Long, Contact> mNewContactsById = new HashMap<>();
        Map<String, List<Long>> mNewContactsByNumber = new HashMap<>();
        for (NABContact contact : contacts) {
            mNewContactsById.put(Long.valueOf(contact.getId()), new Contact(contact));
            // Search for numbers on provided contact
            for (NABContactAddr number : contact.getNumbers()) {
                // Empty or invalid numbers stay out of the number index. Several contacts may
                // share a number: if contacts 4 and 9 list the same valid number, its
                // international form maps to [4, 9].
                if (!TextUtils.isEmpty(number.getValue()) && PhoneNumberUtils.isValidNumber(number.getValue())) {
                    String internationalNumber = PhoneNumberUtils.toInternationalFormat(number.getValue());
                    if (!mNewContactsByNumber.containsKey(internationalNumber)) {
                        mNewContactsByNumber.put(internationalNumber, new ArrayList<Long>());
                    }
                    mNewContactsByNumber.get(internationalNumber).add((long) contact.getId());
                }
            }

            // Notify listeners for a new item added
            for (ICacheUpdateListener listener : mListeners) {
                listener.onItemAdded(contact.getId(), contact);
            }
        }

        // Invalidate old references
        mContactsById = mNewContactsById;
        mContactsByNumber = mNewContactsByNumber;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onContactsLoaded: contacts loaded! " + mContactsById.size() + " contacts loaded into cache");

        mCacheIsReloading = false;
        mCacheInitialized = true;

        // Notify registered observers
        notifyListeners();

        // A pending initial load also clears a pending reload, since it fetches the full list
        // anyway.
        if (mCacheSyncNeeded) {
            mCacheSyncNeeded = false;
            mCacheReloadNeeded = false;
            initialLoadContacts();
        } else if (mCacheReloadNeeded) {
            mCacheReloadNeeded = false;
            reloadContacts(false);
        }
    }

    public void subscribeCacheChanges(ICacheUpdateListener listener) {
        // A listener that subscribes twice is still called only once per contact.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError registrationError, int reasonCause) {
        // Each change to registered starts a load; if one is already running it is queued as a
        // pending sync.
        if (state == Session.SessionState.REG_STATE_REGISTERED) {
            initialLoadContacts();
        }
    }
}
