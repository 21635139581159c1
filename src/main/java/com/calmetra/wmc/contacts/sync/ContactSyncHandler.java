package com.calmetra.wmc.contacts.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.components.AbstractHandlerThreadWrapper;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.AndroidContactsDataSource;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.utils.ContactUtils;

import java.lang.ref.WeakReference;

/**
 * ContactSyncHandler is responsible for handling all actions related with synchronizing contacts.
 * Bulky tasks are kept on an independent thread to keep things responsive.
 */
public class ContactSyncHandler
        extends AbstractHandlerThreadWrapper
        implements ConfigurationSubscriber {

    /**
     * Handler that works in its own thread and dispatches
     * the sync operations to the {@link ContactSyncHandler}.
     */
    private static class InnerHandler extends Handler {
        /**
         * Weak reference, so the queued handler does not keep the ContactSyncHandler alive.
         */
        private WeakReference<ContactSyncHandler> mParent;

        /**
         * Initialize a {@link InnerHandler} instance based on the thread's
         * {@link android.os.Looper} and the class that will handle its messages.
         *
         * @param looper Thread's looper
         * @param parent Class that will handle the messages
         */
        public InnerHandler(Looper looper, ContactSyncHandler parent) {
            super(looper);
            mParent = new WeakReference<ContactSyncHandler>(parent);
        }

        /**
         * These values are the ones passed to sendMessage, hasMessages and removeMessages in
         * the outer class.
         */
        private static final int MESSAGE_UPDATE_CAPABILITIES = 1;
        private static final int MESSAGE_FULL_SYNC = 2;
        private static final int MESSAGE_DELETE_ALL = 3;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_UPDATE_CAPABILITIES) {
                final Capabilities capabilities = (Capabilities)msg.obj;
                mParent.get().updateCapabilities(capabilities);
            } else if (msg.what == MESSAGE_FULL_SYNC) {
                mParent.get().fullRawContactsSync();
            } else if (msg.what == MESSAGE_DELETE_ALL) {
                mParent.get().deleteRcsRawContacts();
            }
        }
    }

    // Objects
    private AndroidContactsDataSource mContactsDataSource;
    /**
     * Stays false until the first configurationUpdated call. Until then, full syncs dequeue and do
     * nothing.
     */
    private boolean mConfigReceived = false;

    /**
     * Creates a {@link ContactSyncHandler} instance.
     *
     * @param dataSource The {@link AndroidContactsDataSource} that will be used.
     */
    public ContactSyncHandler(AndroidContactsDataSource dataSource) {
        TAG = "ContactSyncHandler";
        THREAD_NAME = "ContactSyncHandler";
        this.mContactsDataSource = dataSource;

        // Create a separate thread for handling contact operations
        this.mThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called. On an unstarted HandlerThread,
        // getLooper returns null.
        this.mThread.start();

        // Create the handler
        mHandler = new InnerHandler(this.mThread.getLooper(), this);
        // Set the thread priority
        setPriority(Thread.MIN_PRIORITY);
        // subscribe to configuration changes
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    /**
     * Schedule new capabilities update.
     *
     * @param capabilities Capabilities to be updated
     */
    public void scheduleUpdateCapabilities(Capabilities capabilities) {
        // Capability updates are queued only in JOYN mode. In every other mode they are dropped.
        if (ContactUtils.getRawContactsMode() == ContactValues.RawContactsMode.JOYN) {
            sendMessage(InnerHandler.MESSAGE_UPDATE_CAPABILITIES, capabilities, false);
        }
    }

    /**
     * Schedule full raw contacts sync
     */
    public void scheduleFullSync() {
        // Not queued when DISABLED, and never more than one pending at a time. Repeated calls
        // collapse into the sync already waiting.
        if (ContactUtils.getRawContactsMode() != ContactValues.RawContactsMode.DISABLED && !hasMessages(InnerHandler.MESSAGE_FULL_SYNC)) {
            sendMessage(InnerHandler.MESSAGE_FULL_SYNC, null, false);
        }
    }

    /**
     * Schedule deletion of all RCS Raw Contacts
     */
    public void scheduleDeleteAll() {
        // remove any pending update/sync operations
        removePendingOperations();
        // delete all RCS Raw Contacts
        sendMessage(InnerHandler.MESSAGE_DELETE_ALL, null, false);
    }

    /**
     * Drops queued full syncs (2) and capability updates (1). A message already running on the
     * thread is not affected.
     */
    private void removePendingOperations() {
        // full sync
        removeMessages(InnerHandler.MESSAGE_FULL_SYNC);
        // update capabilities
        removeMessages(InnerHandler.MESSAGE_UPDATE_CAPABILITIES);
    }

    /**
     * Update Capabilities
     *
     * @param capabilities Capabilities to be updated
     */
    private void updateCapabilities(Capabilities capabilities) {
        // Null capabilities are ignored. The number is converted to international format first, so
        // data source lookups use one form.
        if (capabilities != null) {
            final String number = PhoneNumberUtils.toInternationalFormat(capabilities.getNumber());
            if (!capabilities.isRCSe()) {
                mContactsDataSource.deleteRcsEntries(number);
            } else {
                mContactsDataSource.updateContactCapabilities(number, capabilities);
            }
        }
    }

    /**
     * Perform a full sync of RCS Raw Contacts
     */
    private void fullRawContactsSync() {
        // Steps run in order. The sync cache is started first, then disaggregated raw contacts are
        // removed. New raw contacts are created only in ALL mode.
        if (mConfigReceived) {
            // before performing any contact sync operations, start the contact sync cache
            mContactsDataSource.startContactSyncCache();

            // delete disaggregated raw contacts
            mContactsDataSource.deleteDisaggregatedRawContacts();

            // create missing Raw Contacts
            if (ContactUtils.getRawContactsMode() == ContactValues.RawContactsMode.ALL) {
                mContactsDataSource.createMissingRawContacts();
            }
        }
    }

    /**
     * Deletes all RCS Raw Contacts associated with contact book
     */
    private void deleteRcsRawContacts() {
        mContactsDataSource.deleteAllRcsRawContacts();
    }

    @Override
    public void configurationUpdated() {
        // The flag is set before the sync is queued, so that sync sees it and does not return
        // early.
        mConfigReceived = true;
        scheduleFullSync();
    }
}
