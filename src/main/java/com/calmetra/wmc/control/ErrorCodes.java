/*
 * Shows persistent, medium-priority button dialogs for start-up failures, choosing one of three
 * dialogs by the runtime type of the object passed to errorCodeDialog. A SessionRegistrationError
 * leads to a registration dialog, a State to a COMLib state dialog, and any other object to a
 * generic initialization dialog. Once the splash screen has been shown, none of them appears, and
 * the call only asks JoynService to end Wi-Fi provisioning if ProvisioningActivity is running.
 * errorCodeDialog stores its Context in a static field that every builder and button callback
 * reads, so it has to be the entry point. Each retry button runs the caller's listener, while the
 * settings and continue buttons are handled here.
 */
package com.calmetra.wmc.control;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerData.State;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.Session.SessionRegistrationError;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.Builder;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.IntentCreator.Config;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import pt.vodafone.ephoneonenet.R;

/**
 * Error handler for the initialization of the COMLib and the registration of
 * the session error codes.
 */
public class ErrorCodes {
    private static final String TAG = "ErrorCodes";

    /**
     * Context from the latest errorCodeDialog call, shared by every builder here and by button
     * callbacks that run later; each new call replaces it, so a dialog still on screen starts
     * activities from the newest context.
     */
    private static Context mContext;

