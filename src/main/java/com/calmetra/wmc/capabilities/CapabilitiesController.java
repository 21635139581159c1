package com.calmetra.wmc.capabilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.Session.SessionRegistrationError;
import com.dortatra.wcl.Session.SessionState;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatUtils.ShareFilter;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.ControlManagerImpl.ControlState;
import com.calmetra.wmc.control.ICOMLibListener;
import com.calmetra.wmc.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller class used to handle capabilities updates.Updates the passed {@link CapabilitiesControllerCallback}.
 */
public class CapabilitiesController implements ISpecificCapabilitiesListener,
        IGeneralCapabilitiesListener, ICOMLibListener,
        SessionAPI.EventRegistrationCallback,
        CapabilityAPI.EventPollingProgressCallback,
        CapabilityAPI.CapabilitiesPollingProgressCallback {

    private static final String TAG = "CapabilitiesController";

    /** Share Filter - Defines the share filter */
    private ShareFilter mShareFilter = ShareFilter.SHARE_NONE;

    /** Callback which will be invoked after new capabilities update */
    private CapabilitiesControllerCallback mView = null;

    /** Stores the flag used to control when loadPollingProgress is called */
    private boolean mHasPendingLoadPollingProgress = false;

    /** List of numbers to be monitored */
    private List<PhoneNumber> mNumbers =
            new CopyOnWriteArrayList<PhoneNumber>();

    /** BroadcastReceiver to be used to handle storage updates */
    private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManagerAPI.debug("dev", "storage state updated");
            // The receiver is registered only by resume paths that first check mView, and mView is
            // set only in the constructors.
            mView.refreshedCapabilities();
        }
    };

    /**
     * Allocates a Capabilities Controller object
     */
    public CapabilitiesController() {
        // With no callback, resume and pause only replace or clear mNumbers and never subscribe.
        mView = null;
    }

    /**
     * Allocates a Capabilities Controller object
     */
    public CapabilitiesController(CapabilitiesControllerCallback view) {
        mView = view;
    }

    /**
     * Allocates a Capabilities Controller object
     * 
     * @param view {@link CapabilitiesControllerCallback} instance to be
     *            notified about capabilities update
     * @param shareFilter {@link ShareFilter} to be used to filter the
     *            capabilities
     */
    public CapabilitiesController(CapabilitiesControllerCallback view,
            ShareFilter shareFilter) {
        mView = view;
        // The filter is read only by the vCard share and location push getters.
        mShareFilter = shareFilter;
    }

    /**
     * Resume Action - Defines the type of operation to be used on the resume
     * controller method
     */
    public enum ResumeAction {
        /** Default resume operation - Subscribe to capabilities update and
         * refresh */
        RESUME_ACTION_DEFAULT,
        /** Force resume operation - Force refresh */
        RESUME_ACTION_FORCE,
        /** Subscribe resume operation - Only subscribe to capabilities update */
        RESUME_ACTION_SUBSCRIBE_ONLY
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param contact {@link URI} phone number that will be resumed
     */
    public void resume(URI contact) {
        resume(contact, ResumeAction.RESUME_ACTION_DEFAULT);
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param contact {@link URI} phone number that will be resumed
     * @param resumeAction {@link ResumeAction} Action to be performed to refresh
     *            capabilities
     */
    public void resume(URI contact, ResumeAction resumeAction) {
        // An empty username is only logged. Nothing is subscribed and mNumbers keeps its previous
        // contents.
        if (!TextUtils.isEmpty(contact.getUsername())) {
            // Build a phone number from the URI username
            PhoneNumber phoneNumber = new PhoneNumber(contact.getUsername());
            resume(phoneNumber, resumeAction);
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "onResume | invalid contact=" + contact);
        }
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param number {@link PhoneNumber} to be added to the list of monitored
     *            numbers
     */
    public void resume(PhoneNumber number) {
        resume(number, ResumeAction.RESUME_ACTION_DEFAULT);
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param number {@link PhoneNumber} to be added to the list of monitored
     *            numbers
     * @param resumeAction {@link ResumeAction} Action to be performed to refresh
     *            capabilities of the list of numbers
     */
    public void resume(PhoneNumber number, ResumeAction resumeAction) {
        // The list overload replaces mNumbers, so resuming one number drops every number monitored
        // before.
        List<PhoneNumber> numbers = new CopyOnWriteArrayList<PhoneNumber>();
        numbers.add(number);
        resume(numbers, resumeAction);
        // Logged after the resume regardless of whether toUri produced a URI.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "onResume | valid number=" + number);
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param contactNumbers List of numbers to be added to the list of
     *            monitored numbers
     */
    public void resume(List<PhoneNumber> contactNumbers) {
        resume(contactNumbers, ResumeAction.RESUME_ACTION_DEFAULT);
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update for the list of passed numbers
     * 
     * @param contactNumbers List of numbers to be added to the list of
     *            monitored numbers
     * @param resumeAction {@link ResumeAction} Action to be performed to refresh
     *            capabilities of the list of numbers
     */
    public synchronized void resume(List<PhoneNumber> contactNumbers,
            ResumeAction resumeAction) {
        // Copy Constructor for list of numbers
        mNumbers = new CopyOnWriteArrayList<PhoneNumber>(contactNumbers);

        // mNumbers is replaced even without a callback, so the getters work on the new list.
        // However, subscriptions and fetches happen only when mView is set.
        if (mView != null) {
            for (PhoneNumber number : mNumbers) {
                // toUri may return null. Such numbers stay in mNumbers, so the getters still look
                // them up, but they get no subscription and no fetch.
                URI contact = number.toUri();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "onResume | number=" + number + "; is valid? "
                                + (contact != null));
                if (contact != null) {
                    // Subscribe for capabilities update of this number
                    CapabilitiesManager.getInstance()
                            .subscribeSpecificCapabilitiesUpdatedEvent(contact, this);
                    // Both DEFAULT and FORCE issue a fetch. Only FORCE passes true, and
                    // SUBSCRIBE_ONLY skips the request entirely.
                    if (resumeAction != ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY) {
                        // Make the capabilities request for this number, forced
                        // when the action is RESUME_ACTION_FORCE
                        CapabilitiesManager.getInstance().fetchCapabilities(
                                contact, resumeAction == ResumeAction.RESUME_ACTION_FORCE);
                    }
                }
            }
            // Register for session events (connection and disconnection)
            SessionAPI.subscribeRegistrationEvent(this);
            // Subscribe to storage events
            subscribeStorageEvents();
            // No fetch was issued, so no update event will follow from this call. The view is told
            // to refresh right away instead.
            if (resumeAction == ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY) {
                mView.refreshedCapabilities();
            }
        }
    }

    /**
     * Resumes the capabilities updates by registering for capabilities updates
     * and calling for capabilities update of all the contacts
     * 
     * @return The result of the subscription to general capabilities updates,
     *         {@code false} if there is no callback
     */
    public boolean resume() {
        // Unlike the list overloads, this subscribes to COMLib state changes and polling progress,
        // and it leaves mNumbers untouched. The return value reflects only the general
        // capabilities subscription.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onResume");
        boolean ret = false;
        if (mView != null) {
            // Register as a listener for COMLib changes
            ControlManager.getInstance().subscribeCOMLibChanges(this);
            // Subscribes for polling progress
            CapabilityAPI.subscribePollingProgressEvent(this);
            // Register for session events (connection and disconnection)
            SessionAPI.subscribeRegistrationEvent(this);
            // Subscribe to storage events
            subscribeStorageEvents();
            // Subscribes to General Capabilities updates
            ret = CapabilitiesManager.getInstance().subscribeGeneralCapabilitiesUpdatedEvent(this);
        }

        return ret;
    }

    /**
     * Pauses the capabilities updates by clearing the list of numbers and
     * deleting capabilities requests
     */
    public void pause() {
        // Unsubscribing is tied to mView, mirroring resume, which subscribes only when a callback
        // is set.
        if (mView != null) {
            // Storage Receiver
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, as after a second pause or a pause with no resume. That case is
                // logged and ignored.
                WmcApplication.getContext().unregisterReceiver(mStorageReceiver);
            } catch (IllegalArgumentException IAEx) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Storage receiver alread unregistered.");
            }
            // Unsubscribe from COMLib changes
            ControlManager.getInstance().unsubscribeCOMLibChanges(this);
            CapabilitiesManager.getInstance().unsubscribeAllCapabilitiesUpdatedEvent(this);
            try {
                // A NullPointerException from this call is logged as an already removed
                // subscription instead of propagating.
                SessionAPI.unsubscribeRegistrationEvent(this);
            } catch (NullPointerException NullEx) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                        "RegistrationEvent already unregistred");
            }
            // Polling progress is subscribed only by resume() with no arguments, which leaves
            // mNumbers as it is. It is unsubscribed here only when no numbers are monitored.
            if (mNumbers.isEmpty()) {
                CapabilityAPI.unsubscribePollingProgressEvent(this);
            }
            ReportManagerAPI
                    .log(LogLevel.LL_DEBUG, TAG, "onPause | valid number=" + mNumbers);
        }
        // Cleared even without a callback, so the per-number getters see no numbers after pause.
        mNumbers.clear();
    }

    /**
     * Updates the list of numbers in the controller and resumes the data
     * updates
     * 
     * @param contactNumbers {@link List} of {@link PhoneNumber} to be updated in
     *            the controller
     */
    public void update(List<PhoneNumber> contactNumbers) {
        // Pause must run first. It clears mNumbers and drops the old subscriptions. Run after
        // resume, it would clear the newly set list and unsubscribe the new numbers.
        pause();
        resume(contactNumbers);
    }

    /**
     * Updates the list of numbers in the controller and resumes the data
     * updates
     * 
     * @param contactNumbers numbers to be updated
     */
    public void update(String... contactNumbers) {
        // Null or empty strings are skipped. A null array throws before anything is added, but
        // after pause has already cleared the list.
        pause();
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>(contactNumbers.length);
        for (String number : contactNumbers) {
            if (!TextUtils.isEmpty(number)) {
                numbers.add(new PhoneNumber(number));
            }
        }
        resume(numbers);
    }

    /**
     * Returns the list of monitored numbers of the controller
     * 
     * @return {@link List} of {@link PhoneNumber} that are monitored in the
     *         controller
     */
    public List<PhoneNumber> getNumbers() {
        // Returns the internal list itself. A later pause() clears this same list, while a later
        // resume() swaps in a new list that this reference will not see.
        return mNumbers;
    }

    /**
     * Register to storage receiver events.
     */
    private void subscribeStorageEvents() {
        // Subscribes for events on the external storage (storage card, usb
        // mass storage,...)
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI. An IntentFilter with no data scheme
        // matches only intents without data, so without this line neither action would be
        // received.
        intentFilter.addDataScheme("file");
        // Registered on the application context, so pause() must unregister from that same
        // context. Each resume call registers the same receiver object again.
        WmcApplication.getContext().registerReceiver(mStorageReceiver, intentFilter);
    }

    /**
     * Returns the list of monitored phone numbers with single chat available
     * 
     * @return {@link List} of {@link PhoneNumber} that have single chat
     *         capability
     */
    public List<PhoneNumber> getNumbersWithSingleChat() {
        return getNumbersWithSingleChat(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with single chat available
     * 
     * @param numbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} that have single chat
     *         capability
     */
    public static List<PhoneNumber> getNumbersWithSingleChat(List<PhoneNumber> numbers) {
        // Null means this device lacks the feature. An empty list means it has the feature but no
        // monitored number qualifies. Callers must tell the two apart.
        if (!SelfCapabilities.isChatAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();
        for (PhoneNumber number : numbers) {
            // Duplicates are dropped through PhoneNumber.equals and the first occurrence order is
            // kept. The linear contains check makes this quadratic in the list size.
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasIm()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with RCS available
     * 
     * @return {@link List} of {@link PhoneNumber} that have RCS capabilitity
     */
    public List<PhoneNumber> getNumbersWithRCS() {
        return getNumbersWithRCS(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with RCS available
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} that have RCS capability
     */
    public static List<PhoneNumber> getNumbersWithRCS(List<PhoneNumber> phoneNumbers) {

        // This getter never returns null and does not check registration. When calls are always
        // available, any number with a capabilities record counts, RCS or not.
        boolean isCSAvailableAndActive = SelfCapabilities.isCallAlwaysAvailable();

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();
        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && (capabilities.isRCSe() || isCSAvailableAndActive)) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with file transfer capability
     * 
     * @return {@link List} of {@link PhoneNumber} that have file transfer capability
     */
    public List<PhoneNumber> getNumbersWithFileTransfer() {
        return getNumbersWithFileTransfer(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with file transfer capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} that have file transfer capability
     */
    public static List<PhoneNumber> getNumbersWithFileTransfer(List<PhoneNumber> phoneNumbers) {
        if (!SelfCapabilities.isFileTransferAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // An unregistered device or unreadable storage yields an empty list rather than null: the
        // feature exists but cannot be used now.
        if (!ControlManager.getInstance().isRegistered() ||
                !StorageManager.getInstance().isAvailableForRead()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasFileTransfer()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with contact share capability
     * 
     * @return {@link List} of {@link PhoneNumber} that have contact share
     *         capability
     */
    public List<PhoneNumber> getNumbersWithVCardShare() {
        return getNumbersWithVCardShare(mNumbers, mShareFilter);
    }

    /**
     * Returns the list of monitored phone numbers with contact share capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @param filter {@link ShareFilter} filter for the contact share capability
     * @return {@link List} of {@link PhoneNumber} that have contact share
     *         capability
     */
    public static List<PhoneNumber> getNumbersWithVCardShare(List<PhoneNumber> phoneNumbers, ShareFilter filter) {
        if (!SelfCapabilities.isVCardShareAvailable(filter)) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // Same rule as file transfer: an empty list, not null, when unregistered or when storage
        // is unreadable.
        if (!ControlManager.getInstance().isRegistered() || !StorageManager.getInstance().isAvailableForRead()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasShareVCard()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with single chat available
     * 
     * @return {@link List} of {@link PhoneNumber} that would be added to a new
     *         group chat
     */
    public List<PhoneNumber> getGroupChatState() {
        return getNumbersWithSingleChat();
    }

    /**
     * Returns the list of monitored phone numbers with image share capability
     * 
     * @return {@link List} of {@link PhoneNumber} with image share capability
     */
    public List<PhoneNumber> getNumbersWithImageShare() {
        return getNumbersWithImageShare(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with image share capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with image share capability
     */
    public static List<PhoneNumber> getNumbersWithImageShare(List<PhoneNumber> phoneNumbers) {
        if (!SelfCapabilities.isImageShareAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // Same rule as file transfer: an empty list, not null, when unregistered or when storage
        // is unreadable.
        if (!ControlManager.getInstance().isRegistered() ||
                !StorageManager.getInstance().isAvailableForRead()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasImageShare()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with video share capability
     * 
     * @return {@link List} of {@link PhoneNumber} with video share capability
     */
    public List<PhoneNumber> getNumbersWithVideoShare() {
        return getNumbersWithVideoShare(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with video share capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with video share capability
     */
    public static List<PhoneNumber> getNumbersWithVideoShare(List<PhoneNumber> phoneNumbers) {
        if (!SelfCapabilities.isVideoShareAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // Same rule as file transfer: an empty list, not null, when unregistered or when storage
        // is unreadable.
        if (!ControlManager.getInstance().isRegistered() ||
                !StorageManager.getInstance().isAvailableForRead()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasVideoShare()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with VOIP capability
     * 
     * @return {@link List} of {@link PhoneNumber} with VOIP capability
     */
    public List<PhoneNumber> getNumbersWithVOIP() {
        return getNumbersWithVOIP(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with VOIP capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with VOIP capability
     */
    public static List<PhoneNumber> getNumbersWithVOIP(List<PhoneNumber> phoneNumbers) {
        boolean isCSAvailableAndActive = SelfCapabilities.isCallAlwaysAvailable();

        // Null only when both VOIP and always-available calls are off. Either one alone keeps the
        // feature.
        if (!SelfCapabilities.isVOIPAvailable() && !isCSAvailableAndActive) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // With always-available calls, registration is not required. Then every number with a
        // capabilities record qualifies, even without VOIP.
        if (!ControlManager.getInstance().isRegistered() && !isCSAvailableAndActive) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null &&
                        (capabilities.hasVOIPCall() || isCSAvailableAndActive)) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with VOIP breakout capability
     * 
     * @return {@link List} of {@link PhoneNumber} with VOIP breakout capability
     */
    public List<PhoneNumber> getNumbersWithVOIPBreakout() {

        return getNumbersWithVOIPBreakout(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with VOIP breakout capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with VOIP breakout capability
     */
    public static List<PhoneNumber> getNumbersWithVOIPBreakout(List<PhoneNumber> phoneNumbers) {
        // Because && binds tighter than ||, this returns null unless VOIP is available and at
        // least one breakout mode (to offline or to non-RCS) is also available.
        if (!SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVOIPAvailable() &&
                !SelfCapabilities.isBreakoutToOfflineAvailable() &&
                !SelfCapabilities.isBreakoutToNonRCSAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // Unlike the share getters, breakout checks registration only, not storage.
        if (!ControlManager.getInstance().isRegistered()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                // RCS numbers qualify only when breakout to offline is available, and non-RCS
                // numbers only when breakout to non-RCS is available. Numbers with no capabilities
                // record never qualify.
                if ((capabilities != null && capabilities.isRCSe() && SelfCapabilities.isBreakoutToOfflineAvailable()) || (capabilities != null && !capabilities.isRCSe() && SelfCapabilities.isBreakoutToNonRCSAvailable())) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone numbers with Video OIP capability
     * 
     * @return {@link List} of {@link PhoneNumber} with Video OIP capability
     */
    public List<PhoneNumber> getNumbersWithVideoOIP() {
        return getNumbersWithVideoOIP(mNumbers);
    }

    /**
     * Returns the list of monitored phone numbers with Video OIP capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with Video OIP capability
     */
    public static List<PhoneNumber> getNumbersWithVideoOIP(List<PhoneNumber> phoneNumbers) {
        if (!SelfCapabilities.isVideoOIPAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        // Video calls check registration only, not storage.
        if (!ControlManager.getInstance().isRegistered()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && capabilities.hasVideoOIPCall()) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of monitored phone number with Location Push capability
     * 
     * @return {@link List} of {@link PhoneNumber} with location push capability
     */
    public List<PhoneNumber> getNumbersWithLocationPush() {
        return getNumbersWithLocationPush(mNumbers, mShareFilter);
    }

    /**
     * Returns the list of monitored phone number with Location Push capability
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return {@link List} of {@link PhoneNumber} with location push capability
     */
    public static List<PhoneNumber> getNumbersWithLocationPush(List<PhoneNumber> phoneNumbers, ShareFilter shareFilter) {
        // Null only when both location push and chat are unavailable. A number qualifies through
        // either geolocation push or IM.
        if (!SelfCapabilities.isLocationPushAvailable(shareFilter) && !SelfCapabilities.isChatAvailable()) {
            return null;
        }

        List<PhoneNumber> numbersList = new ArrayList<PhoneNumber>();

        if (!ControlManager.getInstance().isRegistered() ||
                !StorageManager.getInstance().isAvailableForRead()) {
            return numbersList;
        }

        for (PhoneNumber number : phoneNumbers) {
            if (!numbersList.contains(number)) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
                        number, false, null);
                if (capabilities != null && (capabilities.hasGeoLocationPush() || capabilities.hasIm())) {
                    numbersList.add(number);
                }
            }
        }

        return numbersList;
    }

    /**
     * Returns the list of numbers with share capability - file transfer,
     * geolocalization push or contact share
     * 
     * @return {@link List} of {@link PhoneNumber} with share capability -
     *         file transfer, geolocalization push or contact share
     */
    public List<PhoneNumber> getNumbersWithShare() {
        List<PhoneNumber> numbersWithFileTransfer = getNumbersWithFileTransfer();
        List<PhoneNumber> numbersWithLocationPush = getNumbersWithLocationPush();
        List<PhoneNumber> numbersWithVCardShare = getNumbersWithVCardShare();

        // Null only when all three sources report the feature as unavailable. If one is merely
        // empty, for example when unregistered, an empty list is returned.
        if (numbersWithFileTransfer == null && numbersWithLocationPush == null && numbersWithVCardShare == null) {
            return null;
        }

        Set<PhoneNumber> setNumbers = new HashSet<PhoneNumber>();

        if (numbersWithFileTransfer != null) {
            setNumbers.addAll(numbersWithFileTransfer);
        }

        if (numbersWithLocationPush != null) {
            setNumbers.addAll(numbersWithLocationPush);
        }

        if (numbersWithVCardShare != null) {
            setNumbers.addAll(numbersWithVCardShare);
        }

        // The HashSet removes numbers present in several sources through PhoneNumber equals and
        // hashCode. The result order is therefore unspecified, not the monitored order.
        return new ArrayList<PhoneNumber>(setNumbers);
    }

    /**
     * Get all the numbers of controller for a service.
     * 
     * @param service Service to be validated.
     * @return List of contacts that support that service.
     */
    public List<PhoneNumber> getNumberWithService(CapabilityService service) {
        List<PhoneNumber> numbersList;
        // A null service throws here. Services without a case also return null, which callers
        // cannot tell apart from an unavailable feature.
        switch (service) {
            case IM:
                numbersList = getNumbersWithSingleChat();
                break;
            case IP_VOICE_CALL:
                numbersList = getNumbersWithVOIP();
                break;
            case IP_VIDEO_CALL:
                numbersList = getNumbersWithVideoOIP();
                break;
            case IMAGE_SHARE:
                numbersList = getNumbersWithImageShare();
                break;
            case VIDEO_SHARE:
                numbersList = getNumbersWithVideoShare();
                break;
            case FILE_TRANSFER:
                numbersList = getNumbersWithFileTransfer();
                break;
            case GEOLOCATION_PUSH:
                numbersList = getNumbersWithLocationPush();
                break;
            case SHARE:
                numbersList = getNumbersWithShare();
                break;
            case IP_VOICE_CALL_BREAKOUT:
                numbersList = getNumbersWithVOIPBreakout();
                break;
            default:
                numbersList = null;
                break;
        }
        return numbersList;
    }

    /**
     * Verifies if the option single chat upgrade is enabled. If the device is
     * registered, group chat is available and at least one number on the
     * controller has RCS then the option is enabled. If not it is disabled.
     * 
     * @return If true the option single chat upgrade is enabled.
     */
    public boolean isSingleChatUpgradeEnabled() {
        return isSingleChatUpgradeEnabled(mNumbers);
    }

    /**
     * Verifies if the option single chat upgrade is enabled. If the device is
     * registered, group chat is available and at least one of the numbers has
     * RCS then the option is enabled. If not it is disabled.
     * 
     * @param phoneNumbers {@link List} of {@link PhoneNumber} to be monitored for
     *            capabilities
     * @return If true the option single chat upgrade is enabled.
     */
    public static boolean isSingleChatUpgradeEnabled(List<PhoneNumber> phoneNumbers) {
        List<PhoneNumber> numbersList = getNumbersWithRCS(phoneNumbers);

        // getNumbersWithRCS checks neither registration nor group chat, so both are checked here.
        // The result is true for one or more qualifying numbers.
        return ControlManager.getInstance().isRegistered() &&
                SelfCapabilities.isGroupChatAvailable() && numbersList != null &&
                numbersList.size() > 0;
    }

    /**
     * Forces the Polling Progress notification
     */
    public void loadPollingProgress() {
        // Before COMLib is initialized the request is only remembered, and repeated calls collapse
        // into one pending request. onStateChanged replays it on COMLIB_INITIALIZED. That listener
        // is subscribed only by resume() with no arguments, so without it the flag is never
        // cleared.
        if (!ControlManager.getInstance().isComLibInitialized()) {
            mHasPendingLoadPollingProgress = true;
        } else {
            CapabilityAPI.loadPollingProgress(this);
        }
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "onCapabilitiesUpdate [" + capabilities.getNumber() + "] capabilities=" +
                        capabilities);
        // A single update reaches the callback as a one-element varargs array.
        mView.refreshedCapabilities(capabilities);
    }

    @Override
    public void onCapabilitiesListUpdate(List<Capabilities> capabilities) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "onCapabilitiesListUpdate capabilities size=" + capabilities.size());
        // Converted to an array because the callback takes varargs.
        Capabilities[] arrayCapabilities = capabilities
                .toArray(new Capabilities[capabilities.size()]);
        mView.refreshedCapabilities(arrayCapabilities);
    }

    @Override
    public void onEventRegistration(SessionState state, SessionRegistrationError error,
            int reason_cause) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "onEventRegistration state=" + state + ";error=" + error + ";reason_cause="
                        + reason_cause);
        // Every registration change refreshes the view, because most getters depend on
        // isRegistered.
        mView.refreshedCapabilities();
        // Polling progress is reloaded only on a transition to registered.
        if (state == SessionState.REG_STATE_REGISTERED) {
            loadPollingProgress();
        }
    }

    @Override
    public void onStateChanged(ControlState state) {
        // If loadPollingProgress was previously called, but it was not possible
        // to retrieve because comlib was not initialized yet
        if (mHasPendingLoadPollingProgress) {
            if (state == ControlState.COMLIB_INITIALIZED) {
                // The flag is cleared before the retry. loadPollingProgress checks initialization
                // again and sets the flag back if it is still not ready.
                mHasPendingLoadPollingProgress = false;
                loadPollingProgress();
            }
        }
    }

    @Override
    public void onEventPollingProgress(long total, long remaining) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onEventPollingProgress: Remaining: " + remaining + " of " + total);
        // Both polling progress events feed the same callback method, so the view cannot tell
        // which source reported.
        mView.onCapabilitiesPollingProgress(total, remaining);
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "onCapabilitiesPollingProgress: Remaining: " + remaining + " of " + total);
        mView.onCapabilitiesPollingProgress(total, remaining);
    }

    /**
     * Gets ShareFilter
     */
    public ShareFilter getShareFilter() {
        return mShareFilter;
    }

    /**
     * Sets share filter to be used in capabilities controller
     */
    public void setShareFilter(ShareFilter shareFilter) {
        // This affects only later getter calls. Nothing is re-subscribed.
        mShareFilter = shareFilter;
    }
}
