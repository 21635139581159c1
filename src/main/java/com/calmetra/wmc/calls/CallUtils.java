package com.calmetra.wmc.calls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.cb.ICallsActionsCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventCSCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventVoipCallback;
import com.calmetra.wmc.calls.cb.IConferenceCallsManagerCallback;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsDimScreenDialog;
import com.calmetra.wmc.calls.ui.CallsGeneralCallActivity;
import com.calmetra.wmc.calls.ui.CallsLogFragment;
import com.calmetra.wmc.calls.ui.CallsPagerFragment;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilitiesValues.CapabilityState;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter.ChatOptionChooserItem;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomSortedAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.recent.RecentEntryCall;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

/**
 * Static call helpers grouped by concern. Most of them delegate to the CallsManager singleton or
 * to CallAPI.
 */
public class CallUtils {

    /**
     * Log tag shared by every nested helper class.
     */
    private static final String TAG = "CallUtils";

    /*
    Value ranges from 0 to 100
  */
    private static final int MAX_MICROPHONE_VOLUME = 100;

    /**
     * Module name used for ModuleManager lookups such as the test-sound DTMFs and waiting for
     * capabilities.
     */
    public static final String CALLS_TAB = "Calls";

    public static final String CALLS_INVISIBLE_TABLET_TAB = "InvisibleCall";

    /**
     * The new intent's extra filter
     */
    public static final String EXTRA_FILTER = "filter";

    static public class GeneralUtils {

        /**
         * wmcCall must be non-null. Anything that is not video is treated as voice.
         */
        public static CallsGeneralCallActivity.CurrentCallState getCallType(WmcCall wmcCall) {
            // a video or voice call state is returned
            return wmcCall.isVideoCall() ? CallsGeneralCallActivity.CurrentCallState.CALL_VIDEO
                    : CallsGeneralCallActivity.CurrentCallState.CALL_VOICE;
        }

        /**
         * Creates the dim view to avoid touching the screen when calling a contact
         *
         * @param activity The activity
         * @return The dim view dialog
         */
        public static CallsDimScreenDialog createDimScreen(Activity activity) {
            // Neither touching outside nor the back key closes it, so it stays until code
            // dismisses it.
            CallsDimScreenDialog dimDialog = new CallsDimScreenDialog(activity);
            dimDialog.setCanceledOnTouchOutside(false);
            dimDialog.setCancelable(false);
            return dimDialog;
        }

