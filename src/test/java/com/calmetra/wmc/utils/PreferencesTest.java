package com.calmetra.wmc.utils;

import android.content.Context;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.calmetra.wmc.chats.ChatValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Values written in one place are read in another under the same key: the settings screen and
 * the contact editor, the ringtone picker and the notifications, the wizard and the SDK's first
 * run, the push toggle, the contacts pager, the first file transfer hint, and the caller id
 * setting handed to the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = COMLib.class)
public class PreferencesTest {

    @Test
    public void writersAndReadersShareTheirKeys() {
        Context ctx = RuntimeEnvironment.getApplication();

        Preferences.setUseCustomEditScreen(false);
        assertFalse(Preferences.isUseJoynEditScreenEnabled());
        Preferences.setUseCustomEditScreen(true);
        assertTrue(Preferences.isUseJoynEditScreenEnabled());

        Preferences.setCustomRingtone("/sdcard/ring.ogg");
        assertEquals("/sdcard/ring.ogg", Preferences.getString(ctx, "setting_notification_ringtone", null));
        assertTrue(Preferences.hasCustomRingtone());
        Preferences.setCustomRingtone(null);
        assertFalse(Preferences.hasCustomRingtone());

        assertFalse(Preferences.hasWizardBeenShown(ctx));
        Preferences.putBoolean(ctx, "oobe_wizard_seen", true);
        assertTrue(Preferences.hasWizardBeenShown(ctx));

        Preferences.putBoolean(ctx, "google_cloud_messaging_notifications", true);
        assertTrue(Preferences.isGoogleCloudNotificationsEnabled());

        Preferences.putInt(ctx, "contacts_list_lastpage_seen", 2);
        assertEquals(2, Preferences.getLastContactsPageSeen());

        Preferences.disableFirstTimeFileTransferDialog(ctx);
        assertFalse(Preferences.getBoolean(ctx, "ft_first_time", true));

        Preferences.setCallerIdRestriction(ChatValues.CallerIDRestriction.ONLY_SHOW_FOR_TRUSTED_DOMAIN);
        assertEquals(IAppSettings.OIROverride.OIR_ID, Preferences.getOIROverride());
    }
}
