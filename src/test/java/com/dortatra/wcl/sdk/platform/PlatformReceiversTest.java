package com.dortatra.wcl.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calmetra.wmc.control.ControlManager;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The platform receivers that the client registers when it starts: the phone's network and its shutdown. */
@RunWith(RobolectricTestRunner.class)
public class PlatformReceiversTest {

    private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();

    private final SessionAPI.EventRegistrationCallback listener = new SessionAPI.EventRegistrationCallback() {
        @Override
        public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int cause) {
            heard.add(new Object[]{state, error});
        }
    };

    private Object[] last() {
        return heard.isEmpty() ? new Object[2] : heard.get(heard.size() - 1);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for: " + what);
            }
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The phone loses its network while the client is registered: the app is told the session is no longer
     * registered, for a network error; the network back, it registers again; the phone shutting down ends the client.
     */
    @Test
    public void networkLossUnregistersUntilItComesBackAndShutdownEndsTheClient() throws Exception {
        // the client starts afresh (an earlier test's ControlManager is kept in a static)
        ReflectionHelpers.setStaticField(ControlManager.class, "sInstance", null);
        ControlManager.getInstance().subscribeSessionEvents(listener);
        ControlManager.getInstance().initialize();
        waitFor("registered", new Callable<Boolean>() {
            public Boolean call() {
                return ControlManager.getInstance().isRegistered() && last()[0] == Session.SessionState.REG_STATE_REGISTERED;
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        waitFor("unregistered", new Callable<Boolean>() {
            public Boolean call() {
                return last()[0] == Session.SessionState.REG_STATE_IDLE;
            }
        });
        assertEquals(Session.SessionRegistrationError.REG_ERROR_NETWORK, last()[1]);
        assertFalse(ControlManager.getInstance().isRegistered());

        heard.clear();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("registered again", new Callable<Boolean>() {
            public Boolean call() {
                return last()[0] == Session.SessionState.REG_STATE_REGISTERED;
            }
        });
        assertTrue(ControlManager.getInstance().isRegistered());
        assertEquals("pending, then registered", 2, heard.size());

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        waitFor("the client ended", new Callable<Boolean>() {
            public Boolean call() {
                return ControlManager.getInstance().requiresInit();
            }
        });
        assertFalse(ControlManager.getInstance().isRegistered());
        ControlManager.getInstance().unsubscribeSessionEvents(listener);
    }
}
