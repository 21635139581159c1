package com.calmetra.wmc.chats;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.storage.StorageManager;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.standin.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test support for the chat jobs: the phone as the app's service and the system leave it before a
 * chat opens.
 */
public final class ChatsTestSupport {

    private ChatsTestSupport() {
    }

    /**
     * The client up on the stand-in network (as the app's service starts it) and the card mounted,
     * told to the app's storage receiver as the system tells it (under Robolectric the broadcast
     * with its file: data reaches no receiver, and the storage manager may be older than the test).
     */
    public static void clientUpWithStorage() {
        ControlManager.getInstance().initialize();
        Network.settle();
        if (ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_ENABLED) {
            ServiceManagerAPI.reload();
            Network.settle();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new StorageManager().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Network.settle();
    }
}
