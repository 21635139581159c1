package com.calmetra.wmc.service.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.models.ServiceRequest;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.network.HttpHelper;
import com.calmetra.wmc.service.ContentService;
import com.calmetra.wmc.service.MultiThreadService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lazily created singleton that builds task IDs, starts ContentService and relays its results to
 * registered callbacks.
 */
public class ContentManager {

	private static final String TAG = "ContentManager";

	/**
	 * Shared by every request. Only postLoginPCClient renews it, and the other post methods send
	 * whatever value is current.
	 */
	public static long TOKEN = System.currentTimeMillis();

	/**
	 * Filled in by the constructor, so these stay null until getInstance is first called.
	 */
	protected static String ACTION_LOGIN_PCCLIENT;
	protected static String ACTION_GET_DIGEST_PASSWORD;

    /**
     * Set of registered interface callback for content.
     */
    private Set<Callback> callbacks = null;

    // List of tasks that are being tracked.
    private ConcurrentHashMap<String, ServiceRequest> requests = null;
    private AtomicBoolean trackRequests;
    private Set<String> tracker = null;

	// Receiver instance to handle events coming from service.
	private Receiver receiver = null;

	/**
	 * Private constructor to prevent instantiation.
	 */
	private ContentManager() {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "init ContentManager");

		// new Handler() binds to the looper of the thread that first calls getInstance, and that
		// thread must have one. Receiver results are delivered on it.
		this.receiver = new Receiver(new Handler());
		this.tracker = Collections.synchronizedSet(new HashSet<String>());
		this.callbacks = Collections.synchronizedSet(new HashSet<Callback>());
        this.requests = new ConcurrentHashMap<String, ServiceRequest>();
        // Tracking starts enabled, so finished tasks are removed from requests.
        this.trackRequests = new AtomicBoolean(true);

        ACTION_LOGIN_PCCLIENT = ModuleManager.getInstance().getStringArgument("Login",
                "onenet_login_pcclient_url");

