package com.calmetra.wmc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsListActivityTest {

    /** The row of the list whose title is the given text. */
    private static View row(SettingsListActivity activity, String title) {
        ListView list = activity.findViewById(R.id.lv_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(R.id.tv_title);
            if (tv != null && title.contentEquals(tv.getText())) {
                return row;
            }
        }
        return null;
    }

    private static SettingsListActivity open(String group) {
        return Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), group)).setup().get();
    }

    /** Settings: a toggle of the notifications group is stored and shown again when the screen reopens. */
    @Test
    public void toggleIsStoredAndShownAgain() {
        SettingsListActivity settings = open("collection_notifications");
        String title = settings.getString(R.string.cfg_setting_notification_vibrate);
        View row = row(settings, title);
        assertNotNull(row);
        CheckBox toggle = row.findViewById(R.id.cb_toggle);
        boolean before = toggle.isChecked();

        toggle.performClick();

        assertEquals(!before, Preferences.getNotificationVibrate());
        CheckBox again = row(open("collection_notifications"), title).findViewById(R.id.cb_toggle);
        assertEquals(!before, again.isChecked());
    }

    /** Settings bar: the main list (the More tab's root) has no Back; a group's list has one, and it closes the group. */
    @Test
    public void backShowsBelowTheMainListOnly() {
        View main = open("").findViewById(R.id.ab_top_actionbar_settings);
        assertEquals(View.GONE, main.findViewById(R.id.iv_actionbar_back).getVisibility());
        SettingsListActivity calls = open("collection_calls");
        View group = calls.findViewById(R.id.ab_top_actionbar_settings);
        assertEquals(View.VISIBLE, group.findViewById(R.id.iv_actionbar_back).getVisibility());
        group.findViewById(R.id.ll_back_action).performClick();
        assertTrue(calls.isFinishing());
    }

    /** Settings group, recreated (a rotation): the restored list is the only one in its container. */
    @Test
    public void groupShowsOneListAfterARotation() {
        ActivityController<SettingsListActivity> controller = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), "collection_calls")).setup();
        controller.recreate();
        ViewGroup container = controller.get().findViewById(R.id.fl_list_fragment);
        assertEquals(1, container.getChildCount());
    }
}
