package com.calmetra.wmc.report.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

/**
 *  Receiver to launch Report Alertdialog pop up
 *
 */
public class ReportAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "ReportAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "report alarm fired!");
        // The opt-out can be set after the alarm was scheduled, so it is checked again when the
        // alarm fires.
        if(!Preferences.getBoolean(context, "rate_and_report_pop_up_not_show_again", false)){
            //if SettingsListActivity is running, reschedule; otherwise show the popup now
            //or, if the app is in background, on the next app launch
            if (Utils.isActivityRunning(context, SettingsListActivity.class.getName())) {
                // The stored date has just passed, so the new alarm falls one full timer from now.
                ReportManager.getInstance().scheduleNextPopUpAlarm();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "report is currently being taken, scheduleNextAlarm");
            } else {
                //true when the app is in background
                boolean isAppInForeground = Utils.isApplicationSentToBackground(context);
                // "rate_pop_up_show" is a separate key from the opt-out flag. It only marks a
                // popup still waiting to be shown.
                if(isAppInForeground){
                    //the code is running on background, save to prefs, to show later on resume..
                    Preferences.putBoolean(context, "rate_pop_up_show", true);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "App in background, show popup next time app opens");
                }else {
                    //Starts the dialog on current activity
                    ReportUtils.showSurveyDialog(context);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "App in foreground, show popup");
                }
            }
        }
    }
}