        ACTION_GET_DIGEST_PASSWORD = ModuleManager.getInstance().getStringArgument("Login",
                "onenet_login_digest_url");

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "pcclient url: " + ACTION_LOGIN_PCCLIENT);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "digest url: " + ACTION_GET_DIGEST_PASSWORD);
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @return the singleton instance.
	 */
	public static ContentManager getInstance() {
		// The holder class is initialised on first access, so the instance is created once without
		// explicit locking.
		return Singleton.INSTANCE;
	}

	/**
	 * Checks if there is a task running corresponding to the taskID
	 * 
	 * @param taskID
	 *            the task ID
	 * @return true if a task is running, false otherwise.
	 */
	public boolean isSubmitted(String taskID) {
		return tracker.contains(taskID);
	}

	/**
	 * Checks if there is a task running
	 * 
	 * @return true if a task is still running, false otherwise.
	 */
	public boolean hasPendingTasks() {
		return tracker.size() > 0;
	}

	/**
	 * Checks if a content task is running
	 * 
	 * @return true if a task is still running, false otherwise.
	 */
	public boolean isContentTaskRunning(int content_type) {
		String[] request;
		ServiceRequest serviceRequest;
		boolean retValue = false;
		// Keys are task IDs of the form action:sessionID:hash. Only three-part IDs whose session
		// part equals HttpHelper.HEADER_SESSION count.
		for (String taskID : requests.keySet()) {
			serviceRequest = requests.get(taskID);
			if (serviceRequest.getTaskType() == content_type) {
				request = taskID.split(":");
				if ((request != null) && (request.length == 3)) {
					if (request[1].equalsIgnoreCase(HttpHelper.HEADER_SESSION)) {
						retValue = true;
						break;
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * Checks the tracked requests on stand by.
	 * 
	 * @return true if no tracked request is on stand by, false otherwise.
	 */
	public boolean hasPendingRequests() {
		// Returns true when requests is empty, which is the opposite of what the name reads as.
		return requests.isEmpty();
	}

	/**
	 * Checks if a given callback is already registered.
	 * 
	 * @param callback
	 *            callback to test.
	 * @return true if is registered, false otherwise.
	 */
	public boolean isRegistered(Callback callback) {
		return callbacks.contains(callback);
	}

	/**
	 * Register the Callback with the manager. Upon registering, the application
	 * will be notified of events.
	 *
	 * @param callback the Callback reference to be called when an event occurs.
	 */
	public void register(Callback callback) {
		callbacks.add(callback);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "register "
				+ callback.toString());
	}

	/**
	 * Unregister the Callback from the manager. This callback will not receive
	 * events.
	 *
	 * @param callback the Callback reference to unregister.
	 */
	public void unregister(Callback callback) {
		callbacks.remove(callback);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "unregister "
				+ callback.toString());
	}

    /**
     * Stop requests tracking.
     */
    public void stopRequestsTracking() {
        trackRequests.set(false);
    }

    /**
     * Reset all requests tracking.
     */
    public void resetRequestsTracking() {
        requests.clear();
        trackRequests.set(true);
    }

	/**
	 * Generates a task ID based on action and parameters
	 * 
	 * @param action
	 *            action type.
	 * @param sessionID
	 *            action session ID.
	 * @param extras
	 *            action parameters as a bundle.
	 * @return the generated task ID.
	 */
	protected String generateTaskID(int action, String sessionID, Bundle extras) {
		// Layout is action:sessionID, followed by :HEX when extras is non-null. For example,
		// action 10 and session "0" give "10:0:" followed by the upper-case hex hash of the
		// parameter string.
		StringBuilder taskID = new StringBuilder();

		taskID.append(action);
		taskID.append(":");
		taskID.append(sessionID);

		if (extras != null) {
			StringBuilder paramsID = new StringBuilder();
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				// Only String and String[] values contribute to the ID. Null values and other
				// types are skipped, so requests differing only in those share an ID.
				if (value instanceof String) {
					paramsID.append(key);
					paramsID.append("=");
					paramsID.append(extras.getString(key));
					paramsID.append(";");
				} else if (value instanceof String[]) {
					String[] values = extras.getStringArray(key);
					for (String param : values) {
						paramsID.append(key);
						paramsID.append("=");
						paramsID.append(param);
						paramsID.append(";");
					}
				}
			}
			// A negative hashCode prints as eight hex digits in two's complement. Different
			// parameter strings that collide produce the same ID and are deduplicated together.
			int params_hashcode = paramsID.toString().hashCode();
			taskID.append(":");
			taskID.append(Integer.toHexString(params_hashcode).toUpperCase());
		}
		return taskID.toString();
	}

    /**
     * Resubmit the run requests on hold.
     * Note: This method should be used only after the content service is restarted.
     *
     */
    public void reSubmitContentTasks(Context context) {
        // Copied first because resetRequestsTracking clears requests.
        HashMap<String, ServiceRequest> mirror = new HashMap<String, ServiceRequest>(requests);
        // Clear the requests tracked.
        resetRequestsTracking();
        // Re-submit pending requests.
        ServiceRequest serviceRequest;
        int action;
        Bundle extras;

        for (String key : mirror.keySet()) {
            serviceRequest = mirror.get(key);
            action = serviceRequest.getTaskType();
            extras = serviceRequest.getParameters();
            switch (action) {
                // 10 is the task type used by the login requests and 11 by the digest requests.
                // Any other type is logged and dropped.
                case ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT:
                    addPostLoginPCClient(context, extras);
                    break;
                case ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD:
                    addPostGetDigestPassword(context, extras);
                    break;
                default:
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "reSubmitContentTasks Unknown type: " +
                            action);
                    break;
            }
        }
    }

	/**
	 * Retrieve the login from the configurator.
	 * 
	 * @param username
	 *            the username used during authentication.
	 * @param password
	 *            the password to authenticate.
	 * @return the task identifier.
	 */
	public String postLoginPCClient(Context context, String username, String password) {
        if (context == null)
            throw new NullPointerException("Context may not be null");
        if (username == null)
            throw new NullPointerException("Username may not be null");
        if (password == null)
            throw new NullPointerException("Password may not be null");

		// Load host header
		String host = ModuleManager.getInstance().getStringArgument("Login",
				"onenet_login_pcclient_host");

		// Set headers
		Bundle requestParams = null;
		// The host header is sent only when a non-empty host is configured.
		if (!TextUtils.isEmpty(host)) {
			requestParams = new Bundle();
			requestParams.putString("host", host);
		}

		// Set parameters.
		String sessionID = "0";
		Bundle extras = new Bundle();
		extras.putString("username", username);
		extras.putString("password", password);

		// The ID covers username and password, so repeating the same credentials while a request
		// is in flight returns the existing ID without starting the service again.
		String taskID = generateTaskID(ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT, sessionID,
				extras);
		// If the ID is already tracked, nothing is sent and TOKEN is left unchanged.
		if (!isSubmitted(taskID)) {
			// Generate new token.
			TOKEN = System.currentTimeMillis();

			String serverURL = ACTION_LOGIN_PCCLIENT;

			// Create intent to submit.
			Intent intent = new Intent(context, ContentService.class);
			intent.putExtra(MultiThreadService.SERVICE_RECEIVER, receiver);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TYPE, ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT);
            intent.putExtra(MultiThreadService.SERVICE_TASK_ID, taskID);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TOKEN, TOKEN);
            intent.putExtra("arg.HTTP.SERVER.URL", serverURL);
            intent.putExtra("arg.HTTP.PARAMETERS", extras);
            
			// Populate run parameters
			if (requestParams != null)
				intent.putExtra("arg.HTTP.HEADERS", requestParams);
			// Submit request
			context.startService(intent);
			// add the task to the pool.
			tracker.add(taskID);
			requests.put(taskID, new ServiceRequest(ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT, extras));
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "postLoginPCClient " + taskID);
		return taskID;
	}

    /**
     * Resubmits a stored login request with its saved parameters. The current TOKEN is sent and no
     * new one is generated.
     */
    private String addPostLoginPCClient(Context context, Bundle parameters) {
        // Load host header
        String host = ModuleManager.getInstance().getStringArgument("Login",
                "onenet_login_pcclient_host");

        // Set headers
        Bundle requestParams = null;
        if (!TextUtils.isEmpty(host)) {
            requestParams = new Bundle();
            requestParams.putString("host", host);
        }

        // Set parameters.
        String sessionID = "0";

        // Same ID layout as postLoginPCClient, so identical saved parameters map back to the
        // original ID.
        String taskID = generateTaskID(ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT, sessionID,
                parameters);
        if (!isSubmitted(taskID)) {
            String serverURL = ACTION_LOGIN_PCCLIENT;
            // Create intent to submit.
            Intent intent = new Intent(context, ContentService.class);
            intent.putExtra(MultiThreadService.SERVICE_RECEIVER, receiver);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TYPE, ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT);
            intent.putExtra(MultiThreadService.SERVICE_TASK_ID, taskID);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TOKEN, TOKEN);
            intent.putExtra("arg.HTTP.SERVER.URL", serverURL);
            intent.putExtra("arg.HTTP.PARAMETERS", parameters);

            // Populate run parameters
            if (requestParams != null)
                intent.putExtra("arg.HTTP.HEADERS", requestParams);
            // Submit request
            context.startService(intent);
            // add the task to the pool.
            tracker.add(taskID);
            requests.put(taskID, new ServiceRequest(ContentService.TASK_TYPE_POST_LOGIN_PCCLIENT, parameters));
        }
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "addPostLoginPCClient " + taskID);
        return taskID;
    }

	/**
	 * Request the digest password.
	 * 
	 * @param username
	 *            the username used during authentication.
	 * @param password
	 *            the password to authenticate.
	 * @return the task identifier.
	 */
	public String postGetDigestPassword(Context context, String username, String password,
			String sipIdentity, String URI, String nonce, String nc, String cnonce, String qop,
			String realm, String method) {

        if (context == null)
            throw new NullPointerException("Context may not be null");
        if (username == null)
            throw new NullPointerException("Username may not be null");
        if (password == null)
            throw new NullPointerException("Password may not be null");

		// Load host header
		String host = ModuleManager.getInstance().getStringArgument("Login",
				"onenet_login_digest_host");

		// Set headers
		Bundle requestParams = null;
		if (!TextUtils.isEmpty(host)) {
			requestParams = new Bundle();
			requestParams.putString("host", host);
		}

		// Set parameters.
		String sessionID = "0";

		// Nullable arguments such as nonce or realm are skipped by generateTaskID, so they leave
		// the ID unchanged.
		Bundle extras = new Bundle();
		extras.putString("username", username);
		extras.putString("password", password);
		extras.putString("sipIdentity", sipIdentity);
		extras.putString("URI", URI);
		extras.putString("nonce", nonce);
		extras.putString("nc", nc);
		extras.putString("cnonce", cnonce);
		extras.putString("qop", qop);
		extras.putString("realm", realm);
		extras.putString("method", method);
		// This fixed entry is part of the parameter hash, and therefore part of the task ID.
		extras.putString("host", "login-gateway.example");

		String taskID = generateTaskID(ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD, sessionID,
				extras);
		if (!isSubmitted(taskID)) {
			String serverURL = ACTION_GET_DIGEST_PASSWORD;

			// Create intent to submit.
			Intent intent = new Intent(context, ContentService.class);
			intent.putExtra(MultiThreadService.SERVICE_RECEIVER, receiver);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TYPE, ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD);
			intent.putExtra(MultiThreadService.SERVICE_TASK_ID, taskID);
			intent.putExtra(MultiThreadService.SERVICE_TASK_TOKEN, TOKEN);
			intent.putExtra("arg.HTTP.SERVER.URL", serverURL);
			intent.putExtra("arg.HTTP.PARAMETERS", extras);
			// Populate run parameters
			if (requestParams != null)
				intent.putExtra("arg.HTTP.HEADERS", requestParams);
			// Submit request
			context.startService(intent);
			// add the task to the pool.
			tracker.add(taskID);
			requests.put(taskID, new ServiceRequest(ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD, extras));
		}
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "postGetDigestPassword " + taskID);
		return taskID;
	}

    /**
     * Digest counterpart of addPostLoginPCClient, using the stored parameters and the current
     * TOKEN.
     */
    private String addPostGetDigestPassword(Context context, Bundle parameters) {

        // Load host header
        String host = ModuleManager.getInstance().getStringArgument("Login",
                "onenet_login_digest_host");

        // Set headers
        Bundle requestParams = null;
        if (!TextUtils.isEmpty(host)) {
            requestParams = new Bundle();
            requestParams.putString("host", host);
        }

        // Set parameters.
        String sessionID = "0";

        String taskID = generateTaskID(ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD, sessionID,
                parameters);
        if (!isSubmitted(taskID)) {
            String serverURL = ACTION_GET_DIGEST_PASSWORD;

            // Create intent to submit.
            Intent intent = new Intent(context, ContentService.class);
            intent.putExtra(MultiThreadService.SERVICE_RECEIVER, receiver);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TYPE, ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD);
            intent.putExtra(MultiThreadService.SERVICE_TASK_ID, taskID);
            intent.putExtra(MultiThreadService.SERVICE_TASK_TOKEN, TOKEN);
            intent.putExtra("arg.HTTP.SERVER.URL", serverURL);
            intent.putExtra("arg.HTTP.PARAMETERS", parameters);
            // Populate run parameters
            if (requestParams != null)
                intent.putExtra("arg.HTTP.HEADERS", requestParams);
            // Submit request
            context.startService(intent);
            // add the task to the pool.
            tracker.add(taskID);
            requests.put(taskID, new ServiceRequest(ContentService.TASK_TYPE_POST_GET_DIGEST_PASSWORD, parameters));
        }
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "addPostGetDigestPassword " + taskID);
        return taskID;
    }

	/**
	 * Stop the content service.
	 * <p>
	 * Note: Has no effect if the service is already stopped.
	 * </p>
	 * 
	 * @param context
	 *            Context instance.
	 */
	public void stopService(Context context) {
        // With a null context nothing is stopped and only the log line is written.
        if (context != null) {
            Intent intent = new Intent(context, ContentService.class);
            context.stopService(intent);
        }
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "stopService");
	}

	/**
	 * Handle task running result.
	 * 
	 * @param extras
	 *            information about the running task. Includes task type and
	 *            task ID.
	 */
	private void handleTaskRunning(Bundle extras) {
		synchronized (this) {
			// Send task information.
			Iterator<Callback> iterator = callbacks.iterator();
			while (iterator.hasNext()) {
				iterator.next().onContentTaskRunning(extras);
			}
		}
	}

	/**
	 * Handle task results.
	 * 
	 * @param extras
	 *            results information.
	 */
	private void handleTaskResults(Bundle extras) {
		synchronized (this) {

			// Set before any read so that values stored in the bundle unparcel with this app's
			// class loader.
			extras.setClassLoader(ContentManager.class.getClassLoader());

			// get task ID.
			String taskID = extras.getString(MultiThreadService.SERVICE_TASK_ID);

			// remove task ID from the pending number.
			tracker.remove(taskID);

            // Remove it from the list of requests.
            if (trackRequests.get())
                requests.remove(taskID);

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "handleTaskResults #tasks:[" + tracker.size() + "] #tracked:[" + requests.size() + "]");

			// Send task information.
			Callback[] snapshot = callbacks.toArray(new Callback[0]);
			for (Callback callback : snapshot) {
				callback.onContentTaskResults(extras);
			}
		}
	}

	/**
	 * Handle service stopped.
	 */
	private void handleServiceStopped() {
		// Clears both tracker and requests, so calling reSubmitContentTasks after a stop finds
		// nothing to send.
		synchronized (this) {
			// The service was stopped, clear the tracker.
			tracker.clear();
            requests.clear();
			// Send task information.
			Iterator<Callback> iterator = callbacks.iterator();
			while (iterator.hasNext()) {
				iterator.next().onContentTasksServiceStopped();
			}
		}
	}

	/**
	 * Handler to handle results callbacks
	 * 
	 */
	private class Receiver extends ResultReceiver {
		public Receiver(Handler handler) {
			super(handler);
		}

		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Codes match MultiThreadService's SERVICE_* constants. Any other code is ignored.
			switch (resultCode) {
			case MultiThreadService.SERVICE_TASK_RUNNING:
				handleTaskRunning(resultData);
				break;
			case MultiThreadService.SERVICE_TASK_FINISHED:
				handleTaskResults(resultData);
				break;
			case MultiThreadService.SERVICE_STOPPED:
				handleServiceStopped();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Interface of the content manager callbacks.
	 * 
	 */
	public static interface Callback {
		/**
		 * Called when a task is running.
		 * 
		 * @param bundle
		 *            information about the task running.
		 */
		public void onContentTaskRunning(Bundle bundle);

		/**
		 * Called when a task has finished, on sucess connection or not.
		 * 
		 * @param bundle
		 *            Results bundle.
		 */
		public void onContentTaskResults(Bundle bundle);

		/**
		 * Called when the service was stopped.
		 */
		public void onContentTasksServiceStopped();

	}

	private static class Singleton {
		public static final ContentManager INSTANCE = new ContentManager();
	}

}