        /**
         * Displays the message
         */
        public static void showMessage(final Activity activity, final String message, final int duration) {
            // A null activity drops the message silently. runOnUiThread lets this be called from
            // any thread.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, duration).show();
                    }
                });
            }
        }

        /**
         * Displays the message
         */
        public static void showMessage(Activity activity, CharSequence message, int duration) {
            // String concatenation turns a null message into the text "null" and drops any
            // styling.
            showMessage(activity, "" + message, duration);
        }

        /**
         * Displays the message
         */
        public static void showMessageFromNonActivity(final Context context, final String message, final int duration) {
            // Always posted to the main looper, so the toast appears later even when called on the
            // main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }

        /**
         * Gets the keyguard lock
         *
         * @return The keyguard lock
         */
        public static KeyguardManager.KeyguardLock getKeyguardLocker() {
            return CallsManager.getInstance().getKeyguardLocker();
        }

        /**
         * Gets the keyguard manager
         *
         * @return The keyguard manager
         */
        public static KeyguardManager getKeyguardManager() {
            return CallsManager.getInstance().getKeyguardManager();
        }

        /**
         * Realizes subscription for callsManager
         *
         * @param callsManagerCallback ICallsManagerCallback
         */
        public static void subscribeCallsManagerChanges(ICallsManagerCallback callsManagerCallback) {
            CallsManager.getInstance().subscribeCallsManagerChanges(callsManagerCallback);
        }

        /**
         * Realizes unsubscribtion for ICallsManagerCallback
         */
        public static void unsubscribeCallsManagerChanges(ICallsManagerCallback callsManagerCallback) {
            CallsManager.getInstance().unsubscribeCallsManagerChanges(callsManagerCallback);
        }

        /**
         * Realizes subscription for IConferenceCallsManagerCallback
         *
         * @param conferenceCallsManagerCallback IConferenceCallsManagerCallback
         */
        public static void subscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback conferenceCallsManagerCallback) {
            CallsManager.getInstance().subscribeConferenceCallsManagerChanges(conferenceCallsManagerCallback);
        }

        /**
         * Realizes unsubscribtion for IConferenceCallsManagerCallback
         */
        public static void unsubscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback conferenceCallsManagerCallback) {
            CallsManager.getInstance().unsubscribeConferenceCallsManagerChanges(conferenceCallsManagerCallback);
        }

        /**
         * Realizes subscription for ICallsManagerStateEventVoipCallback
         */
        public static void subscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback callsManagerStateEventCallback) {
            CallsManager.getInstance().subscribeCallStateEventVoip(callsManagerStateEventCallback);
        }

        /**
         * Realizes unsubscribtion for ICallsManagerStateEventVoipCallback
         */
        public static void unsubscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback callsManagerStateEventCallback) {
            CallsManager.getInstance().unsubscribeCallStateEventVoip(callsManagerStateEventCallback);
        }

        /**
         * Realizes subscription for ICallsManagerStateEventCSCallback
         */
        public static void subscribeCallStateEventCS(ICallsManagerStateEventCSCallback callsManagerStateEventCallback) {
            CallsManager.getInstance().subscribeCallStateEventCS(callsManagerStateEventCallback);
        }

        /**
         * Realizes unsubscribtion for ICallsManagerStateEventCSCallback
         */
        public static void unsubscribeCallStateEventCS(ICallsManagerStateEventCSCallback callsManagerStateEventCallback) {
            CallsManager.getInstance().unsubscribeCallStateEventCS(callsManagerStateEventCallback);
        }

        /**
         * Get the list of possible call responses
         */
        public static List<String> getCallResponses() {
            return CallsManager.getInstance().getCallResponses();
        }

        /**
         * Dials a dtmf key
         *
         * @param callUri   The call Uri
         * @param dialedKey The dialed key
         */
        public static void dialDTMF(final URI callUri, final String dialedKey) {
            // A null URI or empty key sends nothing and logs nothing. The result is only logged.
            if (callUri != null && !TextUtils.isEmpty(dialedKey)) {
                CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(boolean result) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "dial dtmf: " + dialedKey + " to: " + callUri + " success: " + result);
                    }
                };

                CallAPI.dialDTMF(callback, callUri, dialedKey);
            }
        }

        /**
         * Sends the test sound dtmfs
         *
         * @param callUri The call Uri
         */
        public static synchronized void sendDTMFTestSound(final URI callUri) {
            // When sending is not allowed, the call returns without logging.
            if (Preferences.allowSendDTMFS()) {
                if (callUri != null) {
                    // Sequence format is "initialPause;code;delay;code;...", with pauses and
                    // delays in milliseconds. The value must split into at least two parts, or the
                    // background task only logs "invalid dtmfs" and dials nothing.
                    final String dtmfsCode = ModuleManager.getInstance().getStringArgument(CALLS_TAB, "calls_test_sound_dtmfs");

                    if (!TextUtils.isEmpty(dtmfsCode)) {
                        // The pauses run on the AsyncTask thread so the caller's thread is never
                        // blocked. The method lock covers only the checks and scheduling, not the
                        // dialing.
                        new AsyncTask<Void, Void, Void>() {
                            @SuppressWarnings("ResultOfMethodCallIgnored")
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // split dtmfs
                                    final String[] dtmfs = dtmfsCode.split(";");

                                    // check if is valid dtmfs
                                    if (dtmfs != null && dtmfs.length > 1) {
                                        // initialize allow value to false
                                        Preferences.setAllowSendDTMFS(false);

                                        // initialize dtmfs pause
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start dialing dtmfs, wait initial pause: " + dtmfs[0]);
                                        // The allow flag was cleared just before this pause, so
                                        // the sequence plays at most once per
                                        // setAllowSendDTMFS(true). A value like "2000" with a
                                        // single part never reaches this point and leaves the flag
                                        // set.
                                        Thread.sleep(Integer.valueOf(dtmfs[0]));

                                        // dial dtmfs with delay
                                        for (int i = 1; i < dtmfs.length; i++) {
                                            // dial dtmfs
                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Send dtmf code: " + dtmfs[i] + " to URI: " + callUri);

                                            // check if call is present
                                            if (StateUtils.isOnCall()) {
                                                /*
                                                Dial current dtmf
                                                Create the dial dmtf callback
                                                */
                                                final String dtmf = dtmfs[i];
                                                CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
                                                    @Override
                                                    public void onCallAction(boolean result) {
                                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "dial test call dtmf: " + dtmf + " to: " + callUri + " success: " + result);
                                                    }
                                                };

                                                // Each code is sent with its own callback, so the
                                                // log line names the code it reports on.
                                                CallAPI.dialDTMF(callback, callUri, dtmf, false);

                                                // check if is the end of the dtmfs
                                                if (++i < dtmfs.length) {
                                                    // sleep for the next dial
                                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Sleep dtmf dial time: " + dtmfs[i]);
                                                    // The ++i moves the index from the code just dialled
                                                    // to the delay after it, and the loop's own i++ then
                                                    // moves to the next code. So the string is read as
                                                    // "initialPause;code;delay;code;delay;...". For
                                                    // example, "2000;1;500;2" waits 2000 ms, dials "1",
                                                    // waits 500 ms and dials "2". A trailing delay with
                                                    // no code after it is slept and then the loop ends.
                                                    Thread.sleep(Integer.valueOf(dtmfs[i]));
                                                }
                                            } else {
                                                // if not on call, stop dtmfs...
                                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "call terminated, returning from dtmfs...");
                                                // Once neither a CS nor a VoIP call is active, the
                                                // remaining codes are dropped. The allow flag stays
                                                // false.
                                                break;
                                            }
                                        }
                                    } else {
                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "invalid dtmfs...");
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupted sleep abandons the remaining codes. The allow
                                    // flag stays false because it was cleared before the first
                                    // sleep.
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error dialing dtmfs to test call: " + e.getMessage());
                                }
                                return null;
                            }
                        }.execute();
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error sending test sound dtmfs... NULL/Empty dtmfs...");
                    }
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error sending test sound dtmfs... NULL URI");
                }
            }
        }
    }

    static public class AudioUtils {
        /**
         * Set speaker enabled disabled or not
         *
         * @param enable true if to turn speaker on and false to turn it off.
         * @return will return if the speaker is on, after your call to toggle.<br>
         * This will be wrong if you are not on a call and the audio mode is normal.
         */
        public static boolean setSpeakerphoneOn(boolean enable) {
            // The state is read back afterwards instead of trusting enable. AudioManager errors
            // are only logged.
            try {
                AudioManager audioManager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(enable);
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not get AudioManager: " + e.getMessage());
            }

            return isSpeakerphoneOn();
        }

        /**
         * Get if the speaker is on or not.
         *
         * @return true if speaker is on else false.
         */
        public static boolean isSpeakerphoneOn() {
            try {
                AudioManager audioManager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    return audioManager.isSpeakerphoneOn();
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not get AudioManager: " + e.getMessage());
            }

            // Reports off when AudioManager is missing or throws.
            return false;
        }

        /**
         * Gets if the call is muted or not
         *
         * @param callUri The call Uri
         * @return True if call is muted, false otherwise
         */
        public static boolean isMuted(URI callUri) {
            // Muted means a mic volume of exactly 0. Any other level counts as unmuted.
            return CallAPI.getMicVolume(callUri) == 0;
        }

        /**
         * Gets if the conference call is muted or not
         *
         * @param callUri The call Uri
         * @return True if call is muted, false otherwise
         */
        public static boolean isConferenceCallMuted(URI callUri) {
            return ConferenceCallAPI.getConferenceCallMicVolume(callUri) == 0;
        }

        /**
         * Mutes or unmutes the call
         *
         * @param callUri The call Uri
         * @return True if call was muted, false if call was unmuted
         */
        public static boolean toggleMute(final URI callUri, final Runnable onResult) {
            // The returned value is the intended new state, decided before the volume request
            // completes. onResult runs from the CallAPI callback and must be non-null.
            boolean isMuted;

            if (isMuted(callUri)) {
                isMuted = false;

                CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(boolean result) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set mic volume to uri: " + callUri + " result: " + result);
                        onResult.run();
                    }
                };

                // Unmuting always restores full volume, not any earlier level.
                CallAPI.setMicVolume(callback, callUri, MAX_MICROPHONE_VOLUME);
            } else {
                isMuted = true;

                CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(boolean result) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "set mic volume to uri: " + callUri + " result: " + result);
                        onResult.run();
                    }
                };

                CallAPI.setMicVolume(callback, callUri, 0);
            }

            return isMuted;
        }

        /**
         * Mutes or unmutes the conference call
         *
         * @param callUri The call Uri
         * @return True if conference call was muted, false if conference call was unmuted
         */
        public static boolean toggleConferenceMute(URI callUri) {
            // Unlike toggleMute, the conference volume is set without a callback and the result is
            // not confirmed.
            boolean isMuted = false;

            if (isConferenceCallMuted(callUri)) {
                isMuted = false;
                ConferenceCallAPI.setConferenceCallMicVolume(callUri, MAX_MICROPHONE_VOLUME);
            } else {
                isMuted = true;
                ConferenceCallAPI.setConferenceCallMicVolume(callUri, 0);
            }

            return isMuted;
        }

        /**
         * Toggle the speakerphone on and off.
         *
         * @return true if speaker is now on.
         */
        public static boolean toggleSpeakerphone() {
            boolean enabled = false;
            try {
                AudioManager audioManager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                // audioManager is not null-checked here. A failure is caught below and reports
                // false. The result comes from reading the state back in setSpeakerphoneOn.
                enabled = audioManager.isSpeakerphoneOn() ? setSpeakerphoneOn(false) : setSpeakerphoneOn(true);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not get AudioManager: " + e.getMessage());
            }

            return enabled;
        }
    }

    static public class StateUtils {

        /**
         * Gets the VoIP call state
         *
         * @return The VoIP call state
         */
        public static boolean isOnVoipCall() {
            return CallsManager.getInstance().isOnVoipCall();
        }

        /**
         * Gets if there is an onging call(Voip or CS)
         *
         * @return True if there is a call, false otherwise
         */
        public static boolean isOnCall() {
            // True when either a CS or a VoIP call is active.
            return CallsManager.getInstance().isOnCsCall() || CallsManager.getInstance().isOnVoipCall();
        }

        /**
         * Rejects an incoming call
         *
         * @param callUri The call Uri
         */
        public static void rejectCall(final URI callUri) {
            // A null URI is ignored. The result is only logged, so a failed reject is not reported
            // to the caller.
            if (callUri != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Rejecting call from " + callUri);

                CallAPI.CallActionCallback callback = new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(boolean result) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "reject call: " + callUri + " result: " + result);
                    }
                };

                CallAPI.rejectCall(callback, callUri);
            }
        }

        /**
         * Answers an incoming call
         *
         * @param callUri   The call Uri
         * @param type      call type voip,voice, videocall , ...
         * @param direction of reference to 1 to 1 conference call
         */
        public static void answerCall(URI callUri, CallType type, WmcCall.Direction direction) {
            // A null URI is ignored without logging.
            if (callUri != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Answering call from " + callUri);
                CallsManager.getInstance().answerCall(callUri, type, direction);
            }
        }

        /**
         * Answers an incoming call
         *
         * @param callUri        The call Uri
         * @param callType       call type voip,voice, videocall , ...
         * @param direction      of reference to 1 to 1 conference call
         * @param answerWithHold allows to specify if the call should be answered with a hold operation on a 1 to 1 mode
         */
        public static void answerCall(URI callUri, CallType callType, WmcCall.Direction direction, boolean answerWithHold) {
            // A null URI is ignored without logging.
            if (callUri != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Answering call from " + callUri + " answerWithHold: " + answerWithHold);
                CallsManager.getInstance().answerCall(callUri, callType, direction, answerWithHold);
            }
        }

        /**
         * Transfer an incoming call
         *
         * @param callURI The call Uri to transfer
         */
        public static void transferCall(CallAPI.TransferCallCallback callback, URI callURI, URI mURINumber, boolean isTransferAssisted) {
            // Both URIs are required. Otherwise only an error is logged and the callback is never
            // invoked.
            if (callURI != null && mURINumber != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "request transfer call: " + callURI + " to: " + mURINumber);

                CallsManager.getInstance().transferCall(callback, callURI, mURINumber, isTransferAssisted);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "ERROR call: " + callURI + " number: " + mURINumber);
            }
        }

        /**
         * Terminates a call
         *
         * @param callUri The call Uri
         */
        public static void terminateCall(URI callUri) {
            // A null URI is ignored without logging.
            if (callUri != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Terminating call from " + callUri);
                CallsManager.getInstance().terminateCall(callUri);
            }
        }

        /**
         * Terminates a conference
         *
         * @param conferenceCallUri Conference Call Uri
         */
        public static void terminateConferenceCall(URI conferenceCallUri) {
            // A null URI is ignored without logging.
            if (conferenceCallUri != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Terminating conference from " + conferenceCallUri);
                CallsManager.getInstance().terminateConferenceCall(conferenceCallUri);
            }
        }

        /**
         * Unhold the call received and holds all other on going calls
         *
         * @param callback Voip call callback
         * @param callUri  Call Uri
         */
        public static void unholdCall(CallAPI.CallActionCallback callback, URI callUri) {

            // Every other ongoing call is put on hold before the unhold is requested. The same
            // callback is passed to each hold request and to the unhold. The map's key set is
            // weakly consistent, so calls added or removed during the loop do not throw.
            if (callUri != null) {
                // hold all ongoing calls
                ConcurrentHashMap<URI, WmcCall> map = CallsManager.getInstance().getOngoingCalls();
                for (URI callHoldUri : map.keySet()) {
                    if (!callHoldUri.equals(callUri)) {
                        CallAPI.holdCall(callback, callHoldUri);
                    }
                }

                // unhold the call received
                CallAPI.unholdCall(callback, callUri);
            }
        }

        /**
         * Holds a call
         *
         * @param callback Voip call callback
         * @param callUri  Call Uri
         */
        public static void holdCall(CallAPI.CallActionCallback callback, URI callUri) {
            // A null URI is ignored.
            if (callUri != null) {
                CallAPI.holdCall(callback, callUri);
            }
        }

        /**
         * Hold a Conference Call
         */
        public static void holdConferenceCall(URI conferenceCallURI, ConferenceCallAPI.ConferenceCallActionCallback callback) {
            // Unlike the one-to-one holdCall, no null check is made on the URI.
            ConferenceCallAPI.holdConferenceCall(conferenceCallURI, callback);
        }

        /**
         * Unhold a Conference Call
         */
        public static void unholdConferenceCall(URI conferenceCallURI, ConferenceCallAPI.ConferenceCallActionCallback callback) {
            ConferenceCallAPI.unholdConferenceCall(conferenceCallURI, callback);
        }

        /**
         * Show SRVCC dialog when active call is disconnected if not present
         */
        @SuppressLint("NewApi")
        public static void showNetworkLostDialog(final FragmentActivity activity,
                                                 final URI currentActiveCallURI,
                                                 final CallType callType) {
            // activity must be non-null, because its strings are read while the dialog is built.
            // The dialog offers three choices: retry the call, retry as a CS call, or give up.
            // Each choice finishes the activity.
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Network connection lost")
                    .title(activity.getString(R.string.call_network_connection_lost))
                    .icon(-1);

            builder.addItem(activity.getString(R.string.call_network_connection_lost_yes), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(@NonNull DialogFragment dialog) {
                    // dismiss dialog
                    DialogManager.dismissDialog(dialog);

                    // finish current activity
                    if (activity != null) {
                        // The activity is finished first, and the call is then placed again with
                        // the same URI and call type.
                        activity.finish();

                        // call if active call is present
                        CallsManager.getInstance().makeCall(currentActiveCallURI, activity, callType);
                    }
                }
            });

            builder.addItem(activity.getString(R.string.call_network_connection_lost_yes_gsm), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(@NonNull DialogFragment dialog) {

                    // dismiss dialog
                    DialogManager.dismissDialog(dialog);

                    // finish current activity
                    if (activity != null) {
                        // Falls back to a CS call on the username part of the URI, so
                        // currentActiveCallURI must be non-null.
                        activity.finish();

                        // call if active call is present
                        activity.startActivity(IntentCreator.Calls.startCsCall(currentActiveCallURI.getUsername()));
                    }
                }
            });

            builder.addItem(activity.getString(R.string.call_network_connection_lost_no), "", -1, new ICustomDialogAction() {
                @Override
                public void onSelection(@NonNull DialogFragment dialog) {
                    // dismiss dialog
                    DialogManager.dismissDialog(dialog);

                    // finish current activity
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

            DialogManager.createDialog(builder.build());
        }

        /**
         * Gets a WmcCall by Uri
         *
         * @param callUri The call Uri
         * @return The found WmcCall or null when not found
         */
        public static WmcCall getWmcCallByUri(final URI callUri, final CallsManagerImpl.CallOperationType callOperationType) {
            return CallsManager.getInstance().getWmcCallByUri(callUri, callOperationType);
        }


        /**
         * Retrieves the state of the call
         *
         * @param callURI the call uri object
         * @return Call.State the call state
         */
        public static Call.State getCallState(final URI callURI, final CallsManagerImpl.CallOperationType callOperationType) {
            return CallsManager.getInstance().getCallState(callURI, callOperationType);
        }

        /**
         * Checks if the given WMC call is of type disconnected
         *
         * @param callUri The call uri
         * @return true if the given wmcCall isn't null and is of type disconnected, false otherwise
         */
        public static boolean wasCallDisconnected(URI callUri, CallsManagerImpl.CallOperationType callOperationType) {
            return CallsManager.getInstance().wasCallDisconnected(callUri, callOperationType);
        }

        /**
         * Checks if the the new state received, can processed
         *
         * @param currentState Current Call State
         * @param nextState    Next Call State
         * @param stateReason  Next Call State Reason
         * @return True if the state transition is valid
         */
        public static boolean isNextStateAllowed(Call.State currentState, Call.State nextState, Call.StateReason stateReason) {
            // Only VALID passes. DUPLICATED and INVALID are both reported as false, so callers
            // that must tell them apart use processNextStateAllowed.
            boolean isValid = true;

            switch (processNextStateAllowed(currentState, nextState, stateReason)) {
                case DUPLICATED:
                case INVALID:
                    isValid = false;
                    break;
            }

            return isValid;
        }

        /**
         * Checks if the the new state received, can processed
         *
         * @param currentState Current Call State
         * @param nextState    Next Call State
         * @param stateReason  Next Call State Reason
         * @return The result of the state transition check
         */
        public static NextStateAllowed processNextStateAllowed(Call.State currentState, Call.State nextState, Call.StateReason stateReason) {
            // INVALID is the default for any current/next pair not matched below. currentState and
            // nextState must be non-null, because switching on a null enum throws
            // NullPointerException. stateReason is read only for CONNECTED to CONNECTING.
            NextStateAllowed isValid = NextStateAllowed.INVALID;

            switch (currentState) {
                // From NULL every next state except NULL itself is accepted.
                case STATE_NULL: {
                    switch (nextState) {
                        case STATE_NULL: {
                            isValid = NextStateAllowed.DUPLICATED;
                            break;
                        }
                        case STATE_DISCONNECTED:
                        case STATE_CALLING:
                        case STATE_CONNECTING:
                        case STATE_CONNECTED:
                        case STATE_RINGING:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                    }
                    break;
                }
                // A repeated CALLING is VALID, not DUPLICATED, so it is processed again. Moving
                // back to NULL or UNKNOWN is rejected.
                case STATE_CALLING: {
                    switch (nextState) {
                        case STATE_CALLING:
                        case STATE_CONNECTING:
                        case STATE_CONNECTED:
                        case STATE_DISCONNECTED:
                        case STATE_RINGING: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                        case STATE_NULL:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                    }
                    break;
                }
                // CONNECTING may only move on to CONNECTED or DISCONNECTED. A repeated CONNECTING
                // is reported as DUPLICATED.
                case STATE_CONNECTING: {
                    switch (nextState) {
                        case STATE_CONNECTING: {
                            isValid = NextStateAllowed.DUPLICATED;
                            break;
                        }
                        case STATE_CALLING:
                        case STATE_NULL:
                        case STATE_RINGING:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                        case STATE_CONNECTED:
                        case STATE_DISCONNECTED: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                    }
                    break;
                }
                // A repeated CONNECTED is VALID, so each one is processed.
                case STATE_CONNECTED: {
                    switch (nextState) {
                        case STATE_CALLING: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                        case STATE_DISCONNECTED:
                        case STATE_CONNECTED: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                        case STATE_CONNECTING: {
                            // A connected call may only go back to CONNECTING while it is being
                            // transferred. Any other reason rejects the step.
                            switch (stateReason) {
                                case REASON_CONNECTING_TRANSFERRING:
                                    isValid = NextStateAllowed.VALID;
                                    break;
                                default:
                                    isValid = NextStateAllowed.INVALID;
                            }
                            break;
                        }
                        case STATE_NULL:
                        case STATE_RINGING:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                    }
                    break;
                }
                // RINGING may repeat, and every repeat is treated as VALID.
                case STATE_RINGING: {
                    switch (nextState) {
                        case STATE_CALLING:
                        case STATE_NULL:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                        case STATE_RINGING:
                        case STATE_CONNECTED:
                        case STATE_DISCONNECTED:
                        case STATE_CONNECTING: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                    }
                    break;
                }
                // DISCONNECTED is terminal. Every other next state is INVALID and a repeat is
                // DUPLICATED.
                case STATE_DISCONNECTED: {
                    switch (nextState) {
                        case STATE_RINGING:
                        case STATE_CONNECTED:
                        case STATE_CONNECTING:
                        case STATE_CALLING:
                        case STATE_NULL:
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.INVALID;
                            break;
                        }
                        case STATE_DISCONNECTED: {
                            isValid = NextStateAllowed.DUPLICATED;
                            break;
                        }
                    }
                    break;
                }
                // From UNKNOWN any other state is accepted.
                case STATE_UNKNOWN: {
                    switch (nextState) {
                        case STATE_RINGING:
                        case STATE_CONNECTED:
                        case STATE_DISCONNECTED:
                        case STATE_CONNECTING:
                        case STATE_CALLING:
                        case STATE_NULL: {
                            isValid = NextStateAllowed.VALID;
                            break;
                        }
                        case STATE_UNKNOWN: {
                            isValid = NextStateAllowed.DUPLICATED;
                            break;
                        }
                    }
                    break;
                }
            }

            return isValid;
        }

        public static void cancelVoipNotifications() {
            CallsManager.getInstance().cancelVoipNotifications();
        }

    }

    static public class CsCalls {

        /**
         * Gets the current CS call
         *
         * @return The CS call, null if there is no call
         */
        public static URI getCurrentActiveCsCallUri() {
            // May return null when no CS call is active.
            return CallsManager.getInstance().getCurrentActiveCsCallUri();
        }

        /**
         * Gets if there is a CS call
         *
         * @return True if there is a call, false otherwise
         */
        public static boolean isOnCsCall() {
            return CallsManager.getInstance().isOnCsCall();
        }
    }

    public static class ContactsUtils {

        /**
         * Retrieves the formatted contact name (first and last name in bold, first and last name in bold & italic,..)
         *
         * @param number the phone number to retrieve the first and last name
         * @return Spannable the contact name spannable object
         */
        public static Spanned getFormattedContactName(URI number) {
            // initialize string array
            String[] nameArray = com.calmetra.wmc.utils.ContactUtils.getSegmentedContactName(number);
            // format the contact name
            return formatContactName(nameArray[0], nameArray[1], number);
        }

        /**
         * Formats the contact name according to the provided segments and number/alias
         *
         * @param firstName the contact first name
         * @param lastName  the contact last name
         * @param number    number/alias
         * @return Spannable the spannable string object
         */
        private static Spanned formatContactName(String firstName, String lastName, URI number) {
            // If the first name equals the URI's alias, it is shown in bold italic and the last
            // name is left out. Otherwise the first name is bold and the last name follows in
            // plain text. For example, "Ana", "Silva" gives "<b>Ana</b> Silva". number must be
            // non-null whenever firstName is non-empty.
            String builder = "<b>";

            // check if is fetched name by a registered number
            if (!TextUtils.isEmpty(firstName) && firstName.equals(number.getAlias())) {
                // append first name
                builder += "<i>" + firstName + "</i></b> ";
            } else {
                // append first name
                if (!TextUtils.isEmpty(firstName)) {
                    builder += firstName + "</b> ";
                }

                // append last name
                if (!TextUtils.isEmpty(lastName)) builder += lastName;
            }

            // create the spannable object
            return Html.fromHtml(builder);
        }

        /**
         * Gets the filtered contact profile actions.<br>This filtered can be
         * done by service and number type
         *
         * @param capabilities The contact capabilities
         * @param service      The contact profile action service
         * @return The filtered actions
         */
        public static ContactProfileAction getContactProfileAction(CapabilitiesController capabilities, CapabilityService service) {
            // These defaults stand when no call type case matches: unavailable, icon -1 and no
            // numbers. The summary text below follows state.isAvailable().
            CapabilityState state = CapabilityState.UNAVAILABLE;
            List<PhoneNumber> numbers = new ArrayList<>();
            int icon = -1;
            String description;

            // check if there is call capabilities
            switch (CapabilitiesAndActions.getAvailableCallType(capabilities.getNumbers())) {
                case CALLTYPE_VOICE:
                case CALLTYPE_VIDEO:
                case CALLTYPE_VOICE_AND_VIDEO:
                case CALLTYPE_CS_CALL: {
                    state = CapabilityState.AVAILABLE;
                    icon = service.getSelectorIcon();

                    // Only numbers that also appear in the RCS list are kept. They are gathered
                    // first from the requested service and then from voice breakout. The contains
                    // check drops repeats and keeps first-seen order.
                    List<PhoneNumber> numbersRCS = capabilities.getNumbersWithRCS();

                    // get call numbers
                    for (CapabilityService capabilityService : new CapabilityService[]{
                            service, CapabilityService.IP_VOICE_CALL_BREAKOUT}) {
                        List<PhoneNumber> callNumbers = capabilities.getNumberWithService(capabilityService);

                        if (callNumbers != null && !callNumbers.isEmpty()) {
                            for (PhoneNumber number : callNumbers) {
                                if (!numbers.contains(number)) {
                                    if (numbersRCS.contains(number)) {
                                        // add contact number
                                        numbers.add(number);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Breakout numbers are added as returned, with no RCS filter and no
                // de-duplication.
                case CALLTYPE_VOICE_BREAKOUT: {
                    state = CapabilityState.BREAKOUT;
                    icon = CapabilityService.IP_VOICE_CALL_BREAKOUT.getSelectorIcon();

                    // get call numbers
                    List<PhoneNumber> callNumbers = capabilities.getNumberWithService(CapabilityService.IP_VOICE_CALL_BREAKOUT);

                    if (callNumbers != null && !callNumbers.isEmpty()) {
                        numbers.addAll(callNumbers);
                    }
                    break;
                }
                // Numbers are still listed for an unavailable service, so the action can show them
                // with an unavailable state.
                case CALLTYPE_INACTIVE:
                case CALLTYPE_DISABLED: {
                    state = CapabilityState.UNAVAILABLE;
                    icon = service.getSelectorIcon();

                    // get call numbers
                    List<PhoneNumber> callNumbers = capabilities.getNumberWithService(service);

                    if (callNumbers != null && !callNumbers.isEmpty()) {
                        numbers.addAll(callNumbers);
                    }
                    break;
                }
            }

            // get the summary text
            description = service.getSummaryText(state.isAvailable());

            return new ContactProfileAction(service, icon, description, state, numbers);
        }

        /**
         * Sets the contact picture in the image view, or the default picture if there is no contact
         *
         * @param activity           The activity
         * @param contact            The contact to retrieve the picture
         * @param contactPictureHolder Contact picture holder view
         */
        public static void loadContactPhoto(Activity activity, Contact contact, ImageView contactPictureHolder) {
            // Running out of memory while decoding the photo falls back to the default picture
            // instead of failing.
            if (contact != null) {
                try {
                    com.calmetra.wmc.utils.ContactUtils.loadContactPhoto(activity, contact.getId(), contactPictureHolder);
                } catch (OutOfMemoryError e) {
                    com.calmetra.wmc.utils.ContactUtils.loadVolatilePhoto(contactPictureHolder);
                }
            } else {
                com.calmetra.wmc.utils.ContactUtils.loadVolatilePhoto(contactPictureHolder);
            }
        }
    }

    public static class ChatUtils {

        /**
         * Start the call from chat
         *
         * @param callType    The type of call
         * @param contact     The contact Uri
         * @param parent      The parent activity
         * @param mView       Current view
         * @param callTypeSec In case of call type, a specific type is provided
         */
        public static void startCallFromChat(CallTypeWrapper callType, URI contact, FragmentActivity parent, FileTransferControllerCallback mView, CallTypeWrapper callTypeSec) {
            // On tablets the secondary type picks voice or video out of a voice-and-video
            // capability, so no chooser dialog opens. Voice breakout with a video secondary type
            // starts nothing. On phones the secondary type is ignored. mView must be non-null.
            if (ControlManager.getInstance().isTablet()) {
                if (callType == CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO && callTypeSec == CallTypeWrapper.CALLTYPE_VOICE) {
                    startCallFromChat(CallTypeWrapper.CALLTYPE_VOICE, contact, parent, (int) mView.getSeparatorPosition());
                } else if (callType == CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO && callTypeSec == CallTypeWrapper.CALLTYPE_VIDEO) {
                    startCallFromChat(CallTypeWrapper.CALLTYPE_VIDEO, contact, parent, (int) mView.getSeparatorPosition());
                } else if (callType != CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT || callTypeSec != CallTypeWrapper.CALLTYPE_VIDEO) {
                    startCallFromChat(callType, contact, parent, (int) mView.getSeparatorPosition());
                }
            } else {
                startCallFromChat(callType, contact, parent, (int) mView.getSeparatorPosition());
            }
        }

        /**
         * Start the call from chat
         *
         * @param callType The type of call
         * @param contact  The contact Uri
         * @param parent   The parent activity
         */
        public static void startCallFromChat(CallTypeWrapper callType, URI contact, FragmentActivity parent, int topOffset) {
            // emergency numbers are called through a CS call
            if (PhoneNumberUtils.isEmergencyNumber(contact.getUsername())) {
                parent.startActivity(IntentCreator.Calls.startCsCall(contact.getUsername()));
            } else {
                // check call type
                switch (callType) {
                    // CS_CALL, INACTIVE and DISABLED start nothing here. Emergency numbers were
                    // already sent to a CS call above, whatever callType says. contact must be
                    // non-null.
                    case CALLTYPE_VOICE:
                    case CALLTYPE_VIDEO:
                    case CALLTYPE_VOICE_BREAKOUT:
                        // start new call
                        CapabilitiesAndActions.startNewCall(contact, parent, CallTypeWrapper.getNetworkCallType(callType));
                        break;
                    case CALLTYPE_VOICE_AND_VIDEO:
                        // show call dialog
                        showCallDialogFromChat(contact, parent, topOffset);
                        break;
                }
            }
        }

        /**
         * Shows the call dialog for chat
         *
         * @param contact The contact Uri
         * @param parent  The parent activity
         */
        private static void showCallDialogFromChat(final URI contact, final FragmentActivity parent, int topOffset) {
            if (parent != null) {
                final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SHARE, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Call from chat")
                        .title(parent.getString(R.string.call_dialog_title_long_action))
                        .setDialogFitWidth(true)
                        .setDialogOnBotton(true)
                        .setCancelAction(new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogCallIcon));

                // Each item is added only when its service is configured. With neither service
                // configured, the dialog has no items.
                if (ConfigurationCache.INSTANCE.isVOIPAvailable()) {
                    builder.addItem(CapabilityService.IP_VOICE_CALL.getSummaryText(true), new ICustomSortedAction() {
                        @Override
                        public int getOrder() {
                            return 6;
                        }

                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            // dismiss the dialog
                            DialogManager.dismissDialog(dialog);

                            // start call
                            if (contact != null) {
                                CapabilitiesAndActions.startNewCall(contact, parent, CallType.CALLTYPE_VOICE);
                            }
                        }
                    });
                }

                if (ConfigurationCache.INSTANCE.isVideoOIPAvailable()) {
                    builder.addItem(CapabilityService.IP_VIDEO_CALL.getSummaryText(true), new ICustomSortedAction() {
                        @Override
                        public int getOrder() {
                            return 3;
                        }

                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            // dismiss the dialog
                            DialogManager.dismissDialog(dialog);

                            // start call
                            if (contact != null) {
                                CapabilitiesAndActions.startNewCall(contact, parent, CallType.CALLTYPE_VIDEO);
                            }
                        }
                    });
                }

                // only for Tablet
                if (ControlManager.getInstance().isTablet()) {
                    // The tablet layout replaces the settings made above. The dialog is anchored
                    // on the right at topOffset, with no title and no cancel action.
                    builder.setOffsetTop(topOffset)
                            .setDialogFitWidth(false)
                            .setDialogOnBotton(false)
                            .setDialogOnRight(true)
                            .title(null)
                            .setCancelAction(null)
                            .setWidth(parent.getResources().getDimension(R.dimen.onenet_white_share_dialog_width))
                            .fadingScreenOff(true)
                            .setDialogOnTop(true);
                }

                DialogManager.createDialog(builder.build());
            }
        }

        /**
         * Shows the call dialog from call log
         *
         * @param entryCall       The call entry
         * @param position        The list view position of the entry
         * @param parent          The parent activity
         * @param fragment        Current Fragment clicked
         * @param listenerAdapter Callback adapter
         */
        public static void showCallDialogFromLog(final RecentEntryCall entryCall,
                                                 final int position,
                                                 final Activity parent,
                                                 final Fragment fragment,
                                                 final CallsLogFragment listenerAdapter) {
            // Call items depend on configured services. Editing the number and deleting the entry
            // are always offered.
            if (parent != null) {
                // create a custom dialog object
                DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Call from chat")
                        .title(parent.getString(R.string.call_dialog_title_long_action))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogCallIcon));

                if (ConfigurationCache.INSTANCE.isVOIPAvailable()) {
                    builder.addItem(CapabilityService.IP_VOICE_CALL.getSummaryText(true), new ICustomSortedAction() {
                        @Override
                        public int getOrder() {
                            return 6;
                        }

                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            // dismiss the dialog
                            DialogManager.dismissDialog(dialog);

                            // start call if there is a peer
                            if (null != entryCall.getPeer()) {
                                CapabilitiesAndActions.startNewCall(entryCall.getPeer(), parent, CallType.CALLTYPE_VOICE);
                            }
                        }
                    });
                }


                if (ConfigurationCache.INSTANCE.isVideoOIPAvailable()) {
                    builder.addItem(CapabilityService.IP_VIDEO_CALL.getSummaryText(true), new ICustomSortedAction() {
                        @Override
                        public int getOrder() {
                            return 3;
                        }

                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            // dismiss the dialog
                            DialogManager.dismissDialog(dialog);

                            // start call if there is a peer
                            if (null != entryCall.getPeer()) {
                                CapabilitiesAndActions.startNewCall(entryCall.getPeer(), parent, CallType.CALLTYPE_VIDEO);
                            }
                        }
                    });
                }

                // add edit number item, Dialer
                builder.addItem(parent.getString(R.string.call_edit_number_before_call), new ICustomSortedAction() {
                    @Override
                    public int getOrder() {
                        return 3;
                    }

                    @Override
                    public void onSelection(@NonNull DialogFragment dialog) {

                        // dismiss the dialog
                        DialogManager.dismissDialog(dialog);
                        // Switching to the dialer only works from a CallsPagerFragment and needs a
                        // peer. Otherwise the dialog just closes.
                        if (null != fragment && null != entryCall.getPeer() && fragment instanceof CallsPagerFragment) {
                            CallsPagerFragment callsPagerFragment = (CallsPagerFragment) fragment;
                            callsPagerFragment.switchToDialer(entryCall.getPeer().getUsername());
                        }
                    }
                });

                // add delete call entry item
                builder.addItem(parent.getString(R.string.chat_list_dialog_delete), new ICustomDialogAction() {
                    @Override
                    public void onSelection(@NonNull DialogFragment dialog) {
                        // dismiss the dialog
                        DialogManager.dismissDialog(dialog);

                        // create dialog
                        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("Delete group chat")
                                .title(parent.getString(R.string.recent_delete_warning_call_title))
                                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                                .message(parent.getString(R.string.recent_delete_warning_call_text))
                                .addButton(parent.getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(@NonNull DialogFragment dialog) {
                                        // delete the entry from log
                                        if (listenerAdapter != null) {
                                            // The entry is deleted only after the second
                                            // confirmation, using the position captured when the
                                            // menu was built. With no adapter, nothing is deleted
                                            // but the dialog still closes.
                                            listenerAdapter.deleteEntry(position, entryCall.getCallEntry());
                                        }

                                        // dismiss dialog
                                        DialogManager.dismissDialog(dialog);
                                    }
                                })
                                .addButton(parent.getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(@NonNull DialogFragment dialog) {
                                        // dismiss dialog
                                        DialogManager.dismissDialog(dialog);
                                    }
                                })
                                .build();
                        // The menu dialog was dismissed above, before this confirmation is
                        // created.
                        DialogManager.createDialog(params);
                    }
                });

                // create the dialog
                DialogManager.createDialog(builder.build());
            }
        }

        /**
         * Adds the call options to the chat option chooser dialog
         *
         * @param options      The list of options
         * @param contactUri   The contact Uri
         * @param type         The type of the call
         * @param parentActivity The parent activity
         */
        public static void addCallOptionsToDialog(List<ChatOptionChooserItem> options, final URI contactUri, CallTypeWrapper type,
                                                  final Activity parentActivity) {
            // CS_CALL and INACTIVE both offer a CS call. Voice breakout offers the IP voice item.
            // DISABLED and unknown types add nothing. The CS option uses parentActivity, which
            // must be non-null.
            switch (type) {
                case CALLTYPE_VOICE: {
                    options.add(new ChatOptionChooserItem(CapabilityService.IP_VOICE_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                CapabilitiesAndActions.startNewCall(contactUri, parentActivity, CallType.CALLTYPE_VOICE);
                            }
                        }
                    }));
                    break;
                }
                case CALLTYPE_VIDEO: {
                    options.add(new ChatOptionChooserItem(CapabilityService.IP_VIDEO_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                CapabilitiesAndActions.startNewCall(contactUri, parentActivity, CallType.CALLTYPE_VIDEO);
                            }
                        }
                    }));
                    break;
                }
                case CALLTYPE_VOICE_AND_VIDEO: {
                    options.add(new ChatOptionChooserItem(CapabilityService.IP_VOICE_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                CapabilitiesAndActions.startNewCall(contactUri, parentActivity, CallType.CALLTYPE_VOICE);
                            }
                        }
                    }));

                    options.add(new ChatOptionChooserItem(CapabilityService.IP_VIDEO_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                CapabilitiesAndActions.startNewCall(contactUri, parentActivity, CallType.CALLTYPE_VIDEO);
                            }
                        }
                    }));
                    break;
                }
                case CALLTYPE_CS_CALL:
                case CALLTYPE_INACTIVE: {
                    options.add(new ChatOptionChooserItem(CapabilityService.CS_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                parentActivity.startActivity(IntentCreator.Calls.startCsCall(contactUri.getUsername()));
                            }
                        }
                    }));
                    break;
                }
                case CALLTYPE_VOICE_BREAKOUT: {
                    options.add(new ChatOptionChooserItem(CapabilityService.IP_VOICE_CALL.getSummaryText(true), new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            if (contactUri != null) {
                                CapabilitiesAndActions.startNewCall(contactUri, parentActivity, CallType.CALLTYPE_VOICE);
                            }
                        }
                    }));
                    break;
                }
                case CALLTYPE_DISABLED:
                default:
                    break;
            }
        }

        /**
         * Marks the call with the given id as displayed
         * @param id the call id
         */
        public static void setCallDisplayed(int id) {
            CallAPI.setCallDisplayed(id);
        }
    }

    static public class CapabilitiesAndActions {

        /**
         * Prepares to start a new call
         *
         * @param msisdn             The contact number to call
         * @param parent             Parent activity
         * @param chosenCallType Desired call type to be done with contact
         */
        public static void startNewCall(final String msisdn, Activity parent, CallType chosenCallType) {
            // The String overloads wrap the number in a URI. Unless told otherwise, they open the
            // call activity.
            startNewCall(new URI(msisdn), parent, chosenCallType, true);
        }

        /**
         * Prepares to start a new call
         *
         * @param msisdn             The contact number to call
         * @param parent             Parent activity
         * @param chosenCallType Desired call type to be done with contact
         * @param openActivity       It allows from some context start a CS call without having any activity open
         */
        public static void startNewCall(final String msisdn, Activity parent, CallType chosenCallType, final boolean openActivity) {
            startNewCall(new URI(msisdn), parent, chosenCallType, openActivity);
        }

        /**
         * Prepares to start a new call.
         *
         * @param msisdn             The contact number to call
         * @param parent             Parent activity
         * @param chosenCallType Desired call type to be done with contact
         */
        public static void startNewCall(final URI msisdn, final Activity parent, CallType chosenCallType) {
            // Defaults openActivity to true.
            startNewCall(msisdn, parent, chosenCallType, true);
        }

        /**
         * Prepares to start a new call.
         *
         * @param msisdn             The contact number to call
         * @param parent             Parent activity
         * @param chosenCallType Desired call type to be done with contact
         * @param openActivity       It allows from some context start a CS call without having any activity open
         */
        public static void startNewCall(final URI msisdn, final Activity parent, final CallType chosenCallType, final boolean openActivity) {
            // emergency numbers are called through a CS call
            if (PhoneNumberUtils.isEmergencyNumber(msisdn.getUsername())) {
                // Emergency numbers skip validation and the blacklist check. Without a parent
                // activity, the CS call is started from the application context.
                if (parent != null) {
                    parent.startActivity(IntentCreator.Calls.startCsCall(msisdn.getUsername()));
                } else {
                    WmcApplication.getContext().startActivity(IntentCreator.Calls.startCsCallFromNonActivity(msisdn.getUsername()));
                }
            } else {
                // parent must be non-null from here on, because its strings are read for the
                // toast. Only the emergency branch accepts a null parent.
                if (!com.dortatra.wcl.PhoneNumberUtils.isValidNumber(msisdn.getUsername())) {
                    GeneralUtils.showMessageFromNonActivity(parent,
                            parent.getString(R.string.contacts_invalid_phone_number_action_cannot_be_started),
                            Toast.LENGTH_SHORT);
                    return;
                }

                // check if blocked service
                final boolean isBlocked = BlackListManager.getInstance().isBlocked(
                        msisdn,
                        CallTypeWrapper.getCapabilityService(chosenCallType));

                // The blacklist is checked per service, derived from the chosen call type, so the
                // same number can be blocked for one call type and not another.
                if (isBlocked) {
                    // present dialog explaining the user if he still wants to call
                    BlackListUtils.showBlockedServiceDialog(parent, msisdn, new Runnable() {
                        @Override
                        public void run() {
                            // the user still wants to call
                            startNewCall(msisdn, parent, chosenCallType);
                        }

                    });
                } else {
                    // make the call
                    CallsManager.getInstance().makeCall(msisdn, parent, chosenCallType, openActivity);
                }
            }
        }

        /**
         * Fetches the call capabilities of a contact and updates the UI
         *
         * @param uriNumber      The iterated contact number to check capabilities
         * @param callActions The callback to update UI on capability changes
         */
        public static void fetchVoiceCallCapabilities(final URI uriNumber, final CallType callType, final ICallsActionsCallback callActions) {

            // With the module flag on, a listener is registered as well, so callActions may be
            // updated twice: once below from cached capabilities and again on each later update.
            // With the flag off and nothing cached, callActions is never called.
            Capabilities rcsCaps = null;
            boolean waitForCaps = ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_TAB, "calls_wait_for_capabilities");

            if (waitForCaps) {
                // get rcsCaps from CapabilitiesManager
                rcsCaps = CapabilitiesManager.getInstance().retrieveCapabilities(uriNumber.getUsername(), true, new ISpecificCapabilitiesListener() {
                    @Override
                    public void onCapabilitiesUpdate(@NonNull Capabilities capabilities) {
                        // set the contact number capabilities icon
                        callActions.startCallCapabilitiesUpdate(getAvailableCallTypeVoice(capabilities), uriNumber, callType);
                    }
                });
            } else {
                // get rcsCaps from CapabilitiesManager
                rcsCaps = CapabilitiesManager.getInstance().retrieveCapabilities(uriNumber.getUsername(), false, null);
            }

            // check if the contact support last rcsCaps
            if (rcsCaps != null) {
                // set the contact number rcsCaps icon
                callActions.startCallCapabilitiesUpdate(getAvailableCallTypeVoice(rcsCaps), uriNumber, callType);
            }
        }

        /**
         * Fetches the call capabilities of a contact and updates the UI
         *
         * @param uriNumber      The iterated contact number to check capabilities
         * @param callActions The callback to update UI on capability changes
         */
        public static void fetchVideoCallCapabilities(final URI uriNumber, final CallType callType, final ICallsActionsCallback callActions) {

            // Same flow as the voice fetch. Callbacks here report the video call type.
            Capabilities rcsCaps = null;
            boolean waitForCaps = ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_TAB, "calls_wait_for_capabilities");

            if (waitForCaps) {
                // get rcsCaps from CapabilitiesManager
                rcsCaps = CapabilitiesManager.getInstance().retrieveCapabilities(uriNumber.getUsername(), true, new ISpecificCapabilitiesListener() {
                    @Override
                    public void onCapabilitiesUpdate(@NonNull Capabilities capabilities) {
                        // set the contact number capabilities icon
                        callActions.startCallCapabilitiesUpdate(getAvailableCallTypeVideo(capabilities), uriNumber, callType);
                    }
                });
            } else {
                // get rcsCaps from CapabilitiesManager
                rcsCaps = CapabilitiesManager.getInstance().retrieveCapabilities(uriNumber.getUsername(), false, null);
            }

            // check if the contact support last rcsCaps
            if (rcsCaps != null) {
                // set the contact number rcsCaps icon
                callActions.startCallCapabilitiesUpdate(getAvailableCallTypeVideo(rcsCaps), uriNumber, callType);
            }
        }

        /**
         * Gets the available voice call type
         */
        public static CallTypeWrapper getAvailableCallTypeVoice(Capabilities capabilities) {
            // Checked in order: VoIP off and not always-on gives INACTIVE. Unregistered and not
            // always-on gives DISABLED. Unregistered and always-on gives CS_CALL. After that the
            // contact's capabilities decide. Null capabilities always give DISABLED, even when
            // calls are always on.
            boolean callsAlwaysOn = SelfCapabilities.isCallAlwaysAvailable();

            return !SelfCapabilities.isVOIPAvailable() && (!callsAlwaysOn) ? CallTypeWrapper.CALLTYPE_INACTIVE
                    : !ControlManager.getInstance().isRegistered() && (!callsAlwaysOn) ? CallTypeWrapper.CALLTYPE_DISABLED
                    : (!ControlManager.getInstance().isRegistered() && callsAlwaysOn) ? CallTypeWrapper.CALLTYPE_CS_CALL
                    : capabilities != null ? capabilities.hasVOIPCall() ? CallTypeWrapper.CALLTYPE_VOICE
                    : (capabilities.isRCSe() && SelfCapabilities.isBreakoutToOfflineAvailable()) ? CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT
                    : SelfCapabilities.isBreakoutToNonRCSAvailable() ? CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT
                    : callsAlwaysOn && ControlManager.getInstance().simCardIsReady() ? CallTypeWrapper.CALLTYPE_CS_CALL
                    : CallTypeWrapper.CALLTYPE_DISABLED : CallTypeWrapper.CALLTYPE_DISABLED;
        }

        /**
         * Gets the available video call type
         */
        public static CallTypeWrapper getAvailableCallTypeVideo(Capabilities capabilities) {
            // Unlike the voice check, a missing video service or registration falls back to
            // CALLTYPE_CS_CALL. A registered user whose contact lacks video gets
            // CALLTYPE_INACTIVE.
            return !SelfCapabilities.isVideoOIPAvailable() || !ControlManager.getInstance().isRegistered() ? CallTypeWrapper.CALLTYPE_CS_CALL
                    : capabilities != null && capabilities.hasVideoOIPCall() ? CallTypeWrapper.CALLTYPE_VIDEO
                    : CallTypeWrapper.CALLTYPE_INACTIVE;
        }

        /**
         * Gets the available call type
         */
        public static CallTypeWrapper getAvailableCallType(List<PhoneNumber> numbers) {
            // Uses the general always-available setting and not the chat one.
            boolean callsAlwaysOn = SelfCapabilities.isCallAlwaysAvailable();

            return getAvailableCallType(numbers, callsAlwaysOn);
        }

        /**
         * Gets the available call type
         */
        public static CallTypeWrapper getAvailableCallTypeForChat(List<PhoneNumber> numbers) {
            // Chat uses its own always-available setting, so the same numbers can yield a
            // different type here than in getAvailableCallType(numbers).
            boolean callsAlwaysOn = SelfCapabilities.isChatCallAlwaysAvailable();
            return getAvailableCallType(numbers, callsAlwaysOn);
        }

        /**
         * Gets the available call type
         */
        public static CallTypeWrapper getAvailableCallType(List<PhoneNumber> numbers, boolean callsAlwaysOn) {
            // verify if is a valid voip call (the user must be registered unless if the user always want to do calls)
            return !SelfCapabilities.isVOIPAvailable() && !callsAlwaysOn ? CallTypeWrapper.CALLTYPE_INACTIVE
                    : !ControlManager.getInstance().isRegistered() && !callsAlwaysOn ? CallTypeWrapper.CALLTYPE_DISABLED
                    : ControlManager.getInstance().isRegistered() || !callsAlwaysOn ? internalGetAvailableCallType(numbers, callsAlwaysOn) : CallTypeWrapper.CALLTYPE_CS_CALL;
        }

        /**
         * Reached from getAvailableCallType only while registered. Unregistered users with calls
         * always on get CALLTYPE_CS_CALL without any number being checked.
         */
        private static CallTypeWrapper internalGetAvailableCallType(List<PhoneNumber> numbers, boolean callsAlwaysOn) {
            int offlineSupport = 0;
            // The first number with VoIP or video capability decides the result, so list order
            // matters. For example, [A: voice only, B: voice and video] gives CALLTYPE_VOICE from
            // A. [A: no caps, B: voice and video] gives CALLTYPE_VOICE_AND_VIDEO from B. numbers
            // must be non-null. An empty list gives CALLTYPE_CS_CALL when calls are always on and
            // the SIM is ready, otherwise CALLTYPE_DISABLED.
            for (PhoneNumber number : numbers) {
                // Only cached capabilities are read here, with no listener, so numbers without
                // cached capabilities add nothing.
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);

                if (capabilities != null) {
                    if (capabilities.hasVOIPCall() && capabilities.hasVideoOIPCall()) {
                        // support voice and video call
                        return CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO;
                    } else if (capabilities.hasVOIPCall()) {
                        // support voice call
                        return CallTypeWrapper.CALLTYPE_VOICE;
                    } else if (capabilities.hasVideoOIPCall()) {
                        // support video call
                        return CallTypeWrapper.CALLTYPE_VIDEO;
                    } else if (capabilities.isRCSe() && SelfCapabilities.isBreakoutToOfflineAvailable()) {
                        // add offline support
                        ++offlineSupport;
                    } else if (SelfCapabilities.isBreakoutToNonRCSAvailable()) {
                        // add offline support
                        ++offlineSupport;
                    }
                }
            }

            // process the call type
            return offlineSupport > 0 ? CallTypeWrapper.CALLTYPE_VOICE_BREAKOUT
                    : callsAlwaysOn && ControlManager.getInstance().simCardIsReady() ? CallTypeWrapper.CALLTYPE_CS_CALL
                    : CallTypeWrapper.CALLTYPE_DISABLED;
        }

        /**
         * Suggests a CS call when the call could not be established
         *
         * @param phoneNumber The number to call
         * @param activity    The activity showing the dialog
         */
        public static void suggestCSCall(final String phoneNumber, final Activity activity) {
            // check if there is an activity
            if (activity != null) {
                // SIM readiness is checked before looking for a dialer activity. Either failure
                // shows only the "not established" toast, with no dialog.
                if (!ControlManager.getInstance().simCardIsReady()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SIM card is not available. Cannot fallback to CS call");
                    GeneralUtils.showMessageFromNonActivity(activity,
                            activity.getString(R.string.call_not_established_simple),
                            Toast.LENGTH_SHORT);
                } else if (Utils.hasActivityForIntent(IntentCreator.Calls.startCsCall(phoneNumber))) {
                    final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Suggest CS call")
                            .title(activity.getString(R.string.call_not_established_simple))
                            .icon(AbstractFragActivity.getAttributeId(R.attr.imageViewCapabilitiesOn))
                            .message(activity.getString(R.string.call_confirm_cs_fallback))
                            .persistent(true)
                            .addButton(activity.getString(R.string.dialog_yes),
                                    ButtonType.BUTTON_POSITIVE,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(@NonNull DialogFragment dialog) {
                                            // close dialog
                                            DialogManager.dismissDialog(dialog);

                                            // start CS call
                                            activity.startActivity(IntentCreator.Calls.startCsCall(phoneNumber));
                                        }
                                    })
                            .addButton(WmcApplication.getContext().getString(R.string.dialog_no),
                                    ButtonType.BUTTON_NEGATIVE,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(@NonNull DialogFragment dialog) {
                                            // close dialog
                                            DialogManager.dismissDialog(dialog);
                                        }
                                    })
                            .build();
                    DialogManager.createDialog(params);
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "CS calls activity cannot be resolved. Cannot fallback to CS call");
                    GeneralUtils.showMessageFromNonActivity(activity,
                            activity.getString(R.string.call_not_established_simple),
                            Toast.LENGTH_SHORT);
                }
            }
        }

    }

    /**
     * stateToString maps only OUTGOING and INCOMING to their own text. DIALER, ONGOING and UNKNOWN
     * all get the dialer text. A null state throws.
     */
    public static enum TimerState {
        DIALER,
        OUTGOING,
        INCOMING,
        ONGOING,
        UNKNOWN;

        /**
         * Retrieves the ui timer state
         *
         * @param state the timer state
         * @return String The Timer State
         */
        public static String stateToString(TimerState state) {
            String stateString;

            // check incoming state
            switch (state) {
                case OUTGOING:
                    // get string
                    stateString = WmcApplication.getContext().getString(R.string.call_tablet_call_button_state_calling);
                    break;
                case INCOMING:
                    // get string
                    stateString = WmcApplication.getContext().getString(R.string.call_tablet_call_button_state_ringing);
                    break;
                default:
                    // get string
                    stateString = WmcApplication.getContext().getString(R.string.call_tablet_call_button_state_dialer);
                    break;
            }

            return stateString;
        }
    }

    /**
     * DUPLICATED keeps a repeated state apart from a rejected transition. Only CONNECTING,
     * DISCONNECTED, NULL and UNKNOWN repeats are reported this way.
     */
    public static enum NextStateAllowed {
        VALID,
        DUPLICATED,
        INVALID;
    }

    public static enum CallsLogFilter {
        ALL,
        MISSED,
        NONE;
    }
}
