package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.standin.LoginStandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class OnetNetLoginActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LoginStandInServer.start();
    }

    /** Fills the form, taps Sign in and runs the content service the screen starts. */
    private static OnetNetLoginActivity signIn(String user, String password) {
        OnetNetLoginActivity login = Robolectric.buildActivity(OnetNetLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();

        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !ContentService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull("the login screen starts the content service", service);
        Robolectric.buildService(ContentService.class, service).create().startCommand(0, 1);
        return login;
    }

    private static int count(View view, int id) {
        int n = view.getId() == id ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return n;
    }

    /** Runs the main looper until the condition holds (the SOAP call runs on the service's thread). */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Login: the stand-in service accepts the line, the client registers and the home screen opens with its tabs. */
    @Test
    public void signInRegistersAndOpensTheConfiguredTabs() throws Exception {
        final OnetNetLoginActivity login = signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD);
        final Intent[] home = new Intent[1];
        assertTrue("home screen opened", await(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && TabNavActivity.class.getName().equals(next.getComponent().getClassName())) {
                home[0] = next;
            }
            return home[0] != null;
        }));
        assertEquals("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME", home[0].getAction());
        assertTrue(ControlManager.getInstance().isRegistered());

        // Main tabs: one per visible module of app_config.xml (Main, Recent, Contacts, More), the first one open.
        TabNavActivity tabs = Robolectric.buildActivity(TabNavActivity.class, home[0]).setup().get();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        assertEquals(4, count(host, R.id.tv_tab_name));
        assertEquals("Main", host.getCurrentTabTag());
        host.setCurrentTabByTag("Calls");
        assertEquals("a hidden module has no tab", "Main", host.getCurrentTabTag());
        host.setCurrentTabByTag("More");
        assertEquals("More", host.getCurrentTabTag());
        assertNotNull(tabs.findViewById(R.id.lv_settings));
    }

    /** A wrong password is refused by the service and the form shows the credentials error. */
    @Test
    public void wrongPasswordShowsTheCredentialsError() throws Exception {
        final OnetNetLoginActivity login = signIn(LoginStandInServer.USER, "wrong-password");
        final String expected = login.getString(R.string.login_error_credentials);
        assertTrue(await(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
