/*
 * Runs the app's native communication library and tracks its state, its session registration,
 * network connectivity, app language and device abilities. The constructor sets the state to idle
 * and starts copying sticker and sound assets in the background. It also builds the connectivity
 * receiver, reads the telephony feature and fills the language lists. initialize() moves idle to
 * initializing and calls initializeComLib, which stages files, builds an InitConfiguration,
 * subscribes a state callback and calls ServiceManagerAPI.init. Its InitCallback sets initialized
 * and subscribes this object for registration events, or returns to idle. onEventRegistration
 * handles each registration event first and then passes it to the session listeners.
 */
package com.calmetra.wmc.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.CryptUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.GoogleCloudMessagingManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.storage.cache.AsyncTask;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements EventRegistrationCallback so that initializeComLib can subscribe this same instance
 * for registration events once init succeeds, and unsubscribe it when the library deinitializes.
 */
public class ControlManagerImpl implements IControlManager, SessionAPI.EventRegistrationCallback {

    /**
     * Log tag passed to every ReportManagerAPI call, including those made from the anonymous
     * callbacks and the background task.
     */
    private final String TAG = "ControlManagerImpl";

    /**
     * Notified in order, on the caller's thread, by setCOMLibState; the copy-on-write list lets a
     * listener unsubscribe from inside its own callback without breaking the iteration.
     */
    private List<ICOMLibListener> mCOMLibListeners = new CopyOnWriteArrayList<ICOMLibListener>();
    /**
     * Null only until the constructor's first setCOMLibState call; initialize and
     * reloadLocalConfig switch on it, so it must be set before either runs.
     */
    private ControlState mState;
    /**
     * Taken from WmcApplication.getContext() in the constructor and used for assets, files,
     * resources, dialogs and receiver registration.
     */
    private Context mContext;
    /**
     * The available languages.
     */
    private List<String> mAvailableLanguages;
    /**
     * Kept index-aligned with mAvailableLanguages: the entry at position i is the display name of
     * the language code at position i, because both are appended together in
     * setAvailableLanguages.
     */
    private List<String> mAvailableLanguagesDescriptions;
    /**
     * A boxed Boolean so that null can mean "not read yet"; isTablet fills it once from resources.
     */
    private Boolean mIsTablet;
    private boolean mHasTelephony = false;
    /**
     * The receiver is registered only while this list has at least one listener; see
     * subscribeConnectivityChanges and unsubscribeConnectivityChanges.
     */
    private List<IConnectivityListener> mConnectivityListeners = new CopyOnWriteArrayList<IConnectivityListener>();
    /**
     * Created in the constructor but not registered until the first connectivity listener
     * subscribes.
     */
    private BroadcastReceiver mConnectivityBroadcastReceiver;
    private TelephonyManager mTelephonyManager;
    /**
     * Each entry gets every registration event after onEventRegistration has shown its own dialogs
     * or opened the login screen.
     */
    private List<SessionAPI.EventRegistrationCallback> mSessionListeners = new CopyOnWriteArrayList<SessionAPI.EventRegistrationCallback>();
    /**
     * Notified by applicationLanguageChanged after the application context's locale has been
     * updated.
     */
    private List<IApplicationLanguageListener> mAvailableLanguagesListeners = new CopyOnWriteArrayList<IApplicationLanguageListener>();
    /**
     * Used by registerGoogleCloudMessaging on a worker thread and by
     * unregisterGoogleCloudMessaging on the caller's thread.
     */
    private GoogleCloudMessagingManager mGCM;

