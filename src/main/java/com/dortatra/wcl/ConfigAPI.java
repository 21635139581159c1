package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Subscriptions to configuration change events.
 */
public class ConfigAPI {

    /** Raised when configuration changes. */
    public interface ConfigChangedEventCallback {
        public void onConfigChangedEvent(Configuration cfg, boolean trusted);
    }

    /** Raised when UTILS configuration changes. */
    public interface UtilsConfigurationChangedEventCallback {
        public void onUtilsConfigurationChangedEvent(UtilsConfiguration cfg);
    }

    /** Dictionary that holds subscriptions of eventConfigChanged for their corresponding native references. */
    private static HashMap<ConfigChangedEventCallback, Long> configChangedEventSubscriptions = new HashMap<ConfigChangedEventCallback, Long>();

    /** Dictionary that holds subscriptions of eventUtilsConfigurationChanged for their corresponding native references. */
    private static HashMap<UtilsConfigurationChangedEventCallback, Long> utilsConfigurationChangedEventSubscriptions = new HashMap<UtilsConfigurationChangedEventCallback, Long>();

    /**
     * Subscribes the specified callback to eventConfigChanged when it is fired.
     * One callback can only be subscribed once for the eventConfigChanged.
     */
    public static void subscribeConfigChangedEvent(ConfigChangedEventCallback callback) {
        // The check, the native subscribe and the put share one lock. This keeps one native handle
        // per callback even when calls are concurrent.
        synchronized (configChangedEventSubscriptions) {
            // A callback that is already subscribed is ignored, and no second native subscription
            // is made.
            if (!configChangedEventSubscriptions.containsKey(callback)) {
                configChangedEventSubscriptions.put(callback, jniSubscribeConfigChangedEvent(callback));
            }
        }
    }

    /**
     * Subscribes the specified callback to eventUtilsConfigurationChanged when it is fired.
     * One callback can only be subscribed once for the eventUtilsConfigurationChanged.
     */
    public static void subscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback callback) {
        synchronized (utilsConfigurationChangedEventSubscriptions) {
            if (!utilsConfigurationChangedEventSubscriptions.containsKey(callback)) {
                utilsConfigurationChangedEventSubscriptions.put(callback, jniSubscribeUtilsConfigurationChangedEvent(callback));
            }
        }
    }

    /**
     * Unsubscribes the specified callback from eventConfigChanged when it is fired.
     */
    public static void unsubscribeConfigChangedEvent(ConfigChangedEventCallback callback) {
        synchronized (configChangedEventSubscriptions) {
            // remove returns null for an unknown callback. In that case no native call is made,
            // and repeated unsubscribes are harmless.
            Long ref = configChangedEventSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeConfigChangedEvent(ref);
            }
        }
    }

    /**
     * Unsubscribes the specified callback from eventUtilsConfigurationChanged when it is fired.
     */
    public static void unsubscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback callback) {
        synchronized (utilsConfigurationChangedEventSubscriptions) {
            // The Utils handle is released only through its own native unsubscribe, because it is
            // held in a separate map.
            Long ref = utilsConfigurationChangedEventSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeUtilsConfigurationChangedEvent(ref);
            }
        }
    }

    /** This function subscribes callback to ConfigChangedEvent. */
    public static native long jniSubscribeConfigChangedEvent(ConfigChangedEventCallback callback);

    /** This function removes the callback from subscriptions to ConfigChangedEvent. */
    public static native void jniUnsubscribeConfigChangedEvent(long callback);

    /** This function subscribes callback to UtilsConfigurationChangedEvent. */
    public static native long jniSubscribeUtilsConfigurationChangedEvent(UtilsConfigurationChangedEventCallback callback);

    /** This function removes the callback from subscriptions of UtilsConfigurationChangedEvent. */
    public static native void jniUnsubscribeUtilsConfigurationChangedEvent(long callback);
}
