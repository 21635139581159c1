/*
 * Schedules a repeating wall-clock alarm that broadcasts to ServiceShutdownReceiver every 15
 * minutes, first firing 15 minutes after the start call, and cancels that alarm again on request.
 */
package com.calmetra.wmc.service.shutdownalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ServiceShutdownAlarm
{
    public static void startShutdownManager(Context context)
    {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ServiceShutdownReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);

        // 15 * 60 * 1000 is 900000 ms for both the first delay and the interval; RTC does not wake
        // a sleeping device, so a due alarm is delivered when the device next wakes.
        mgr.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 15 * 60 * 1000,
                15 * 60 * 1000, pi);

    }

    public static void stopShutdownManager(Context context)
    {
        Intent intent = new Intent(context, ServiceShutdownReceiver.class);
        // Request code 0 and the ServiceShutdownReceiver target must match those in
        // startShutdownManager, or the PendingIntent will not match and cancel leaves the alarm
        // running.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
