package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Crash relaunch: an uncaught exception while the app is in front schedules the main screen half a second on, then ends the app with the restart code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashRelaunchTest.App.class)
public class CrashRelaunchTest {

    /**
     * The app as it runs, except that ending the process is only recorded (System.exit would end the test JVM), and
     * the default handler it hands a crash on to is this test's (not an earlier test's app, which would exit).
     */
    public static class App extends WmcApplication {
        final List<Integer> exitCodes = new ArrayList<>();
        final List<Throwable> handedOn = new ArrayList<>();

        @Override
        public void onCreate() {
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            super.onCreate();
        }

        @Override
        public boolean terminateWithCode(int returnCode) {
            exitCodes.add(returnCode);
            return true;
        }
    }

    @Test
    public void crashInFrontSchedulesTheMainScreenAndEndsWithRestart() {
        App app = (App) RuntimeEnvironment.getApplication();
        RuntimeException crash = new RuntimeException("a crash the relaunch test makes");

        // a phone's package manager names the app's process after its package (Robolectric leaves it unset); the
        // process runs in front
        app.getApplicationInfo().processName = app.getPackageName();
        long now = SystemClock.elapsedRealtime();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(relaunch);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, relaunch.getType());
        assertEquals(now + 500, relaunch.getTriggerAtMs());
        assertEquals(TabNavActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(relaunch.operation).isActivityIntent());
        assertEquals(List.of(2), app.exitCodes);
        assertEquals(List.of(crash), app.handedOn);
    }
}
