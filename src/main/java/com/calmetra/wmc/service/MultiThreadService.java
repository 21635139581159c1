/*
 * Runs each start intent on a fixed thread pool, keyed by the intent's task ID extra. onStart
 * wraps the intent in a Task and records it in the shared tasks map. An intent whose ID is already
 * in the map is dropped; otherwise the Task goes to the executor. Task.run calls onHandleIntent on
 * a pool thread and then frees the ID. onCreate starts the shutdown alarm, and onDestroy stops the
 * pool, reports SERVICE_STOPPED through sendMessage and stops the alarm.
 */
package com.calmetra.wmc.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.service.shutdownalarm.ServiceShutdownAlarm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

abstract public class MultiThreadService extends IntentService {

	public static final String SERVICE_MESSAGE = "com.vodafone.onm.service.MESSAGE";
	public static final String SERVICE_RECEIVER = "com.vodafone.onm.service.RECEIVER";
	public static final String SERVICE_STATUS = "com.vodafone.onm.service.STATUS";
	public static final String SERVICE_TASK_ID = "com.vodafone.onm.service.TASK.ID";
	public static final String SERVICE_TASK_TYPE = "com.vodafone.onm.service.TASK.TYPE";
	public static final String SERVICE_TASK_TOKEN = "com.vodafone.onm.service.TASK.TOKEN";
	public static final String SERVICE_RESULT = "com.vodafone.onm.service.RESULT";
	public static final String SERVICE_RESULT_STATUS_CODE = "com.vodafone.onm.service.SERVICE_RESULT_STATUS_CODE";

    // Mean time to shutdown in seconds.
    public static final int MEAN_TIME_TO_SHUTDOWN_IN_SECONDS = 15 * 60;

	protected static final String TAG = "ContentService";

	public static final int SERVICE_TASK_RUNNING = 0;
	public static final int SERVICE_TASK_FINISHED = 1;
	public static final int SERVICE_STOPPED = 2;

	// Executor instance.
    private ThreadPoolExecutor executor = null;

	// List of current running tasks.
	protected ConcurrentHashMap<String, Future<?>> tasks = null;

	// Result receiver.
	protected ResultReceiver receiver = null;

    /**
     * Create a new MultiThreadService instance.
     *
     * @param name      The service name.
     * @param threads   Number of threads allowed by the executor.
     */
    public MultiThreadService(String name, int threads) {
        super(name);
        // newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds; the pool size is
        // fixed at construction time.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads);
        // Starts every worker thread now, so the first task does not wait for a thread to be
        // created.
        executor.prestartAllCoreThreads();
        tasks = new ConcurrentHashMap<String, Future<?>>();
    }

	@Override
	public void onCreate() {
		super.onCreate();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreate");

        ServiceShutdownAlarm.startShutdownManager(getApplicationContext());
	}

    /* Deprecated callback, also invoked from onStartCommand. */
	public void onStart(Intent intent, int startId) {
		if (intent == null)
			ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "onStart Nullable intent [return]. #Tasks:[" + tasks.size() + "]");
        else {

            // The ID is the map key, and ConcurrentHashMap rejects null keys, so an intent without
            // this extra throws NullPointerException at putIfAbsent.
            String taskID = intent.getStringExtra(SERVICE_TASK_ID);

            FutureTask<Void> future = new FutureTask<Void>(new Task(intent), null);
            // putIfAbsent returns null only when this future was stored; a non-null result is the
            // live task with the same ID, and the new intent is ignored.
            Future<?> task = tasks.putIfAbsent(taskID, future);
            if (task == null) {
                try {
                    executor.execute(future);
                } catch (RuntimeException e) {
                    // Removes only this future, not a task stored under the same ID, so a later
                    // intent with that ID can still be accepted after a rejected submission.
                    tasks.remove(taskID, future);
                    throw e;
                }
            }

            if (task != null)
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onStart Task ID:[" + taskID + "][ignore] #Tasks:[" + tasks.size() + "]");
            else 
            	ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onStart Task ID:[" + taskID + "][submit] #Tasks:[" + tasks.size() + "]");
        }
	}

	public int onStartCommand(Intent intent, int flags,
			int startId) {
		onStart(intent, startId);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onStartCommand SDK:["
				+ this.getApplicationInfo().targetSdkVersion + "]");
		// START_STICKY is used when the target SDK is above DONUT (API 4); older targets get the
		// compatibility flag.
		return getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.DONUT ? START_STICKY
				: START_STICKY_COMPATIBILITY;
	}

	public void onDestroy() {

        // stop all tasks when destroy service
		executor.shutdownNow();
		executor.purge();

		// The empty bundle carries no task ID, so sendMessage logs a null ID for this message.
		Bundle data = Bundle.EMPTY;
		sendMessage(SERVICE_STOPPED, data);

        ServiceShutdownAlarm.stopShutdownManager(getApplicationContext());
        
		super.onDestroy();
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onDestroy");
	}

	/**
	 * Send a message to the result receiver.
	 * 
	 * @param result result code.
	 * @param data task information.
	 */
	protected void sendMessage(int result, Bundle data) {
		// receiver is never assigned in this class, so messages are dropped until it is set
		// elsewhere.
		if (receiver != null) {
			String taskID = data.getString(SERVICE_TASK_ID);
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "sendMessage #" + result + " Task ID: " + taskID);
			receiver.send(result, data);
		}
	}

	/**
	 * Task is used to handle a task request. This class has basic ID check by
	 * intent.
	 * 
	 */
	private final class Task implements Runnable {

		/**
		 * Intent task.
		 */
		private Intent intent = null;

		public Task(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			String taskID = intent.getStringExtra(SERVICE_TASK_ID);
			// The finally block frees the ID on success and on failure, so a later intent with the
			// same ID can run again.
			try {
				onHandleIntent(intent);
			} catch (RuntimeException e) {
				ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "run Task ID:[" + taskID + "] failed: " + e);
				throw e;
			} finally {
				// remove task from the list.
				tasks.remove(taskID);
			}
			// Reached only when onHandleIntent returns normally, since the catch rethrows.
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "run #Tasks:[" + tasks.size() + "]");
		}
	}

	/**
	 * Called on a pool thread, so several calls can run at once, up to the thread count.
	 */
	abstract protected void onHandleIntent(Intent intent);
}
