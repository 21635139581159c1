/*
 * Builds and shows the rate-and-report popup: a high-priority button dialog with a
 * don't-show-again checkbox and three buttons. Each button dismisses the dialog, then reads the
 * checkbox; when it is ticked the not-show-again preference is saved, which stops
 * ReportManagerImpl and ReportAlarmReceiver from showing it again. Cancel is the only button that
 * schedules another alarm; Rate opens the store and Report opens the report screen.
 */
package com.calmetra.wmc.report.ui;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

public class ReportUtils {

    public static void showSurveyDialog(final Context context) {

        // Each handler casts its dialog to CustomButtonDialog to read the checkbox, so this dialog
        // type and view must produce that class.
        DialogParams dialog = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("rate_and_report_pop_up_dialog_id")
                .title(context.getString(R.string.rate_and_report_activity))
                .icon(-1)
                .message(context.getString(R.string.rate_and_report_please_rate_and_give_feedback_pop_up))
                .viewType(DialogParams.ViewType.CHECKBOX)
                .componentMessage(context.getString(R.string.dialog_dont_show_again))
                .persistent(true)
                .addButton(context.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // The checkbox value; ticked saves the not-show-again flag and arms
                        // nothing, unticked re-arms the popup through ReportManager.
                        boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                        //pressing cancel will send report manager scheduleAlarm
                        if(notShowAgain) {
                            Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);
                        }
                        else {
                            ReportManager.getInstance().scheduleNextPopUpAlarm();
                        }
                    }
                })
                .addButton(context.getString(R.string.rate_and_report_rate), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Here and in the Report button a ticked box only saves the flag and an
                        // unticked box saves nothing, so neither button arms a later alarm.
                        boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                        if(notShowAgain)
                            Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);

                        context.startActivity(IntentCreator.Report.openPlayStore(context));
                    }
                })
                .addButton(context.getString(R.string.rate_and_report_activity), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);

                        boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                        if(notShowAgain)
                            Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);
                        context.startActivity(IntentCreator.Report.openReportMainScreen(context));

                    }
                })
                .build();

        DialogManager.createDialog(dialog);

    }

}
