/*
 * Schedules the rate-and-report popup. The constructor reads the store package name from the
 * RateAndReport module config and binds three report settings. scheduleNextPopUpAlarm reads an
 * hour-based timer from that config, keeps a stored future target time or computes one from now,
 * arms an RTC alarm that broadcasts to ReportAlarmReceiver, and saves the target in preferences;
 * the not-show-again preference turns this off.
 */
package com.calmetra.wmc.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.report.ui.ReportAlarmReceiver;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.Calendar;

public class ReportManagerImpl implements IReportManager {

    private static final String TAG = "ReportManager";
    private Context mContext = WmcApplication.getContext();
    private String mAppStorePackageName;

    public ReportManagerImpl() {
        
        mAppStorePackageName = ModuleManager.getInstance().getStringArgument("RateAndReport", "rate_and_report_play_store_app_pakage_name");
        bindSettings();
    }

    @Override
    public void scheduleNextPopUpAlarm() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Scheduling next report popup alarm");

        // Once this flag is true the method does nothing; it is set by the popup's checkbox or by
        // an unreadable timer.
        boolean notShowAgain = Preferences.getBoolean(mContext, "rate_and_report_pop_up_not_show_again", false);

        if (!notShowAgain) {
            String sheduleTimer = ModuleManager.getInstance().getStringArgument("RateAndReport", "rate_and_report_pop_up_timer");

            float popupTime;
            try {
                popupTime = Float.parseFloat(sheduleTimer);
            } catch (NumberFormatException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error reading shedule timer from appmodules: " + e.toString());
                Preferences.putBoolean(mContext, "rate_and_report_pop_up_not_show_again", true);//if no value from config, dont pop up again
                return;
            }

            // The timer is in hours, for example 1.5 gives 1.5 * 1000 * 3600 = 5,400,000 ms.
            long popupTimeMillis = (long)(((popupTime*1000.0D)*3600));

            // Defaults to 0 when nothing is stored, which is always in the past, so the first call
            // schedules one timer from now.
            long nextScheduleDateMillis = Preferences.getLong(mContext, "rate_and_report_pop_up_next_schedule_date", 0);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "nextScheduleDateMillis: " + nextScheduleDateMillis);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "currentTimeMillis: " + System.currentTimeMillis());

            //a stored date already in the past is replaced by one popup timer from now
            if(nextScheduleDateMillis < System.currentTimeMillis()){
                // Example with a 24 hour timer: now plus 86,400,000 ms. When the stored time is
                // still ahead this block is skipped and that time is reused, so rescheduling never
                // moves a pending popup later.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.setTimeInMillis(cal.getTimeInMillis() + popupTimeMillis);
                nextScheduleDateMillis = cal.getTimeInMillis();
            }

            Intent intent = new Intent(mContext, ReportAlarmReceiver.class);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
            // receiver, so at most one popup alarm is pending.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; a target time that has already passed fires as soon as
            // possible.
            manager.set(AlarmManager.RTC, nextScheduleDateMillis, pendingIntent);
            Preferences.putLong(mContext, "rate_and_report_pop_up_next_schedule_date", nextScheduleDateMillis);
        }
    }

    @Override
    public String getAppStorePackageName() {
        return mAppStorePackageName;
    }

    private void bindSettings(){
        SettingsManager.getInstance().bindSetting("report_rate");
        SettingsManager.getInstance().bindSetting("report_feedback_report_issue");
        SettingsManager.getInstance().bindSetting("report_feedback_send_feedback");
    }
}
