/*
 * Lazily creates one CallsManagerImpl on the first getInstance call, then keeps returning it.
 */
package com.calmetra.wmc.calls;

public class CallsManager {

    private static CallsManagerImpl sInstance = null;

    public static ICallsManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallsManagerImpl();
        }

        return sInstance;
    }
}
