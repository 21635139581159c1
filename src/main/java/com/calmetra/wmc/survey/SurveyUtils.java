/*
 * Shows the survey prompt dialog and schedules the alarm that brings it back, keeping all state in
 * two preferences: the opt-out flag "survey_pop_up_not_show_again" and the next alarm time
 * "survey_pop_up_next_schedule_date". The dialog's buttons feed back into this class: "No" either
 * stores the opt-out or calls ScheduleNextPopUpAlarm, and "Yes" opens SurveyActivity.
 * ScheduleNextPopUpAlarm reads the interval from the "Survey" module settings, reuses or
 * recomputes the stored time, and registers one broadcast to SurveyAlarmReceiver.
 */
package com.calmetra.wmc.survey;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.Calendar;

import pt.vodafone.ephoneonenet.R;

public class SurveyUtils {

    private final static String TAG = "SurveyUtils";

    /**
     * Creates the survey pop-up dialog
     *
     * @param mContext context
     */
    public static void showSurveyDialog(final Context mContext) {
        // The dialog has a checkbox view whose state both button actions read through
        // getSelectedValue, so the casts below rely on DialogManager giving back a
        // CustomButtonDialog.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM).dialogId("survey_pop_up_dialog_id")
                .title(mContext.getString(R.string.survey))
                .icon(R.drawable.survey_settings_icon)
                .message(mContext.getString(R.string.survey_pop_up_timer_message))
                .viewType(DialogParams.ViewType.CHECKBOX)
                .componentMessage(mContext.getString(R.string.dialog_dont_show_again))
                .persistent(true)
                .addButton(mContext.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment updateDialog) {
                        DialogManager.dismissDialog(updateDialog);
                        boolean notShowAgain = ((CustomButtonDialog) updateDialog).getSelectedValue();
                        // Declining with the box ticked stores the opt-out and sets no alarm;
                        // declining without it schedules the next prompt.
                        if (notShowAgain) {
                            Preferences.putBoolean(mContext, "survey_pop_up_not_show_again", notShowAgain);
                        } else {
                            ScheduleNextPopUpAlarm(mContext);
                        }
                    }
                })
                .addButton(mContext.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment updateDialog) {
                        DialogManager.dismissDialog(updateDialog);
                        boolean notShowAgain = ((CustomButtonDialog) updateDialog).getSelectedValue();
                        // Accepting only records the opt-out when ticked and never reschedules, so
                        // no further prompt is set by this path.
                        if (notShowAgain) {
                            Preferences.putBoolean(mContext, "survey_pop_up_not_show_again", notShowAgain);
                        }
                        Intent goToSurvey = new Intent(mContext, SurveyActivity.class);
                        // Android needs this flag to start an activity from a context that is not
                        // an Activity.
                        goToSurvey.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(goToSurvey);
                    }
                })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Schedules the survey pop-up alarm.
     * If the alarm scheduled date has been passed it's reset with the alarm time defined in the appmodules.
     * The schedule is not set if the user has opted for not show again the survey pop-up dialog.
     *
     * @param mContext context
     */
    public static void ScheduleNextPopUpAlarm(Context mContext) {
        // Once the opt-out is stored, every later call does nothing.
        boolean notShowAgain = Preferences.getBoolean(mContext, "survey_pop_up_not_show_again", false);
        if (!notShowAgain) {
            String sheduleTimer = ModuleManager.getInstance().getStringArgument("Survey", "survey_pop_up_timer");
            float popupTime = 0;
            // A timer that is not a number is logged and turned into a permanent opt-out, so the
            // prompt is never scheduled again.
            try {
                popupTime = Float.parseFloat(sheduleTimer);
            } catch (NumberFormatException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Error reading shedule timer from appmodules: " + e.toString());
                Preferences.putBoolean(mContext, "survey_pop_up_not_show_again", true);
                return;
            }
            // Timer is given in hours
            long popupTimeMillis = (long) (1000.0D * popupTime * 3600.0D);
            // A stored time still in the future is kept, so repeated calls register the same
            // moment; the default 0 is always in the past, so the first call computes now plus the
            // interval.
            long nextScheduleDateMillis = Preferences.getLong(mContext, "survey_pop_up_next_schedule_date", 0);
            if (nextScheduleDateMillis < System.currentTimeMillis()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.setTimeInMillis(cal.getTimeInMillis() + popupTimeMillis);
                nextScheduleDateMillis = cal.getTimeInMillis();
            }
            Intent intent = new Intent(mContext, SurveyAlarmReceiver.class);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending broadcast to
            // the receiver, so only one survey alarm is pending at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; the alarm is delivered when the device is next awake.
            alarmManager.set(AlarmManager.RTC, nextScheduleDateMillis, pendingIntent);
            // Storing the time lets the next call reuse it until it has passed.
            Preferences.putLong(mContext, "survey_pop_up_next_schedule_date", nextScheduleDateMillis);
        }
    }
}
