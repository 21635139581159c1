package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.control.ControlManager;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The call notification of an incoming call, tapped, and gone once the caller gives up (the call then logged as missed). */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class CallNotificationTest {

    /** The capabilities manager this test started subscribes only once: later tests start their own on their network. */
    @After
    public void dropCapabilitiesManager() {
        ReflectionHelpers.setStaticField(com.calmetra.wmc.capabilities.CapabilitiesManager.class, "sInstance", null);
    }

    private static NotificationManager tray() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The call notification (NOTIFICATION_CALL_ID), or null; it is posted from the calls manager's own thread. */
    private static Notification callNotification() throws InterruptedException {
        int id = BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID.ordinal();
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(tray()).getNotification(id);
            if (n != null) return n;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void incomingCallNotificationOpensTheCallsTabAndGoesWhenMissed() throws Exception {
        Network.config("/application/services/rcsipvoicecallauth", "1");
        ControlManager.getInstance().initialize();
        Network.settle();
        CallsManager.getInstance();
        Network.settle();

        Network.incomingCall("912000444");
        Network.settle();
        Notification n = callNotification();
        assertNotNull("the incoming call shows in the tray", n);

        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TabNavActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<TabNavActivity> home = Robolectric.buildActivity(TabNavActivity.class, opened).setup();
        assertEquals("Main", ((TabHost) home.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
        home.pause().stop().destroy();

        // the caller gives up: the notification goes and the call log holds a missed call
        Network.remoteHangup("912000444");
        Network.settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(tray()).getNotification(BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID.ordinal()));
        boolean missed = false;
        for (Entry e : Network.history()) {
            if (e instanceof CallEntry && ((CallEntry) e).isMissed()) missed = true;
        }
        assertTrue(missed);
    }
}
