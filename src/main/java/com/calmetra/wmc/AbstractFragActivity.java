/*
 * Keeps one static reference to whichever subclass activity is currently resumed, and a static
 * Messenger whose handler acts on service messages against that reference by finishing it,
 * navigating, showing dialogs or driving provisioning. onCreate locks orientation, starts
 * JoynService when the control manager needs init, checks for other clients and applies the theme.
 * onResume re-registers the messenger with the service, refreshes icons after theme or font
 * changes and shows one-shot pop-ups. onPause unregisters and clears the reference.
 * onUserLeaveHint and onResume together time how long the app stays in the background for the SMS
 * module.
 */
package com.calmetra.wmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.ui.ActivityHook;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.report.ui.ReportUtils;
import com.calmetra.wmc.survey.SurveyUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClients;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class with static variables shared with all activities.
 * In order to use this class, the activities must extend AbstractFragActivity and must use FragmentManager.
 */
public class AbstractFragActivity extends FragmentActivity {

    /**
     * Service MessageHandler.
     */
    private static class IncomingHandler extends Handler {

        /**
         * Messages are acted on only while an activity is resumed and not finishing; because
         * onPause nulls mActivity, a message that arrives while the app is in the background is
         * dropped, not deferred.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mActivity != null && !mActivity.isFinishing()) {
                switch (msg.what) {
                    // Provisioning dialogs are dismissed before the service is stopped and the
                    // activity finishes, so no dialog stays attached to a finishing activity.
                    case Values.MSG_TERMINATE_ACTIVITY_SERVICE:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Terminate activity and service event.");
                        if (mActivity instanceof ProvisioningActivity) {
                            ((ProvisioningActivity) mActivity).dismissDialogs();
                        }
                        Intent intentService = new Intent(mActivity, JoynService.class);
                        mActivity.stopService(intentService);
                        mActivity.finish();
                        break;
                    case Values.MSG_TERMINATE_ACTIVITY:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Terminate activity.");
                        mActivity.finish();
                        break;
                    case Values.MSG_NAVIGATE_TO_HOME:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Navigate to home.");

                        // Check that the home activity can be launched
                        if (Utils.canLaunchActivity(mActivity, TabNavActivity.class.getName())) {
                            mActivity.startActivity(IntentCreator.Base.createHomeIntent(mActivity));
                            mActivity.finish();
                        }
                        break;
                    case Values.MSG_SPECIFIC_DIALOG:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Show dialog");
                        DialogManager.showDialog(mActivity.getSupportFragmentManager());
                        break;
                    case Values.MSG_START_WIFI_PROVISIONING:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Terminate splash screen.");
                        // The splash screen starts provisioning itself. Any other activity reopens
                        // a provisioning screen chosen by msg.obj, which must then hold an
                        // Integer, because a null would fail on unboxing. Values other than the
                        // MSISDN and OTP codes fall back to the MSISDN screen after a warning.
                        if (mActivity instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) mActivity).startProvisioning();
                        } else {
                            // Go Back to provisioning activity
                            int msgObject = (Integer) msg.obj;
                            if (msgObject == Values.MSG_PROVISIONING_MSISDN) {
                                mActivity.startActivity(IntentCreator.Provisioning.
                                        openProvisioningMsisdn(WmcApplication.getContext(), JoynService.UserInput.isMSISDNRetry()));
                            } else if (msgObject == Values.MSG_PROVISIONING_OTP) {
                                mActivity.startActivity(IntentCreator.Provisioning.
                                        openProvisioningOtp(WmcApplication.getContext()));
                            } else {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                                        "AbstractFragActivity",
                                        "Unknown message object value: " + msgObject + " - Using MSISDN layout");
                                mActivity.startActivity(IntentCreator.Provisioning.
                                        openProvisioningMsisdn(WmcApplication.getContext(), JoynService.UserInput.isMSISDNRetry()));
                            }
                        }
                        break;
                    case Values.MSG_TERMINATE_WIFI_PROVISIONING:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AbstractFragActivity",
                                "Service state | Terminate wifi provisioning.");
                        // Cancel provisioning notification by WiFi
                        StatusNotificationManager.cancelNotification(mActivity,
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);

                        if (mActivity instanceof ProvisioningActivity) {
                            ((ProvisioningActivity) mActivity).cancelProvisioning();
                        }
                        break;

                    // The cast holds because mActivity is only ever assigned an
                    // AbstractFragActivity instance; the message's data bundle is passed through
                    // unchanged.
                    case Values.MSG_CALCULATE_DIGEST:
                        ((AbstractFragActivity) mActivity).calculateDigest(msg.getData());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses that handle MSG_CALCULATE_DIGEST override it.
     */
    public void calculateDigest(Bundle params) {

    }

    /**
     * One messenger shared by every instance, added as a service listener in bindService and
     * removed in unbindService, so replies always reach whichever activity is current.
     */
    private static final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    //Boolean to know if the activity is visible or not.
    public static boolean isVisible = false;

