package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;

/**
 * API allowing consuming of the Geolocation services.
 */
public class GeolocationAPI {

    /**
     * Each map links a callback to the native handle from its subscription. The map is locked
     * during subscribe and unsubscribe, so the check, the native call and the update happen
     * together. Callbacks stay strongly referenced until they are unsubscribed.
     */
    private static HashMap<EventLocationStateChangedCallback, Long> locationStateChangedEventSubscriptions = new HashMap<>();
    private static HashMap<EventLocationProgressCallback, Long> locationProgressEventSubscriptions = new HashMap<>();
    private static HashMap<EventIncomingLocationCallback, Long> incomingLocationEventSubscriptions = new HashMap<>();

    /**
     * The filtered registrations, by contact URI or by transfer id, are kept in their own maps.
     * One callback can be registered both filtered and unfiltered, each with its own handle.
     */
    private static HashMap<EventLocationStateChangedCallback, Long> locationStateChangedEventByURISubscriptions = new HashMap<>();
    private static HashMap<EventLocationProgressCallback, Long> locationProgressEventByIdSubscriptions = new HashMap<>();
    private static HashMap<EventIncomingLocationCallback, Long> incomingLocationEventByURISubscriptions = new HashMap<>();

    /**
     * Callback interface for receiving events when the state of a location transfer changes.
     */
    public interface EventLocationStateChangedCallback {
        /**
         * Event generated when the state of a location transfer changes.
         *
         * @param id An identifier for the location transfer, must be unique.
         *                     See {@link Location#getId()}.
         * @param location The location transfer properties.
         */
        void onEventLocationStateChanged(int id, Location location);
    }

    /**
     * Callback interface for receiving events when the progress of a location transfer changes.
     */
    public interface EventLocationProgressCallback {
        /**
         * Event generated when the progress of a location transfer changes.
         *
         * @param id An identifier for the location transfer, must be unique.
         * See {@link Location#getId()}.
         *
         * @param methodMask The way this event is received.
         * @param transferredSize The amount of data already transferred, in bytes.
         * @param fileSize The total size of the file, in bytes.
         */
        void onEventLocationProgress(int id, int methodMask, long transferredSize, long fileSize);
    }

    /**
     * Callback interface for receiving events when a location transfer incoming notification is
     * received.
     */
    public interface EventIncomingLocationCallback {
        /**
         * Event generated when a location transfer incoming notification is received.
         *
         * @param id An identifier for the location transfer, must be unique.
         * See {@link Location#getId()}.
         *
         * @param location The location transfer properties.
         *
         * @param methodMask The way this event is received.
         */
        void onEventIncomingLocation(int id, Location location, int methodMask);
    }

    /**
     * The method values are bit flags, so they can be combined with OR. For example,
     * METHOD_MESSAGE | METHOD_FILE_TRANSFER gives 1 | 2 = 3, meaning both transports.
     */
    public static final int METHOD_MESSAGE = 1;
    public static final int METHOD_FILE_TRANSFER = 1<<1;

    /**
     * Allows to send an instant geolocation message. This instant geolocation message can be sent
     * using two different transports: via messaging transactions (over Application Server
     * connected mode or simple XMS mode) or via file transfer (over Application Server
     * connected
     * mode only). Defaults to message transport.
     *
     * @param contact The remote peer URI.
     *
     * @param location The location to share.
     */
    public static native void startMyLocationShare(URI contact, Location location, int methodMask);

    /**
     * Allows to send an instant geolocation share to a contact related to one of my places.
     * This instant geolocation message can be sent using two different transports: via messaging
     * transactions (over Application Server connected mode or simple XMS mode) or
     * via file transfer (over Application Server connected mode only).
     * Defaults to message transport.
     *
     * @param contact The remote peer URI.
     *
     * @param place The place to share.
     */
    public static native void startPlaceShare(URI contact, Place place, int methodMask);

    /**
     * Accept an location incoming transfer.
     * When receiving a onEventIncomingLocation callback event, use this function to
     * accept the incoming location transfer.
     *
     * @param id The identifier for the location transfer.
     */
    public static native void acceptLocationShare(int id);

    /**
     * Reject an incoming location share.
     * When receiving a onEventIncomingLocation callback event, use this function to
     * reject the incoming location transfer.
     *
     * @param id The identifier for the location transfer. See {@link Location#getId()}.
     */
    public static native void rejectLocationShare(int id);

    /**
     * Cancel an location transfer.
     *
     * @param id The identifier for the LOCATION transfer. See {@link Location#getId()}.
     */
    public static native void terminateLocationShare(int id);

