package com.calmetra.wmc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.login.OneNetUser;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

    private static SettingsListActivity open(String group) {
        return Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), group)).setup().get();
    }

    /** Taps the row of the list whose title is the given string resource. */
    static void tap(SettingsListActivity activity, int title) {
        ListView list = activity.findViewById(R.id.lv_settings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(R.id.tv_title);
            if (tv != null && activity.getString(title).contentEquals(tv.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    /** The queued app dialog with that id (the latest one). */
    private static CustomDialogFragment dialog(String dialogId) {
        List<?> queue = ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue");
        CustomDialogFragment found = null;
        for (Object o : queue) {
            CustomDialogFragment d = (CustomDialogFragment) o;
            if (dialogId.equals(d.getDialogParams().getDialogId())) {
                found = d;
            }
        }
        if (found == null) {
            throw new AssertionError("no dialog " + dialogId);
        }
        return found;
    }

    /** Chooses the last item of a settings list dialog; returns its index. */
    private static int chooseLast(String dialogId) {
        CustomDialogFragment d = dialog(dialogId);
        List<CustomDialogMenuItem> items = d.getDialogParams().getItems();
        items.get(items.size() - 1).getAction().onSelection(d);
        return items.size() - 1;
    }

    /** The screen finished and started itself again with the same intent; returns the new one. */
    private static SettingsListActivity assertRestarted(Activity activity) {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.filterEquals(activity.getIntent()));
        return Robolectric.buildActivity(SettingsListActivity.class, next).setup().get();
    }

    /** Logout: "Log out", Yes: the login screen opens, this screen closes and auto-login is off. */
    @Test
    public void logoutReturnsToTheLoginScreen() throws Exception {
        Preferences.putStoredOneNetUsers(new JSONArray()
                .put(new OneNetUser("210000000", "secret", true, true, true, true).toJSONObject()).toString());
        SettingsListActivity settings = open("");

        tap(settings, R.string.cfg_setting_login);
        CustomDialogFragment confirm = dialog("Suggest CS call");
        for (CustomDialogMenuButton button : confirm.getDialogParams().getButtons()) {
            if (settings.getString(R.string.dialog_yes).equals(button.getText())) {
                button.getAction().onSelection(confirm);
            }
        }

        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(OnetNetLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        OneNetUser user = new OneNetUser(new JSONArray(Preferences.getStoredOneNetUsers()).getJSONObject(0));
        assertFalse(user.isLoginAutomatically());
        assertTrue(user.isUsernameRemembered());
    }

    /** Lists: the value chosen in a list setting is stored, and the list shows it chosen when the screen reopens. */
    @Test
    public void listChoiceIsStoredAndShownAgain() {
        SettingsListActivity settings = open("collection_contacts");
        tap(settings, R.string.cfg_setting_sort_contacts);
        int chosen = chooseLast("setting_sort_contacts");
        assertEquals(ContactValues.ContactsSortMode.values()[chosen], Preferences.getContactsSortMode());

        tap(open("collection_contacts"), R.string.cfg_setting_sort_contacts);
        List<CustomDialogMenuItem> items = dialog("setting_sort_contacts").getDialogParams().getItems();
        int on = AbstractFragActivity.getAttributeId(R.attr.radioButtonOn);
        for (int i = 0; i < items.size(); i++) {
            assertEquals("item " + i, i == chosen, items.get(i).getIconId() == on);
        }
    }

    /** Appearance: choosing a theme, a language or a font size stores it and restarts the screen. */
    @Test
    public void themeLanguageAndFontSizeRestartTheScreen() {
        SettingsListActivity settings = open("collection_appearance");
        tap(settings, R.string.cfg_setting_themes);
        int theme = chooseLast("setting_themes");
        assertEquals(ModuleManager.getInstance().getThemes().get(theme), Preferences.getCurrentTheme());
        SettingsListActivity restarted = assertRestarted(settings);
        assertEquals("the restarted screen wears the chosen theme", R.style.Dark,
                (int) ReflectionHelpers.callInstanceMethod(restarted, "getThemeResId"));

        settings = open("collection_appearance");
        tap(settings, R.string.cfg_setting_application_language);
        int language = chooseLast("setting_application_language");
        assertEquals(ControlManager.getInstance().getAvailableLanguages().get(language), Preferences.getApplicationLanguage());
        assertRestarted(settings);

        settings = open("collection_appearance");
        float before = Preferences.getFontRatio();
        tap(settings, R.string.cfg_setting_font_size);
        chooseLast("setting_font_size");
        assertTrue(before != Preferences.getFontRatio());
        assertRestarted(settings);
    }
}