    /**
     * Order matters: the state is set first so that mState is never null, and the field
     * initializers have already built the listener lists, so the first notification reaches an
     * empty list.
     */
    public ControlManagerImpl() {
        mContext = WmcApplication.getContext();
        setCOMLibState(ControlState.COMLIB_IDLE);
        // Starts the asset copy for stickers and call sounds; it runs alongside the rest of
        // construction and any later initializeComLib call.
        new LoadOnBackground(mContext).execute();
        // Only builds the receiver; nothing is registered with the system here.
        initConnectivityBroadcastReceiver();
        mHasTelephony = (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        mGCM = new GoogleCloudMessagingManager();
        // The cast result may be null, which hasCsCalls checks before use.
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        setAvailableLanguages();
    }

    /**
     * Does nothing while initializing or initialized, so repeated calls don't start a second init.
     * The state is set to initializing before the work starts, so requiresInit returns false for
     * the whole attempt.
     */
    @Override
    public void initialize() {
        switch (mState) {
            case COMLIB_INITIALIZING:
            case COMLIB_INITIALIZED:
                break;
            default:
                setCOMLibState(ControlState.COMLIB_INITIALIZING);
                initializeComLib();
                break;
        }
    }

    /**
     * True only in the idle state; initializing counts as not needing init, so callers don't start
     * a second attempt.
     */
    @Override
    public boolean requiresInit() {
        return (mState == ControlState.COMLIB_IDLE);
    }

    @Override
    public boolean isComLibInitialized() {
        return (mState == ControlState.COMLIB_INITIALIZED);
    }

    /**
     * Notifies even when the new state equals the old one, for example idle to idle after a failed
     * retry, so listeners may see repeated values.
     */
    private void setCOMLibState(ControlState state) {
        mState = state;
        for (ICOMLibListener listener : mCOMLibListeners) {
            listener.onStateChanged(mState);
        }
    }

    /**
     * Initialize ComLib library, subscribe state changed event, and subscribe
     * registration events once initialized.
     */
    private void initializeComLib() {
        // Stages the files the native library needs, builds its init configuration from paths
        // under the app files directory, then subscribes to state changes and starts the
        // asynchronous init.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ServiceManagerAPI initializing COMLib");
        // Becomes true only when storeTemporaryFile returns true; an IOException leaves it false,
        // so the XML config is tried next.
        boolean found = false;
        try {
            found = Utils.storeTemporaryFile(mContext, "comlib/config.cfg", "config.cfg", true);
        }
        catch (IOException e) {
        }

        // Fallback config: if this copy also fails, the failure is only logged and init goes on
        // with whatever config file is already there.
        if (!found) {
            try {
                Utils.storeTemporaryFile(mContext, "comlib/config.xml", "config.xml", true);
            }
            catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Default local config not found, keeping previous one.");
            }
        }

        // These copies are required: an exception from any of them, up to the database copy, jumps
        // to the catch below and aborts this init attempt.
        try {
            Utils.storeTemporaryFile(mContext, "comlib/cacert.pem", "cacert.pem", true);
            Utils.storeTemporaryFile(mContext, "comlib/wit.cert", "wit.cert", true);
            Utils.storeTemporaryFile(mContext, "comlib/wit.key", "wit.key", true);

            // Unlike found above, this flag depends only on whether an exception was thrown, not
            // on the returned value.
            boolean result = false;
            try {
                Utils.storeTemporaryFile(mContext, "comlib/log4cplus.cfg", "log4cplus.cfg", true);
                result = true;
            }
            catch (IOException e) {
            }

            // Fall back to the properties log configuration
            if (!result) {
                try {
                    Utils.storeTemporaryFile(mContext, "comlib/log4cplus.properties", "log4cplus.properties",
                            true);
                }
                catch (IOException e) {
                }
            }

            // The databases directory must exist before global.db is stored at databases/global.db
            // below; the same directory is passed to setDbdir later.
            final File fileDb = new File(mContext.getFilesDir().getAbsolutePath() + "/databases/" + "global.db");
            if (!fileDb.exists()) {
                fileDb.getParentFile().mkdirs();
            }
            ReportManagerAPI
                    .log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Creating new database.");
            Utils.storeTemporaryFile(mContext, "comlib/global.db", "databases/" + "global.db", true);
        }
        catch (Exception e) {
            // Returns without changing mState, so the state stays as the caller set it, for
            // example initializing when called from initialize.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "fetch local config warning:" + e.getMessage());
            // With the login screen module enabled, no dialog is shown here; the dialog's retry
            // action calls initializeComLib again.
            if (!ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen")) {
                errorDialog(FileError.ERROR_MISSING_CONFIGURATION, comlibAction());
            }
            return;
        }

        // No local config yet: open the login screen when enabled
        File configFile = ConfigUtils.getConfigFile(mContext);
        // A missing config does not stop init. With login enabled, the current activity is told to
        // close, and the login screen opens only while an app activity is visible; the parent
        // directory is created in every case.
        if (!configFile.exists()) {
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen")) {
                Message msg = Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY);
                JoynService.send(msg);
                if (AbstractFragActivity.isVisible) {
                    WmcApplication.getContext()
                            .startActivity(IntentCreator.Login.openLoginScreen(WmcApplication.getContext()));
                }
            }
            configFile.getParentFile().mkdirs();
        }

        String deviceId = PlatformService.getIMEI();
        // The database key is the SHA-1 of the device IMEI joined with the local config password,
        // turned into bytes with the platform default charset; a change in either value gives a
        // different key.
        String dbKey = CryptUtils.getSHA1((deviceId + ConfigUtils.getLocalConfigPassword()).getBytes());

        // Every path below is rooted at the app files directory, where the staged files were
        // written above.
        InitConfiguration initConfig = new InitConfiguration();
        initConfig.setCacerts(mContext.getFilesDir().getAbsolutePath() + "/" + "cacert.pem");
        initConfig.setCertpassword(ConfigUtils.getLocalConfigPassword());
        initConfig.setLocalconfig(ConfigUtils.getConfigPath(mContext));
        initConfig.setLocalconfigPassword(ConfigUtils.getLocalConfigPassword());
        // Prefers the .cfg log configuration and falls back to the .properties path when the .cfg
        // file is missing; the fallback path is passed even if that file is missing too.
        String logConfig = mContext.getFilesDir().getAbsolutePath() + "/log4cplus.cfg";
        if (!new File(logConfig).exists()) {
            logConfig = mContext.getFilesDir().getAbsolutePath() + "/log4cplus.properties";
        }
        initConfig.setLogconfig(logConfig);
        initConfig.setDbdir(mContext.getFilesDir().getAbsolutePath() + "/databases/");
        initConfig.setDbkey(dbKey);
        initConfig.setLogdir(mContext.getFilesDir().getAbsolutePath() + "/logs/");

        /*
         * ServiceManagerAPI subscribe state changes event
         */
        ServiceManagerAPI.subscribeStateChangedEvent(new ServiceManagerAPI.StateChangedEventCallback() {

            @Override
            public void onStateChanged(com.dortatra.wcl.ServiceManagerData.State state) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ServiceManagerAPI | state changed | state=" + state);
                // The initializing, configuring and two dormant or user-action disabled states are
                // transient here and change nothing.
                switch (state) {
                    case STATE_INITIALIZING:
                    case STATE_CONFIGURING:
                    case STATE_DISABLED_DORMANT:
                    case STATE_DISABLED_USER_ACTION:
                        break;
                    // The library is down: the registration subscription is dropped, where a
                    // NullPointerException is taken to mean it was already removed, and the state
                    // returns to idle so initialize can start again.
                    case STATE_NOT_INITIALIZED:
                    case STATE_DEINITIALIZING:
                    	try {
                    		SessionAPI.unsubscribeRegistrationEvent(ControlManagerImpl.this);
                    	} catch (NullPointerException e) {
                    		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "RegistrationEvent alread unregistered");
                    	}
                        setCOMLibState(ControlState.COMLIB_IDLE);
                        break;
                    // The library is usable: the earlier state error dialog, keyed by its id
                    // string, is dismissed and wifi provisioning is told to end.
                    case STATE_ENABLED:
                        DialogManager.dismissDialog("COMLib state changed error");
                        Message msg = Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING);
                        JoynService.send(msg);
                        break;
                    // Shows an error dialog whose action calls ServiceManagerAPI.reconfigure, then
                    // removes the registration status notification, whose numeric id is the enum
                    // ordinal.
                    case STATE_DISABLED_TEMPORARILY:
                        errorDialog(state, sessionAction());
                        StatusNotificationManager.cancelNotification(mContext,
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                        break;
                    case STATE_DISABLED_PERMANENTLY:
                        errorDialog(state, sessionAction());
                        StatusNotificationManager.cancelNotification(mContext,
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                        break;
                    // A persistent dialog whose only button shuts down the activity and service;
                    // see createNotWhiteListDialog.
                    case STATE_NOT_WHITE_LISTED:
                        createNotWhiteListDialog(R.string.error_code_not_authorized);
                        break;
                    // Any other state gets the same handling as the disabled states: a reconfigure
                    // dialog and removal of the registration notification.
                    default:
                        errorDialog(state, sessionAction());
                        StatusNotificationManager.cancelNotification(mContext,
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
                                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                        break;
                }

            }
        });
        // Started before ServiceManagerAPI.init, so the cache runs by the time init callbacks
        // arrive.
        ConfigurationCache.INSTANCE.startCache();
        ServiceManagerAPI.InitCallback callback = new ServiceManagerAPI.InitCallback() {
            @Override
            public void onInit(ServiceManagerData.InitResult initResult) {
                switch (initResult) {
                    // The state is set before registration events are subscribed, so COMLib
                    // listeners see initialized before this object can pass on any registration
                    // event.
                    case INIT_SUCCESS:
                        DialogManager.dismissDialog("COMLib initialization error");
                        setCOMLibState(ControlState.COMLIB_INITIALIZED);
                        SessionAPI.subscribeRegistrationEvent(ControlManagerImpl.this);
                        break;
                    // Returns to idle and shows a dialog whose retry calls initializeComLib
                    // directly, so the state stays idle during that retry until this callback runs
                    // again.
                    case INIT_ERROR_UNKNOWN:
                    case INIT_ERROR_LOCAL_CONFIG:
                        setCOMLibState(ControlState.COMLIB_IDLE);
                        errorDialog(initResult, comlibAction());
                        break;
                    // Returns to idle with no dialog; the only reaction is ending wifi
                    // provisioning.
                    case INIT_ERROR_INVALID_REQUEST:
                        setCOMLibState(ControlState.COMLIB_IDLE);
                        Message msg = Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING);
                        JoynService.send(msg);
                        break;
                    // Other results leave the state at initializing, so initialize will ignore
                    // later calls.
                    default:
                        break;
                }
            }
        };

        /*
         * Call ServiceManagerAPI initialization
         */
        ServiceManagerAPI.init(callback, initConfig, new JoynService.UserInput(), new JoynService.AppInput());
    }

    /**
     * Retry action for init failures: it calls initializeComLib directly, skipping initialize's
     * state guard and the change to initializing.
     */
    private ICustomDialogAction comlibAction() {
        return new ICustomDialogAction() {

            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                initializeComLib();
            }
        };
    }

    /**
     * Also dismisses the dialog with id "Register provisioning" before asking the library to
     * reconfigure.
     */
    private ICustomDialogAction sessionAction() {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(final DialogFragment dialog) {
                DialogManager.dismissDialog("Register provisioning");
                DialogManager.dismissDialog(dialog);
                ServiceManagerAPI.reconfigure();
            }
        };
    }

    /**
     * Shows the same missing-configuration dialog as a failed file stage, with a retry that runs
     * initializeComLib again.
     */
    @Override
    public void comlibInitializationDialog() {
        errorDialog(FileError.ERROR_MISSING_CONFIGURATION, comlibAction());
    }

    /**
     * Launches an error dialog.
     * @param errorCode the error code
     */
    private void errorDialog(Object errorCode, ICustomDialogAction action) {
        ErrorCodes.errorCodeDialog(mContext, errorCode, action);
    }

    @Override
    public void subscribeSessionEvents(SessionAPI.EventRegistrationCallback cb) {
        // The contains check keeps a callback from being added twice, so each one gets each event
        // once.
        if (!mSessionListeners.contains(cb)) {
            mSessionListeners.add(cb);
        }
    }

    @Override
    public void unsubscribeSessionEvents(SessionAPI.EventRegistrationCallback cb) {
        if (mSessionListeners.contains(cb)) {
            mSessionListeners.remove(cb);
        }
    }

    /**
     * Every state other than registered, pending included, counts as not registered.
     */
    @Override
    public boolean isRegistered() {
        return (SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED);
    }

    @Override
    public Session.SessionState getCurrentSessionState() {
        return SessionAPI.getSessionState();
    }

    /**
     * Toggles the session: registered leads to unregister, and any other state, such as pending,
     * leads to a register attempt.
     */
    @Override
    public void changeSessionState() {
        if (isRegistered()) {
            unregisterSession();
        }
        else {
            registerSession();
        }
    }

    @Override
    public void registerSession() {
        // With the library's master switch disabled, a plain register would not proceed, so the
        // library is reconfigured instead.
        if (ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH) {
            ServiceManagerAPI.reconfigure();
        }
        else {
            SessionAPI.registerSession();
        }
    }

    @Override
    public void unregisterSession() {
        SessionAPI.unregisterSession();
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError errorCode, int reason_cause) {
        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Event Registration" + " | session state=" + sessionState +
                        " | error code=" + errorCode + " | reason cause=" + reason_cause);
        // A successful registration clears the registration error dialog and stores the master
        // switch as enabled; every other state goes through the credential or error handling.
        switch (sessionState) {
            case REG_STATE_REGISTERED:
                DialogManager.dismissDialog("Session registration error");
                Preferences.setMasterSwitchEnabled(true);
                break;
            default:
                handleSessionNotRegistered(errorCode);
                break;
        }
        // Listeners are called after the dialog or login handling above, for every state and
        // error.
        for (SessionAPI.EventRegistrationCallback listener : mSessionListeners) {
            listener.onEventRegistration(sessionState, errorCode, reason_cause);
        }
    }

    /**
     * Handles session not registered state
     * @param errorCode the error code
     */
    private void handleSessionNotRegistered(Session.SessionRegistrationError errorCode) {
        // An error dialog is shown only when no login screen was opened for this error.
        boolean requiresUserCredentials = requiresUserCredentials(errorCode);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "requiresUserCredentials(errorCode)=" + requiresUserCredentials);
        if (!requiresUserCredentials) {
            ErrorCodes.errorCodeDialog(mContext, errorCode, getSessionNotRegistedAction());
        }
    }

	/**
	 * We need to request user credentials.
	 * @param errorCode the error code
	 * @return true if credential are requested, false otherwise.
	 */
	private boolean requiresUserCredentials(Session.SessionRegistrationError errorCode) {
		// Returns true only while an activity is visible, in two cases. With a credentials error
		// or a configuration error, the login module must be enabled and the login activity
		// launchable; the login screen is then opened.
		boolean result = true;
		// Example: an error other than credentials or configuration, or any error while no app
		// activity is visible, returns false, so the caller shows an error dialog instead.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "AbstractFragActivity.isVisible: " + AbstractFragActivity.isVisible);
		if (AbstractFragActivity.isVisible) {
			switch (errorCode) {
				case REG_ERROR_CREDENTIALS:
					if (ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen")) {
						if (Utils.canLaunchActivity(WmcApplication.getContext(), OnetNetLoginActivity.class.getName())) {
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "openLoginScreen");
							Message msg = Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY);
							JoynService.send(msg);
							WmcApplication.getContext().startActivity(IntentCreator.Login.openLoginScreen(WmcApplication.getContext()));
						}
						else {
							result = false;
						}
					}
					else {
						result = false;
					}
					break;
				case REG_ERROR_CONFIGURATION:
					// Checks if the login activity can be launched before checking the module
					// flag; either failing returns false.
					if (!Utils.canLaunchActivity(WmcApplication.getContext(), OnetNetLoginActivity.class.getName()) ||
							!ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen")) {
						result = false;
					}
					else {
						Message msg = Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY);
						JoynService.send(msg);
						WmcApplication.getContext().startActivity(IntentCreator.Login.openLoginScreen(WmcApplication.getContext()));
					}
					break;
				default:
					result = false;
					break;
			}
		} else {
			// With no visible activity, no login screen is opened, so the caller falls back to the
			// error dialog.
			result = false;
		}
		return result;
	}

	/**
	 * The dialog action retries registration only if the session is still pending when the user
	 * taps; in other states it only closes the dialog.
	 */
	private ICustomDialogAction getSessionNotRegistedAction() {
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                if (SessionAPI.getSessionState() == Session.SessionState.REG_STATE_PENDING) {
                    registerSession();
                }

            }
        };
    }

    @Override
    public void reloadLocalConfig(String filePath) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Reload config | filePath=" + filePath);
        // Once initialized, the library only reloads; in any other state, initializing included, a
        // full init is started again.
        switch (mState) {
            case COMLIB_INITIALIZED:
                ServiceManagerAPI.reload();
                break;
            default:
                setCOMLibState(ControlState.COMLIB_INITIALIZING);
                initializeComLib();
                break;
        }
    }

    @Override
    public boolean isTablet() {
        // Read from resources once and cached; later configuration changes don't alter the result.
        if (mIsTablet == null) {
            mIsTablet = mContext.getResources().getBoolean(R.bool.isTablet);
        }
        return mIsTablet;
    }

    @Override
    public boolean simCardIsReady() {
        return PlatformService.getSimCardState() == PlatformService.SIM_CARD_STATE_READY;
    }

    @Override
    public boolean hasSMS() {
        // Logs telephony and SIM readiness, then gives the same result as hasSimCard.
        ReportManagerAPI.debug(TAG, "has telephony: " + mHasTelephony + " is sim card ready: " + simCardIsReady());
        return hasSimCard();
    }

    @Override
    public boolean hasSimCard() {
        ReportManagerAPI.debug(TAG, "has telephony: " + mHasTelephony + " is sim card ready: " + simCardIsReady());
        // False only for a tablet with no SIM. Example: a phone with no SIM returns true because
        // !isTablet() is true, and a tablet with a SIM that isn't ready returns true because the
        // state isn't absent.
        return PlatformService.getSimCardState() != PlatformService.SIM_CARD_STATE_ABSENT || !isTablet();
    }

    @Override
    public boolean hasCsCalls() {
        // Needs a telephony manager whose phone type isn't PHONE_TYPE_NONE.
        return (mTelephonyManager != null && mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private void createNotWhiteListDialog(int errorCodeStringId) {
		// A low-priority, persistent dialog with a fixed id and a single exit button; its action
		// closes the dialog and asks the service to end the activity and service.
		DialogParams params = (new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW))
				.dialogId("SIM card not authorized")
                .title(mContext.getString(R.string.app_name))
                .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                .message(mContext.getString(errorCodeStringId))
                .persistent(true)
                .addButton(mContext.getString(R.string.dialog_exit), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        Message msg = Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE);
                        JoynService.send(msg);
                    }
                }).build();

		DialogManager.createDialog(params);
	}

    private void initConnectivityBroadcastReceiver() {
        mConnectivityBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
                // connected; any EXTRA_OTHER_NETWORK_INFO value means the system is moving to
                // another network.
                boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                boolean reconnecting = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO) != null;
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Connectivity status changed. connected=" + connected +
                        "; reconnecting=" + reconnecting);
                for (IConnectivityListener listener : mConnectivityListeners) {
                    listener.onConnectivityChanged(connected, reconnecting);
                }
            }
        };
    }

    @Override
    public void subscribeCOMLibChanges(ICOMLibListener listener) {
        if (!mCOMLibListeners.contains(listener)) {
            mCOMLibListeners.add(listener);
        }
    }

    @Override
    public void unsubscribeCOMLibChanges(ICOMLibListener listener) {
        if (mCOMLibListeners.contains(listener)) {
            mCOMLibListeners.remove(listener);
        }
    }

    @Override
    public void subscribeConnectivityChanges(IConnectivityListener listener) {
        // The receiver is registered before the first listener is added, so only a call made while
        // the list is empty registers it.
        if (mConnectivityListeners.isEmpty()) {
            mContext.registerReceiver(mConnectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (!mConnectivityListeners.contains(listener)) {
            mConnectivityListeners.add(listener);
        }
    }

    @Override
    public void unsubscribeConnectivityChanges(IConnectivityListener listener) {
        // Must follow a matching subscribe: whenever the list is empty after this step, the
        // receiver is unregistered.
        if (mConnectivityListeners.contains(listener)) {
            mConnectivityListeners.remove(listener);
        }
        if (mConnectivityListeners.isEmpty()) {
            mContext.unregisterReceiver(mConnectivityBroadcastReceiver);
        }
    }

    @Override
    public void setApplicationLanguage(Activity activity) {
        // Applies only when the settings module allows overriding the system language; the locale
        // comes from the stored preference through the ControlManager singleton's
        // languageToLocale.
        if (activity != null) {
            if (ModuleManager.getInstance().isBoolArgumentEnabled("More", "settings_override_system_language")) {
				Locale locale = ControlManager.getInstance().languageToLocale(Preferences.getApplicationLanguage());
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                config.locale = locale;
                // The updated configuration is a copy of the current one with only the locale
                // changed; null display metrics are passed.
                activity.getResources().updateConfiguration(config, null);
            }
        }
    }

    @Override
    public void setApplicationLanguage(Fragment fragment) {
        // The fragment must be added, because a detached fragment has no resources to update.
        if (fragment != null && fragment.isAdded()) {
            if (ModuleManager.getInstance().isBoolArgumentEnabled("More", "settings_override_system_language")) {
				Locale locale = ControlManager.getInstance().languageToLocale(Preferences.getApplicationLanguage());
                Configuration config = new Configuration(fragment.getResources().getConfiguration());
                config.locale = locale;
                fragment.getResources().updateConfiguration(config, null);
            }
        }
    }

    @Override
    public void setApplicationLanguage(Context context) {
        // Used by applicationLanguageChanged with the application context, so later resource
        // lookups through that context use the chosen locale.
        if (context != null) {
            if (ModuleManager.getInstance().isBoolArgumentEnabled("More", "settings_override_system_language")) {
                Locale locale = ControlManager.getInstance().languageToLocale(Preferences.getApplicationLanguage());
                Configuration config = new Configuration(context.getResources().getConfiguration());
                config.locale = locale;
                context.getResources().updateConfiguration(config, null);
            }
        }
    }

    private void setAvailableLanguages() {
		// A fixed list of codes; isLocaleAllowed must accept a code for it to appear, so both
		// places have to change together.
		final String allowedLanguages[] = { "en", "tr" };

        mAvailableLanguages = new ArrayList<String>();
        mAvailableLanguagesDescriptions = new ArrayList<String>();

        // Example: "en" adds Locale.ENGLISH's display name and "tr" adds the name of Locale("tr",
        // "TR"), each shown in the device's default locale.
        for (String language : allowedLanguages) {
            if (!mAvailableLanguages.contains(language) && isLocaleAllowed(language)) {
                mAvailableLanguages.add(language);
                mAvailableLanguagesDescriptions.add(languageToLocale(language).getDisplayName());
            }
        }
	}

	@Override
	public List<String> getAvailableLanguages() {
		return mAvailableLanguages;
	}
	
	@Override
	public List<String> getAvailableLanguagesDescriptions() {
		return mAvailableLanguagesDescriptions;
	}

	@Override
	public Locale languageToLocale(String language) {
		// Case-insensitive: "TR" gives tr_TR, and any other code, such as "de" or an empty string,
		// gives English; a null code throws NullPointerException.
		return (language.equalsIgnoreCase("tr")) ? new Locale("tr", "TR") : Locale.ENGLISH;
	}

    private boolean isLocaleAllowed(String language) {
    	return (language.equalsIgnoreCase("tr") || language.equalsIgnoreCase("en"));
    }

    @Override
    public void subscribeApplicationLanguageChanges(IApplicationLanguageListener listener) {
        if (!mAvailableLanguagesListeners.contains(listener)) {
            mAvailableLanguagesListeners.add(listener);
        }
    }

    @Override
    public void unsubscribeApplicationLanguageChanges(IApplicationLanguageListener listener) {
        if (mAvailableLanguagesListeners.contains(listener)) {
            mAvailableLanguagesListeners.remove(listener);
        }
    }

    @Override
    public void applicationLanguageChanged() {
        // The application context is updated before listeners run, so they see the new locale when
        // they reload.
        setApplicationLanguage(WmcApplication.getContext());
        for (IApplicationLanguageListener listener : mAvailableLanguagesListeners) {
            // Null entries are skipped, so a null subscription can't break the loop.
            if (listener != null) {
                listener.onApplicationLanguageChanged();
            }
        }
    }

    @Override
    public void registerGoogleCloudMessaging() {
        // Each call starts a new thread for the registration.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGCM.registerGoogleCloudMessaging(mContext);
            }
        }).start();
    }

    @Override
    public void unregisterGoogleCloudMessaging() {
        mGCM.unregisterGoogleCloudMessaging();
    }

    /**
     * Async Task to load files from the background.
     */
    private class LoadOnBackground extends AsyncTask<Void, Void, Void> {

        /**
         * The Context.
         */
        private Context mContext;
        /**
         * Asset folder name, also used as the folder name under the app files directory for
         * stickers.
         */
        private String mStickersFolder;
        /**
         * Asset folder for call sounds; a folder with this name is created under the files
         * directory.
         */
        private String mCallSoundsFolder;

        /**
         * Instantiates a new load on background.
         *
         * @param context the context
         */
        public LoadOnBackground(Context context) {
            mContext = context;
            mStickersFolder = "stickers";
            mCallSoundsFolder = "sound";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Starting to load stickers...");
                // Lists the sticker assets, creates the stickers folder under files, then stores
                // each one with its folder prefix kept in the destination.
                String[] _emoticons = mContext.getAssets().list(mStickersFolder);
                File folder = new File(mContext.getFilesDir().getAbsolutePath(), mStickersFolder);
                folder.mkdirs();

                for (String _emoticon : _emoticons) {
                    Utils.storeTemporaryFile(mContext, mStickersFolder + "/" + _emoticon, mStickersFolder + "/" + _emoticon, false);
                }
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Stickers successfully loaded!");

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Starting to load call sounds...");
                String[] callSounds = mContext.getAssets().list(mCallSoundsFolder);
                File callSoundsFolder = new File(mContext.getFilesDir().getAbsolutePath(), mCallSoundsFolder);
                callSoundsFolder.mkdirs();

                for (String callSound : callSounds) {
                    // Unlike stickers, each sound's destination is its bare file name, without the
                    // folder prefix.
                    Utils.storeTemporaryFile(mContext, mCallSoundsFolder + "/" + callSound, callSound, false);
                }
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Sounds successfully loaded!");

            }
            catch (IOException e) {
                // One IOException stops the rest: a failure while copying a sticker also skips
                // every call sound.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not complete LoadOnBackground | Reason: " +
                        e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Adds nothing after the background work; the task has no result to deliver.
            super.onPostExecute(aVoid);
        }
    }


    /**
     * The local config file cannot be found.
     */
    public enum FileError {
        /**
         * The error missing configuration.
         */
        ERROR_MISSING_CONFIGURATION
    }

    /**
     * States of the native COMLib layer.
     */
    public enum ControlState {
        /**
         * The initial state for the native layer.
         */
        COMLIB_IDLE,
        /**
         * Intermediate state while native layer is initializing.
         */
        COMLIB_INITIALIZING,
        /**
         * Target state of the native layer.
         */
        COMLIB_INITIALIZED
    }
}
