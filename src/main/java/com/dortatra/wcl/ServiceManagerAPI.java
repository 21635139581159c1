/*
 * The Java entry point to a native service manager, covering init with callback and input
 * interfaces, deinit, reconfigure, reload, state queries and packet capture. State-change
 * subscriptions are tracked in a map from each callback to its native handle, so a callback is
 * registered once and can be removed later.
 */
package com.dortatra.wcl;

import java.util.HashMap;

public class ServiceManagerAPI {

    public interface InitCallback {
        void onInit(ServiceManagerData.InitResult value);
    }

    public interface StateChangedEventCallback {
        void onStateChanged(ServiceManagerData.State state);
    }

    public static native void init(InitCallback cb, InitConfiguration config, UserInputInterface userInput, AppInputInterface appInput);

    public static native void deinit();

    public static native void reconfigure();

    public static native void reload();

    public static native ServiceManagerData.State getState();

    public static native void startPCAPCapture(String pathname);

    public static native void stopPCAPCapture();

    private static native long jniSubscribeStateChangedEvent(StateChangedEventCallback cb);

    private static native void jniUnsubscribeStateChangedEvent(long ref);

    public static void subscribeStateChangedEvent(StateChangedEventCallback cb) {
        // Locking the map keeps the check and the registration atomic, so concurrent calls cannot
        // register the same callback twice.
        synchronized (stateChangedEventCallbackSubscriptions) {
            // Subscribing a callback that is already registered does nothing.
            if (!stateChangedEventCallbackSubscriptions.containsKey(cb)) {
                Long ref = jniSubscribeStateChangedEvent(cb);
                stateChangedEventCallbackSubscriptions.put(cb, ref);
            }
        }
    }

    public static void unsubscribeStateChangedEvent(StateChangedEventCallback cb) {
        synchronized (stateChangedEventCallbackSubscriptions) {
            // remove returns null for a callback that was never subscribed, and then nothing
            // native is called.
            Long ref = stateChangedEventCallbackSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeStateChangedEvent(ref);
            }
        }
    }

    /**
     * Keys are matched by the callback's equals and hashCode, and the map keeps each callback
     * referenced until it is unsubscribed.
     */
    private static HashMap<StateChangedEventCallback, Long> stateChangedEventCallbackSubscriptions = new HashMap<>();
}
