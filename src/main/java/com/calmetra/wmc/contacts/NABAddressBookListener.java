/*
 * Listens for NABAPI address book events, records which contact ids were removed or updated, and
 * merges bursts of events into one delayed cache reload run on a background handler thread. When
 * that reload completes, general listeners are told that something changed, and per-contact
 * listeners get delete or update callbacks for the recorded ids. Picture changes go through the
 * photo manager and reach per-contact listeners once the photo has loaded. Each subscription
 * registers this object for the four NABAPI events. General modules that unsubscribe are
 * remembered by class name, so a later subscribe can report whether events arrived in between.
 */
package com.calmetra.wmc.contacts;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NABAddressBookListener
        implements
        	NABAPI.EventContactAddedCallback,
			NABAPI.EventContactUpdatedCallback,
			NABAPI.EventContactRemovedCallback,
			NABAPI.EventContactPictureChangedCallback {

	private static final String TAG = "NABAddressBookListener";
	private static final boolean AB_OBSERVER_ALWAYS_ON = true;

	/**
	 * Batches address book change events and triggers a single address book check after a delay
	 */
	private static class ChangesCheckerHandler extends Handler {

		private static final String TAG = "ChangesCheckerHandler";
		private static final int MESSAGE_ADDRESSBOOK_CHANGED = 1;
		/**
		 * Delay in milliseconds between the first event of a burst and the reload; all events
		 * inside this window share one check.
		 */
		private static final int MINIMUM_CHECK_PERIOD = 2000;
		/**
		 * Weak, so the message queue of the background thread does not keep the listener
		 * reachable.
		 */
		private WeakReference<NABAddressBookListener> mParent;

		public ChangesCheckerHandler(Looper looper, NABAddressBookListener parent) {
			super(looper);
			mParent = new WeakReference<>(parent);
		}

		/**
		 * Triggers addressbook check after a given delay
		 */
		public void scheduleAddressBookCheck() {
			// Avoid sending the message if there's one scheduled to be processed soon
			if (!hasMessages(MESSAGE_ADDRESSBOOK_CHANGED)) {
				// Example: events at 0, 500 and 1500 ms queue a single message that fires at 2000
				// ms. An event at 2100 ms finds the queue empty and schedules a new check for 4100
				// ms.
				sendEmptyMessageDelayed(MESSAGE_ADDRESSBOOK_CHANGED, MINIMUM_CHECK_PERIOD);
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "New address book checking scheduled in " + MINIMUM_CHECK_PERIOD + " ms");
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_ADDRESSBOOK_CHANGED) {
				// Runs on the background looper, so the cache reload starts off the thread that
				// delivered the event.
				mParent.get().handleAddressBookUpdate();
			}
		}
	}

	private List<IGeneralContactUpdateCallback> mGeneralListeners;
	/**
	 * Maps a contact id to the callbacks that want events for that contact only; empty lists are
	 * pruned by cleanContactListeners.
	 */
	private Map<Integer, List<ISpecificContactUpdateCallback>> mSpecificListeners;
	/**
	 * Maps the class name of an unsubscribed general module to whether an address book event has
	 * arrived since it left.
	 */
	private Map<String, Boolean> mPausedListeners;
	/**
	 * Ids waiting to be reported to per-contact listeners; they are only drained after the next
	 * cache reload completes.
	 */
	private Set<Integer> mContactsDeleted;
	private Set<Integer> mContactsUpdated;
	private NABContactsCacheManager mContactCacheManager;
	private ChangesCheckerHandler mHandler;
	private NABContactPhotoManager mContactPhotoManager;


	public NABAddressBookListener(NABContactsCacheManager manager, NABContactPhotoManager photoManager) {
		mGeneralListeners = new CopyOnWriteArrayList<>();
		mSpecificListeners = new ConcurrentHashMap<>();
		mPausedListeners = new ConcurrentHashMap<>();
		// These sets are backed by concurrent maps, so event callbacks can add ids while
		// notifySpecificListeners iterates and removes them.
		mContactsDeleted = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		mContactsUpdated = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		mContactCacheManager = manager;
		mContactPhotoManager = photoManager;

		HandlerThread thread = new HandlerThread("NABAddressBookListener", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// getLooper waits until the thread started above has created its looper, so the thread
		// must be started first.
		mHandler = new ChangesCheckerHandler(thread.getLooper(), this);
	}

	/**
	 * Returns true only if a module of the same class had unsubscribed and an address book event
	 * arrived afterwards. A repeated subscription by the same instance returns false and leaves
	 * the paused entry untouched.
	 */
	public boolean subscribeContactChanges(IGeneralContactUpdateCallback cb) {
		String className = cb.getClass().getName();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Subscribing module for general contact changes: " + className);
		boolean moduleHadSubscribed = false;
		if(mGeneralListeners.contains(cb)){
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Module already subscribed. Modules listening for general contact changes: " + mGeneralListeners);
		}
		else{
			mGeneralListeners.add(cb);
			checkMonitoring();
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Module subscribed. Modules listening for general contact changes: " + mGeneralListeners);

			// The entry is keyed by class name, so a different instance of the same class also
			// consumes it.
			if (mPausedListeners.containsKey(className)) {
				moduleHadSubscribed = mPausedListeners.get(className);
				mPausedListeners.remove(className);
			}
		}

		return moduleHadSubscribed;
	}

	public void unsubscribeContactChanges(IBaseContactUpdateCallback cb) {
		String className = cb.getClass().getName();
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unsubscribing module for general contact changes: " + className);
		if (mGeneralListeners.contains(cb)) {
			// Only a callback that was a general listener is marked, and it starts as having seen
			// no events.
			mPausedListeners.put(className, false);
			do {
				mGeneralListeners.remove(cb);
			} while (mGeneralListeners.contains(cb));
		}

		// Clean observer if it is not used
		for (Map.Entry<Integer, List<ISpecificContactUpdateCallback>> listener : mSpecificListeners.entrySet()) {
			if (listener.getValue() != null && listener.getValue().contains(cb)) {
				listener.getValue().remove(cb);
			}
		}
		cleanContactListeners();
		checkMonitoring();
	}

	public void subscribeContactChanges(ISpecificContactUpdateCallback cb, int id) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Subscribing module for specific contact changes: " + cb.getClass().getName() + "; Contact=" + id);
		// Lists are copy-on-write, so notification loops iterate a snapshot even if callbacks
		// unsubscribe during delivery.
		if (!mSpecificListeners.containsKey(Integer.valueOf(id))) {
			mSpecificListeners.put(Integer.valueOf(id), new CopyOnWriteArrayList<ISpecificContactUpdateCallback>());
		}
		// Adding the same callback twice for one id makes it receive each event twice.
		mSpecificListeners.get(Integer.valueOf(id)).add(cb);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Module subscribed. Modules listening for specific contact changes: " + mSpecificListeners);
		checkMonitoring();
	}

	public void unsubscribeContactChanges(ISpecificContactUpdateCallback cb, int id) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unsubscribing module for specific contact changes: " + cb.getClass().getName() + "; Contact=" + id);
		if (mSpecificListeners.containsKey(Integer.valueOf(id))) {
			mSpecificListeners.get(Integer.valueOf(id)).remove(cb);
		}
		cleanContactListeners();
		checkMonitoring();
	}

	/**
	 * Removes the list of observers listening to a contact if it is not used
	 */
	private void cleanContactListeners() {
		Iterator<Integer> i = mSpecificListeners.keySet().iterator();
		int id;
		while (i.hasNext()) {
			id = i.next();
			if (mSpecificListeners.get(id) != null) {
				if (mSpecificListeners.get(id).isEmpty()) {
					i.remove();
				}
			}
		}

	}

	private void checkMonitoring() {
		// Monitoring starts as soon as either kind of listener exists.
		if (!mSpecificListeners.isEmpty() || !mGeneralListeners.isEmpty()) {
			startAddressBookMonitoring();
		}
	}

	private void startAddressBookMonitoring() {
		NABAPI.subscribeEventContactAdded(this);
		NABAPI.subscribeEventContactUpdated(this);
		NABAPI.subscribeEventContactRemoved(this);
		NABAPI.subscribeEventContactPictureChanged(this);
	}

	private void stopAddressBookMonitoring() {
		NABAPI.unSubscribeEventContactAdded(this);
		NABAPI.unSubscribeEventContactUpdated(this);
		NABAPI.unSubscribeEventContactRemoved(this);
		NABAPI.unSubscribeEventContactPictureChanged(this);
	}

	@Override
	public void onEventContactRemoved(int contactId) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "onEventContactListChanged");
		// Only the id is stored; listeners hear about it after the delayed reload finishes.
		mContactsDeleted.add(Integer.valueOf(contactId));

		mHandler.scheduleAddressBookCheck();
		enablePausedListeners();
	}

	@Override
	public void onEventContactUpdated(int contactId, NABContact contact) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "onEventContactUpdated");
		mContactsUpdated.add(Integer.valueOf(contactId));

		mHandler.scheduleAddressBookCheck();
		enablePausedListeners();
	}

	@Override
	public void onEventContactAdded(int contactId, NABContact contact) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "onEventContactAdded");

		// Added contacts are not put in either pending set; only their photo is loaded, and
		// per-contact listeners are notified once it is ready.
		handleContactPicture(contactId, contact.getPicturePath());

		mHandler.scheduleAddressBookCheck();
		enablePausedListeners();
	}

	@Override
	public void onEventContactPictureChanged(int contactId, String picturePath) {

		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "onEventContactPictureChanged");

		// Picture changes schedule no cache reload, only a photo load.
		handleContactPicture(contactId, picturePath);

		enablePausedListeners();
	}

    private void handleContactPicture(final int contactId, String picturePath) {
        mContactPhotoManager.scheduleAdd(contactId, false, picturePath, new IContactPhotoLoadedCallback() {
            @Override
            public void onPhotoLoaded(long loadedContactId) {
                // Reports the id captured from the event rather than the id passed back by the
                // loader.
                notifyContactPhotoUpdated(contactId);
            }
        });
    }


	private void enablePausedListeners() {
		for (String listener : mPausedListeners.keySet()) {
			// Flips every paused class to true, so its next subscribe returns true.
			mPausedListeners.put(listener, true);
		}
	}

	public void handleAddressBookUpdate() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "checkNumberUpdates: Reloading contacts cache");
		mContactCacheManager.reloadContacts(false);
		// A new cache-loaded callback is registered on every check, after the reload has been
		// requested. On load it notifies general listeners first, then per-contact listeners, then
		// refreshes the capabilities pooling list.
		mContactCacheManager.subscribeCacheLoaded(new IContactCacheLoadedCallback() {
			@Override
			public void onCacheLoaded() {
				notifyAddressBookUpdate();
				notifySpecificListeners();
				CapabilitiesManager.getInstance().refreshPoolingList();
			}
		});
	}

	/**
	 * This triggers the notification for the interface to know that at least there was an addition, removal or update
	 * in the address book
	 */
	private void notifyAddressBookUpdate() {
		for (IGeneralContactUpdateCallback cb : mGeneralListeners) {
            cb.onContactsChanged();
		}
	}

	/**
	 * Notifies the contacts which changed to the respective listeners
	 */
	private void notifySpecificListeners() {
		// Example: with deleted ids {5, 9}, both are removed and reported here. An id added by an
		// event while the loop runs may be reported in this pass or in the next one.
		for (int contact : mContactsDeleted) {
			// Each id is removed as it is notified, so each id is reported once per check.
			mContactsDeleted.remove(contact);
			notifyContactDeleted(contact);
		}

		for (int contact : mContactsUpdated) {
			mContactsUpdated.remove(contact);
			notifyContactUpdated(contact);
		}
	}

	private void notifyContactDeleted(int id) {
		if (mSpecificListeners.containsKey(id)) {
			for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(id)) {
                cb.onContactDeleted(id);
			}
		}
	}

	private void notifyContactUpdated(int id) {
		if (mSpecificListeners.containsKey(id)) {
			for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(id)) {
                cb.onContactChanged(id);
			}
		}
	}

    private void notifyContactPhotoUpdated(int id) {
        if (mSpecificListeners.containsKey(id)) {
            for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(id)) {
                cb.onContactPhotoChanged(id);
            }
        }
    }
}
