package com.dortatra.wcl.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dortatra.wcl.COMLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = COMLib.class)
public class PlatformServiceTest {

    /** The native side's alarm (an absolute wall-clock time) is set for that time, not at once. */
    @Test
    public void alarmIsScheduledAtTheRequestedTime() {
        // The singleton keeps the system services of the application it was made with.
        ReflectionHelpers.setStaticField(PlatformService.class, "instance", null);
        ReflectionHelpers.setStaticField(PlatformService.class, "sReady", false);
        long at = System.currentTimeMillis() + 60000;
        PlatformService.scheduleAlarm(at);
        ShadowLooper.idleMainLooper();
        AlarmManager am = (AlarmManager) COMLib.getContext().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
    }
}
