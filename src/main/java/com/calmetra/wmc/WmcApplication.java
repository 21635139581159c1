/*
 * Application subclass that keeps a static handle to itself, starts the app modules at creation,
 * and passes low-memory events on to registered listeners. onCreate stores the instance,
 * initializes modules, then installs a crash handler. That handler logs the stack trace and,
 * outside debug mode, schedules TabNavActivity to relaunch if the app was in the foreground, then
 * ends with a restart code. After that it hands the crash to the handler that was the default
 * before. It also holds one PendingTransitionIntent for callers, cleared on create and on
 * terminate.
 */
package com.calmetra.wmc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

public class WmcApplication extends COMLib {

    /**
     * Logging tag
     */
    private static final String TAG = "WmcApplication";

    public static boolean EXTERNAL_SETTINGS_UPDATED = false;

    /**
     * Instance
     */
    private static WmcApplication sInstance;
    /**
     * Previous default uncaught exception handler
     */
    private Thread.UncaughtExceptionHandler mUncaughtException;
    /**
     * Pending transition intent.
     * @see PendingTransitionIntent
     */
    private PendingTransitionIntent pendingTransitionIntent = null;
    // AlarmManager ID to relaunch the application
    private final int ALARM_MANAGER_ID = 192837;
    /**
     * Copy-on-write list: onLowMemory iterates a snapshot, so a listener may subscribe or
     * unsubscribe from inside its callback without a ConcurrentModificationException.
     */
    private List<IMemoryStateListener> mMemoryListeners = new CopyOnWriteArrayList<>();

    /**
     * Becomes the process-wide default in onCreate, and only after mUncaughtException has been
     * captured there, because it finishes by delegating to that handler.
     */
    private Thread.UncaughtExceptionHandler mThreadUncaughtException = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            //Log the stack trace
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Exception caught="+result.toString());
            // In debug mode there is no relaunch and no terminateWithCode; the crash goes straight
            // to the previous handler.
            if (!ModuleManager.getInstance().getDebugMode()) {
                // A relaunch is scheduled only while the app is in the foreground; a crash in the
                // background is just terminated.
                if (getApplicationContext() != null && !Utils
                        .isApplicationSentToBackground(getApplicationContext())) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
                            "onForeground | " + ex.getLocalizedMessage());
                    //Schedule a relaunch of the application
                    PendingIntent myActivity = PendingIntent.getActivity(getContext(), ALARM_MANAGER_ID,
                            new Intent(getApplicationContext(), TabNavActivity.class),
                            PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Fires 500 ms from now on the elapsed-realtime clock, which keeps counting
                    // during sleep, and the WAKEUP type lets it fire from sleep; FLAG_ONE_SHOT
                    // allows the intent to be sent once.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 500, myActivity);
                }
                terminateWithCode(EXIT_RESTART_YES);
            }
            mUncaughtException.uncaughtException(thread, ex);
        }
    };

    public WmcApplication() {
        super();
    }

    /**
     * Method that returns the WmcApplication singleton instance
     *
     * @return WMC application singleton instance
     */
    public static WmcApplication getInstance() {
        // Before onCreate runs, this builds a separate instance; onCreate then replaces it with
        // the object the framework created.
        if (sInstance == null) {
            sInstance = new WmcApplication();
        }
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate so that getInstance returns this object from then on.
        sInstance = this;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "WmcApplication | onCreate");
        String tag = getApplicationContext().getString(R.string.tag_number);
        // Initialize the existing modules
        if (crcTest(tag) || terminateWithCode(0)) {
            ModuleManager.getInstance().initializeModules();
        }
        // Installed after module initialization, so an uncaught exception during that step reaches
        // only the previous default handler.
        mUncaughtException = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mThreadUncaughtException);
        // Reset pending intent
        pendingTransitionIntent = null;
    }

    @Override
    public void onLowMemory() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onLowMemory");
        for (IMemoryStateListener listener : mMemoryListeners) {
            listener.onLowMemory();
        }
        // Listeners are notified before the framework's own onLowMemory runs.
        super.onLowMemory();
    }

    /**
     * Subscribes a memory listener to receive updates of the device state
     *
     * @param listener listener to be registered
     */
    public void subscribeMemoryStateListener(IMemoryStateListener listener) {
        // A listener already present (by equals) is not added again, so it gets one call per
        // event.
        if (!mMemoryListeners.contains(listener)) {
            mMemoryListeners.add(listener);
        }
    }

    /**
     * Unregister a memory listener from receiving updates of the device state
     *
     * @param listener listener to be unregistered
     */
    public void unsubscribeMemoryStateListener(IMemoryStateListener listener) {
        if (mMemoryListeners.contains(listener)) {
            mMemoryListeners.remove(listener);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        //Close database
        DatabaseHelper.finish();
        //Reset pending intent
        pendingTransitionIntent = null;
    }

    public PendingTransitionIntent getPendingTransitionIntent() {
        return pendingTransitionIntent;
    }

    public void setPendingTransitionIntent(PendingTransitionIntent pendingTransitionIntent) {
        this.pendingTransitionIntent = pendingTransitionIntent;
    }

}
