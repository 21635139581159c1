package com.calmetra.wmc.contacts;

import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds an id-to-contact map and an index from international number to contact ids. Subclasses
 * fill both and then call notifyListeners.
 */
public abstract class BaseContactsCacheManager implements ConfigurationSubscriber {

    protected boolean mCacheInitialized = false;
    protected boolean mCacheIsReloading = false;
    protected boolean mCacheReloadNeeded = false;
    private boolean mConfigReceived = false;
    protected Map<Long, Contact> mContactsById = new ConcurrentHashMap<>();
    protected Map<String, List<Long>> mContactsByNumber = new ConcurrentHashMap<>();
    private List<IContactCacheLoadedCallback> mListeners = new CopyOnWriteArrayList<>();

    public BaseContactsCacheManager() {
    }

    /**
     * Called by the subclasses once their fields are set. When configuration is already present,
     * the initial load starts here, before subscribing. Every later update then triggers a reload.
     */
    protected void start() {
        if (ConfigurationCache.INSTANCE.hasConfig())
            handleConfigReceived();
        // subscribe configuration to wait until it is received
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    /**
     * Return a set of matching cache contacts, based on the filter
     * provided.
     * 
     * @param filter The filter
     * @return The set of matching contacts
     * @see Contact
     */
    public Set<Contact> getCachedContacts(String filter) {
        Set<Contact> contacts;
        // A null or empty filter returns every cached contact. The result is always a new set, so
        // changing it leaves the cache untouched.
        if (!TextUtils.isEmpty(filter)) {
            contacts = new HashSet<>();
            for (Contact contact: mContactsById.values()) {
                if (ContactUtils.search(filter, contact).match())
                    contacts.add(contact);
            }
        } else {
            contacts = new HashSet<>(mContactsById.values());
        }
        return contacts;
    }

    /**
     * Get the number of cached contacts.
     *
     * @return The number of cached contacts
     */
    public int getCachedContactsCount() {
        return mContactsById.size();
    }

    /**
     * Retrieve a contact from the cached list locally.
     * 
     * @param contactId The id of the contact to be retrieved
     * @return The matching contact or null if no contacts match or cache not loaded yet
     * @see Contact
     */
    public Contact getContactById(long contactId) {
        // Returns null until the cache is loaded.
        return mContactsById.containsKey(contactId) ? mContactsById.get(contactId) : null;
    }

    /**
     * Get contacts based on a number.
     *
     * @param number The number
     * @return The set of matching contacts or an empty set if no contacts match
     */
    public Set<Contact> getContactsByNumber(String number) {
        // convert to international format
        String internationalNumber = PhoneNumberUtils.toInternationalFormat(number);

        // Index keys are international values, so the input is converted the same way before
        // lookup.
        Set<Contact> matchingContacts = new HashSet<>();
		synchronized (mContactsByNumber) {
			if (mContactsByNumber.containsKey(internationalNumber)) {
				for (long contactId: mContactsByNumber.get(internationalNumber)) {
					Contact contact = getContactById(contactId);
                    // The index can name an id that mContactsById does not hold, for example while
                    // a reload swaps the maps, so nulls are skipped.
                    if (contact != null)
					    matchingContacts.add(contact);
				}
			}
		}
        return matchingContacts;
    }

    /**
     * Get all phone numbers.
     *
     * @return All phone numbers
     */
    public Set<String> getAllPhoneNumbers() {
        // This is the map's own key view, not a copy. After a reload replaces the map, a set
        // obtained earlier keeps showing the old numbers.
        return mContactsByNumber.keySet();
    }

    /**
     * Subscribe to be notifications about the cache being loaded.
     *
     * @param callback The callback to be called
     */
    public void subscribeCacheLoaded(IContactCacheLoadedCallback callback) {
        if (callback == null)
            return;

        // When the cache is loaded and idle, the callback runs immediately on the caller's thread.
        // Otherwise it waits for the next notifyListeners.
        if (mCacheInitialized && !mCacheIsReloading)
            callback.onCacheLoaded();
        else
            mListeners.add(callback);
    }

    /**
     * Notify the contact cache loaded listeners that the cache has finished loading.
     */
    protected void notifyListeners() {
        // Listeners are one-shot: each is removed and then called once.
        while (!mListeners.isEmpty()) {
            for (IContactCacheLoadedCallback listener: mListeners) {
                if (mListeners.remove(listener))
                    listener.onCacheLoaded();
            }
        }
    }

    @Override
    public void configurationUpdated() {
        handleConfigReceived();
    }

    private void handleConfigReceived() {
        if (mConfigReceived)
            // later configurations only reload, the first one does the initial load
            reloadContacts(false);
        else
            initialLoadContacts();
        mConfigReceived = true;
    }

    /**
     * Load all contacts to cache.
     */
    public abstract void initialLoadContacts();

    /**
     * Reload cached contacts only.
     *
     * @param loadEmails Whether email addresses should be loaded too
     */
    public abstract void reloadContacts(boolean loadEmails);
}
