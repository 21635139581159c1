/*
 * Sits between call, sensor and network events and one view callback (mView), and most incoming
 * events are passed on to it. Call-state events come from one of two sources, chosen by the
 * subscription mode. Calls-manager, conference and capabilities events are forwarded as well. It
 * also turns proximity readings into dim or show screen requests, and counts seconds of call time
 * once a call is connected. Wi-Fi RSSI or GSM/CDMA readings are mapped to bad, average or good and
 * reported with labels from a string resource. resume() subscribes and pause() or destroy() undo
 * it, so the two must be called in pairs; call actions are handed to CallUtils.StateUtils.
 */
package com.calmetra.wmc.calls.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallUtils.StateUtils;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.calls.cb.ICallsActionsCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventVoipCallback;
import com.calmetra.wmc.calls.cb.IConferenceCallsManagerCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcCall.Direction;
import com.calmetra.wmc.calls.entities.WmcCall.WMCSignalStrength;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.IConnectivityListener;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pt.vodafone.ephoneonenet.R;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;

/**
 * Implements all these listener interfaces so one instance can be registered with the call API,
 * sensor manager, capabilities manager, calls manager and ControlManager, with every shown
 * callback ending at mView.
 */
public class CallsController implements CallAPI.CallStateEventCallback,
        SensorEventListener,
        ISpecificCapabilitiesListener,
        ICallsManagerCallback,
        IConferenceCallsManagerCallback,
        ICallsManagerStateEventVoipCallback,
        IConnectivityListener {

    protected static String TAG = "CallsController";
    /**
     * Period of the duration timer in milliseconds; each tick adds one to mCurrentTime, so it
     * counts seconds while the call is connected.
     */
    protected final static int UPDATE_TIME = 1000;
    /**
     * GSM ASU thresholds: below 3 is bad, 3 to 7 is average, 8 or more is good; 99 is the
     * platform's value for an unknown strength and is also treated as bad.
     */
    public static final int GSM_LEVEL_1 = 3;
    public static final int GSM_LEVEL_2 = 8;
    public static final int GSM_LEVEL_EXTRA = 99;
    /**
     * CDMA thresholds, compared with >=; the dBm pair applies to getCdmaDbm() and the Ec/Io pair
     * to getCdmaEcio(), which the platform reports in dB*10.
     */
    public static final int CDMA_DBM_LEVEL_1 = -85;
    public static final int CDMA_DBM_LEVEL_2 = -100;
    public static final int CDMA_ECIO_LEVEL_1 = -110;
    public static final int CDMA_ECIO_LEVEL_2 = -150;
    /**
     * Stays 0 when the device has no proximity sensor; a reading at or above this value counts as
     * nothing near the screen.
     */
    protected float maximumSensorRange = 0f;
    /**
     * Stored by resume(); subscribeCapabilitiesUpdate only subscribes when it is true.
     */
    protected boolean mSubscribeCapabilitesUpdate = false;
    /**
     * Tracks a single capabilities subscription, so unsubscribeCapabilitiesUpdate does nothing
     * unless one was made.
     */
    protected boolean mCapabilitiesSubscribed = false;
    /**
     * Remembers whether resume() subscribed to signal changes, so pause() only undoes what was
     * done.
     */
    protected boolean mSignalChangesSubscribed = false;
    protected SensorManager mSensorManager;
    protected Sensor mProximitySensor;
    /**
     * Gates the duration timer; set on STATE_CONNECTED or by verifyInitialCallState.
     */
    protected boolean mCallEstablished = false;
    protected ICallsControllerCallback mView;
    /**
     * Elapsed call seconds, written from the Timer thread.
     */
    protected int mCurrentTime;
    /**
     * Last reported levels start at NONE; the mappings never produce NONE, so the first reading is
     * always reported. mCurrentGSMStrength is shared by the GSM and CDMA paths.
     */
    protected WMCSignalStrength mCurrentWifiStrength = WMCSignalStrength.SIGNAL_STRENGTH_NONE;
    protected WMCSignalStrength mCurrentGSMStrength = WMCSignalStrength.SIGNAL_STRENGTH_NONE;
    protected boolean mFilterCalls = false;
    /**
     * Wrapped in brackets by the constructor and prefixed to every printToLog message.
     */
    protected String mSubTag = "[UNKNOWN]";
    /**
     * Fixed at construction, so subscribeCallUpdates and unsubscribeCallUpdates always pick the
     * same source.
     */
    protected CallsSubscriptionMode mCallSubscriptionMode = CallsSubscriptionMode.NONE;
    protected boolean mDismissedByUser = false;
    /**
     * Labels indexed by WMCSignalStrength ordinal, so the resource array's order must match the
     * enum's order.
     */
    protected List<String> mSignalStrings = new ArrayList<String>();
    private ArrayList<URI> mCurrentActiveCalls = new ArrayList<URI>();
    /**
     * Null when no timer is running; startTimer and stopTimer use null as the running flag.
     */
    private Timer mDurationTimer;

    /**
     * Loads the signal labels straight away, so application resources must be reachable here; a
     * subTag of "Video" becomes "[Video]".
     */
    public CallsController(ICallsControllerCallback cc, boolean filterCalls,
                           CallsSubscriptionMode callSubscriptionMode, String subTag) {
        mView = cc;
        mFilterCalls = filterCalls;
        mCallSubscriptionMode = callSubscriptionMode;
        mSubTag = "[" + subTag + "]";
        loadSignalStrings();
    }

    /**
     * The capabilities flag is only stored here and takes effect later in
     * subscribeCapabilitiesUpdate; signal tracking is optional and its flag is set before
     * subscribing.
     */
    public void resume(boolean capabilities, boolean subscribeSignalChanges) {
        mSubscribeCapabilitesUpdate = capabilities;
        subscribeCallUpdates();
        CallUtils.GeneralUtils.subscribeCallsManagerChanges(this);
        CallUtils.GeneralUtils.subscribeConferenceCallsManagerChanges(this);

        if (subscribeSignalChanges) {
            mSignalChangesSubscribed = true;
            subscribeSignalChanges();
        }
    }

    /**
     * Mirrors resume(): call-state, calls-manager and conference subscriptions are always removed,
     * and signal subscriptions only if resume() made them.
     */
    public void pause() {
        unsubscribeCallUpdates();
        CallUtils.GeneralUtils.unsubscribeCallsManagerChanges(this);
        CallUtils.GeneralUtils.unsubscribeConferenceCallsManagerChanges(this);
        if (mSignalChangesSubscribed) {
            unsubscribeSignalChanges();
            mSignalChangesSubscribed = false;
        }
    }

    /**
     * Only unsubscribes; the timer and sensor listener need stopTimer() and
     * disableSensorListener() separately.
     */
    public void destroy() {
        pause();
    }

    /**
     * Wraps the raw library call in a WmcCall so both subscription sources share the overload
     * below.
     */
    @Override
    public void onCallStateEvent(final Call.State state, final Call.StateReason reason, final Call call) {
        onCallStateEvent(state, reason, new WmcCall(call));
    }

    /**
     * Null calls are logged and dropped; a connected state switches on second counting before the
     * event reaches the view.
     */
    @Override
    public void onCallStateEvent(final Call.State state, final Call.StateReason reason, final WmcCall call) {
        if (call == null) {
            printToLog(LL_ERROR, "Received invalid call change (null)");
            return;
        }

        if (state == Call.State.STATE_CONNECTED) {
            mCallEstablished = true;
        }

        mView.onCallStateEvent(state, reason, call);
    }

    /**
     * Creates the sensor manager on first use so mSensorManager is set before registering; later
     * calls reuse it.
     */
    public void enableSensorListener(Activity context) {
        if (mSensorManager == null) {
            startSensorListener(context);
        }
        mSensorManager.registerListener(this, mProximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Removes this listener from all sensors; does nothing if the sensor manager was never
     * created.
     */
    public void disableSensorListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * Looks up the default proximity sensor once and keeps its maximum range for onSensorChanged.
     */
    public void startSensorListener(Activity context) {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mProximitySensor != null) {
                maximumSensorRange = mProximitySensor.getMaximumRange();
            }
        }
    }

    /**
     * Covers a call already connected when this controller starts, for which no STATE_CONNECTED
     * event will arrive, so the timer starts counting and the view shows the established state.
     */
    public void verifyInitialCallState(URI url) {
        Call.State callState = CallUtils.StateUtils.getCallState(url, CallsManagerImpl.CallOperationType.GET_ANY);
        if (callState == Call.State.STATE_CONNECTED) {
            if (mView != null) {
                mCallEstablished = true;
                mView.establishedCall();
            }
        }
    }

    /**
     * A second call does nothing while a timer exists. The task runs at once (delay 0) and then
     * every second on the Timer's own thread, so mView.timerChanged is called off the main thread;
     * if already connected, the first tick reports 1.
     */
    public void startTimer() {
        if (mDurationTimer == null) {
            mDurationTimer = new Timer();
            mDurationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mCallEstablished) {
                        mCurrentTime++;
                        mView.timerChanged(mCurrentTime);
                    }
                }
            }, 0, UPDATE_TIME);
        }
    }

    /**
     * Cancels and clears the timer so startTimer can create a new one; mCurrentTime is not reset,
     * so a restart keeps counting from the previous value.
     */
    public void stopTimer() {
        if (mDurationTimer != null) {
            mDurationTimer.cancel();
            mDurationTimer = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * values[0] is the proximity distance; a reading at the sensor's maximum range means nothing
     * is near, so the screen is shown, and anything closer dims it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] >= maximumSensorRange) {
            mView.showScreen();
        } else {
            mView.dimScreen();
        }
    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        // Null capabilities are dropped rather than forwarded.
        if (capabilities != null) {
            mView.onCapabilitiesUpdate(capabilities);
        }
    }

    /**
     * The source is chosen from the active network at the moment of subscribing and is not
     * re-evaluated later. On Wi-Fi, ControlManager connectivity callbacks lead to an RSSI read; on
     * other networks the telephony listener receives signal strengths. With no connected or
     * connecting network nothing is subscribed, and any exception is only logged.
     */
    protected void subscribeSignalChanges() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) WmcApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            boolean isConnected = mWifi != null && mWifi.isConnectedOrConnecting();
            if (isConnected) {
                boolean isWiFi = mWifi.getType() == ConnectivityManager.TYPE_WIFI;
                if (isWiFi) {
                    ControlManager.getInstance().subscribeConnectivityChanges(this);
                } else {
                    TelephonyManager mTelephonyManager = (TelephonyManager) WmcApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    mTelephonyManager.listen(mPhoneStateListener,
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                }
            }
        } catch (Exception e) {
            printToLog(LL_WARN, "Could not subscribe Signal Change callback: " + e.getMessage());
        }
    }

    /**
     * Removes both the telephony and connectivity subscriptions whichever one was made; failures
     * are only logged.
     */
    protected void unsubscribeSignalChanges() {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) WmcApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
            ControlManager.getInstance().unsubscribeConnectivityChanges(this);
        } catch (Exception e) {
            printToLog(LL_WARN, "Could not unsubscribe Signal Change callback: " + e.getMessage());
        }
    }

    public void unsubscribeCapabilitiesUpdatedEvent(URI uri) {
        CapabilitiesManager.getInstance().unsubscribeSpecificCapabilitiesUpdatedEvent(uri, this);
    }

    /**
     * Unlike subscribeCapabilitiesUpdate, fetches and subscribes regardless of
     * mSubscribeCapabilitesUpdate and leaves mCapabilitiesSubscribed untouched.
     */
    public void subscribeCapabilitiesUpdatedEvent(URI uri) {
        CapabilitiesManager.getInstance().fetchCapabilities(uri);
        CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(uri, this);
    }

    public void unholdCall(CallAPI.CallActionCallback callback, URI uri) {
        StateUtils.unholdCall(callback, uri);
    }

    public void holdCall(CallAPI.CallActionCallback callback, URI uri) {
        StateUtils.holdCall(callback, uri);
    }

    public void answerCall(URI uri, CallDefinitions.CallType callType,
                           Direction direction) {
        StateUtils.answerCall(uri, callType, direction);
    }

    public void answerCall(URI uri, CallDefinitions.CallType callType, Direction direction, boolean changeConnectivity) {
        StateUtils.answerCall(uri, callType, direction, changeConnectivity);
    }

    public void transferCall(CallAPI.TransferCallCallback callback, URI callURI, URI mURINumber, boolean assistedTransfer) {
        StateUtils.transferCall(callback, callURI, mURINumber, assistedTransfer);
    }

    public void rejectCall(URI uri) {
        StateUtils.rejectCall(uri);
    }

    public void terminateCall(URI uri) {
        StateUtils.terminateCall(uri);
    }

    public void terminateConferenceCall(URI uri) {
        StateUtils.terminateConferenceCall(uri);
    }

    /**
     * Does nothing if any argument is null. With the "Recent"/"file_transfer_enabled" module flag
     * on, the file's path is resolved and sent through FileTransferManager with an empty third
     * argument. Otherwise the native MMS screen is opened for the recipient's username, and if no
     * app can handle it the failure is logged and a toast shown.
     */
    public void handleDeviceFile(Activity activity, Uri sendUri, URI uri, ChatMessage.Tech technology) {
        if ((sendUri != null) && (uri != null) && activity != null) {
            boolean hasFileTransfer = ModuleManager.getInstance().isBoolArgumentEnabled(
                    "Recent", "file_transfer_enabled");

            if (hasFileTransfer) {
                String selectedFilePath = Utils.getFilePath(activity.getApplicationContext(), sendUri);
                FileTransferManager.getInstance().sendFileTransfer(uri, selectedFilePath, "", technology);
            } else {
                try {
                    activity.startActivity(IntentCreator.EmailAndSMS.openNativeMms(
                            uri.getUsername(), sendUri));
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.log(LL_WARN, TAG, "Device has no application able to handle current action");
                    Toast.makeText(activity, activity.getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Builds a persistent, low-priority list dialog. The voice and message items appear only when
     * their module flags are on, while the dismiss item is always added last. Each item closes the
     * dialog before calling back, and a null callback just closes it.
     */
    public void showNotAnswering(final FragmentActivity activity, final ICallsActionsCallback callback) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Call not answering")
                .title(activity.getString(R.string.call_not_answering))
                .persistent(true);

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_reject_with_voice")) {
            builder.addItem(activity.getString(R.string.call_not_answering_voice), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    if (callback != null) {
                        callback.recordAudio();
                    }
                }
            });
        }

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_reject_with_message")) {
            builder.addItem(activity.getString(R.string.call_not_answering_message), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    DialogManager.dismissDialog(dialogFragment);
                    if (callback != null) {
                        callback.startChat();
                    }
                }
            });
        }

        builder.addItem(activity.getString(R.string.call_not_answering_dismiss), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                if (callback != null) {
                    callback.finishCallActivity();
                }
            }
        });
        DialogManager.createDialog(builder.build());
    }

    @Override
    public void onMakeCallResult(URI uri, CallDefinitions.CallType callType, boolean result) {
        // The view's method takes the result before the call type, so the arguments are reordered
        // here.
        mView.onMakeCallResult(uri, result, callType);
    }

    /**
     * Reports whether the keyguard is currently restricting input, read at the time of the call.
     */
    public static boolean wasScreenOff() {
        KeyguardManager keyguardManager = CallUtils.GeneralUtils.getKeyguardManager();
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public void onCallAnswered(URI uri, CallDefinitions.CallType callType, Direction direction) {
        if (mView != null) {
            // Passes null as the second argument; the call type and direction are not forwarded.
            mView.onCallAnswered(uri, null);
        }
    }

    @Override
    public void onNewWaitingCall(WmcCall call) {
        if (mView != null) {
            mView.onNewWaitingCall(call);
        }
    }

    public void addCallOnHold(final URI uri) {
    }

    /**
     * Checks the initial call state first, then fetches and subscribes only when resume() asked
     * for capabilities. One flag covers every URI, so after two subscriptions, unsubscribing one
     * URI clears it.
     */
    protected void subscribeCapabilitiesUpdate(URI uri) {
        if (mCurrentActiveCalls != null) {
            verifyInitialCallState(uri);
            if (mSubscribeCapabilitesUpdate) {
                mCapabilitiesSubscribed = true;
                CapabilitiesManager.getInstance().fetchCapabilities(uri);
                CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(uri, this);
            }
        }
    }

    protected void unsubscribeCapabilitiesUpdate(URI uri) {
        if ((uri != null) && mCapabilitiesSubscribed) {
            CapabilitiesManager.getInstance().unsubscribeSpecificCapabilitiesUpdatedEvent(uri, this);
            mCapabilitiesSubscribed = false;
        }
    }

    /**
     * Reads capabilities with false and null arguments and, when a result exists, routes it
     * through onCapabilitiesUpdate so the view gets it like a live update.
     */
    public void retrieveCachedCapabilities(URI uri) {
        final Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(uri, false, null);
        if (capabilities != null) {
            onCapabilitiesUpdate(capabilities);
        }
    }

    /**
     * NONE subscribes to nothing, so onCallStateEvent is then only reached by direct calls.
     */
    protected void subscribeCallUpdates() {
        switch (mCallSubscriptionMode) {
            case CALLS_MANAGER:
                CallUtils.GeneralUtils.subscribeCallStateEventVoip(this);
                break;
            case COMLIB:
                CallAPI.subscribeCallStateEvent(this);
                break;
            default:
                //Do nothing.
        }
    }

    protected void unsubscribeCallUpdates() {
        switch (mCallSubscriptionMode) {
            case CALLS_MANAGER:
                CallUtils.GeneralUtils.unsubscribeCallStateEventVoip(this);
                break;
            case COMLIB:
                CallAPI.unsubscribeCallStateEvent(this);
                break;
            default:
                //Do nothing.
        }
    }

    public void switchOnHoldCall(URI newCall) {
        //Nothing to do.
    }

    /**
     * The answer is issued right after the terminate request, without waiting for the termination
     * to finish.
     */
    public void terminateAndAnswer(final URI current, final URI incoming, CallDefinitions.CallType callType, Direction callDirection) {
        terminateCall(current);
        CallUtils.StateUtils.answerCall(incoming, callType, callDirection);
    }

    /**
     * holdCallback gets the hold result, but the answer is sent straight away without waiting for
     * it.
     */
    public void holdAndAnswer(CallAPI.CallActionCallback holdCallback, final URI current, final URI incoming, CallDefinitions.CallType callType, Direction callDirection) {
        holdCall(holdCallback, current);
        StateUtils.answerCall(incoming, callType, callDirection);
    }

    /**
     * Returns the given URI unchanged.
     */
    public URI resumeCall(URI callUri) {
        return callUri;
    }

    protected void printToLog(ReportManagerAPI.LogLevel logLevel, String message) {
        ReportManagerAPI.log(logLevel, TAG, mSubTag + message);
    }

    /**
     * calculateSignalLevel with 4 levels gives 0 to 3: 0 maps to bad, 1 to average, and 2 or 3 to
     * good. The view is only told when the level differs from the last one reported.
     */
    protected void notifyWifiSignalChange(int change) {
        WMCSignalStrength newStrength;
        switch (WifiManager.calculateSignalLevel(change, 4)) {
            case 0:
                newStrength = WMCSignalStrength.SIGNAL_STRENGTH_BAD;
                break;
            case 1:
                newStrength = WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
                break;
            default:
                newStrength = WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
        }
        if (mCurrentWifiStrength != newStrength) {
            mCurrentWifiStrength = newStrength;
            mView.onWifiStrengthChange(newStrength, signalAsString(newStrength));
        }
    }

    /**
     * Worked cases: ASU 2 or 99 gives bad, 5 gives average, 8 or more gives good. Cellular changes
     * use the same view method as Wi-Fi.
     */
    protected void notifyGsmSignalChange(SignalStrength strength) {
        int asu = strength.getGsmSignalStrength();
        WMCSignalStrength newStrength = WMCSignalStrength.SIGNAL_STRENGTH_BAD;
        if ((asu < GSM_LEVEL_1) || asu == GSM_LEVEL_EXTRA) {
            newStrength = WMCSignalStrength.SIGNAL_STRENGTH_BAD;
        } else if (asu < GSM_LEVEL_2) {
            newStrength = WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
        } else {
            newStrength = WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
        }

        if (mCurrentGSMStrength != newStrength) {
            mCurrentGSMStrength = newStrength;
            mView.onWifiStrengthChange(newStrength, signalAsString(newStrength));
        }
    }

    /**
     * Uses the level's ordinal as the index into mSignalStrings and appends a space; any other
     * level, such as NONE, gets the bad label.
     */
    private String signalAsString(WMCSignalStrength strength) {
        String signalStrings;
        switch (strength) {
            case SIGNAL_STRENGTH_GOOD:
            case SIGNAL_STRENGTH_AVERAGE:
            case SIGNAL_STRENGTH_BAD:
                signalStrings = mSignalStrings.get(strength.ordinal()) + " ";
                break;
            default:
                signalStrings = mSignalStrings.get(WMCSignalStrength.SIGNAL_STRENGTH_BAD.ordinal()) + " ";
        }
        return signalStrings;
    }

    /**
     * Upper-cases each label with the device's default locale before storing it in resource order.
     */
    @SuppressLint("DefaultLocale")
    private void loadSignalStrings() {
        String[] stringList = WmcApplication.getContext().getResources().getStringArray(R.array.call_signal_strength);
        for (int count = 0; count < stringList.length; count++) {
            mSignalStrings.add(stringList[count].toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * Created with the instance so subscribe and unsubscribe pass the same listener object; GSM
     * readings go to the ASU mapping, all others to the CDMA mapping.
     */
    protected final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength.isGsm()) {
                notifyGsmSignalChange(signalStrength);
            } else {
                notifyCdmaSignalChange(signalStrength);
            }
            super.onSignalStrengthsChanged(signalStrength);
        }
    };

    /**
     * Rates dBm and Ec/Io separately and keeps whichever has the lower ordinal. For example, -90
     * dBm gives average (below -85, at or above -100), and an Ec/Io of -120 gives average too, so
     * average is reported. Shares mCurrentGSMStrength with the GSM path, so only real changes
     * reach the view.
     */
    private void notifyCdmaSignalChange(SignalStrength signalStrength) {
        int dbm = signalStrength.getCdmaDbm();
        int ecio = signalStrength.getCdmaEcio();
        WMCSignalStrength levelDbm = WMCSignalStrength.SIGNAL_STRENGTH_BAD;
        WMCSignalStrength levelEcio = WMCSignalStrength.SIGNAL_STRENGTH_BAD;
        if (dbm >= CDMA_DBM_LEVEL_1) {
            levelDbm = WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
        } else if (dbm >= CDMA_DBM_LEVEL_2) {
            levelDbm = WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
        }
        if (ecio >= CDMA_ECIO_LEVEL_1) {
            levelEcio = WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
        } else if (ecio >= CDMA_ECIO_LEVEL_2) {
            levelEcio = WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
        }
        if (levelDbm.ordinal() >= levelEcio.ordinal()) {
            levelDbm = levelEcio;
        }
        if (mCurrentGSMStrength != levelDbm) {
            mCurrentGSMStrength = levelDbm;
            mView.onWifiStrengthChange(levelDbm, signalAsString(levelDbm));
        }
    }

    /**
     * Ignores both flags and reads the current Wi-Fi RSSI; errors are only logged.
     */
    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting) {
        try {
            WifiManager myWifiManager = (WifiManager) WmcApplication.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
            if (myWifiInfo != null) {
                notifyWifiSignalChange(myWifiInfo.getRssi());
            }
        } catch (Exception e) {
            printToLog(ReportManagerAPI.LogLevel.LL_WARN, "Could not process incoming broadcast: " + e.getMessage());
        }
    }

    @Override
    public void forceUpdateRcseState() {
        mView.forceUpdateRcseState();
    }

    @Override
    public void onIncomingCall(URI callerURI, CallDefinitions.CallType callType) {
        mView.onIncomingCall(callerURI, callType);
    }

    @Override
    public void makeCall(URI number, CallDefinitions.CallType callType) {
        mView.makeCall(number, callType);
    }

    /**
     * Reported to the view as a failed make-call result with no URI and the voice breakout call
     * type.
     */
    @Override
    public void callEventDroppped() {
        if (mView != null) {
            mView.onMakeCallResult(null, false, CallDefinitions.CallType.CALLTYPE_VOICE_BREAKOUT);
        }
    }

    @Override
    public void onCallTransfered(URI transferee, URI newNumber) {
        if (mView != null) {
            mView.onCallTransfered(transferee, newNumber);
        }
    }

    @Override
    public void onEventConferenceCallParticipantUpdated(URI uri, ConferenceCallParticipant participant) {
        if (mView != null) {
            mView.onEventConferenceCallParticipantUpdated(uri, participant);
        }
    }

    @Override
    public void onConferenceCallInfo(ConferenceCallInfo groupChatInfo) {
        if (mView != null) {
            mView.onConferenceCallInfo(groupChatInfo);
        }
    }

    @Override
    public void onConferenceCallUpdated(ConferenceCallInfo groupChatInfo) {
        if (mView != null) {
            mView.onConferenceCallUpdated(groupChatInfo);
        }
    }

    /**
     * NONE takes no call-state events, CALLS_MANAGER receives them through CallUtils' VoIP
     * callback, and COMLIB registers directly with CallAPI.
     */
    public enum CallsSubscriptionMode {
        NONE,
        CALLS_MANAGER,
        COMLIB
    }
}
