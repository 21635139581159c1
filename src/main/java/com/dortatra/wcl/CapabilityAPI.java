package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Capability API - Allows querying and obtaining capabilities for different users
 * and managing the capabilities polling.
 */
public class CapabilityAPI {

    /**
     * Receives the capabilities of a single URI.
     */
    public static interface CapabilitiesCallback {
        public void onCapabilities(Capabilities capabilities);
    }

    /**
     * Receives the capabilities of a list of URIs.
     */
    public static interface CapabilitiesListCallback {
        public void onCapabilitiesList(List<Capabilities> capabilitiesList);
    }

    /**
     * Requests the capabilities of the given URI.
     * @param uri
     * @param forceRefresh
     * @param reason
     */
    static public native void fetchCapabilities(URI uri, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Requests the capabilities of the given URIs.
     * @param uri
     * @param forceRefresh
     * @param reason
     */
    static public native void fetchCapabilitiesList(List<URI> uri, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Requests the capabilities of the given URIs, delivering the result to the given callback.
     * @param uri
     * @param forceRefresh
     * @param reason
     * @param callback
     *          Receives the result through {@link CapabilitiesListCallback#onCapabilitiesList(List)}
     */
    static public native void fetchCapabilitiesListWithCallback(CapabilitiesListCallback callback, List<URI> uri,  boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Requests the capabilities of the given URI, delivering the result to the given callback.
     * @param uri
     * @param forceRefresh
     * @param reason
     * @param callback
     *          Receives the result through {@link CapabilitiesCallback#onCapabilities(Capabilities)}
     */
    static public native void fetchCapabilitiesWithCallback(CapabilitiesCallback callback, URI uri, boolean forceRefresh, CapabilitiesDefinitions.CapabilitiesReason reason);

    /**
     * Reloads the capabilities database.
     */
    static public native void reloadDatabase();

    /**
     * Retrieves the capabilities of the given URI
     * @param callback
     * @param uri
     */
    static public native void retrieveCapabilities(CapabilitiesCallback callback, URI uri);

    /**
     * Retrieves the capabilities of the given URIs
     * @param callback
     * @param uriList
     */
    static public native void retrieveCapabilitiesList(CapabilitiesListCallback callback, List<URI> uriList);


    // **************************** Events capabilities updated **************************************************** />

    public static interface EventCapabilitiesUpdatedCallback {
        public void onEventCapabilitiesUpdated(Capabilities capabilities);
    }

    /**
     * Registers cb with the native layer once. A second call with an equal callback is a no-op and
     * keeps the first handle. The check and the native call both run under the map's lock, so two
     * threads cannot register the same callback twice.
     */
    public static void subscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback cb) {
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            if(!capabilitiesUpdatedEventSubscriptions.containsKey(cb)) {
                // The native call is evaluated before put, so if it throws, the map is left
                // unchanged and a later call will try to register again.
                capabilitiesUpdatedEventSubscriptions.put(cb, jniSubscribeCapabilitiesUpdatedEvent(cb));
            }
        }
    }
    /**
     * Maps each subscribed callback to the handle its native subscribe returned; that handle is
     * the only way to unsubscribe it. Keys compare by equals/hashCode, and the map keeps a strong
     * reference to the callback until it is unsubscribed.
     */
    private static HashMap<EventCapabilitiesUpdatedCallback, Long> capabilitiesUpdatedEventSubscriptions = new HashMap<EventCapabilitiesUpdatedCallback, Long>();
    private static native long jniSubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback cb);



    /**
     * Unsubscribing a callback that was never subscribed, or unsubscribing twice, does nothing.
     * Removal and the native release happen under the same lock, so a concurrent subscribe of that
     * callback waits and then gets a fresh handle.
     */
    public static void unsubscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback cb) {
        synchronized (capabilitiesUpdatedEventSubscriptions) {
            Long ref = capabilitiesUpdatedEventSubscriptions.remove(cb);
            if(ref != null) {
                jniUnsubscribeCapabilitiesUpdatedEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribeCapabilitiesUpdatedEvent(long cb);

    // **************************** Events capabilities list updated **************************************************** />

    public static interface EventCapabilitiesListUpdatedCallback {
        public void onEventCapabilitiesListUpdated(List<Capabilities> capabilitiesList);
    }

    /**
     * Same once-per-callback rule as the single-URI event, but with its own map and lock. One
     * object may therefore subscribe to both events independently.
     */
    public static void subscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback cb) {
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            if(!capabilitiesListUpdatedEventSubscriptions.containsKey(cb)) {
                capabilitiesListUpdatedEventSubscriptions.put(cb, jniSubscribeCapabilitiesListUpdatedEvent(cb));
            }
        }
    }
    private static HashMap<EventCapabilitiesListUpdatedCallback, Long> capabilitiesListUpdatedEventSubscriptions = new HashMap<EventCapabilitiesListUpdatedCallback, Long>();
    private static native long jniSubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback cb);



    public static void unsubscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback cb) {
        synchronized (capabilitiesListUpdatedEventSubscriptions) {
            Long ref = capabilitiesListUpdatedEventSubscriptions.remove(cb);
            if(ref != null) {
                jniUnsubscribeCapabilitiesListUpdatedEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribeCapabilitiesListUpdatedEvent(long cb);



    // **************************** Capabilities polling **************************************************** />

    public static interface EventFastContactsDiscoveryProgressCallback {
        /**
         * Progress as a pair of counts, e.g. processed 50 of total 200 is 25%. Check that total is
         * not 0 before dividing.
         */
        public void onEventFastContactsDiscoveryProgress(long processed, long total);
    }

    /**
     * Same once-per-callback rule as the other events; a repeated subscribe keeps the first native
     * handle.
     */
    public static void subscribeFastContactsDiscoveryProgressEvent(EventFastContactsDiscoveryProgressCallback cb) {
        synchronized (fastContactsDiscoveryProgressEventSubscriptions) {
            if(!fastContactsDiscoveryProgressEventSubscriptions.containsKey(cb)) {
                fastContactsDiscoveryProgressEventSubscriptions.put(cb, jniSubscribeFastContactsDiscoveryProgressEvent(cb));
            }
        }
    }
    private static HashMap<EventFastContactsDiscoveryProgressCallback, Long> fastContactsDiscoveryProgressEventSubscriptions = new HashMap<EventFastContactsDiscoveryProgressCallback, Long>();
    private static native long jniSubscribeFastContactsDiscoveryProgressEvent(EventFastContactsDiscoveryProgressCallback cb);


    /**
     * A no-op for a callback that is not currently subscribed.
     */
    public static void unsubscribeFastContactsDiscoveryProgressEvent(EventFastContactsDiscoveryProgressCallback cb) {
        synchronized (fastContactsDiscoveryProgressEventSubscriptions) {
            Long ref = fastContactsDiscoveryProgressEventSubscriptions.remove(cb);
            if(ref != null) {
                jniUnsubscribeFastContactsDiscoveryProgressEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribeFastContactsDiscoveryProgressEvent(long cb);


    public static interface EventPollingProgressCallback {
        /**
         * Same shape as the fast discovery progress, e.g. processed 30 of total 120 is 25%. Check
         * that total is not 0 before dividing.
         */
        public void onEventPollingProgress(long processed, long total);
    }

    /**
     * Same once-per-callback rule as the other events; a repeated subscribe keeps the first native
     * handle.
     */
    public static void subscribePollingProgressEvent(EventPollingProgressCallback cb) {
        synchronized (pollingProgressEventSubscriptions) {
            if(!pollingProgressEventSubscriptions.containsKey(cb)) {
                pollingProgressEventSubscriptions.put(cb, jniSubscribePollingProgressEvent(cb));
            }
        }
    }
    private static HashMap<EventPollingProgressCallback, Long> pollingProgressEventSubscriptions = new HashMap<EventPollingProgressCallback, Long>();
    private static native long jniSubscribePollingProgressEvent(EventPollingProgressCallback cb);


    /**
     * A no-op for a callback that is not currently subscribed.
     */
    public static void unsubscribePollingProgressEvent(EventPollingProgressCallback cb) {
        synchronized (pollingProgressEventSubscriptions) {
            Long ref = pollingProgressEventSubscriptions.remove(cb);
            if(ref != null) {
                jniUnsubscribePollingProgressEvent(ref);
            }
        }
    }
    private static native void jniUnsubscribePollingProgressEvent(long cb);


    /**
     * Runs the fast contacts discovery.
     */
    static public native void runFastContactsDiscovery();

    /**
     * Loads the progress of the capabilities polling.
     * @param callback
     */
    static public native void loadPollingProgress(CapabilitiesPollingProgressCallback callback);

    /**
     * Sets the URIs to be polled.
     * @param uriSet
     */
    static public native void setPoolingList(Set<URI> uriSet);


    /**
     * Restarts the polling.
     */
    static public native void restartPooling();

    /**
     * Adds a contact to the polling.
     * @param uri
     */
    static public native void addToPooling(URI uri);

    /**
     * Removes a contact from the polling.
     * @param uri
     */
    static public native void removeFromPooling(URI uri);



    /**
     * Passed to loadPollingProgress. Its polled and total counts give the fraction done, e.g. 10
     * of 40 is 25%; total may need a zero check.
     */
    public interface CapabilitiesPollingProgressCallback  {
        /**
         * Provide the state of the polling process
         *
         * @param polled
         * @param total
         */
        void onCapabilitiesPollingProgress(long polled, long total);
    }
}
