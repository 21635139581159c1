package com.calmetra.wmc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.settings.ui.SettingsExternalActivity;
import com.calmetra.wmc.settings.ui.SettingsFaqsActivity;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.settings.ui.SettingsManualLoginActivity;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import pt.vodafone.ephoneonenet.R;

/** Settings: the screens the "More" list opens (about, FAQs), the external settings screen and the manual configuration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Taps the row of the settings list whose title is the given string resource; returns the screen it starts. */
    private static Intent tap(SettingsListActivity activity, int title) {
        SettingsRowsTest.tap(activity, title);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** About and FAQs: the rows of "More" open the about screen (name, version) and the FAQ list from its resources. */
    @Test
    public void aboutAndFaqsOpenFromTheSettingsList() {
        SettingsListActivity settings = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), "")).setup().get();

        Intent about = tap(settings, R.string.cfg_about);
        assertEquals(SettingsAboutActivity.class.getName(), about.getComponent().getClassName());
        SettingsAboutActivity aboutScreen = Robolectric.buildActivity(SettingsAboutActivity.class, about).setup().get();
        assertEquals(aboutScreen.getString(R.string.app_name),
                ((TextView) aboutScreen.findViewById(R.id.tv_about_name)).getText().toString());
        assertTrue(((TextView) aboutScreen.findViewById(R.id.tv_about_version)).getText().toString()
                .endsWith(aboutScreen.getString(R.string.app_name_version)));

        Intent faqs = tap(settings, R.string.cfg_setting_faqs);
        assertEquals(SettingsFaqsActivity.class.getName(), faqs.getComponent().getClassName());
        SettingsFaqsActivity faqScreen = Robolectric.buildActivity(SettingsFaqsActivity.class, faqs).setup().get();
        String[] pairs = faqScreen.getResources().getStringArray(R.array.setting_faqs);
        ExpandableListView list = faqScreen.findViewById(R.id.elv_faqs);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(pairs.length / 2, adapter.getGroupCount());
        int last = adapter.getGroupCount() - 1;
        View question = adapter.getGroupView(last, false, null, list);
        assertEquals(pairs[2 * last], ((TextView) question.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(list.expandGroup(last));
        View answer = adapter.getChildView(last, 0, true, null, list);
        assertEquals(pairs[2 * last + 1], ((TextView) answer.findViewById(android.R.id.text1)).getText().toString());
    }

    /** External settings: the screen other apps open through its action switches the service off and on. */
    @Test
    public void externalSettingsSwitchTheService() {
        Intent open = new Intent("pt.vodafone.ephoneonenet.settings.EXTERNAL_SETTINGS")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SettingsExternalActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
        open.setClassName(RuntimeEnvironment.getApplication(), SettingsExternalActivity.class.getName());
        SettingsExternalActivity external = Robolectric.buildActivity(SettingsExternalActivity.class, open).setup().get();
        ListView list = external.findViewById(R.id.lv_settings);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(external.getString(R.string.setting_rcse_title), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        CheckBox toggle = row.findViewById(R.id.cb_toggle);
        boolean before = Preferences.isMasterSwitchEnabled();
        assertEquals(before, toggle.isChecked());

        toggle.performClick();
        assertEquals(!before, Preferences.isMasterSwitchEnabled());
        toggle.performClick();
        assertEquals(before, Preferences.isMasterSwitchEnabled());
    }

    /** External settings, recreated (a rotation): the restored screen is the only one in its container. */
    @Test
    public void externalSettingsShowOneScreenAfterARotation() {
        ActivityController<SettingsExternalActivity> controller = Robolectric.buildActivity(SettingsExternalActivity.class).setup();
        controller.recreate();
        ViewGroup root = controller.get().findViewById(R.id.fl_fragment_root);
        assertEquals(1, root.getChildCount());
    }

    /** Manual configuration: choose a server, fill its values, save: the local configuration holds them and the service is told. */
    @Test
    public void manualConfigurationSavesTheChosenServer() throws Exception {
        ActivityController<SettingsManualLoginActivity> controller = Robolectric.buildActivity(SettingsManualLoginActivity.class,
                IntentCreator.Config.openSettingsManualLogin(RuntimeEnvironment.getApplication(), true)).setup();
        SettingsManualLoginActivity manual = controller.get();
        Spinner servers = manual.findViewById(R.id.sp_manual_login_spinner);
        assertEquals("None", servers.getSelectedItem());
        assertEquals(View.GONE, manual.findViewById(R.id.ll_manual_login_buttons).getVisibility());

        servers.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("local", servers.getSelectedItem());
        ViewGroup inputs = manual.findViewById(R.id.rl_manual_login_inputs);
        assertEquals(2, inputs.getChildCount());
        assertEquals("SIP identity", ((TextView) ((ViewGroup) inputs.getChildAt(0)).getChildAt(0)).getText().toString());
        ((EditText) ((ViewGroup) inputs.getChildAt(0)).getChildAt(1)).setText("sip:+912345678@business.local");
        ((EditText) ((ViewGroup) inputs.getChildAt(1)).getChildAt(1)).setText("5060");
        manual.findViewById(R.id.bt_apply).performClick();

        waitFor("the screen closes", manual::isFinishing);
        controller.pause().stop().destroy();
        assertEquals("config_local.xml", Preferences.getLastServer(manual));
        String saved;
        try (InputStream in = ConfigUtils.getConfigStream(manual)) {
            saved = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(saved, saved.contains("sip:+912345678@business.local"));
        assertTrue(saved, saved.contains("\"5060\""));
        boolean told = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "pt.vodafone.ephoneonenet.settings.SETTINGS_UPDATE_CONFIG".equals(sent.getAction());
        }
        assertTrue("the service is told of the new configuration", told);
    }
}
