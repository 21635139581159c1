package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.PendingTransitionIntent;
import com.calmetra.wmc.WmcApplication;

/**
 * Class responsible for starting and executing activities.
 */
public class ActivityUtils {
    /**
     * Tag used to identify the log
     */
    public static final String TAG = "ActivityUtils";

    /**
     * Execute a previous activity when is resume.
     * <p/>
     * Everytime a new activity is created the data passed on old activity creation if not finished
     * correctly or detroyed is lost, so is necessary to save the previous data to reload when
     * onResume
     * <p/>
     *
     * @param activity Activity to be executed
     * @return true if there is a pending intent
     */
    public static boolean executePendingIntents(final Activity activity) {
        boolean executed = false;
        WmcApplication application = ((WmcApplication) activity.getApplication());
        // This does not clear the pending transition itself. It relies on the visible branch of
        // startNextActivity clearing it. If still not visible, the same transition is parked
        // again.
        PendingTransitionIntent intent = application.getPendingTransitionIntent();
        if (intent != null) {
            ActivityUtils.startNextActivity(activity, intent);
            executed = true;
        }
        return executed;
    }

    /**
     * Try to start the requested intent to next activity.
     * <p/>
     * Use this method for activities that will call finish immediately after start the next
     * activity.
     * <p/>
     *
     * @param intent Intent for next activity
     */
    public static void startNextActivity(Activity activity, Intent intent) {
        // Defaults to adding the clear flags and not finishing the current activity.
        startNextActivity(activity, intent, true);
    }

    /**
     * Try to start the requested intent to next activity.
     * <p/>
     * Use this method for activities that will call finish immediately after start the next
     * activity.
     * <p/>
     *
     * @param intent         Intent for next activity
     * @param addClearToFlag Indicates if it's to add the clear to flag to intent
     */
    public static void startNextActivity(final Activity activity, Intent intent,
                                         final boolean addClearToFlag) {
        startNextActivity(activity, intent, addClearToFlag, false);
    }

    /**
     * Try to start the requested intent to next activity.
     * <p/>
     * Use this method for activities that will call finish immediately after start the next
     * activity.
     * <p/>
     *
     * @param intent         newIntent   Intent for next activity
     * @param addClearToFlag Indicates if it's to add the clear to flag to intent
     * @param toFinish       Indicates if to finish the current activity
     */
    public static void startNextActivity(final Activity activity, Intent intent,
                                         final boolean addClearToFlag, final boolean toFinish) {
        // A null intent is ignored: nothing starts and nothing is parked.
        if (intent != null) {
            // When no activity is visible the intent is not started but parked on the application.
            // Only one pending transition is kept, so a later call while hidden replaces an
            // earlier one.
            if (AbstractFragActivity.isVisible) {
                // Cleared before starting, so the next resume's executePendingIntents does not
                // replay a transition that has already run.
                ActivityUtils.cleanPendingIntent(activity);
                if (addClearToFlag) {
                    // setFlags replaces any flags the caller had already put on the intent rather
                    // than adding to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                activity.startActivity(intent);
                if (toFinish) {
                    activity.finish();
                }
            } else {
                PendingTransitionIntent pendingTransitionIntent = new PendingTransitionIntent();
                pendingTransitionIntent.setIntent(intent);
                pendingTransitionIntent.setClearFlags(addClearToFlag);
                pendingTransitionIntent.setToFinish(toFinish);
                final WmcApplication application = (WmcApplication) activity.getApplication();
                application.setPendingTransitionIntent(pendingTransitionIntent);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "startNextActivity Pending Transition Created:[" + intent + "]");
            }
        }
    }

    /**
     * Try to start the requested pending transition intent to next activity.
     * <p/>
     * Use this method to start a intent that was saved by
     * {@link #startNextActivity(Activity, Intent, boolean, boolean)} that could not
     * start at request due to {@link AbstractFragActivity#isVisible} be
     * <code>false</code>.
     * <p/>
     *
     * @param intentParam Pending transtition intent for next activity
     */
    public static void startNextActivity(final Activity activity, final PendingTransitionIntent intentParam) {
        // Re-enters the four-argument overload with the saved options, so a replay behaves like
        // the original call.
        ActivityUtils.startNextActivity(activity, intentParam.getIntent(), intentParam.isClearFlags(),
                intentParam.isToFinish());
    }

    /**
     * Clean the pending transition intent after it has been executed
     */
    public static void cleanPendingIntent(final Activity activity) {
        WmcApplication application = ((WmcApplication) activity.getApplication());
        application.setPendingTransitionIntent(null);
    }
}
