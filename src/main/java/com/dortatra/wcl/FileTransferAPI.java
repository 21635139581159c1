package com.dortatra.wcl;

import java.util.HashMap;

/**
 * API allowing access to the file transfer functionality of the SDK.
 */
public class FileTransferAPI {

    /**
     * Callback interface for receiving events when a file transfer incoming notification is
     * received.
     */
    public interface EventFileTransferIncomingCallback {
        /**
         * Event generated when a file transfer incoming notification is received.
         *
         * @param fileTransferInfo The file transfer properties.
         * @param additionalStatusCode The value of a
         *                {@link FileTransferDefinitions.FileTransferAdditionalStatusCode}, 0 if none.
         */
        void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo, int additionalStatusCode);
    }

    /**
     * Callback interface for receiving events when the state of a file transfer changes.
     */
    public interface EventFileTransferStateChangedCallback {
        /**
         * Event generated when the state of a file transfer changes.
         *
         * @param fileTransferInfo The file transfer properties.
         */
        void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo);
    }

    /**
     * Callback interface for receiving events when the progress of a file transfer changes.
     */
    public interface EventFileTransferProgressCallback {
        /**
         * Event generated when the progress of a file transfer changes.
         *
         * @param id An identifier for the file transfer, must be unique.
         * See {@link FileTransferInfo#getId()}.
         * @param transferredSize The amount of data already transferred, in bytes.
         * @param fileSize The total size of the file, in bytes.
         */
        void onEventFileTransferProgress(int id, long transferredSize, long fileSize);
    }

    /**
     * Each map links a registered callback to the native handle returned when it was subscribed.
     * The same handle is later passed to the matching native unsubscribe. Keys are compared with
     * the callback's equals and hashCode. A callback stays strongly referenced here until it is
     * unsubscribed.
     */
    private static HashMap<EventFileTransferStateChangedCallback, Long> fileTransferStateChangedEventSubscriptions = new HashMap<>();
    private static HashMap<EventFileTransferProgressCallback, Long> fileTransferProgressEventSubscriptions = new HashMap<>();
    private static HashMap<EventFileTransferIncomingCallback, Long> incomingFileTransferEventSubscriptions = new HashMap<>();

    /**
     * Filtered subscriptions are kept apart from the unfiltered ones. The same callback object can
     * therefore hold one filtered and one unfiltered registration at once. Each of them has its
     * own native handle.
     */
    private static HashMap<EventFileTransferStateChangedCallback, Long> filteredFileTransferStateChangedEventSubscriptions = new HashMap<>();
    private static HashMap<EventFileTransferProgressCallback, Long> filteredFileTransferProgressEventSubscriptions = new HashMap<>();
    private static HashMap<EventFileTransferIncomingCallback, Long> filteredIncomingFileTransferEventSubscriptions = new HashMap<>();

    /**
     * Accept an incoming transfer.
     * When receiving a onEventIncomingFileTransfer callback event, use this function to accept
     * the
     * incoming file transfer.
     *
     * @param id The identifier for the file transfer.
     * @param filePath The absolute path where the received file will be saved.
     */
    public static native void acceptFileTransfer(int id, String filePath);

    /**
     * Reject an incoming transfer.
     * When receiving a onEventIncomingFileTransfer callback event, use this function to reject the
     * incoming file transfer.
     *
     * @param id The identifier for the file transfer. See {@link FileTransferInfo#getId()}.
     */
    public static native void rejectFileTransfer(int id);

    /**
     * Resume the transfer of a file.
     * Use this function to resume a file transfer after a disconnection or cancellation.
     *
     * @param id The identifier for the file transfer. See {@link FileTransferInfo#getId()}.
     */
    public static native void resumeFileTransfer(int id);

    /**
     * Mark an incoming transfer as displayed (Message Delivery Notification).
     *
     * @param id The identifier for the file transfer. See {@link FileTransferInfo#getId()}.
     */
    public static native void setFileTransferDisplayed(int id);

    /**
     * Start the transfer of a file to a single peer.
     * Only one setup can be done (MSRP, HTTP or OMA File Transfer over messaging XMS) and it
     * cannot be overridden or updated by the application once the transfer has started.
     *
     * @param dest The destination peer.
     * @param filePath The path to the file to be sent.
     * @param fileType The type of the file. May be null.
     * @param thumbnailPath The path to the file thumbnail (if available). May be null.
     */
    public static native void startFileTransfer(URI dest, String filePath, MediaType fileType, String thumbnailPath);

    /**
     * Start the transfer of a file to a single peer.
     * Only one setup can be done (MSRP, HTTP or OMA File Transfer over messaging XMS) and it
     * cannot be overridden or updated by the application once the transfer has started.
     * The file type is set to null, see
     * {@link FileTransferAPI#startFileTransfer(URI, String, MediaType, String)}.
     *
     * @param dest The destination peer.
     * @param filePath The path to the file to be sent.
     * @param thumbnailPath The path to the file thumbnail (if available). May be null.
     */
    public static void startFileTransfer(URI dest, String filePath, String thumbnailPath) {
        // This passes null for the file type, which the four-argument overload documents as
        // allowed.
        FileTransferAPI.startFileTransfer(dest, filePath, null, thumbnailPath);
    }

    /**
     * Cancel a file transfer.
     * The file transfer will end up in the FT_STATE_CANCELLED_LOCALLY state.
     *
     * @param id The identifier for the file transfer. See {@link FileTransferInfo#getId()}.
     */
    public static native void terminateFileTransfer(int id);

    /**
     * Subscribe to receive onEventFileTransferStateChanged callbacks.
     *
     * @param cb The callback to notify when the state of a file transfer changes.
     *
     */
    public static void subscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        // The map is also the lock for its own subscribe and unsubscribe calls. That makes the
        // containsKey check, the native subscribe and the put one atomic step. Two threads
        // registering the same callback therefore cannot both reach the native side.
        synchronized (fileTransferStateChangedEventSubscriptions) {
            // Subscribing a callback that is already registered does nothing. The native side is
            // never asked twice for one callback, and no second handle is created.
            if (!fileTransferStateChangedEventSubscriptions.containsKey(cb)) {
                fileTransferStateChangedEventSubscriptions.put(cb, jniSubscribeFileTransferStateChangedEvent(cb));
            }
        }
    }

    /**
     * Subscribe to receive onEventFileTransferProgress callbacks.
     *
     * @param cb The callback to notify when the progress of a file transfer changes.
     *
     */
    public static void subscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb) {
        // This locks on the progress map, for the same reason as the state-changed subscription.
        synchronized (fileTransferProgressEventSubscriptions) {
            if (!fileTransferProgressEventSubscriptions.containsKey(cb)) {
                fileTransferProgressEventSubscriptions.put(cb, jniSubscribeFileTransferProgressEvent(cb));
            }
        }
    }

    /**
     * Subscribe to receive onEventIncomingFileTransfer callbacks.
     *
     * @param cb The callback to notify when an incoming file transfer starts.
     *
     */
    public static void subscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        // This locks on the incoming map, for the same reason as the state-changed subscription.
        synchronized (incomingFileTransferEventSubscriptions) {
            if (!incomingFileTransferEventSubscriptions.containsKey(cb)) {
                incomingFileTransferEventSubscriptions.put(cb, jniSubscribeIncomingFileTransferEvent(cb));
            }
        }
    }

    /**
     * Subscribe to receive onEventFileTransferStateChanged callbacks for a filtered peer.
     *
     * @param cb The callback to notify when the state of a file transfer changes.
     * @param filtered The peer.
     *
     */
    public static void subscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI filtered) {
        // The filtered map is locked separately. Filtered and unfiltered subscriptions for one
        // callback do not block each other.
        synchronized (filteredFileTransferStateChangedEventSubscriptions) {
            // Only the first subscription of a callback sets its peer filter. A later call with
            // another peer is ignored until the callback is unsubscribed.
            if (!filteredFileTransferStateChangedEventSubscriptions.containsKey(cb)) {
                filteredFileTransferStateChangedEventSubscriptions.put(cb, jniSubscribeFilteredFileTransferStateChangedEvent(cb, filtered));
            }
        }
    }
    /**
     * Subscribe to receive onEventFileTransferProgress callbacks for a filtered file transfer.
     *
     * @param cb The callback to notify when the progress of a file transfer changes.
     * @param filteredFileTransferId The file transfer identifier.
     *
     */
    public static void subscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int filteredFileTransferId) {
        synchronized (filteredFileTransferProgressEventSubscriptions) {
            // Only the first subscription of a callback sets its transfer id. Calling again with
            // another id is ignored until the callback is unsubscribed.
            if (!filteredFileTransferProgressEventSubscriptions.containsKey(cb)) {
                filteredFileTransferProgressEventSubscriptions.put(cb, jniSubscribeFilteredFileTransferProgressEvent(cb, filteredFileTransferId));
            }
        }
    }

    /**
     * Subscribe to receive onEventIncomingFileTransfer callbacks for a filtered peer.
     *
     * @param cb The callback to notify when an incoming file transfer starts.
     * @param filtered The peer.
     */
    public static void subscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI filtered) {
        synchronized (filteredIncomingFileTransferEventSubscriptions) {
            // Only the first subscription of a callback sets its peer filter. A later call with
            // another peer is ignored until the callback is unsubscribed.
            if (!filteredIncomingFileTransferEventSubscriptions.containsKey(cb)) {
                filteredIncomingFileTransferEventSubscriptions.put(cb, jniSubscribeFilteredIncomingFileTransferEvent(cb, filtered));
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventFileTransferStateChanged callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        synchronized (fileTransferStateChangedEventSubscriptions) {
            // The entry is removed before the native call, inside the same lock. A concurrent
            // subscribe of the same callback waits and then registers afresh. A callback that was
            // never registered, or was already removed, gives null.
            Long ref = fileTransferStateChangedEventSubscriptions.remove(cb);
            // With no stored handle, nothing is sent to the native side. Repeated unsubscribes are
            // harmless.
            if (ref != null) {
                jniUnsubscribeFileTransferStateChangedEvent(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventFileTransferProgress callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb) {
        synchronized (fileTransferProgressEventSubscriptions) {
            // Same rule as the state-changed unsubscribe: remove first, and release the native
            // handle only if one was stored.
            Long ref = fileTransferProgressEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeFileTransferProgressEvent(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventIncomingFileTransfer callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        synchronized (incomingFileTransferEventSubscriptions) {
            // Same rule as the state-changed unsubscribe: remove first, and release the native
            // handle only if one was stored.
            Long ref = incomingFileTransferEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeIncomingFileTransferEvent(ref);
            }
        }
    }


    /**
     * Unsubscribe from receiving onEventFileTransferStateChanged callbacks for a filtered peer.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        // This only removes the filtered registration. An unfiltered registration of the same
        // callback stays active.
        synchronized (filteredFileTransferStateChangedEventSubscriptions) {
            Long ref = filteredFileTransferStateChangedEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeFilteredFileTransferStateChangedEvent(ref);
            }
        }
    }
    /**
     * Unsubscribe from receiving onEventFileTransferProgress callbacks for a filtered file transfer.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb) {
        synchronized (filteredFileTransferProgressEventSubscriptions) {
            // This only removes the filtered registration. An unfiltered registration of the same
            // callback stays active.
            Long ref = filteredFileTransferProgressEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeFilteredFileTransferProgressEvent(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventIncomingFileTransfer callbacks for a filtered peer.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        synchronized (filteredIncomingFileTransferEventSubscriptions) {
            // This only removes the filtered registration. An unfiltered registration of the same
            // callback stays active.
            Long ref = filteredIncomingFileTransferEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeFilteredIncomingFileTransferEvent(ref);
            }
        }
    }

    /**
     * Each subscribe returns a handle that must go back to the unsubscribe of the same kind and
     * filter. Mixing kinds would pass a handle to the wrong native release.
     */
    private static native long jniSubscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb);
    private static native long jniSubscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb);
    private static native long jniSubscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb);
    private static native long jniSubscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI peer);
    private static native long jniSubscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int filteredFileTransferId);
    private static native long jniSubscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI peer);
    private static native void jniUnsubscribeFileTransferStateChangedEvent (long ref);
    private static native void jniUnsubscribeFileTransferProgressEvent (long ref);
    private static native void jniUnsubscribeIncomingFileTransferEvent (long ref);
    private static native void jniUnsubscribeFilteredFileTransferStateChangedEvent (long ref);
    private static native void jniUnsubscribeFilteredFileTransferProgressEvent (long ref);
    private static native void jniUnsubscribeFilteredIncomingFileTransferEvent (long ref);

}
