package com.calmetra.wmc.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.sdk.platform.PlatformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingManagerTest {

    /** The push notifications toggle of the settings list. */
    private static CheckBox pushToggle() {
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), "")).setup().get();
        String title = settings.getString(R.string.cfg_setting_googlecloudmessaging);
        ListView list = settings.findViewById(R.id.lv_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(R.id.tv_title);
            if (tv != null && title.contentEquals(tv.getText())) {
                return row.findViewById(R.id.cb_toggle);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Push registration: turning push on registers with the push service and hands the id and tag to the client; off clears the tag. */
    @Test
    public void pushToggleRegistersAndStoresTheId() throws Exception {
        CheckBox toggle = pushToggle();
        if (toggle.isChecked()) {
            toggle.performClick();
        }
        assertEquals("", PlatformService.getNotificationTag());

        toggle.performClick();
        // registration runs on its own thread
        for (int i = 0; i < 1500 && !"+u.wit.gcm".equals(PlatformService.getNotificationTag()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("+u.wit.gcm", PlatformService.getNotificationTag());
        String id = PlatformService.getNotificationToken();
        assertFalse(TextUtils.isEmpty(id));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name_version),
                PlatformService.getNotificationVersion());
        assertTrue(Preferences.isGoogleCloudNotificationsEnabled());
        assertTrue(pushToggle().isChecked());

        pushToggle().performClick();
        assertEquals("", PlatformService.getNotificationTag());
        assertEquals("the id is kept for the next time", id, PlatformService.getNotificationToken());
        assertFalse(Preferences.isGoogleCloudNotificationsEnabled());
    }

    /** A push message, through the manifest's receiver and its intent service, starts the background service when it isn't up. */
    @Test
    public void pushMessageStartsTheBackgroundService() {
        // the client starts afresh, not yet initialized (an earlier test's ControlManager is kept in a static)
        ReflectionHelpers.setStaticField(ControlManager.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra("message", "wake up"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(GoogleCloudMessagingIntentService.class.getName(), push.getComponent().getClassName());
        GoogleCloudMessagingIntentService service = Robolectric.buildService(GoogleCloudMessagingIntentService.class, push).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, push));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JoynService.class.getName(), started.getComponent().getClassName());
    }
}
