package com.calmetra.wmc.control;

/**
 * Holds the single ControlManagerImpl; created on the first getInstance call and reused afterwards.
 */
public class ControlManager {

    private static IControlManager sInstance = null;

    public static synchronized IControlManager getInstance() {
        if (sInstance == null) {
            sInstance = new ControlManagerImpl();
        }

        return sInstance;
    }
}
