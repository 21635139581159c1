package com.calmetra.wmc.contacts;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches ContactsContract.Data while any general or specific listener is subscribed. It debounces
 * changes on a background thread, syncs and reloads the contact cache, and then notifies
 * listeners. For specific listeners, deletion and update are detected by comparing each observed
 * contact's hashCode with the one saved when it was subscribed or last found updated.
 */
public class AndroidAddressBookListener {
    private static final String TAG = "AddressBookListener";
    private static final boolean AB_OBSERVER_ALWAYS_ON = true;

    private ContentResolver mContentResolver;
    private ChangesCheckerHandler mHandler;
    private AndroidContactsDataSource mContactsDataSource;
    private AndroidContactsCacheManager mContactCacheManager;
    private AndroidContactPhotoManager mContactPhotoManager;
    private AddressbookObserver mAddressbookObserver;
    private boolean mObserverIsRegistered = false;

    private List<IGeneralContactUpdateCallback> mGeneralListeners = new CopyOnWriteArrayList<>();
    private Map<ContactReference, List<ISpecificContactUpdateCallback>> mSpecificListeners = new ConcurrentHashMap<>();
    /**
     * Keyed by callback class name, not by instance. An entry is created with false when a general
     * listener unsubscribes, and it flips to true on any address book change while that class is
     * away. The next subscribe from the same class returns the flag and removes the entry.
     */
    private Map<String, Boolean> mPausedListeners = new ConcurrentHashMap<>();
    /**
     * Contact reference to the hashCode taken when subscribing, refreshed on each detected update,
     * and dropped once the contact is found deleted. Contacts without an entry are
     * never checked for updates or deletion.
     */
    private Map<ContactReference, Integer> mContactsObserved = new ConcurrentHashMap<>();
    /**
     * Contact id to photo data version from the last scan; replaced as a whole by each scan.
     */
    private Map<Long, Long> mContactPhotoIds = new ConcurrentHashMap<>();

    /**
     * Class constructor.
     */
    public AndroidAddressBookListener(AndroidContactsDataSource contactsDataSource,
                                      AndroidContactPhotoManager contactsPhotoManager,
                                      AndroidContactsCacheManager contactsCacheManager) {
        mContactsDataSource = contactsDataSource;
        mContactPhotoManager = contactsPhotoManager;
        mContactCacheManager = contactsCacheManager;

        mContentResolver = WmcApplication.getContext().getContentResolver();

        HandlerThread th = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        th.start();
        // Delayed checks run on this background HandlerThread, so contact sync, the photo scan and
        // the cache reload stay off the main thread.
        mHandler = new ChangesCheckerHandler(th.getLooper(), this);

        loadInitialData();
    }

    /**
     * Load initial data
     */
    private void loadInitialData() {
        // Seeds the photo versions. With an empty map, the first scan would report every contact
        // that has a photo as changed.
        getContactsPhotosChanged();
    }