    /**
     * Creates the error dialog box for the COMLib initialization,
     * registration status and provisioning.
     * 
     * @param obj The error object
     * @param listener The listener for this dialog
     */
    public static void errorCodeDialog(Context context, Object obj, ICustomDialogAction listener) {
        // Stored before any branch so that the private builders, which read strings only through
        // this static field, use the context of the current call.
        mContext = context;

        // After the splash screen has been shown, no dialog is built for any error type; the only
        // effect is ending Wi-Fi provisioning while that activity is running.
        if (Preferences.hasSplashScreenBeenShown(context)) {
            if (Utils.isActivityRunning(context, ProvisioningActivity.class.getName())) {
                JoynService.send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING));
            }
        } else if (obj instanceof Session.SessionRegistrationError) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SessionRegistrationError=" + obj);
            sessionRegistrationError((Session.SessionRegistrationError) obj, listener);

        } else if (obj instanceof State) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "StateError=" + obj);
            stateInitializationError((State) obj, listener);

        } else {
            // Any object that is neither a registration error nor a State falls to this branch,
            // including null, since instanceof is false for null; obj is only logged and does not
            // change the dialog.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "InitResult=" + obj);
            comLibInitialization(listener);
        }
    }

    /**
     * Creates the error dialog box.
     * 
     * @param listener The listener for this dialog
     */
    private static void comLibInitialization(ICustomDialogAction listener) {
        // Create error code dialog
        DialogParams dialogParams = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_MEDIUM)

        .dialogId("COMLib initialization error")
                .title(mContext.getString(R.string.app_name))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(mContext.getString(R.string.error_code_initialization))
                .persistent(true)
                .addButton(mContext.getString(R.string.dialog_settings), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The dialog is built persistent, so this callback closes it itself before
                        // opening the manual-login settings screen.
                        DialogManager.dismissDialog(dialog);
                        // The intent is built with the application context but started from the
                        // stored context.
                        mContext.startActivity(Config.openSettingsManualLogin(WmcApplication.getContext(), true));
                    }
                })
                .addButton(
                        mContext.getString(R.string.dialog_try_again),
                        ButtonType.BUTTON_POSITIVE,
                        listener).build();

        DialogManager.createDialog(dialogParams);
    }

    /**
     * Session error codes. Creates the error dialog box.
     * 
     * @param errorCode The session code error object
     * @param listener Custom dialog listener
     */
    private static void sessionRegistrationError(SessionRegistrationError errorCode, ICustomDialogAction listener) {
        // Network, none, configuration, server and DNS errors fall through to a single break and
        // show nothing; every other SessionRegistrationError constant reaches the dialog below
        // with the caller's listener.
        switch (errorCode) {
            case REG_ERROR_NETWORK:
                // ... Network error
            case REG_ERROR_NONE:
                // ... No registration error
            case REG_ERROR_CONFIGURATION:
                // ... Configuration error
            case REG_ERROR_SERVER:
                // ... Server error
            case REG_ERROR_DNS:
                // ... DNS error
                break;
            default:
                createRegistrationErrorDialog(errorCode, listener);
                break;
        }
    }

    /**
     * Builds a dialog with a retry button bound to the caller's listener and a continue button
     * that only dismisses, plus a system settings button when the code is REG_ERROR_NETWORK. The
     * message is picked from R.array.error_code_reg by the enum ordinal, so that array needs one
     * entry per constant in declaration order; an ordinal at or past the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void createRegistrationErrorDialog(SessionRegistrationError errorCode, ICustomDialogAction listener) {
        Builder dialogParams = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_MEDIUM)

        .dialogId("Session registration error")
                .title(mContext.getString(R.string.error_code_registration))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(mContext.getResources().getStringArray(R.array.error_code_reg)[errorCode.ordinal()])
                .persistent(true);

        // Add settings button
        if (errorCode == SessionRegistrationError.REG_ERROR_NETWORK) {
            dialogParams.addButton(
                    mContext.getString(R.string.dialog_settings),
                    ButtonType.BUTTON_NEGATIVE,
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored
                            // context is not an Activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(i);
                        }
                    });
        }

        // Add retry button
        dialogParams.addButton(
                mContext.getString(R.string.dialog_try_again),
                ButtonType.BUTTON_NEUTRAL,
                listener);

        // Add continue button
        dialogParams.addButton(
                mContext.getString(R.string.dialog_continue),
                ButtonType.BUTTON_POSITIVE,
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Continue only closes the dialog; it sends no message and does not retry
                        // registration.
                        DialogManager.dismissDialog(dialog);
                    }
                });

        DialogManager.createDialog(dialogParams.build());
    }

    /**
     * COMLib state error. Creates the error dialog box.
     * 
     * @param state The COMLib state
     * @param listener Custom dialog listener
     */
    private static void stateInitializationError(State state, ICustomDialogAction listener) {
        // The message strings come from the application context, while the title and button labels
        // come from the stored mContext.
        Context context = WmcApplication.getContext();
        String message = null;
        // STATE_NOT_INITIALIZED and any state not named here share the not-initialized text; only
        // the two disabled states get their own messages.
        switch (state) {
            case STATE_NOT_INITIALIZED:
                message = context.getString(R.string.error_code_not_initialized);
                break;
            case STATE_DISABLED_TEMPORARILY:
                message = context.getString(R.string.error_code_disabled_temporarily);
                break;
            case STATE_DISABLED_PERMANENTLY:
                message = context.getString(R.string.error_code_disabled_permanently);
                break;
            default:
                message = context.getString(R.string.error_code_not_initialized);
                break;
        }
        Builder dialogParams = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                PriorityLevel.PRIORITY_MEDIUM)

        .dialogId("COMLib state changed error")
                .title(mContext.getString(R.string.error_code_initialization_title))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(message)
                .persistent(true)
                .addButton(
                        mContext.getString(R.string.dialog_try_again),
                        ButtonType.BUTTON_NEUTRAL,
                        listener)
                .addButton(
                        mContext.getString(R.string.dialog_continue),
                        ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Continue first closes the dialog with id "Register
                                // provisioning", then asks JoynService to navigate home and marks
                                // the wizard as shown, and closes this dialog last.
                                DialogManager.dismissDialog("Register provisioning");
                                JoynService.send(Message.obtain(null, Values.MSG_NAVIGATE_TO_HOME));
                                Preferences.setWizardShown(mContext);
                                DialogManager.dismissDialog(dialog);
                            }
                        });

        DialogManager.createDialog(dialogParams.build());
    }
}
