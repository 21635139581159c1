package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.service.shutdownalarm.ServiceShutdownReceiver;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sms.SMSModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The background service's manifest receivers and its message bus to the screens. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {

    /** The next service started, skipping none; null when none. */
    private static Intent nextService(Application app) {
        return shadowOf(app).getNextStartedService();
    }

    private static void clearStartedServices(Application app) {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * Connectivity: while the client is not running, a connectivity change through the manifest starts the service
     * once the phone has a network (and a SIM); without a network it waits; the client's own start request always
     * starts it.
     */
    @Test
    public void connectivityChangeStartsTheServiceWhenTheNetworkComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        if (SMSModule.isStarted()) {
            SMSModule.stop();
        }
        TelephonyManager phone = ReflectionHelpers.getField(PlatformService.getInstance(), "telephonyManager");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("26801");
        ConnectivityManager connectivity = ReflectionHelpers.getField(PlatformService.getInstance(), "connectivityManager");
        clearStartedServices(app);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no network: the service is not started", nextService(app));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextService(app);
        assertNotNull("network back: the service is started", started);
        assertEquals(JoynService.class.getName(), started.getComponent().getClassName());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE"));
        shadowOf(Looper.getMainLooper()).idle();
        started = nextService(app);
        assertNotNull("the client's start request starts the service", started);
        assertEquals(JoynService.class.getName(), started.getComponent().getClassName());
    }

    /** Shutdown alarm: the content service schedules it; when it fires, the idle service is stopped. */
    @Test
    public void shutdownAlarmStopsTheIdleContentService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ContentService> content = Robolectric.buildService(ContentService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && ServiceShutdownReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                fired = intent;
            }
        }
        assertNotNull("the content service schedules its shutdown", fired);
        clearStartedServices(app);

        app.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = nextService(app);
        assertNotNull("the receiver asks the content service to stop", stop);
        assertEquals(ContentService.class.getName(), stop.getComponent().getClassName());
        content.withIntent(stop).startCommand(0, 2);
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(content.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the idle content service stops", shadowOf(content.get()).isStoppedBySelf());
        content.destroy();
    }

    /** Message bus: a dialog the app raises reaches the screen in front through the service; a paused screen hears nothing. */
    @Test
    public void dialogsReachTheScreenInFrontThroughTheService() {
        ((List<?>) ReflectionHelpers.getStaticField(DialogManager.class, "mPriorityQueue")).clear();
        // The client is up (else the first screen is closed for the login screen, through the same bus).
        if (ControlManager.getInstance().requiresInit()) {
            ControlManager.getInstance().initialize();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<SettingsListActivity> controller = Robolectric.buildActivity(SettingsListActivity.class,
                IntentCreator.Settings.openSettingsList(RuntimeEnvironment.getApplication(), "")).setup();

        DialogManager.createDialog(new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_HIGH).dialogId("bus test").title("Bus").message("shown").build());
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentByTag("bus test");
        assertNotNull("the screen in front shows the dialog", shown);
        DialogManager.dismissDialog("bus test");
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        DialogManager.createDialog(new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_HIGH).dialogId("bus test 2").title("Bus").message("queued").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a paused screen shows nothing", controller.get().getSupportFragmentManager().findFragmentByTag("bus test 2"));
        DialogManager.dismissDialog("bus test 2");
        controller.stop().destroy();
    }
}