    /**
     * Subscribe to contacts changes.
     *
     * @param callback Callback.
     */
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback callback) {
        // Returns true only if this class unsubscribed earlier and the address book changed
        // meanwhile, so the caller knows to refresh. Subscribing an instance that is already
        // present returns false and leaves any pause flag untouched.
        boolean listenerPaused = false;
        String cbName = callback.getClass().getName();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Subscribing module for general contact changes: " + cbName);

        if (mGeneralListeners.contains(callback)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Module already subscribed. Modules listening for general contact changes: "
                            + mGeneralListeners);
        } else {
            mGeneralListeners.add(callback);
            checkMonitoring();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Module subscribed. Modules listening for general contact changes: "
                            + mGeneralListeners);

            if (mPausedListeners.containsKey(cbName)) {
                listenerPaused = mPausedListeners.get(cbName);
                mPausedListeners.remove(cbName);
            }
        }
        return listenerPaused;
    }

    /**
     * Unsubscribe from contacts changes.
     *
     * @param callback The callback reference to be removed.
     */
    public void unsubscribeContactChanges(IBaseContactUpdateCallback callback) {
        String cbName = callback.getClass().getName();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG, "Unsubscribing module for general contact changes: " + cbName);

        if (mGeneralListeners.contains(callback)) {
            // A pause record exists only for callbacks that were general listeners.
            mPausedListeners.put(cbName, false);
            // List.remove drops only the first occurrence, so it loops until none is left.
            do {
                mGeneralListeners.remove(callback);
            } while (mGeneralListeners.contains(callback));
        }

        // Remove callback from specific updates listeners
        for (Map.Entry<ContactReference, List<ISpecificContactUpdateCallback>> e : mSpecificListeners
                .entrySet()) {
            // The same callback is removed from every contact it was subscribed to.
            if (e.getValue() != null && e.getValue().contains(callback)) {
                e.getValue().remove(callback);
            }
        }

        // clean contacts being observed
        cleanContactListeners();

        checkMonitoring();
    }

    /**
     * Subscribes to specific contact changes.
     *
     * @param cbName The callback reference
     * @param contactRef The reference of the contact to check for changes
     */
    public void subscribeContactChanges(final ISpecificContactUpdateCallback cbName,
            final ContactReference contactRef) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Subscribing module for specific contact changes: "
                + cbName.getClass().getName() + "; Contact=" + contactRef);

        if (!mSpecificListeners.containsKey(contactRef)) {
            mSpecificListeners.put(contactRef, new CopyOnWriteArrayList<ISpecificContactUpdateCallback>());
        }

        // The list accepts duplicates. Unsubscribing removes one occurrence per call.
        mSpecificListeners.get(contactRef).add(cbName);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Module subscribed. Modules listening for specific contact changes: "
                + mSpecificListeners);

        // check if we need to start the monitoring of address book changes
        checkMonitoring();

        // The hash is taken on a separate thread because getContact queries the provider. Until
        // that finishes, or if the contact is not found, this contact gets no update or delete
        // notifications.
        if (!mContactsObserved.containsKey(contactRef)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Subscribing for contact changes. Contact=" + contactRef);
            new Thread(new Runnable() {
                public void run() {
                    Contact contact = mContactsDataSource.getContact(contactRef.getContactId(),
                            contactRef.getLookupKey());
                    if (contact != null) {
                        // save the contact hashcode
                        mContactsObserved.put(contactRef, contact.hashCode());
                    }
                }
            }).start();
        }
    }

    /**
     * Unsubscribe from specific contact changes.
     *
     * @param cbName The callback to be removed.
     * @param contactRef The reference of the contact being observed.
     */
    public void unsubscribeContactChanges(ISpecificContactUpdateCallback cbName,
            ContactReference contactRef) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Unsubscribing module for specific contact changes: "
                        + cbName.getClass().getName()
                        + "; Contact=" + contactRef);

        // remove the callback from our structure
        if (mSpecificListeners.containsKey(contactRef)) {
            mSpecificListeners.get(contactRef).remove(cbName);
        }

        // clean contacts being observed
        cleanContactListeners();

        // check if we still need to be monitoring it
        checkMonitoring();
    }

    /**
     * Clean contacts being observed
     */
    private void cleanContactListeners() {
        // check if we still have listeners for this contact
        Iterator<ContactReference> it = mSpecificListeners.keySet()
                                                          .iterator();
        while (it.hasNext()) {
            ContactReference keyToRemove = it.next();
            // Only emptied lists are dropped. The saved hash goes with them, so a later
            // subscription records a fresh one.
            if (mSpecificListeners.get(keyToRemove) != null && mSpecificListeners.get(keyToRemove)
                                                                                 .isEmpty()) {
                // remove it from the iterator
                it.remove();
                if (mContactsObserved.containsKey(keyToRemove)) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "Unsubscribing for contact changes. Contact=" + keyToRemove);
                    mContactsObserved.remove(keyToRemove);
                }
            }
        }
    }

    /**
     * Check if we need to start address book monitoring (based on the current listeners).
     */
    private void checkMonitoring() {
        // Registers the observer once, on the first listener of either kind.
        if (!mObserverIsRegistered && (!mSpecificListeners.isEmpty()
                || !mGeneralListeners.isEmpty())) {
            // start monitoring
            startAddressBookMonitoring();
        }
    }

    /**
     * Start address book monitoring.
     */
    private void startAddressBookMonitoring() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Starting Address Book Monitoring [registered=" + mObserverIsRegistered + "]");

        if (!mObserverIsRegistered) {
            //create the observer and register it to the content manager
            this.mAddressbookObserver = new AddressbookObserver();
            // notifyForDescendants is false, so only notifications for the Data URI itself arrive.
            mContentResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, false, mAddressbookObserver);
            mObserverIsRegistered = true;
        }
    }

    /**
     * Stop address book monitoring.
     */
    private void stopAddressBookMonitoring() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Stoping Address Book Monitoring [registered=" + mObserverIsRegistered + "]");
        //remove any message that may have been scheduled
        mHandler.removeMessages();
        //unregister
        if (mObserverIsRegistered) {
            //remove the observer from the content manager
            mContentResolver.unregisterContentObserver(mAddressbookObserver);
            mObserverIsRegistered = false;
        }
    }

    /**
     * Notify listeners that contacts have changed
     */
    public void checkAddressBook() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                "Minimum check period elapsed, notify the listeners that a change occured");
        // Synchronize contacts (registered VCARDs and registered phone numbers)
        ContactManager.getInstanceInternal().syncContacts();

        // check if photo has changed
        checkForPhotoChanges();

        // Step 1 : reload the contacts to have them appear up to date
        mContactCacheManager.reloadContacts(false);
        mContactCacheManager.subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                // Step 2 : notify the general listeners
                notifyAddressBookUpdate();
                // Step 3 : notify specific listeners
                notifySpecificListeners();

                CapabilitiesManager.getInstance().refreshPoolingList();
            }
        });
    }

    /**
     * Notify general listeners that the address book has been updated.
     */
    private void notifyAddressBookUpdate() {
        for (IGeneralContactUpdateCallback callback : mGeneralListeners) {
            callback.onContactsChanged();
        }
    }

    /**
     * Notify specific listener that the address book has be changed.
     */
    private void notifySpecificListeners() {
        Contact contact = null;

        for (final ContactReference contactRef : mContactsObserved.keySet()) {
            // get the contact by id and lookup key
            contact = mContactsDataSource.getContact(contactRef.getContactId(),
                    contactRef.getLookupKey());

            // this means that the contact have either being deleted or the phone numbers removed
            if (contact == null || contact.getNumbers() == null || contact.getNumbersCount() == 0) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "Contact deleted. Contact=" + contactRef);
                notifyContactDeleted(contactRef);
                mContactsObserved.remove(contactRef);
            } else if (mContactsObserved.containsKey(contactRef)
                    && contact.hashCode() != mContactsObserved.get(contactRef)) {
                // this means that the contact has been updated
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "Contact updated. Contact=" + contactRef);
                mContactsObserved.put(contactRef, contact.hashCode());
                notifyContactUpdated(contactRef);
            }
        }
    }

    /**
     * Notify a specific callback that contact has been deleted
     *
     * @param contactRef Contact that has been deleted
     */
    private void notifyContactDeleted(ContactReference contactRef) {
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback callback : mSpecificListeners.get(contactRef)) {
                callback.onContactDeleted(contactRef.getContactId());
            }
        }
    }

    /**
     * Notify a specific callback that contact has been updated
     *
     * @param contactRef Contact that has been updated
     */
    private void notifyContactUpdated(ContactReference contactRef) {
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback callback : mSpecificListeners.get(contactRef)) {
                callback.onContactChanged(contactRef.getContactId());
            }
        }
    }

    /**
     * Check if photo for the observed contacts has changed
     */
    private void checkForPhotoChanges() {
        final Set<Long> contacts = getContactsPhotosChanged();
        if (!contacts.isEmpty()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "Photo changes occurred on " + contacts.size() + " contacts");

            // Observed contacts are refreshed with a callback that notifies their specific
            // listeners once loaded. Every changed contact is also refreshed with no callback.
            for (long contactId : contacts) {
                for (final ContactReference contactRef : mContactsObserved.keySet()) {
                    if (contactId == contactRef.getContactId()) {
                        mContactPhotoManager.refreshPhoto(contactRef.getContactId(), true,
                                new IContactPhotoLoadedCallback() {
                            @Override
                            public void onPhotoLoaded(long contactId) {
                                notifyContactPhotoUpdated(contactRef);
                            }
                        });
                    }
                }
                mContactPhotoManager.refreshPhoto(contactId, false, null);
            }
        }
    }

    /**
     * Notify a specific callback that contact photo has been updated
     *
     * @param contactRef Contact that has been updated
     */
    private void notifyContactPhotoUpdated(ContactReference contactRef) {
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback callback : mSpecificListeners.get(contactRef)) {
                callback.onContactPhotoChanged(contactRef.getContactId());
            }
        }
    }

    /**
     * Get the ids of the contact whose photos have changed
     *
     * @return the contacts id of the which the photo has changed
     */
    private Set<Long> getContactsPhotosChanged() {
        Set<Long> contactsChanged = new HashSet<>();
        Map<Long, Long> tmpPhotoIds = mContactsDataSource.loadContactPhotosDataVersion();

        // A contact counts as changed when it is new to this scan or its version differs. Two null
        // versions compare equal. Example: last {1:5, 2:7}, now {1:5, 3:2} gives {2, 3}.
        for (long contactId : tmpPhotoIds.keySet()) {
            // if the photo hasn't changed, don't add to changed
            Long oldVersion = mContactPhotoIds.get(contactId);
            Long newVersion = tmpPhotoIds.get(contactId);
            if (mContactPhotoIds.containsKey(contactId)
                    && (oldVersion == null ? newVersion == null : oldVersion.equals(newVersion))) {
                continue;
            }
            contactsChanged.add(contactId);
        }

        for (long contactId : mContactPhotoIds.keySet()) {
            // Ids missing from the new scan count as changed too.
            if (!tmpPhotoIds.containsKey(contactId)) {
                // this contact's photo has been removed since we last checked
                contactsChanged.add(contactId);
            }
        }

        mContactPhotoIds = tmpPhotoIds;

        return contactsChanged;
    }

    private class AddressbookObserver extends ContentObserver {

        public AddressbookObserver() {
            // onChange is delivered on the main looper. It only updates pause flags and posts work
            // to the background handler.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every class currently away is marked so that it refreshes when it subscribes again.
            for (String cbName : mPausedListeners.keySet()) {
                mPausedListeners.put(cbName, true);
            }
            mHandler.scheduleAddressBookCheck();
        }

    }

    /**
     * Address book changes checker handler. This class is responsible to schedule an address book
     * check on time to time over the time based on the minimum check period.
     */
    private static class ChangesCheckerHandler extends Handler {
        private final String TAG = "ChangesCheckerHandler";
        /**
         * A weak reference, so pending messages do not keep the listener reachable.
         */
        private WeakReference<AndroidAddressBookListener> mParent;

        /*
         * the minimum delay to wait before checking for address book changes upon reception
         * of content observer callback (milliseconds)
         */
        private static final int MINIMUM_CHECK_PERIOD = 2000;

        private static final int MESSAGE_ADDRESSBOOK_CHANGED = 1;

        public ChangesCheckerHandler(Looper looper, AndroidAddressBookListener parent) {
            super(looper);
            mParent = new WeakReference<>(parent);
        }

        /**
         * Send a delayed message in order to check that address book has changed (2s)
         */
        public void scheduleAddressBookCheck() {
            // Debounce: a burst of changes yields one check, 2000 ms after the first change.
            // Changes inside that window do not push the check back.
            if (!hasMessages(MESSAGE_ADDRESSBOOK_CHANGED)) {
                sendEmptyMessageDelayed(MESSAGE_ADDRESSBOOK_CHANGED, MINIMUM_CHECK_PERIOD);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "New address book checking scheduled in " + MINIMUM_CHECK_PERIOD + " ms");
            }
        }

        /**
         * Remove all messages that may have been scheduled
         */
        public void removeMessages() {
            removeMessages(MESSAGE_ADDRESSBOOK_CHANGED);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADDRESSBOOK_CHANGED:
                    mParent.get().checkAddressBook();
                    break;
                default:
                    break;
            }
        }
    }
}
