package com.calmetra.wmc.capabilities;

/**
 * Holds the single CapabilitiesManagerImpl; created on the first getInstance call and reused afterwards.
 */
public class CapabilitiesManager {

    private static ICapabilitiesManager sInstance = null;

    public static synchronized ICapabilitiesManager getInstance() {
        if (sInstance == null) {
            sInstance = new CapabilitiesManagerImpl();
        }

        return sInstance;
    }
}
