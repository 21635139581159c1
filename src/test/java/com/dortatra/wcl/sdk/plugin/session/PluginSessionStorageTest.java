package com.dortatra.wcl.sdk.plugin.session;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plugin sessions kept for the push notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginSessionStorageTest {

    @Test(expected = PluginDatabaseException.class)
    public void aSessionThatIsNotStoredIsReported() throws Exception {
        PluginSessionStorage storage = new PluginSessionStorage(RuntimeEnvironment.getApplication());
        storage.open();
        storage.storeSession("session-1", "sip:alice@example.net", null, "Photo", "image/jpeg", false, false);
    }
}