    /**
     * -1 means the user has not left the app yet; the resume check only runs once onUserLeaveHint
     * has stored a positive time.
     */
    private static long lastOnPause = -1;

    /**
     * 2000 ms serves both as the leave-foreground timer delay and as the minimum absence that
     * counts as re-entering the foreground.
     */
    private static final long MIN_PAUSE_TO_TRIGGER_FOCUS = 2000;

    /**
     * Holds the pending onLeaveForeground task; onResume cancels it so short absences are not
     * reported.
     */
    private static Timer timer = null;

    /**
     * On a new instance mThemeId is still 0 when onCreate copies it here, so unless the resolved
     * theme id is 0, the first onResume takes the refresh branch.
     */
    private int mLastThemeId;
    private int mThemeId;
    private float mFontRatio;

    /**
     * The module's TAG
     */
    protected String TAG;

    /**
     * One of the available activities.
     */
    private static FragmentActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lockScreenOrientation();

        // Must be set before handleMultipleClients, which reads mActivity for its fresh-install
        // check.
        mActivity = this;

        // Request to start JoynService
        if (ControlManager.getInstance().requiresInit()) {
            Intent intentService = new Intent(getApplicationContext(),
                    JoynService.class);
            startService(intentService);
        }

        // Checks whether there is more than one JOYN client installed
        handleMultipleClients();

        // Set application language
        ControlManager.getInstance().setApplicationLanguage(this);