    /**
     * Mark an location transfer as displayed (Message Delivery Notification).
     *
     * @param id The identifier for the LOCATION transfer. See {@link Location#getId()}.
     */
    public static native void setLocationShareDisplayed(int id);

    /**
     * Use this function to resume a location transfer after a disconnection.
     *
     * @param id The identifier for the LOCATION transfer. See {@link Location#getId()}.
     */
    public static native void resumeLocationShare(int id);

    /**
     * List the last location sent to contacts (one per contact).
     *
     * @param callback The callback to receive the location list.
     *
     * @param contacts The contact to filter the list. May be null.
     */
    public static native void listLastLocations(LocationListCallback callback, List<URI> contacts);

    /**
     * Interface to retrieve the location list.
     */
    public interface LocationListCallback {

        /**
         * Event generated when a location retrieval request is terminated.
         *
         * @param locationList The location list.
         */
        void onLocationList(List<Location> locationList);
    }
    /**
     * List the places.
     *
     * @param callback The callback to receive the place list.
     */
    public static native void listPlaces(PlaceListCallback callback);

    /**
     * Remove a place.
     *
     * @param place The place.
     */
    public static native void removePlace(Place place);

    /**
     * Update a place information.
     * The update result is notified by an onPlaceUpdate callback.
     *
     * @param callback The callback to receive the place updates.
     *
     * @param place The place to update.
     */
    public static native void updatePlace(PlaceUpdateCallback callback, Place place);

    /**
     * Interface to retrieve the place list.
     */
    public interface PlaceListCallback {
        /**
         * Event generated when a place list retrieval request is terminated.
         *
         * @param placeList The list of places.
         */
        void onPlaceList(List<Place> placeList);
    }

    /**
     * Interface to update of place.
     */
    public interface PlaceUpdateCallback {
        /**
         * Event generated when a place update is received.
         *
         * @param place The place updated, null if no update was made or deleted.
         */
        void onPlaceUpdate(Place place);
    }


