package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.models.LoginPCClientModel;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.standin.LoginStandInServer;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class OnetNetLoginActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LoginStandInServer.start();
        // The remembered-users spinner tells of selections as a device does (Robolectric's default tells every
        // setSelection at once, on top of the app's own spinner, which already tells a repeated selection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void restoreSpinner() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Fills the form, ticks the given check boxes, taps Sign in and runs the content service the screen starts. */
    private static OnetNetLoginActivity signIn(String user, String password, int... checkBoxes) {
        OnetNetLoginActivity login = Robolectric.buildActivity(OnetNetLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_password)).setText(password);
        for (int id : checkBoxes) {
            CheckBox box = login.findViewById(id);
            if (!box.isChecked()) {
                box.performClick();
            }
        }
        login.findViewById(R.id.bt_login).performClick();
        runContentService();
        return login;
    }

    /** Runs the content service that the login screen started. */
    private static void runContentService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !ContentService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull("the login screen starts the content service", service);
        SERVICES.add(Robolectric.buildService(ContentService.class, service).create().startCommand(0, 1));
    }

    /** The content services a test ran: each is stopped once its tasks are done, so none of its threads outlive the test. */
    private static final List<ServiceController<ContentService>> SERVICES = new ArrayList<>();

    @After
    public void stopContentServices() throws InterruptedException {
        for (ServiceController<ContentService> service : SERVICES) {
            final Map<?, ?> tasks = ReflectionHelpers.getField(service.get(), "tasks");
            await(tasks::isEmpty);
            service.destroy();
        }
        SERVICES.clear();
    }

    /** Waits until the login screen opens the home screen; returns its intent. */
    private static Intent awaitHome(final OnetNetLoginActivity login) throws InterruptedException {
        final Intent[] home = new Intent[1];
        assertTrue("home screen opened", await(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null && TabNavActivity.class.getName().equals(next.getComponent().getClassName())) {
                home[0] = next;
            }
            return home[0] != null;
        }));
        return home[0];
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
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Login: the stand-in service accepts the line, the client registers and the home screen opens with its tabs. */
    @Test
    public void signInRegistersAndOpensTheConfiguredTabs() throws Exception {
        final OnetNetLoginActivity login = signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD);
        Intent home = awaitHome(login);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME", home.getAction());
        assertTrue(ControlManager.getInstance().isRegistered());

        // Main tabs: one per visible module of app_config.xml (Main, Recent, Contacts, More), the first one open.
        TabNavActivity tabs = Robolectric.buildActivity(TabNavActivity.class, home).setup().get();
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        assertEquals(4, count(host, R.id.tv_tab_name));
        assertEquals("Main", host.getCurrentTabTag());
        host.setCurrentTabByTag("Calls");
        assertEquals("a hidden module has no tab", "Main", host.getCurrentTabTag());
        host.setCurrentTabByTag("More");
        assertEquals("More", host.getCurrentTabTag());
        assertNotNull(tabs.findViewById(R.id.lv_settings));
    }

    /** A build that shows one module, not the first configured: its tab opens with its screen, and no tab bar. */
    @Test
    public void theOnlyShownModuleOpensWithoutATabBar() {
        List<Module> hidden = new ArrayList<>();
        for (Module module : ModuleManager.getInstance().getModules()) {
            if (module.isVisible() && !"Recent".equals(module.getName())) {
                module.setVisible(false);
                hidden.add(module);
            }
        }
        try {
            ControlManager.getInstance().initialize();
            Network.settle();
            ActivityController<TabNavActivity> screen = Robolectric.buildActivity(TabNavActivity.class).setup();
            TabHost host = screen.get().findViewById(android.R.id.tabhost);
            assertEquals("Recent", host.getCurrentTabTag());
            assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("Recent"));
            assertEquals(View.GONE, host.getTabWidget().getVisibility());
            screen.pause().stop().destroy();
            Network.settle();
        } finally {
            for (Module module : hidden) {
                module.setVisible(true);
            }
        }
    }

    /**
     * The soft keyboard coming up hides the tab bar, and its going shows the bar again (a tablet tells the screen of
     * it from its layout's draws; the tablet screens' layouts are not here, so the screen is told directly).
     */
    @Test
    public void theKeyboardHidesTheTabBar() throws Exception {
        ActivityController<TabNavActivity> screen = Robolectric.buildActivity(TabNavActivity.class,
                awaitHome(signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD))).setup();
        View bar = screen.get().findViewById(R.id.tabcontainer);
        ReflectionHelpers.callInstanceMethod(screen.get(), "onSoftKeyboardVisibilityChanged", ClassParameter.from(boolean.class, true));
        assertEquals(View.GONE, bar.getVisibility());
        ReflectionHelpers.callInstanceMethod(screen.get(), "onSoftKeyboardVisibilityChanged", ClassParameter.from(boolean.class, false));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /**
     * The line's numbers from the sign-in reach the calls (the PC terminal is called from until another is chosen; a
     * call from the company number carries the company's code) and its queues the queue monitor.
     */
    @Test
    public void signInHandsTheLinesNumbersToCallsAndQueues() throws Exception {
        awaitHome(signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD));
        List<String> numbers = new ArrayList<>();
        for (OneNetPhoneNumber n : CallsManager.getInstance().getOneNetNumbers()) {
            numbers.add(n.getValue());
        }
        assertEquals(Arrays.asList("PC351912345678", "912345678", "210000000"), numbers);
        assertEquals("PC351912345678", CallsManager.getInstance().getActiveOneNetNumber());
        List<String> queues = new ArrayList<>();
        for (QueuePhoneNumber q : CallsQueueManager.getInstance().getMonitorQueueNumbers()) {
            queues.add(q.getValue());
        }
        assertEquals(Arrays.asList("210000100", "210000200"), queues);

        CallsManager.getInstance().setActiveOneNetNumber(CallsManager.getInstance().getOneNetNumbers().get(2));
        assertEquals("#88#912000001*", CallsManager.getInstance().processOneNetCallURI(new URI("912000001")).getUsername(false));
    }

    /** Numbers the service sends in national form (nine digits) are kept as they are, as the international ones. */
    @Test
    public void nationalNumbersOfTheLineAreKept() {
        List<String> numbers = new ArrayList<>();
        for (OneNetPhoneNumber n : LoginOneNetWSParser.readXmlOneNetPhoneNumbers(RuntimeEnvironment.getApplication(),
                "<Results><LoginPCClientTO><UserTerminals><Terminal type=\"MOBILE\" FAC=\"\">912345678</Terminal></UserTerminals>"
                        + "<Company><MainNumber>210000000</MainNumber><FAC>*88*</FAC></Company></LoginPCClientTO></Results>")) {
            numbers.add(n.getValue());
        }
        assertEquals(Arrays.asList("912345678", "210000000"), numbers);
    }

    /** The sign-in's result, handed on in a parcel, keeps a queue number a queue number. */
    @Test
    public void parceledSignInResultKeepsItsQueueNumbers() {
        LoginPCClientModel result = new LoginPCClientModel();
        result.setOneNetNumbers(new ArrayList<OneNetPhoneNumber>(Arrays.asList(new QueuePhoneNumber("210000100", null, null, null))));
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LoginPCClientModel read = LoginPCClientModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(PhoneNumber.PhoneNumberType.QUEUENUMBER, read.getNumbers().get(0).getPhoneNumberType());
    }

    /**
     * Remembered users: a user who signed in with "remember me" is offered on the next login screen, next to one who
     * signed in before; picking one from the list fills the form with that user's name and password.
     */
    @Test
    public void signedInUsersAreOfferedOnTheNextLoginScreen() throws Exception {
        Preferences.putStoredOneNetUsers(new JSONArray()
                .put(new OneNetUser("210000000", "earlier1", true, true, false, true).toJSONObject()).toString());
        awaitHome(signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD, R.id.cb_remember_user, R.id.cb_remember_password));

        OnetNetLoginActivity next = Robolectric.buildActivity(OnetNetLoginActivity.class).setup().get();
        EditText user = next.findViewById(R.id.et_login_username);
        EditText password = next.findViewById(R.id.et_login_password);
        assertEquals("the last user is filled in", LoginStandInServer.USER, user.getText().toString());
        assertEquals(LoginStandInServer.PASSWORD, password.getText().toString());
        Spinner users = next.findViewById(R.id.sp_user_list);
        assertEquals(2, users.getAdapter().getCount());
        assertEquals(LoginStandInServer.USER, users.getSelectedItem());

        next.findViewById(R.id.imageButtonDrop).performClick();
        CustomDialogFragment list = null;
        for (Object o : (List<?>) ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue")) {
            if (next.getString(R.string.login_stored_users).equals(((CustomDialogFragment) o).getDialogParams().getTitle())) {
                list = (CustomDialogFragment) o;
            }
        }
        assertNotNull("the stored users are listed", list);
        List<CustomDialogMenuItem> items = list.getDialogParams().getItems();
        assertEquals(2, items.size());
        for (CustomDialogMenuItem item : items) {
            if ("210000000".equals(item.getMainText())) {
                item.getAction().onSelection(list);
            }
        }
        assertEquals("210000000", user.getText().toString());
        assertEquals("earlier1", password.getText().toString());
    }

    /** Signing in with "remember me" while another user is remembered: the form keeps the user who signs in. */
    @Test
    public void signingInNextToARememberedUserKeepsThatUserOnTheForm() throws Exception {
        Preferences.putStoredOneNetUsers(new JSONArray()
                .put(new OneNetUser("210000000", "earlier1", true, true, false, true).toJSONObject()).toString());
        OnetNetLoginActivity login = signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD, R.id.cb_remember_user, R.id.cb_remember_password);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginStandInServer.USER, ((EditText) login.findViewById(R.id.et_login_username)).getText().toString());
        awaitHome(login);
    }

    /** Auto-login: a user who signed in with "sign in automatically" is signed in by the next login screen by itself. */
    @Test
    public void autoLoginSignsInByItselfOnTheNextStart() throws Exception {
        awaitHome(signIn(LoginStandInServer.USER, LoginStandInServer.PASSWORD,
                R.id.cb_remember_user, R.id.cb_remember_password, R.id.cb_login_automatically));
        // Drop what the first sign-in started (the started screens are recorded for the whole app).
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        ControlManager.getInstance().unregisterSession();

        OnetNetLoginActivity next = Robolectric.buildActivity(OnetNetLoginActivity.class).setup().get();
        runContentService();
        Intent home = awaitHome(next);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME", home.getAction());
        assertTrue(ControlManager.getInstance().isRegistered());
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
