package com.calmetra.wmc.settings;

/**
 * Holds the single SettingsManagerImpl; created on the first getInstance call and reused afterwards.
 */
public class SettingsManager {

    private static ISettingsManager sInstance = null;

    public static synchronized ISettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManagerImpl();
        }

        return sInstance;
    }
}