    /**
     * Subscribe to receive onEventLocationStateChanged callbacks.
     *
     * @param cb The callback to notify when the state of a location transfer changes.
     *
     */
    public static void subscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int methodMask) {
        // The map is used as the lock for this kind of subscription.
        synchronized (locationStateChangedEventSubscriptions) {
            // Subscribing an already registered callback does nothing. Its first methodMask stays
            // in force until it is unsubscribed.
            if (!locationStateChangedEventSubscriptions.containsKey(cb)) {
                locationStateChangedEventSubscriptions.put(cb, jniSubscribeLocationStateChangedEvent(cb, methodMask));
            }
        }
    }

    /**
     * Subscribe to receive onEventLocationProgress callbacks.
     *
     * @param cb The callback to notify when the progress of a location transfer changes.
     *
     */
    public static void subscribeLocationProgressEvent(EventLocationProgressCallback cb, int methodMask) {
        synchronized (locationProgressEventSubscriptions) {
            // Same rule as the state-changed subscription: a repeated call with another methodMask
            // is ignored.
            if (!locationProgressEventSubscriptions.containsKey(cb)) {
                locationProgressEventSubscriptions.put(cb, jniSubscribeLocationProgressEvent(cb, methodMask));
            }
        }
    }

    /**
     * Subscribe to receive onEventIncomingLocation callbacks.
     *
     * @param cb The callback to notify when an incoming location transfer starts.
     *
     */
    public static void subscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int methodMask) {
        synchronized (incomingLocationEventSubscriptions) {
            // Same rule as the state-changed subscription: a repeated call with another methodMask
            // is ignored.
            if (!incomingLocationEventSubscriptions.containsKey(cb)) {
                incomingLocationEventSubscriptions.put(cb, jniSubscribeIncomingLocationEvent(cb, methodMask));
            }
        }
    }

    /**
     * Subscribe to receive onEventLocationStateChanged callbacks for a filtered contact.
     *
     * @param cb The callback to notify when the state of a location transfer changes.
     * @param filtered The contact.
     */
    public static void subscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int methodMask, URI filtered) {
        synchronized (locationStateChangedEventByURISubscriptions) {
            // The contact URI and methodMask are fixed by the first subscription of the callback.
            // A later call with other values is ignored until it is unsubscribed.
            if (!locationStateChangedEventByURISubscriptions.containsKey(cb)) {
                locationStateChangedEventByURISubscriptions.put(cb, jniSubscribeLocationStateChangedEventByURI(cb, methodMask, filtered));
            }
        }
    }
    /**
     * Subscribe to receive onEventLocationProgress callbacks for a filtered location transfer.
     *
     * @param cb The callback to notify when the progress of a location transfer changes.
     * @param filteredId The location transfer identifier.
     */
    public static void subscribeLocationProgressEventById(EventLocationProgressCallback cb, int methodMask, int filteredId) {
        synchronized (locationProgressEventByIdSubscriptions) {
            // The transfer id and methodMask are fixed by the first subscription of the callback.
            // Re-subscribing with another id has no effect until it is unsubscribed.
            if (!locationProgressEventByIdSubscriptions.containsKey(cb)) {
                locationProgressEventByIdSubscriptions.put(cb, jniSubscribeLocationProgressEventById(cb, methodMask, filteredId));
            }
        }
    }

    /**
     * Subscribe to receive onEventIncomingLocation callbacks for a filtered contact.
     *
     * @param cb The callback to notify when an incoming location transfer starts.
     * @param filtered The contact.
     */
    public static void subscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int methodMask, URI filtered) {
        synchronized (incomingLocationEventByURISubscriptions) {
            // The contact URI and methodMask are fixed by the first subscription of the callback.
            // A later call with other values is ignored until it is unsubscribed.
            if (!incomingLocationEventByURISubscriptions.containsKey(cb)) {
                incomingLocationEventByURISubscriptions.put(cb, jniSubscribeIncomingLocationEventByURI(cb, methodMask, filtered));
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventLocationStateChanged callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb) {
        synchronized (locationStateChangedEventSubscriptions) {
            // The entry is removed and its handle released under the same lock. An unknown or
            // already removed callback gives null, and the native side is not called.
            Long ref = locationStateChangedEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeLocationStateChangedEvent(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventLocationProgress callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeLocationProgressEvent(EventLocationProgressCallback cb) {
        synchronized (locationProgressEventSubscriptions) {
            // Same rule as the state-changed unsubscribe: the native release happens only when a
            // handle was stored.
            Long ref = locationProgressEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeLocationProgressEvent(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventIncomingLocation callbacks.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeIncomingLocationEvent(EventIncomingLocationCallback cb) {
        synchronized (incomingLocationEventSubscriptions) {
            // Same rule as the state-changed unsubscribe: the native release happens only when a
            // handle was stored.
            Long ref = incomingLocationEventSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeIncomingLocationEvent(ref);
            }
        }
    }


    /**
     * Unsubscribe from receiving onEventLocationStateChanged callbacks for a filtered contact.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb) {
        synchronized (locationStateChangedEventByURISubscriptions) {
            // This only removes the URI-filtered registration. An unfiltered registration of the
            // same callback stays active.
            Long ref = locationStateChangedEventByURISubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeLocationStateChangedEventByURI(ref);
            }
        }
    }
    /**
     * Unsubscribe from receiving onEventLocationProgress callbacks for a filtered location transfer.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeLocationProgressEventById(EventLocationProgressCallback cb) {
        synchronized (locationProgressEventByIdSubscriptions) {
            // This only removes the id-filtered registration. An unfiltered registration of the
            // same callback stays active.
            Long ref = locationProgressEventByIdSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeLocationProgressEventById(ref);
            }
        }
    }

    /**
     * Unsubscribe from receiving onEventIncomingLocation callbacks for a filtered contact.
     *
     * @param cb The callback to remove from the notification list.
     *
     */
    public static void unsubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb) {
        synchronized (incomingLocationEventByURISubscriptions) {
            // This only removes the URI-filtered registration. An unfiltered registration of the
            // same callback stays active.
            Long ref = incomingLocationEventByURISubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeIncomingLocationEventByURI(ref);
            }
        }
    }

    /**
     * Each native subscribe returns a handle that is stored in the matching map. It must be passed
     * to the unsubscribe of the same kind and no other.
     */
    private static native long jniSubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int methodMask);
    private static native long jniSubscribeLocationProgressEvent(EventLocationProgressCallback cb, int methodMask);
    private static native long jniSubscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int methodMask);
    private static native long jniSubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int methodMask, URI contact);
    private static native long jniSubscribeLocationProgressEventById(EventLocationProgressCallback cb, int methodMask, int filteredLocationTransferId);
    private static native long jniSubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int methodMask, URI contact);
    private static native void jniUnsubscribeLocationStateChangedEvent (long ref);
    private static native void jniUnsubscribeLocationProgressEvent (long ref);
    private static native void jniUnsubscribeIncomingLocationEvent (long ref);
    private static native void jniUnsubscribeLocationStateChangedEventByURI (long ref);
    private static native void jniUnsubscribeLocationProgressEventById (long ref);
    private static native void jniUnsubscribeIncomingLocationEventByURI (long ref);

}