        mLastThemeId = mThemeId;
        mThemeId = Utils.getApplicationThemeId(getApplicationContext());
        mFontRatio = FontUtils.getCurrentFontSizeRatio(getApplicationContext());
        // The theme is applied before any content view exists, so subclasses must call
        // super.onCreate before setContentView.
        setTheme(mThemeId);

        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void lockScreenOrientation() {
        // Tablets keep free rotation. On phones the configured value is matched
        // case-insensitively, and an empty or unrecognised value leaves the orientation unchanged.
        if (!ControlManager.getInstance().isTablet()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Starting screen orientation lock...");
            String orient = ModuleManager.getInstance().getStringArgument(
                    "Main", "lock_phone_orientation");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "config orientation: " + orient);
            if (!TextUtils.isEmpty(orient)) {
                if (orient.equalsIgnoreCase("PORTRAIT")) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Lock orientation in PORTRAIT");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orient.equalsIgnoreCase("LANDSCAPE")) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Lock orientation in LANDSCAPE");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        ActivityHook.onResume();
        // Reassigned on each resume because onPause clears it, and another activity may have
        // become current in between.
        mActivity = this;
        DialogManager.showDialog(mActivity.getSupportFragmentManager());
        bindService();

        // Set application language
        ControlManager.getInstance().setApplicationLanguage(this);

        // Coming back within 2000 ms of leaving cancels the pending onLeaveForeground before it
        // fires.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        int newTheme = Utils.getApplicationThemeId(getApplicationContext());
        float newFontRatio = FontUtils.getCurrentFontSizeRatio(getApplicationContext());

        // The theme is compared with the last seen id and the font ratio with the one captured in
        // onCreate; either change refreshes contact photos and service icons.
        if (newTheme != mLastThemeId || newFontRatio != mFontRatio) {
            mLastThemeId = newTheme;
            // Refresh Photo Manager
            ContactManager.getInstance().refreshContactPhoto();
            // Refresh icons
            CapabilitiesManager.getInstance().setServiceIcons();
        }

        // Initialize control manager
        if (ControlManager.getInstance().requiresInit() &&
                !(mActivity instanceof OnetNetLoginActivity)) {
            // The login activity is excluded from control manager initialisation.
            ControlManager.getInstance().initialize();
        }

        // Check for single client when changing the master switch state
        if (WmcApplication.EXTERNAL_SETTINGS_UPDATED && !Preferences.isMasterSwitchEnabled()
                && MultipleClients.hasMultipleJoynClients(mActivity)) {
            // The flag is reset only when this branch runs, so the check repeats on later resumes
            // until it does.
            handleMultipleClients();
            WmcApplication.EXTERNAL_SETTINGS_UPDATED = false;
        }

        // Example: the user leaves at 10000 ms and returns at 13500 ms, a gap of 3500, which
        // exceeds 2000, so onEnterForeground fires. Returning at 11500 ms gives 1500, so nothing
        // fires, and the leave timer was already cancelled above.
        if (AbstractFragActivity.lastOnPause > 0) {
            long pause = System.currentTimeMillis();
            if (pause - AbstractFragActivity.lastOnPause > MIN_PAUSE_TO_TRIGGER_FOCUS) {
                // notify the wit sdk to trigger any cached events on sms module
                SMSModule.onEnterForeground();
            }
        }

        isVisible = true;

        displaySurveyPopUp();

        displayFeedbackPopUp();

        // A local broadcast is sent on every resume, after isVisible is set to true.
        Intent intent = new Intent("local_brodcast_receiver_show_background_notification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        // The listener is removed before the reference is cleared, so the handler stops acting on
        // this activity.
        AbstractFragActivity.isVisible = false;
        unbindService();
        // Hide dialogs
        DialogManager.hideDialogs();
        // Clear activity reference
        mActivity = null;
        ActivityHook.onPause();
        super.onPause();
    }

    /**
     * Handle to multiple clients.
     *
     * @return {@code true} if more than one joyn client is enabled,
     * {@code false} otherwise.
     */
    private boolean handleMultipleClients() {
        // Returns true and queues the multiple-clients dialog when another client is enabled,
        // otherwise false.
        boolean isMultipleClient = true;

        // Check if it still has preferences file (fresh install)
        if (!Preferences.sharePreferenceFileExists(mActivity)) {
            // First run ever
            Preferences.putInt(getApplicationContext(), "first_run", 0);
            // Initials state: disabled if more than one joyn app installed
            boolean hasOthers = MultipleClients.hasMultipleJoynClientsEnabled(mActivity);
            // On a fresh install with no preferences file, the master switch starts off when
            // another client is already enabled.
            Preferences.setMasterSwitchEnabled(!hasOthers);
        }

        // Check if more than one joyn client is enabled
        if (!MultipleClients.hasMultipleJoynClientsEnabled(getApplicationContext())) {
            isMultipleClient = false;
        } else {
            DialogManager.createDialog(MultipleClients.createMultipleClientsDialog(this));
        }
        return isMultipleClient;
    }

    @Override
    public void onUserLeaveHint() {
        // Records when the user left and schedules onLeaveForeground to run on the timer's own
        // thread after 2000 ms, unless onResume cancels it first.
        AbstractFragActivity.lastOnPause = System.currentTimeMillis();

        timer = new Timer("OnPauseTimer");

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SMSModule.onLeaveForeground();
            }
        }, MIN_PAUSE_TO_TRIGGER_FOCUS);
    }

    /**
     * Bind to the service.
     */
    private void bindService() {
        // Carries the shared messenger in replyTo so the service can send handler messages back.
        Message msg = Message.obtain(null, Values.MSG_ADD_LISTENER);
        msg.replyTo = mMessenger;
        JoynService.bind(msg);
    }

    /**
     * Unbind from the service.
     */
    private void unbindService() {
        // Unregister
        Message msg = Message.obtain(null, Values.MSG_REMOVE_LISTENER);
        // The same messenger instance must be passed so the service can identify the listener to
        // remove.
        msg.replyTo = mMessenger;
        JoynService.unbind(msg);
    }

    /**
     * Runs only when the Survey module flag is enabled. The stored trigger is cleared before the
     * dialog shows, so each request appears once.
     */
    private void displaySurveyPopUp() {
        // Check if activity should trigger the Survey dialog
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Survey",
                "display_survey_pop_up")) {
            // Check if Survey Pop Up should be displayed
            boolean triggerPopUp = Preferences.getBoolean(this, "survey_pop_up_show", false);
            if (triggerPopUp) {
                // Show Survey Pop Up
                Preferences.putBoolean(this, "survey_pop_up_show", false);
                SurveyUtils.showSurveyDialog(this);
            }
        }
    }

    /**
     * Works the same way as the survey pop-up, but uses the RateAndReport module flag and its own
     * preference key.
     */
    private void displayFeedbackPopUp() {
        // Check if activity should trigger the Rate&Report dialog
        if (ModuleManager.getInstance().isBoolArgumentEnabled("RateAndReport",
                "rate_and_report_display_pop_up")) {
            // Check if Feedback Pop Up should be displayed
            boolean triggerPopUp = Preferences.getBoolean(this, "rate_pop_up_show", false);
            if (triggerPopUp) {
                // Show Feedback Pop Up
                Preferences.putBoolean(this, "rate_pop_up_show", false);
                ReportUtils.showSurveyDialog(this);
            }
        }
    }

    /**
     * Retrieve attribute Id
     *
     * @param id attribute id integer
     * @return attribute actual id
     */
    public static int getAttributeId(int id) {
        // Resolves a theme attribute to a resource id, following references. With no current
        // activity, the application context is given the app theme first. resourceId stays 0 when
        // the attribute does not resolve to a resource.
        TypedValue typedValue = new TypedValue();
        if (mActivity != null) {
            mActivity.getTheme().resolveAttribute(id, typedValue, true);
        } else {
            Context context = WmcApplication.getContext();
            context.setTheme(Utils.getApplicationThemeId(context));
            context.getTheme().resolveAttribute(id, typedValue, true);
        }
        int resId = typedValue.resourceId;
        return resId;
    }

    public boolean isAppInForeground() {
        // Reads the shared static flag, so the answer covers every subclass activity, not only
        // this instance.
        return AbstractFragActivity.isVisible;
    }
}
