package com.calmetra.wmc.contentshare;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contentshare.ui.CallsContentShareActivity;
import com.calmetra.wmc.control.ControlManager;
import com.dortatra.wcl.standin.CallsNetwork;
import com.dortatra.wcl.standin.Network;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Cellular calls for the content share tests. While such a call lasts, the app polls the phone's front screen on
 * a thread of its own (CallsManagerCSWorker, every 1.2 s); end() ends the call and waits for that thread to stop.
 */
final class CellularCalls {

    /** The phone's own in-call screen. */
    static final String IN_CALL_SCREEN = "com.android.incallui.InCallActivity";

    private CellularCalls() {
    }

    /**
     * The app's service starts and registers, no screen of the app in front (one an earlier test left resumed
     * would be taken for it: AbstractFragActivity keeps the resumed one in a static field).
     */
    static ServiceController<JoynService> startService() throws Exception {
        java.lang.reflect.Field resumed = AbstractFragActivity.class.getDeclaredField("mActivity");
        resumed.setAccessible(true);
        resumed.set(null, null);
        ServiceController<JoynService> service = Robolectric.buildService(JoynService.class).create().startCommand(0, 1);
        waitFor("registered", () -> ControlManager.getInstance().isRegistered());
        return service;
    }

    /**
     * The activity the phone shows in front (a phone always has one). The task in front is changed in place: the
     * app's polling thread may be reading the task list at that moment.
     */
    static void front(String className) {
        ComponentName top = new ComponentName(className.substring(0, className.lastIndexOf('.')), className);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top;
            shadowOf(am).setTasks(Collections.singletonList(task));
        } else {
            tasks.get(0).topActivity = top;
        }
    }

    /** A cellular call with the peer connects; waits until the app has it. */
    static void start(String peer) {
        CallsNetwork.cellularCall(peer);
        waitFor("the cellular call is known", () -> CallsManager.getInstance().isOnCsCall());
    }

    /** The cellular call ends; waits until the app knows and its front-screen polling thread has stopped. */
    static void end(String peer) throws Exception {
        Thread monitor = monitorThread();
        CallsNetwork.endCellularCall(peer);
        waitFor("the cellular call ended", () -> !CallsManager.getInstance().isOnCsCall());
        if (monitor != null) {
            monitor.join(30000);
            assertFalse("front-screen polling stopped", monitor.isAlive());
        }
        Network.settle();
    }

    private static Thread monitorThread() throws Exception {
        Object worker = field(CallsManager.getInstance(), "mCallsManagerCSWorker");
        return (Thread) field(worker, "mActivityMonitorThread");
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The share screen the app has started (waits for it). */
    static Intent startedShareScreen() {
        Intent[] started = new Intent[1];
        waitFor("share screen started", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (CallsContentShareActivity.class.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    static void waitFor(String what, Callable<Boolean> condition) {
        ContactsTestSupport.waitFor(what, condition);
    }
}
