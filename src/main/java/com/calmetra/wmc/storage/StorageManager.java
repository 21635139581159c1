package com.calmetra.wmc.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Receives broadcast and calls StorageManagerImpl methods depending on storage
 * state
 */
public class StorageManager extends BroadcastReceiver {

    /**
     * The instance of the storage manager.
     */
    private static StorageManagerImpl sInstance;

    /**
     * Returns an instance of the one implementation
     */
    public static synchronized IStorageManager getInstance() {
        // The instance is created on first use and then shared by every caller.
        if (sInstance == null) {
            sInstance = new StorageManagerImpl();
        }

        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "StorageManager",
                "Storage state changed " + intent);
        // The first broadcast only creates the instance. Later ones re-create the directories
        // before the state change is handled.
        synchronized (StorageManager.class) {
            if (sInstance == null) {
                sInstance = new StorageManagerImpl();
            } else {
                getInstance().initializeDirectoriesToStore();
            }
        }

        // NOTE: This will call the storage change logic of StorageManagerImpl
        getInstance().storageStateChanged(intent.getAction());
    }
}
