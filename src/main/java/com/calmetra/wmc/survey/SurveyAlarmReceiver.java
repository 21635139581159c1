/*
 * Handles the feedback survey alarm broadcast unless the "survey_pop_up_not_show_again" preference
 * is set. If SurveyActivity is already running, the alarm is rescheduled through SurveyUtils.
 * Otherwise the result of Utils.isApplicationSentToBackground decides between two paths: storing a
 * "survey_pop_up_show" flag for the next app start, or showing the survey dialog at once.
 */
package com.calmetra.wmc.survey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public class SurveyAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "SurveyAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "feedback survey alarm fired!");

        // An absent preference reads as false, so the survey goes ahead until the user opts out.
        if (!Preferences.getBoolean(context,
                "survey_pop_up_not_show_again", false)) {

            // Check if the survey dialog is already being taken. if so, reschedule for next alarm
            if (Utils.isActivityRunning(context, SurveyActivity.class.getName())) {
                // Rescheduling instead of dropping the alarm keeps the survey offered after the
                // current one ends.
                SurveyUtils.ScheduleNextPopUpAlarm(context);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "survey is currently being taken, scheduleNextAlarm");
            } else {
                // check if app is in background
                final boolean isForeGround = Utils.isApplicationSentToBackground(context);

                // The value comes from isApplicationSentToBackground, so true takes the background
                // branch that only stores the flag.
                if (isForeGround) {
                    Preferences.putBoolean(context, "survey_pop_up_show", true);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "App in background, show popup next time app opens");
                } else {
                    SurveyUtils.showSurveyDialog(context);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "App in foreground, show popup");
                }
            }
        }
    }
}
