/*
 * Keeps every tracked call in one URI-keyed map, routes call-library state events to a VoIP worker
 * or a CS worker, and relays conference events to its own subscribers. An outgoing call takes
 * three steps. makeCall stores a pending entry under the decorated OneNet URI. processMakeCall
 * finds that entry and asks CallAPI to dial. onMakeCall then reports the result to listeners and
 * clears the pending URI. Most reads and writes of the map go through the synchronized
 * processCallChange, while the conference methods and getOngoingCalls touch the map directly. It
 * also keeps the saved call-reply texts in a private file, the feature access code catalogue and
 * the selectable OneNet caller numbers.
 */
package com.calmetra.wmc.calls;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.Call.State;
import com.dortatra.wcl.Call.StateReason;
import com.dortatra.wcl.Call.Tech;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallAPI.CallActionCallback;
import com.dortatra.wcl.CallAPI.JoinActiveCallCallback;
import com.dortatra.wcl.CallAPI.TransferCallCallback;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.cb.ICallsManagerCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventCSCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventVoipCallback;
import com.calmetra.wmc.calls.cb.ICallsOneNetNumbersCallback;
import com.calmetra.wmc.calls.cb.IConferenceCallsManagerCallback;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.FAC;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcCall.Direction;
import com.calmetra.wmc.calls.entities.WmcCallPending;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.StatusNotificationManager.StatusNotificationType;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements the manager interface and is itself the callback object for incoming calls, make-call
 * results, call state events, registration events and conference events, so asynchronous library
 * results land in its own methods. Which of them it actually receives depends on the subscriptions
 * made in the constructor.
 */
public class CallsManagerImpl implements ICallsManager, CallAPI.IncomingCallCallback, CallAPI.MakeCallCallback,
                                         CallAPI.CallStateEventCallback, SessionAPI.EventRegistrationCallback,
                                         ConferenceCallAPI.ConferenceCallUpdatedCallback, ConferenceCallAPI.ConferenceCallInfoCallback,
                                         ConferenceCallAPI.EventConferenceCallUpdatedCallback, ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback {

    /*
     * *************************************************
     *
     * VARIABLES
     *
     * *************************************************
     */

    /** Class tag */
    private static final String TAG = "CallsManager";

    /** Callbacks notified of call changes */
    private List<ICallsManagerCallback> mCallsManagerCallbacks = new CopyOnWriteArrayList<ICallsManagerCallback>();

    /**
     * Listeners for OneNet caller-number changes: setOneNetNumbers tells them the new list size
     * and setActiveOneNetNumber tells them the new selection. Like the other listener lists it is
     * copy-on-write, so iteration works on a snapshot and a listener may unsubscribe while being
     * notified.
     */
    private List<ICallsOneNetNumbersCallback> mCallsManagerOneNetNumbersCallbacks = new CopyOnWriteArrayList<ICallsOneNetNumbersCallback>();

    /** Calls that are in an active state (ringing, connected, etc) */
    private ConcurrentHashMap<URI, WmcCall> mOngoingCalls = new ConcurrentHashMap<URI, WmcCall>();

    /** Pending private calls */
    private ConcurrentHashMap<URI, WmcCall> mPendingPrivateCalls = new ConcurrentHashMap<URI, WmcCall>();

    /** URI waiting for transfer and the respective number to transfer to */
    private HashMap<URI, String> mPendingTransferCalls = new HashMap<URI, String>();

    /** URI waiting for transfer and the respective transfer type */
    private HashMap<URI, Boolean> mPendingTransferCallsIsAssisted = new HashMap<URI, Boolean>();

    /** Calls that were recently terminated */
    private CallsManagerDisconnectedCallsWorker mDisconnectedCalls;

    /** Helper object to perform the logic related with VOIP calls */
    private CallsManagerVOIPWorker mCallsManagerVOIPWorker;

    /** Helper object to perform the logic related with CS calls */
    private CallsManagerCSWorker mCallsManagerCSWorker;

    /** List of previously stored call responses */
    private List<String> mCallResponses;

    /**
     * Keyguard service handle, obtained once in the constructor and handed out by
     * getKeyguardManager.
     */
    private KeyguardManager mKeyguardManager;
    /**
     * Keyguard lock created once in the constructor with the tag "keyguard"; this class only
     * stores it and returns it from getKeyguardLocker.
     */
    private KeyguardLock mKeyguardlock;

    /**
     * Key of the outgoing call between processMakeCall and onMakeCall. It is set just before
     * CallAPI.makeCall, because the result callback carries only a success flag. It is cleared in
     * onMakeCall once the pending entry is found. A second processMakeCall before the first result
     * arrives overwrites it.
     */
    private URI mPendingCallUri;

    /**
     * Read once in the constructor; decides the VoIP-only subscriptions and whether
     * onCallStateEvent forwards VoIP and OneNet events to the VoIP worker.
     */
    private boolean mHasVoipEnabled;
    /**
     * Read once in the constructor from the Calls module argument; decides whether CS state events
     * reach the CS worker.
     */
    private boolean mHasCSCallsEnabled;

    /**
     * Feature access code catalogue, filled by createFACs and replaceable through setFAC.
     * getSelectedFACs resolves stored codes against it, while isNumberAFAC only checks that it is
     * non-empty.
     */
    private ArrayList<FAC> mFACList;

    /**
     * Caller numbers the user may present on OneNet calls; null until setOneNetNumbers is called.
     * The entry marked selected supplies the code that processOneNetCallURI puts in front of
     * dialled numbers.
     */
    private ArrayList<OneNetPhoneNumber> mOneNetCallerPhoneList;

    /**
     * Becomes true in processMakeCall and returns to false only after a successful onMakeCall, so
     * a failed result leaves it true.
     */
    private boolean isWaitingForOnMakeCall;

    /** Call notification states */
    public enum CallNotificationState {
        /** VOIP incoming call */
        INCOMING_CALL,
        /** VOIP outgoing call */
        OUTGOING_CALL,
        /** VOIP ongoing call */
        ONGOING_CALL,

        /** Content Share ongoing */
        CONTENT_SHARE
    }
    
    /** Types of operations possible on calls store */
    public enum CallOperationType {
        /** Add or overwrite a call in the calls store */
        PUT,
        /** Get a call, including pending ones */
        GET_ANY,
        /** Get a call, ignoring pending ones */
        GET_ONGOING,
        /** Get a pending call */
        GET_PENDING,
        /** Remove a VOIP call, unless it is outgoing pending */
        DELETE_VOIP,
        /** Remove a VOIP call, even if it is outgoing pending */
        DELETE_VOIP_IGNORE_OUTGOING_PENDING,
        /** Remove a CS call */
        DELETE_CS
    }

    /*
     * *************************************************
     *
     * ICallsManager IMPLEMENTATION
     *
     * *************************************************
     */

    public CallsManagerImpl() {
        // The workers are built before any subscription below because library callbacks are routed
        // to them as soon as this object is registered. Both workers receive this instance.
        mDisconnectedCalls = new CallsManagerDisconnectedCallsWorker();
        mCallsManagerVOIPWorker = new CallsManagerVOIPWorker(this);
        mCallsManagerCSWorker = new CallsManagerCSWorker(this);

        // The keyguard objects come from the application context, so they do not depend on any
        // activity.
        mKeyguardManager = (KeyguardManager) WmcApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardlock = mKeyguardManager.newKeyguardLock("keyguard");

        // Both capability flags are sampled only here. A later change in VoIP availability or
        // module settings has no effect on subscriptions or routing for this instance.
        mHasVoipEnabled = SelfCapabilities.isVOIPAvailable();
        mHasCSCallsEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                "calls_cs_calls_listener");

        // Responses are loaded eagerly, so getCallResponses normally returns an already filled
        // list.
        loadCallResponses();

        // Both workers need state events, so one subscription serves both. With both features off,
        // the manager hears no call state changes at all.
        if (mHasVoipEnabled || mHasCSCallsEnabled) {
            CallAPI.subscribeCallStateEvent(this);
        }

        // Incoming calls, conference events and the call setting bindings exist only with VoIP.
        // The conference listener list is declared further down, but Java runs every field
        // initializer before the constructor body, so that list exists before these subscriptions.
        if (mHasVoipEnabled) {
            CallAPI.subscribeIncomingCall(this);
            ConferenceCallAPI.subscribeEventConferenceCallParticipantUpdated(this);
            ConferenceCallAPI.subscribeEventConferenceCallUpdated(this);
            bindSettings();
        }

        // Registration events are subscribed whatever the capability flags are, so
        // onEventRegistration can refresh both workers.
        SessionAPI.subscribeRegistrationEvent(this);

        // Built last, since the catalogue does not depend on any subscription.
        createFACs();
    }

    // *************************
    //
    // Subscribe service callbacks
    //
    // *************************

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void subscribeCallsManagerChanges(ICallsManagerCallback callsManagerInterface) {
        // Avoid duplicates and invalid references
        if (callsManagerInterface != null && !mCallsManagerCallbacks.contains(callsManagerInterface)) {
            // Simply add the callback
            mCallsManagerCallbacks.add(callsManagerInterface);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unsubscribeCallsManagerChanges(ICallsManagerCallback callsManagerInterface) {
        // Avoid duplicates and invalid references
        if (callsManagerInterface != null && mCallsManagerCallbacks.contains(callsManagerInterface)) {
            // Simply remove the callback
            mCallsManagerCallbacks.remove(callsManagerInterface);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void subscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback callStateEventVoipCallback) {
        // The listener is handed to the VoIP worker and this class keeps no copy of it.
        mCallsManagerVOIPWorker.subscribeCallStateEvent(callStateEventVoipCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unsubscribeCallStateEventVoip(ICallsManagerStateEventVoipCallback callStateEventVoipCallback) {
        mCallsManagerVOIPWorker.unsubscribeCallStateEvent(callStateEventVoipCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void subscribeCallStateEventCS(ICallsManagerStateEventCSCallback callsManagerStateEventCSCallback) {
        // The listener is handed to the CS worker and this class keeps no copy of it.
        mCallsManagerCSWorker.subscribeCallStateEvent(callsManagerStateEventCSCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void unsubscribeCallStateEventCS(ICallsManagerStateEventCSCallback callsManagerStateEventCSCallback) {
        mCallsManagerCSWorker.unsubscribeCallStateEvent(callsManagerStateEventCSCallback);
    }

    /**
     * A null callback is ignored and one already present is not added again, so each listener is
     * notified at most once per event.
     */
    @Override
    public synchronized void subscriveCallsOneNetNumbersEvent(ICallsOneNetNumbersCallback callsOneNetNumbersCallback) {
        // Avoid duplicates and invalid references
        if (callsOneNetNumbersCallback == null) {
            return;
        }

        if (mCallsManagerOneNetNumbersCallbacks == null) {
            return;
        }

        if (!mCallsManagerOneNetNumbersCallbacks.contains(callsOneNetNumbersCallback)) {
            // Simply add the callback
            mCallsManagerOneNetNumbersCallbacks.add(callsOneNetNumbersCallback);
        }
    }

    /**
     * Removal mirrors subscription: removing a callback that was never added changes nothing.
     */
    @Override
    public synchronized void unsubscriveCallsOneNetNumbersEvent(ICallsOneNetNumbersCallback callsOneNetNumbersCallback) {
        // Avoid invalid references
        if (callsOneNetNumbersCallback == null) {
            return;
        }

        if (mCallsManagerOneNetNumbersCallbacks == null) {
            return;
        }

        if (mCallsManagerOneNetNumbersCallbacks.contains(callsOneNetNumbersCallback)) {
            // Simply remove the callback
            mCallsManagerOneNetNumbersCallbacks.remove(callsOneNetNumbersCallback);
        }
    }

    // *************************
    //
    // Call Control
    //
    // *************************

    /**
     * Put all calls except the given one on hold
     * 
     * @param callUri URI of the call to keep active
     */
    public void holdAllCallsLessUri(final URI callUri) {
        // iterate all calls and put on hold if the call isnt equal to current
        // active call
        ConcurrentHashMap<URI, WmcCall> calls = CallsManager.getInstance().getOngoingCalls();

        // Iterates the map returned by CallsManager.getInstance() rather than the field. A
        // ConcurrentHashMap key view tolerates concurrent changes, so calls added or removed
        // during the loop may or may not be visited.
        for (final URI uri : calls.keySet()) {

            // Every call other than callUri gets a hold request, whatever its state. Only the
            // result is logged; no WmcCall flag changes here, unlike in
            // updateOngoingCallsToOnHold.
            if (!uri.equals(callUri)) {
                CallUtils.StateUtils.holdCall(new CallActionCallback() {

                    @Override
                    public void onCallAction(boolean success) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put call " + uri + " on hold, success: " + success);
                    }
                }, uri);
            }
        }
    }

    /**
     * Answer an incoming call
     * 
     * @param callUri URI of the call
     */
    @Override
    public void answerCall(final URI callUri, CallType callType, Direction callDirection) {
        // The call is answered with video only when callType is CALLTYPE_VIDEO and as voice
        // otherwise. Once the asynchronous answer reports, every other call is asked to hold,
        // whether or not the answer succeeded.
        CallAPI.answerCall(new CallAPI.CallActionCallback() {

            @Override
            public void onCallAction(boolean success) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "answer call: " + callUri + " result: " + success);
                holdAllCallsLessUri(callUri);
            }
        }, callUri, callType == CallType.CALLTYPE_VIDEO);

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put calls on hold after answer: " + callUri);
        // Runs at once, without waiting for the answer result. A connected call other than callUri
        // therefore gets a hold request here and another from the callback above. Listeners are
        // also told of the answer before the result is known.
        updateOngoingCallsToOnHold(mOngoingCalls, callUri);

        // Notify callbacks that a VoIP call was answered
        for (final ICallsManagerCallback listener : mCallsManagerCallbacks) {
            listener.onCallAnswered(callUri, callType, callDirection);
        }
    }
    /**
     * Answer an incoming call
     * 
     * @param callUri URI of the call
     * @param answerWithHold If call will be put on hold
     */
    @Override
    public void answerCall(final URI callUri, CallType callType, Direction callDirection, final boolean answerWithHold) {

        // Unlike the other overload, this one sends no hold requests from the answer callback.
        // Holding of other calls happens only in updateOngoingCallsToOnHold below.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "answer call with hold: " + answerWithHold);

        CallAPI.answerCall(new CallActionCallback() {

            @Override
            public void onCallAction(boolean success) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "answer call: " + callUri + " with hold: " + answerWithHold + " result: " + success);
            }
        }, callUri, callType == CallType.CALLTYPE_VIDEO);

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put calls on hold after answer: " + callUri);
        // answerWithHold becomes the answered call's own on-hold flag, so true records the new
        // call as held too.
        updateOngoingCallsToOnHold(mOngoingCalls, callUri, answerWithHold);



        // Notify callbacks that a VoIP call was answered
        for (final ICallsManagerCallback listener : mCallsManagerCallbacks) {
            listener.onCallAnswered(callUri, callType, callDirection);
        }
    }

    /**
     * Mobile transfer
     * 
     * @param callback Callback with the transfer call result
     * @param callURI URI of the call
     * @param mURINumber Number to transfer
     */
    @Override
    public void transferCall(final TransferCallCallback callback, URI callURI, URI mURINumber, boolean isTransferAssisted) {
        // The assisted flag chooses between CallAPI's attended transfer and its plain transfer.
        // The transfer result reaches only the given callback.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call: " + callURI + " number: " + mURINumber + " is assisted: " + isTransferAssisted);

        if(isTransferAssisted) {
            CallAPI.transferAttendedCall(callback, callURI, mURINumber);
        } else {
            CallAPI.transferCall(callback, callURI, mURINumber);

        }

        // Notify callbacks that a call was transfered
        for (final ICallsManagerCallback listener : mCallsManagerCallbacks) {
            // Listeners hear of the transfer as soon as it is requested, before any library
            // result, so they are told even if it later fails.
            listener.onCallTransfered(callURI, mURINumber);
        }
    }

    /**
     * End/Reject existing call
     * 
     * @param callUri URI of the call
     */
    @Override
    public void terminateCall(final URI callUri) {
        // The hang-up is asynchronous, so the ending call is normally still in the map during the
        // check below.
        CallAPI.hangupCall(new CallActionCallback() {

            @Override
            public void onCallAction(boolean success) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hangup call: " + callUri + " result: " + success);
            }
        }, callUri);

        // The notification is cancelled when no call is ringing, calling, connecting or connected,
        // or when exactly one entry is left, which is taken to be the call being ended. Otherwise
        // the calls are only logged. Example: with two connected calls, ending one still leaves
        // two entries, so the notification stays.
        if (anyActiveCall() == false || mOngoingCalls.size() == 1) {
            mCallsManagerVOIPWorker.cancelCallNotification();
        } else {
            printActiveCalls();
        }
    }

    /**
     * Get call by the provided URI
     * 
     * @param callUri URI of the call
     * @param operationType Operation type
     * @return Call instance corresponding to the provided URI
     */
    public Call getCallByUri(URI callUri, CallOperationType operationType) {
        // Only the GET types pass the check below. Any other operation type returns null.
        Call call = null;

        if (operationType == CallOperationType.GET_ANY
                || operationType == CallOperationType.GET_ONGOING
                || operationType == CallOperationType.GET_PENDING) {

            WmcCall tempCall = getWmcCallByUri(callUri, operationType);

            if (tempCall != null) {
                call = tempCall.getCall();
            }
        }

        return call;
    }

    /**
     * Get call by the provided URI
     * 
     * @param callUri URI of the call
     * @return WMCCall instance corresponding to the provided URI
     */
    @Override
    public WmcCall getWmcCallByUri(URI callUri, CallOperationType operationType) {
        // Only the GET types pass the check below. Any other operation type, or a null URI, returns
        // null.
        WmcCall wmcCall = null;

        if (operationType == CallOperationType.GET_ANY
                || operationType == CallOperationType.GET_ONGOING
                || operationType == CallOperationType.GET_PENDING) {

            if (callUri != null) {
                wmcCall = processCallChange(operationType, null, callUri);
            }
        }

        return wmcCall;
    }
    /**
     * Verify if a call was recently disconnected
     * 
     * @param callUri URI of the call
     * @param operationType Operation type
     * @return If call was recently disconnected or not
     */
    @Override
    public boolean wasCallDisconnected(URI callUri, CallOperationType operationType) {
        // Only the GET types are handled. A stored entry is checked for STATE_DISCONNECTED. With no
        // entry, the answer comes from the recently-disconnected list that the VoIP deletes feed.
        boolean disconnected = false;

        if (operationType == CallOperationType.GET_ANY
                || operationType == CallOperationType.GET_ONGOING
                || operationType == CallOperationType.GET_PENDING) {

            // Get the call object
            Call call = getCallByUri(callUri, operationType);

            // Check call state
            if (call != null) {
                // Verify if disconnected
                if (call.getState() == State.STATE_DISCONNECTED) {
                    disconnected = true;
                }
            } else {
                // mDisconnectedCalls receives URIs only from the DELETE_VOIP and
                // DELETE_VOIP_IGNORE_OUTGOING_PENDING branches, so a CS call removed with
                // DELETE_CS is not found here.
                disconnected = mDisconnectedCalls.wasDisconnected(callUri);
            }
        }

        return disconnected;
    }

    /**
     * Verify if a call is stored and its state
     * 
     * @param callUri URI of the call
     * @param operationType Operation type
     * @return If call state is disconnected, inexistent or other
     */
    @Override
    public State getCallState(URI callUri, CallOperationType operationType) {
        // STATE_NULL stands both for a null URI and for no stored call.
        State state = State.STATE_NULL;

        // The null check keeps the key away from ConcurrentHashMap, which rejects null keys.
        // Unlike getWmcCallByUri, operationType is not filtered and reaches processCallChange as
        // given. Its non-GET branches return null, which yields STATE_NULL.
        if (callUri == null) {
            return State.STATE_NULL;
        }

        // Try to get call information
        WmcCall ipCall = processCallChange(operationType, null, callUri);

        if (ipCall != null) {
            // Get call state
            state = ipCall.getState();
        }

        return state;
    }

    /*
     * *************************************************
     *
     * CREATE CALL
     *
     * *************************************************
     */

    @Override
    public void makeCall(URI contactUri, Context context, CallType callType) {
        // Defaults to showing the in-app outgoing call screen.
        makeCall(contactUri, context, callType, true);
    }

    @Override
    public void makeCall(URI contactUri, Context context, CallType callType,
            boolean showInAppCall) {

        // contactUri must not be null, because its username is read for this log line before any
        // check.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Check if already on call with the number: " + contactUri.getUsername());
        // check if already on call with callUri
        if (isAlreadyOnCallWithNumber(contactUri)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Already on call with that number, returning");
        } else {

            WmcCallPending mWmcPendingCall;

            // A copy is used so the scheme change does not alter the caller's URI; an sms: URI is
            // dialled as tel:. The copy serves only as the active call for the hold update, and
            // the pending entry is built from the original contactUri.
            URI callUri = new URI(contactUri);

            if (callUri.getScheme().equalsIgnoreCase("sms")) {
                callUri.setScheme("tel");
            }

            // Set all ongoing calls on hold before making a call
            updateOngoingCallsToOnHold(mOngoingCalls, callUri);

            // The pending entry holds the original URI and the context; its OneNet URI is filled
            // in right after.
            mWmcPendingCall = new WmcCallPending(contactUri, context);

            if (mWmcPendingCall != null) {
                // Process URI for OneNet
                URI oneNetCallURI = processOneNetCallURI(mWmcPendingCall.getPendingCallUri());

                // processOneNetCallURI returns null when the decorated number cannot form a URI,
                // and that null is stored anyway.
                if (oneNetCallURI != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "oneNetCallURI: " + oneNetCallURI);
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL onenet URI...");
                }

                mWmcPendingCall.setPendingOneNetCallUri(oneNetCallURI);
            }

            // The pending entry is keyed by the OneNet-decorated URI, which is also the URI handed
            // to the outgoing call screen or to listeners. processMakeCall must later be given
            // that same URI to find the entry. If the decorated URI is null, the PUT branch logs
            // an error and stores nothing.
            processCallChange(CallOperationType.PUT, mWmcPendingCall, mWmcPendingCall.getPendingOneNetCallUri());

            // Either the outgoing call activity starts, or every listener's makeCall is invoked.
            // With no listener subscribed nothing dials, and the pending entry stays stored.
            if (showInAppCall) {
                WmcApplication.getContext().startActivity(IntentCreator.Calls
                        .startOutgoingCallFromDialer(WmcApplication.getContext(), contactUri,
                                mWmcPendingCall.getPendingOneNetCallUri(), callType));
            } else {
                for (ICallsManagerCallback listener : mCallsManagerCallbacks) {
                    listener.makeCall(mWmcPendingCall.getPendingOneNetCallUri(), callType);
                }
            }
        }
    }

    /**
     * Second step of an outgoing call. Only a URI with a stored pending entry (GET_PENDING) is
     * dialled; any other URI just logs a warning.
     */
    @Override
    public void processMakeCall(URI contactUri, CallType callType, boolean isPrivate) {

        WmcCall wmcCall = processCallChange(CallOperationType.GET_PENDING, null, contactUri);

        if(wmcCall != null) {

            // Set before the request, so isWaitingForOnMakeCall reads true while the library works
            // on it.
            isWaitingForOnMakeCall = true;

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set waiting for onmakecall...");

            ((WmcCallPending) wmcCall).setPendingCallType(callType);

            // Stores the same object again under the same key after its call type is set.
            // onMakeCall later reports that type to listeners.
            processCallChange(CallOperationType.PUT, (WmcCallPending)wmcCall, contactUri);

            // Recorded before makeCall so that onMakeCall, which gets only a success flag, can
            // find this entry.
            mPendingCallUri = contactUri;

            // Requesting MAKECALL operation
            CallAPI.makeCall(this, contactUri, callType, isPrivate);

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Requested outgoing " + callType + " call to: "
                    + contactUri.getUsername() + "force call: " + isPrivate);
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "No Pending call!");
        }
    }

    /**
     * Matches by username only, ignoring case, so the same number under another scheme or host
     * counts as the same call. A pending entry is compared by its OneNet URI, a conference entry
     * by each participant, and any other entry by its peer.
     */
    private boolean isAlreadyOnCallWithNumber(URI contactUri) {
        // A null map is treated as already on a call, which stops makeCall from dialling.
        if (mOngoingCalls == null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "null ongoing calls, returning true");
            return true;
        }

        if (mOngoingCalls.isEmpty()) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "no calls found, returning false");
            return false;
        }

        Iterator<Map.Entry<URI, WmcCall>> it = mOngoingCalls.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry<URI, WmcCall> entry = it.next();

            if (entry != null) {
                WmcCall call = entry.getValue();

                if (call != null) {

                    URI callURI = null;

                    if (call.isPendingCall()
                            && call instanceof WmcCallPending) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "is call pending, get pending onenet call uri...");
                        WmcCallPending pendingCall = (WmcCallPending) call;
                        callURI = pendingCall.getPendingOneNetCallUri();
                    } else if (call instanceof WmcConferenceCall) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call not pending, get call uri...");
                        WmcConferenceCall conferenceCall = (WmcConferenceCall) call;
                        List<CallParticipant> restList = conferenceCall.getCallParticipants();
                        if (restList != null) {
                            for (CallParticipant participant: restList) {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "participant call uri: "
                                        + participant.getParticipantUri() + " new call uri: " + contactUri);

                                if (participant.getParticipantUri() != null && contactUri != null) {
                                    if (participant.getParticipantUri().getUsername().equalsIgnoreCase(contactUri.getUsername())) {
                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "same username, already on call");
                                        return true;
                                    }
                                }
                            }
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call not pending, get call uri...");
                        callURI = call.getPeer();
                    }

                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call uri: " + callURI + " new call uri: " + contactUri);

                    // Example: an ongoing peer whose username is 5551234 matches a new URI whose
                    // username is 5551234, whatever the case of any letters or the rest of either
                    // URI.
                    if (callURI != null && contactUri != null) {
                        if (callURI.getUsername().equalsIgnoreCase(contactUri.getUsername())) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "same username, already on call");
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Turns a dialled URI into the one actually called. It returns a new URI built from the
     * decorated number, or null if building that URI throws IllegalArgumentException. An input
     * already shaped like a code, starting with # and ending with *, is returned unchanged.
     */
    @Override
    public URI processOneNetCallURI(URI contactUri) {

        // Two username forms are read. getUsername() supplies the number that is decorated, while
        // getUsername(false) is used only for the code-shape check below.
        String destinationNumber = contactUri.getUsername();
        String username = contactUri.getUsername(false);

        // Input of this shape passes through untouched, so no caller code is put in front of it.
        if (!TextUtils.isEmpty(username) && username.startsWith("#")
                && username.endsWith("*")) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "FAC code: " + username + " returning...");

        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "destinationNumber: " + destinationNumber);

            String decoratedNumber = null;

            boolean isValid = false;

            // Get ONENET username
            String onenetUsername = null;

            // This lookup marks the first caller number as selected when none is, as a side
            // effect.
            OneNetPhoneNumber number = getActiveOneNetObjectNumber();

            if (number != null) {
                onenetUsername = number.getFac();

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "fac: " + onenetUsername);

                if (TextUtils.isEmpty(onenetUsername)) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "FAC is empty or NULL...");
                    // An empty code leaves the number undecorated, and the trailing * below is
                    // added only when a code exists.
                    onenetUsername = "";
                } else if (onenetUsername.endsWith("*")) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "FAC ends with * replacing char with #...");
                    // String.replace swaps every '*' in the code, not only the trailing one.
                    onenetUsername = onenetUsername.replace("*", "#");
                }

                // Example: code #7* is first rewritten to #7#. With destination 5551234 this gives
                // #7#5551234, and the suffix below makes #7#5551234*. With an empty code the
                // result is just 5551234.
                decoratedNumber = onenetUsername + destinationNumber;

                if (!TextUtils.isEmpty(onenetUsername)) {
                    decoratedNumber += "*";
                }

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "OneNet destination number: " + decoratedNumber);
            } else {
                // With no caller number available, the number is used as it is.
                decoratedNumber = destinationNumber;
            }

            // The validity result is only logged; an invalid number is still turned into a URI.
            isValid = PhoneNumberUtils.isValidNumber(decoratedNumber);

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "number: " + decoratedNumber + " isValid: " + isValid);

            URI finalDestinationURI = null;

            try {
                // The URI is built from the bare decorated string, so the scheme and other parts
                // of the input URI are not carried over.
                finalDestinationURI = new URI(decoratedNumber);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "final destination URI: " + finalDestinationURI);
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "IllegalArgumentException creating URI with number: " + decoratedNumber);
            }

            contactUri = finalDestinationURI;

        }

        return contactUri;
    }

    /**
     * Third step of an outgoing call, called by the library with the result of the request made in
     * processMakeCall. The entry is found through mPendingCallUri because the result carries no
     * URI.
     */
    @Override
    public void onMakeCall(final boolean success) {

        WmcCall wmcCall = processCallChange(CallOperationType.GET_PENDING, null, mPendingCallUri);


        ReportManagerAPI.log(LogLevel.LL_TRACE,
                TAG,
                String.format("Calling %s. Result: %b",
                        mPendingCallUri.getUsername(),
                        success));

        if(wmcCall != null) {

            WmcCallPending pendingCall = (WmcCallPending) wmcCall;

            // On success an outgoing notification is created, except on tablets, and the waiting
            // flag is cleared. On failure the flag stays true.
            if (success == true) {

                // notification shouldn't be displayed on tablets
                if (!ControlManager.getInstance().isTablet()) {
                    // Create calling notification
                    mCallsManagerVOIPWorker.createCallNotification(pendingCall.getPendingCallUri(), pendingCall,
                            CallNotificationState.OUTGOING_CALL, false, StatusNotificationType.MUTE);
                }

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set is waiting for onmakecall to false");
                isWaitingForOnMakeCall = false;
            }

            // Notify interface
            for (ICallsManagerCallback listener : mCallsManagerCallbacks) {
                // Listeners receive the stored OneNet URI and call type for both outcomes.
                listener.onMakeCallResult(
                        pendingCall.getPendingOneNetCallUri(),
                        pendingCall.getPendingCallType(),
                        success);
            }

            // A failed call removes its own entry only when no listener is subscribed; otherwise
            // removal is left to listeners. The ignore-outgoing-pending delete is used because a
            // plain DELETE_VOIP skips an entry that reports itself outgoing pending.
            if (mCallsManagerCallbacks.isEmpty() && !success) {

                ReportManagerAPI.debug(TAG, "no handlers found for callback, remove call from list");

                CallsManager.getInstance().processCallChange(CallOperationType.DELETE_VOIP_IGNORE_OUTGOING_PENDING, null, pendingCall.getPendingOneNetCallUri());
            }

            // Cleared only when an entry was found; if none was found, the URI stays set.
            mPendingCallUri = null;

        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "No Pending call!");
        }

        // After a failure the notification is dropped when no call is ringing, calling, connecting
        // or connected; otherwise the remaining calls are logged.
        if (!success) {
            if (anyActiveCall() == false) {
                mCallsManagerVOIPWorker.cancelCallNotification();
            } else {
                printActiveCalls();
            }
        }
    }

    /*
     * *************************************************
     *
     * WORKERS
     *
     * *************************************************
     */

    /**
     * CALL STATE EVENT CALLBACK
     */
    @Override
    public void onCallStateEvent(State state, StateReason stateReason, Call call) {

        // The peer and the state reason are dereferenced for this log line, so both must be
        // non-null.
        ReportManagerAPI.log(LogLevel.LL_TRACE,
                TAG,
                String.format("Call state changed: Peer: %s | State: %s | call state: %s | Tech:%s | Incoming: %s | State reason: %s",
                        call.getPeer().getUsername(), state, call.getState(), call.getTech(), call.getIncoming(), stateReason.toString()));

        // VoIP and OneNet events go to the VoIP worker when VoIP was enabled at construction; CS
        // events go to the CS worker when the CS calls listener was enabled.
        if (call.getTech() == Tech.TECH_VOIP || call.getTech() == Tech.TECH_ONENET) {
            if (mHasVoipEnabled) {
                mCallsManagerVOIPWorker.processVoipCallStateChange(state, stateReason, call);
            }
        } else if (call.getTech() == Tech.TECH_CS && mHasCSCallsEnabled) {
            // The CS worker receives only the call; the state and reason arguments are not
            // forwarded.
            mCallsManagerCSWorker.processCSCallStateChange(call);
        }
    }

    @Override
    public void onIncomingCall(final Call incomingCall) {
        // Only VoIP and OneNet calls reach the VoIP worker, and calls of other techs are dropped
        // silently. This callback is registered only when VoIP was enabled at construction.
        if (incomingCall.getTech() == Tech.TECH_VOIP || incomingCall.getTech() == Tech.TECH_ONENET) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onIncomingCall: " + incomingCall);

            mCallsManagerVOIPWorker.onIncomingCall(incomingCall);
        }
    }

    /*
     * *************************************************
     *
     * PARTICIPANTS
     *
     * *************************************************
     */

    /**
     * Add participants to this call
     *
     * @param callParticipants participants' uris
     */
    public HashMap<URI, Boolean> addCallParticipants(URI callUri, List<URI> callParticipants) {
        // The result maps each requested URI to whether the call accepted it. The map is empty
        // when callUri names no ongoing, non-pending call. A URI repeated in the list keeps the
        // result of its last attempt, and the call is stored again under the same key afterwards.
        HashMap<URI, Boolean> addedParticipants = new HashMap<URI, Boolean>();

        WmcCall call = processCallChange(CallOperationType.GET_ONGOING, null, callUri);

        if (call != null) {
            for (int i = 0; i < callParticipants.size(); i++) {
                URI newParticipant = callParticipants.get(i);

                boolean participantAdded = call.addCallParticipant(newParticipant);

                addedParticipants.put(newParticipant, participantAdded);
            }

            // Store call
            processCallChange(CallOperationType.PUT, call, callUri);
        }

        return addedParticipants;
    }

    /**
     * Remove a participant from this call
     *
     * @param callParticipantUri participant's uri
     */
    public boolean removeParticipantFromCall(URI callUri, URI callParticipantUri) {
        boolean removeCallParticipant = false;

        // GET_ONGOING skips pending entries, so participants of a call still being set up cannot
        // be removed here, and the result is then false.
        WmcCall call = processCallChange(CallOperationType.GET_ONGOING, null, callUri);

        if(call != null) {
            removeCallParticipant = call.removeCallParticipant(callParticipantUri);
            // Store call
            processCallChange(CallOperationType.PUT, call, callUri);
        }

        return removeCallParticipant;
    }

    // *************************
    //
    // UPGRADE / DOWNGRADE CALL TYPE
    //
    // *************************

    /**
     * Upgrade the call type of the specified call
     *
     * @param callUri URI of the call
     */
    public boolean upgradeCallType(URI callUri) throws UnsupportedOperationException {
        new UnsupportedOperationException();
        return false;
    }

    /**
     * Downgrade the call type of the specified call
     *
     * @param callUri URI of the call
     */
    public boolean downgradeCallType(URI callUri) throws UnsupportedOperationException {
        new UnsupportedOperationException();
        return false;
    }

    /**
     * Load call responses from a file
     */
    private void loadCallResponses() {
        // The list is replaced, so earlier responses are dropped before reading, and each line of
        // the private file becomes one response.
        mCallResponses = new ArrayList<String>();
        InputStreamReader in = null;

        try {
            in = new InputStreamReader(WmcApplication.getContext().openFileInput("edit_responses"));

            BufferedReader br = new BufferedReader(in);
            String line;
            while ((line = br.readLine()) != null) {
                mCallResponses.add(line);
            }

            br.close();
            in.close();
        }
        catch (FileNotFoundException e) {
            // A missing file means no responses were stored yet, so the list stays empty and the
            // defaults step below can run. Defaults load only when the list is empty and the
            // preference still allows it. The preference is cleared first, so once a user stores
            // an empty list the defaults do not come back.
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
        }
        catch (IOException e) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
            try {
                in.close();
            }
            catch (IOException e1) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
            }
        }

        // Verify if the list is empty
        if (mCallResponses.isEmpty() && Preferences.allowLoadDefaultResposnses()) {

            // Allow to load defaults only once
            Preferences.setAllowLoadDefaultResposnses(false);

            // Load defaults
            loadDefaultCallResponses();

            // Store defaults
            storeCallResponses(mCallResponses);
        }
    }

    /**
     * Load call responses from the defaults
     */
    private void loadDefaultCallResponses() {
        // Defaults come from a string-array resource and are appended to mCallResponses, which
        // must already exist.
        String[] defaultResponses = WmcApplication.getContext().getResources().getStringArray(R.array.call_reject_messages);

        for (String defaultResponse : defaultResponses) {
            mCallResponses.add(defaultResponse);
        }
    }

    /**
     * Store call responses
     * 
     * @param callResponses List of call responses
     */
    @Override
    public void storeCallResponses(List<String> callResponses) {
        // The given list is kept by reference, so later changes made by the caller show through
        // getCallResponses without another store.
        mCallResponses = callResponses;

        try {
            // MODE_PRIVATE replaces the file's content, so the file mirrors exactly the list being
            // stored.
            FileOutputStream fos = WmcApplication.getContext().openFileOutput("edit_responses", Context.MODE_PRIVATE);

            String tempCallResponse;
            for (int i = 0; i < mCallResponses.size(); i++) {
                try {
                    // Each response ends with a newline to match the line-by-line read, so a
                    // response containing a newline comes back as several. getBytes uses the
                    // platform default charset. A failed write of one entry is logged and the rest
                    // are still written.
                    tempCallResponse = mCallResponses.get(i) + "\n";
                    fos.write(tempCallResponse.getBytes());
                }
                catch (IOException e) {
                    ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
                }
            }

            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException e) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
        }
        catch (IOException e) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, e.getMessage());
        }
    }

    /**
     * Get call responses
     * 
     * @return List of call responses
     */
    @Override
    public List<String> getCallResponses() {
        // Reloads from the file only when the field is null; the constructor has normally filled
        // it already.
        if (mCallResponses == null)
            loadCallResponses();
        return mCallResponses;
    }

    /**
     * Verify if on a VOIP call. Returns true also on incoming calls.
     *
     * @return True if on a VOIP call, False otherwise
     */
    @Override
    public boolean isOnVoipCall() {
        // Ringing counts, so an incoming call not yet answered already makes this true, while held
        // or disconnected states do not. CS calls are judged separately by the CS worker.
        boolean onCall = false;

        WmcCall wmcCall = null;
        Iterator<WmcCall> it = mOngoingCalls.values().iterator();
        while (it.hasNext()) {
            wmcCall = it.next();
            if(wmcCall.getTech() == Tech.TECH_VOIP || wmcCall.getTech() == Tech.TECH_ONENET) {
                if (wmcCall.getState() == Call.State.STATE_RINGING
                        || wmcCall.getState() == Call.State.STATE_CALLING
                        || wmcCall.getState() == Call.State.STATE_CONNECTED
                        || wmcCall.getState() == Call.State.STATE_CONNECTING) {
                    onCall = true;
                    break;
                }
            }
        }
        return onCall;
    }

    /**
     * Verify if on a CS call. Returns true also on incoming calls.
     *
     * @return True if on a CS call, False otherwise
     */
    @Override
    public boolean isOnCsCall() {
        // The CS worker keeps its own view of CS calls; this class does not read its call map for
        // this answer.
        return mCallsManagerCSWorker.isOnCsCall();
    }

    /**
     * Uses the same four states as isOnVoipCall but across every tech, so a stored CS call in one
     * of them also counts.
     */
    public boolean anyActiveCall() {
        WmcCall wmcCall = null;
        Iterator<WmcCall> it = mOngoingCalls.values().iterator();
        while (it.hasNext()) {
            wmcCall = it.next();

            if (wmcCall.getState() == Call.State.STATE_RINGING
                    || wmcCall.getState() == Call.State.STATE_CALLING
                    || wmcCall.getState() == Call.State.STATE_CONNECTED
                    || wmcCall.getState() == Call.State.STATE_CONNECTING) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasPendingCall(URI callUri) {
        // True only for a stored pending entry; a non-pending entry under the same URI gives
        // false. callUri must not be null, because the map lookup rejects null keys.
        return (processCallChange(CallOperationType.GET_PENDING, null, callUri) != null);
    }

    /**
     * Print all active calls
     */
    private void printActiveCalls() {
        // Logging helper used by terminateCall and onMakeCall when calls remain; it changes
        // nothing.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "*********** Printing Active Calls ***********");
        Iterator<WmcCall> it = mOngoingCalls.values().iterator();
        WmcCall wmccall;
        while (it.hasNext()) {
            wmccall = it.next();

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Peer: " + wmccall.getPeer() + " | Direction: " + wmccall.getDirection()
                    + " | State: " + wmccall.getState() + " | Type: " +wmccall.getCallType());
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "***********************************************");
    }

    /**
     * Process all calls adding, modifying, removing and getting calls info
     *
     * @param operationType Type of operation over the call
     * @param changedCall   Call being modified / added
     * @param callUri       URI of the call
     */
    @Override
    public synchronized WmcCall processCallChange(CallOperationType operationType, WmcCall changedCall, URI callUri) {
        // synchronized makes this the locked path for map changes, though methods that use
        // mOngoingCalls directly bypass the lock. Only the GET branches return a call; PUT and the
        // deletes always return null.
        WmcCall call = null;
        WmcCall ongoingCall = null;

        switch (operationType) {
            case PUT:

                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "PUT changedCall: " + changedCall);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager",
                        "PREPUT mOngoingCalls keys: " + mOngoingCalls.keySet() + " elements: " + mOngoingCalls.elements());

                if (callUri != null) {
                    // PUT replaces any entry with the same key. A null key is refused with a
                    // logged error, because ConcurrentHashMap rejects null keys.
                    mOngoingCalls.put(callUri, changedCall);

                    ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager",
                            "PUT mOngoingCalls keys: " + mOngoingCalls.keySet() + " elements: " + mOngoingCalls.elements());
                } else {
                    ReportManagerAPI.log(LogLevel.LL_ERROR,TAG, "null key PUT");
                }


                break;

            // Removes a VoIP call and records its URI as recently disconnected, but keeps an entry
            // whose isOutgoingPending() is true, so an outgoing call that is still pending
            // survives this delete. A missing key does nothing.
            case DELETE_VOIP:
                if (mOngoingCalls.containsKey(callUri)) {

                    ongoingCall = mOngoingCalls.get(callUri);

                    if (ongoingCall != null
                            && ongoingCall.isOutgoingPending() == false) {
                        mOngoingCalls.remove(callUri);

                        // Add to disconnected calls
                        mDisconnectedCalls.addDisconnectedCall(callUri);

                        ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "DELETE_VOIP callUri: " + callUri);
                    } else {
                        if (ongoingCall == null) {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "DELETE_VOIP call is NULL");
                        } else {
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "DELETE_VOIP call is outgoing pending... skip remove...");

                        }
                    }
                }

                break;

            // Same as DELETE_VOIP without the outgoing-pending exception; onMakeCall uses it to
            // drop a failed pending call.
            case DELETE_VOIP_IGNORE_OUTGOING_PENDING:

                if (mOngoingCalls.containsKey(callUri)) {
                    mOngoingCalls.remove(callUri);

                    // Add to disconnected calls
                    mDisconnectedCalls.addDisconnectedCall(callUri);
                }

                break;

            // A CS delete does not feed the disconnected list, so wasCallDisconnected cannot
            // report the call once it is removed.
            case DELETE_CS:
                if (mOngoingCalls.containsKey(callUri)) {
                    mOngoingCalls.remove(callUri);
                }
                break;

            // Returns the entry whatever its kind, pending or not.
            case GET_ANY:

                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager",
                        "GET mOngoingCalls callUri: " + callUri + " keys: " + mOngoingCalls.keySet() + " elements: " + mOngoingCalls.elements());

                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "GET mOngoingCalls key: " + mOngoingCalls.keySet() );

                if (mOngoingCalls.containsKey(callUri)) {
                    call = mOngoingCalls.get(callUri);
                } else {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "not contains key key GET_ANY");
                }
				break;

            // Pending entries are filtered out, so a URI that holds only a pending call reads as
            // absent.
            case GET_ONGOING:

                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "GET_ONGOING callUri: " + callUri + " keys: " + mOngoingCalls.keySet());

                if (mOngoingCalls.containsKey(callUri)) {
                    call = mOngoingCalls.get(callUri);

                    if (call == null
                            || call.isPendingCall()) {
                        call = null;
                    }
                } else {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "not contains key GET_ONGOING");
                }

                break;

            // The opposite filter: only entries whose isPendingCall() is true are returned.
            case GET_PENDING:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "GET pending mOngoingCalls callUri: " + callUri + " keys: " + mOngoingCalls.keySet() + " elements: " + mOngoingCalls.elements());

                if (mOngoingCalls.containsKey(callUri)) {
                    call = mOngoingCalls.get(callUri);

                    if (call == null
                            || !call.isPendingCall()) {
                        call = null;
                    }
                } else {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, "CallsManager", "not contains key key GET_PENDING");
                }

                break;

            // Any other type falls through and returns null.
            default:
        }

        return call;
    }

    /**
     * Lets outside code drop the VoIP call notification, the same step terminateCall and
     * onMakeCall take when no call is active.
     */
    @Override
    public void cancelVoipNotifications() {
        mCallsManagerVOIPWorker.cancelCallNotification();
    }

    /*
    * *************************************************
    *
    * CALLBACKS
    *
    * *************************************************
    */

    @Override
    public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError sessionRegistrationError, int cause) {

        // Not registered: refresh the RCS-e state on both workers
        if (sessionState != Session.SessionState.REG_STATE_REGISTERED) {

            // RCS-e wasn't established successfully
            mCallsManagerVOIPWorker.forceUpdateRcseState();
            mCallsManagerCSWorker.forceUpdateRcseState();
        }
    }

    /**
     * Holds calls in the given map and then sets the active call's own hold flag to putOnHold. A
     * call is held when it is connected and is not the active URI, or when it is connecting and
     * not yet marked held; the second case applies even to the active URI. Each held call gets its
     * flag set, its hold time taken from getCallTime() and a hold request sent for its peer.
     */
    @Override
    public synchronized void updateOngoingCallsToOnHold(ConcurrentHashMap<URI, WmcCall> ongoingcalls, final URI activeCall, boolean putOnHold) {
        Set<URI> keySet = ongoingcalls.keySet();
        Iterator<URI> it = keySet.iterator();

        URI uri = null;
        while (it.hasNext()) {
            uri = it.next();
            final WmcCall call = ongoingcalls.get(uri);

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "URI: " + uri + " wmccall: " + call.getPeer() + " activeCall: " + activeCall);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call state: " + call.getState());

            // Example: A connected, B connecting and C ringing, with C active. A and B are held,
            // while C is left alone and then gets putOnHold as its flag.
            if ((!URIUtils.compare(uri, activeCall) && call.getState() == State.STATE_CONNECTED)
                    || ((call.getState() == State.STATE_CONNECTING && !call.isOnHold()))) {

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "call is connected, putting call on hold");

                call.setOnHold(true);

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "update call onhold time to " + call.getCallTime());

                // Records the call time at the moment of holding.
                call.setCallOnHoldTime(call.getCallTime());

                // put call on hold
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put call on hold for URI: " + call.getPeer());

                // The request goes out by peer URI, not by map key. Its result is only logged, and
                // the flag set above stays as it is on failure.
                CallUtils.StateUtils.holdCall(new CallAPI.CallActionCallback() {

                    @Override
                    public void onCallAction(boolean success) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put call " + call.getPeer() + " on hold, success: " + success);
                    }
                }, call.getPeer());
            }
        }

        //update the current call pending with setOnHold: putOnHold param
        WmcCall activeWmcCall = processCallChange(CallOperationType.GET_ANY, null, activeCall);

        // The active call is looked up with GET_ANY, so a pending entry under activeCall is found
        // too. If no entry exists, only an error is logged.
        if (activeWmcCall != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setOnHold: " + putOnHold);
            activeWmcCall.setOnHold(putOnHold);

        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "error unholding call... NULL active call");
        }
    }

    /**
     * Default overload: the active call is marked as not held.
     */
    @Override
    public synchronized void updateOngoingCallsToOnHold(ConcurrentHashMap<URI, WmcCall> ongoingcalls, final URI activeCall) {
        updateOngoingCallsToOnHold(ongoingcalls, activeCall, false);
    }

    /**
     * Binds the call-related setting keys in the settings manager; the constructor calls this only
     * when VoIP is enabled.
     */
    private void bindSettings(){
        SettingsManager.getInstance().bindSetting("setting_caller_id_restriction");
        SettingsManager.getInstance().bindSetting("setting_terminating_restriction_id");
        SettingsManager.getInstance().bindSetting("setting_caller_id_tid");
        SettingsManager.getInstance().bindSetting("setting_image_sharpen");
        SettingsManager.getInstance().bindSetting("video_quality_cellular");
        SettingsManager.getInstance().bindSetting("video_quality_wideband");
        SettingsManager.getInstance().bindSetting("setting_message_call_reply");
    }

    /**
     * Builds the catalogue once and adds nothing if the list already has entries. Order matters
     * because getSelectedFACs stops at the first entry whose code matches. Of two entries sharing
     * a code, only the earlier one can be resolved from the stored selection.
     */
    private void createFACs() {
        if (mFACList == null) mFACList = new ArrayList<FAC>();
        if (mFACList.isEmpty()) {
            mFACList.add(new FAC(FAC.FACType.FAC, "123", R.string.fac_call_voice_mail, FAC.CodeID.I_VOICEMAIL.ordinal(), R.drawable.onenet_white_fac_voice_mail, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "16915", R.string.fac_call_support, FAC.CodeID.I_SUPPORT.ordinal(), R.drawable.onenet_white_fac_support, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "16915", R.string.fac_call_test, FAC.CodeID.I_TEST_CALL_PICKUP.ordinal(), R.drawable.onenet_white_fac_test, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "#142*", R.string.fac_call_return, FAC.CodeID.C_RETURN.ordinal(), R.drawable.onenet_white_fac_return, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "#143*", R.string.fac_call_recall, FAC.CodeID.C_RECALL.ordinal(), R.drawable.onenet_white_fac_recall, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "#141*", R.string.fac_call_redial, FAC.CodeID.C_REDIAL.ordinal(), R.drawable.onenet_white_fac_redial, false));
            mFACList.add(new FAC(FAC.FACType.FAC, "#156*", R.string.fac_call_park, FAC.CodeID.CALL_PARK.ordinal(), R.drawable.onenet_white_fac_park, true));
            mFACList.add(new FAC(FAC.FACType.FAC, "#157*", R.string.fac_call_park_pickup, FAC.CodeID.MY_PARKED_CALL_PICKUP.ordinal(), R.drawable.onenet_white_fac_pickup, true));
            mFACList.add(new FAC(FAC.FACType.FAC, "#158*", R.string.fac_call_park_pickup_group, FAC.CodeID.I_GRP_PARKED_CALL_PICKUP.ordinal(), R.drawable.onenet_white_fac_parked_pickup, true));
            mFACList.add(new FAC(FAC.FACType.FAC, "#154*", R.string.fac_call_pickup, FAC.CodeID.MYCALL_PICKUP_COMMAND.ordinal(), R.drawable.onenet_white_fac_call_pickup, true));
            mFACList.add(new FAC(FAC.FACType.FAC, "#155*", R.string.fac_call_pickup_group, FAC.CodeID.I_GROUP_CALL_PICKUP.ordinal(), R.drawable.onenet_white_fac_call_group_pickup, true));

            // Placeholder item without caption
            mFACList.add(new FAC(FAC.FACType.DUMMY, null, null, -1, -1, false));
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "FAC already created...");
        }
    }

    /**
     * Turns the stored selection, codes separated by '|', into catalogue entries in stored order.
     * Example: "#142*|#156*" yields the two matching entries. A code not in the catalogue is
     * skipped, a code stored twice appears twice, and no stored selection gives an empty list.
     */
    @Override
    public ArrayList<FAC> getSelectedFACs() {
        ArrayList<FAC> mSelectedFacList = new ArrayList<FAC>();
        String selectedFac = Preferences.getSelectedFac();

        String[] mFacs = null;

        if (selectedFac != null) {
            // split takes a regular expression, so the pipe is escaped; an unescaped pipe matches
            // the empty string and would split between every character.
            mFacs = selectedFac.split("\\|");

            if (mFacs != null) {
                for (String facCode : mFacs) {
                    for (FAC fac : mFACList) {
                        // The DUMMY entry has a null code, so the stored code is compared to it.
                        if (facCode.equals(fac.getFacCode())) {
                            mSelectedFacList.add(fac);
                            break;
                        }
                    }
                }
            }
        }

        return mSelectedFacList;
    }

    @Override
    public ArrayList<FAC> getFAC() {
        return mFACList;
    }

    @Override
    public void setFAC(ArrayList<FAC> fac) {
        mFACList = fac;
    }



    /**
     * Decides by shape only: one or more # or *, then digits, then optionally more # or *. The
     * catalogue must exist and be non-empty, but its codes are not compared. Examples: #142* and
     * *21# match, while 123, #12a* and empty input do not.
     */
    @Override
    public boolean isNumberAFAC(String number) {

        boolean isFAC = false;

        if (!TextUtils.isEmpty(number)
                && mFACList != null
                && !mFACList.isEmpty()){
            // ^[#\*]+\d+[#\*]*$
            Pattern facPattern = Pattern.compile("^[#\\*]+\\d+[#\\*]*$");
            Matcher matcher = facPattern.matcher(number);
            isFAC = matcher.matches();
        }

        return isFAC;
    }

    @Override
    public URI getCurrentActiveCsCallUri() {
        return mCallsManagerCSWorker.getCurrentActiveCallUri();
    }

    @Override
    public List<CallParticipant> getCallParticipants(URI uri) {
        WmcCall call = processCallChange(CallOperationType.GET_ONGOING, null, uri);

        return call.getCallParticipants();
    }

    @Override
    public KeyguardLock getKeyguardLocker() {
        return mKeyguardlock;
    }

    @Override
    public KeyguardManager getKeyguardManager() {
        return mKeyguardManager;
    }

    /**
     * Returns the live map, not a copy, so changes made through it skip processCallChange and its
     * lock.
     */
    @Override
    public ConcurrentHashMap<URI, WmcCall> getOngoingCalls() {
        return mOngoingCalls;
    }

    /**
     * Pending private calls are kept apart from the main map, and processCallChange never sees
     * them.
     */
    @Override
    public ConcurrentHashMap<URI, WmcCall> getPendingPrivateCalls() {
        return mPendingPrivateCalls;
    }

    @Override
    public void addPendingPrivateCall(URI key, WmcCall wmcCallPrivate) {
        // Replaces any entry under the same key.
        mPendingPrivateCalls.put(key, wmcCallPrivate);
    }

    @Override
    public WmcCall removePendingPrivateCall(URI key) {
        // Returns the removed call, or null when none was stored.
        return mPendingPrivateCalls.remove(key);
    }

    public CallsManagerDisconnectedCallsWorker getDisconnectedCalls() {
        return mDisconnectedCalls;
    }

    public List<ICallsManagerCallback> getCallsManagerCallbacks() {
        return mCallsManagerCallbacks;
    }

    /**
     * Returns the value of the first selected number. If none is selected, the first number is
     * marked selected and returned, so calling this can change the selection. That fallback is not
     * saved to Preferences, unlike setActiveOneNetNumber. A null or empty list gives null.
     */
    @Override
    public String getActiveOneNetNumber() {

        String activeNumber = null;

        if (mOneNetCallerPhoneList != null) {

            Iterator<OneNetPhoneNumber> i = mOneNetCallerPhoneList.iterator();

            while (i.hasNext()) {
                OneNetPhoneNumber number = i.next();

                if (number.isSelected()) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "active number: " + number);
                    return number.getValue();
                }
            }

            if (!mOneNetCallerPhoneList.isEmpty()) {
                OneNetPhoneNumber number = mOneNetCallerPhoneList.get(0);
                number.setSelected(true);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "no nembers selected... return first number: " + number);
                return number.getValue();
            }
        }

        return activeNumber;
    }


    /**
     * Same rule as getActiveOneNetNumber but returns the number object; processOneNetCallURI uses
     * it for the code prefix.
     */
    @Override
    public OneNetPhoneNumber getActiveOneNetObjectNumber() {

        if (mOneNetCallerPhoneList != null) {

            Iterator<OneNetPhoneNumber> i = mOneNetCallerPhoneList.iterator();

            while (i.hasNext()) {
                OneNetPhoneNumber number = i.next();

                if (number.isSelected()) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "active number: " + number);
                    return number;
                }
            }

            if (!mOneNetCallerPhoneList.isEmpty()) {
                OneNetPhoneNumber number = mOneNetCallerPhoneList.get(0);
                number.setSelected(true);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "no nembers selected... return first number: " + number);
                return number;
            }
        }

        return null;
    }

    /**
     * Clears every selection and selects each entry equal to newNumber, saving its value in
     * Preferences. Listeners get newNumber when some entry matched and null when none did. A
     * number not in the list therefore leaves nothing selected.
     */
    @Override
    public void setActiveOneNetNumber(OneNetPhoneNumber newNumber) {

        OneNetPhoneNumber number = null;

        Iterator<OneNetPhoneNumber> i = mOneNetCallerPhoneList.iterator();

        while (i.hasNext()) {
            OneNetPhoneNumber mNumber = i.next();

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "number: " + mNumber + " newNumber: " + newNumber);

            if (mNumber.isSelected()) {
                mNumber.setSelected(false);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unselected number: " + mNumber);
            }

            if (mNumber.equals(newNumber)) {
                mNumber.setSelected(true);
                number = newNumber;
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "save selected number: " + newNumber.getValue() + " in preferences for later use...");
                Preferences.setSelectedAclis(newNumber.getValue());
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Selected number: " + mNumber);
            }
        }

        // Listeners run after the whole list is updated, so they see the final selection.
        Iterator<ICallsOneNetNumbersCallback> it = mCallsManagerOneNetNumbersCallbacks.iterator();

        while (it.hasNext()) {
            ICallsOneNetNumbersCallback callback = it.next();

            if (callback != null) {
                callback.onOneNetNumbersSelectedNumberChanged(number);
            }
        }
    }

    @Override
    public ArrayList<OneNetPhoneNumber> getOneNetNumbers() {
        // Returns the stored list itself, which stays null until setOneNetNumbers receives a list.
        if (mOneNetCallerPhoneList != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "returned " + mOneNetCallerPhoneList.size() + " OneNet numbers");
        }
        return mOneNetCallerPhoneList;
    }

    @Override
    public void setOneNetNumbers(ArrayList<OneNetPhoneNumber> phoneNumbers) {
        // The list is stored by reference and listeners learn only its size. A null list is stored
        // too, but no listener is told.
        mOneNetCallerPhoneList = phoneNumbers;

        if (mOneNetCallerPhoneList !=  null) {
            for (ICallsOneNetNumbersCallback callback : mCallsManagerOneNetNumbersCallbacks) {
                if (callback != null) {
                    callback.onOneNetNumbersSet(mOneNetCallerPhoneList.size());
                }
            }

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set " + mOneNetCallerPhoneList.size() + " OneNet numbers");
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "null phone numbers...");
        }
    }

    @Override
    public boolean isWaitingForOnMakeCall() {
        return isWaitingForOnMakeCall;
    }

    @Override
    public void putTransferPendingNumber(URI key, String value) {

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put " + key + " with " + value + " for later transfer...");

        // Pairs a call with a number for a later transfer; a second put for the same call replaces
        // the first.
        mPendingTransferCalls.put(key, value);

    }

    @Override
    public String getTransferPendingNumber(URI key) {

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get later transfer number for call " + key);

        // Reading removes the entry, so each stored number can be fetched once and later reads
        // return null.
        return mPendingTransferCalls.remove(key);

    }

    @Override
    public void putTransferPendingNumberIsAssisted(URI mURICaller, boolean mIsAssisted) {

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "put " + mURICaller + " for transfer assisted: " + mIsAssisted);

        // Kept separately from the number, so a complete pending transfer needs both maps filled
        // and both read.
        mPendingTransferCallsIsAssisted.put(mURICaller, mIsAssisted);

    }

    @Override
    public boolean getTransferPendingNumberIsAssisted(URI mURICaller) {

        // Reading also removes the entry; an absent entry reads as not assisted.
        Boolean isAssisted = mPendingTransferCallsIsAssisted.remove(mURICaller);

        return (isAssisted != null) ? isAssisted : false;
    }

    @Override
    public void joinActiveCall(URI contact, CallType callType, JoinActiveCallCallback callback){

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Join active calls...");

        // Forwards the join to the library; the result reaches only the given callback.
        CallAPI.joinActiveCall(callback, contact, CallType.CALLTYPE_VOICE);
    }

    @Override
    public void terminateConferenceCall(URI conferenceCallURI) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Terminanting conference call...");
        // Only asks the library to leave; the map entry is not removed here, which
        // removeConferenceCall does.
        ConferenceCallAPI.leaveConferenceCall(conferenceCallURI);
    }

    @Override
    public void removeParticipantOfConferenceCall(URI gc, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Removing participant from conference call...");
        // Only forwards the request; the result reaches the given callback.
        ConferenceCallAPI.removeParticipants(gc, participants, callback);
    }

    @Override
    public void inviteParticipantsToConferenceCall(URI gc, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Inviting participant to conference call...");
        ConferenceCallAPI.inviteParticipants(gc, participants, callback);
    }

    @Override
    public void startConferenceCallFromMergeCalls(Set<URI> URIsNotInCall, Set<URI> URIsInCall) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Starting conference call...");
        // This instance is passed as the callback, so the result comes back through its own
        // conference callbacks and on to the conference listeners.
        ConferenceCallAPI.startConferenceCall(this, URIsNotInCall, URIsInCall);
    }

    @Override
    public void getConferenceCallInfo(URI gcURI) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Get conference call info...");
        // The answer arrives in onConferenceCallInfo and is relayed to every conference listener,
        // not only to the one that asked.
        ConferenceCallAPI.getConferenceCallInfo(this, gcURI);
    }

    @Override
    public void joinActiveConferenceCalls(URI conference, List<URI> participantsEs, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Join active calls...");
        ConferenceCallAPI.joinActiveCalls(conference, participantsEs, callback);
    }

    /**
     * Receives every conference event and result this class gets; being copy-on-write, its loops
     * run over a snapshot.
     */
    private List<IConferenceCallsManagerCallback> mConferenceCallsCallbacks = new CopyOnWriteArrayList<IConferenceCallsManagerCallback>();

    @Override
    public synchronized void subscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback listener) {
        // Avoid duplicates and invalid references
        if (listener != null && !mConferenceCallsCallbacks.contains(listener)) {
            // Simply add the callback
            mConferenceCallsCallbacks.add(listener);
        }
    }

    @Override
    public synchronized void unsubscribeConferenceCallsManagerChanges(IConferenceCallsManagerCallback listener) {
        // Avoid duplicates and invalid references
        if (listener != null && mConferenceCallsCallbacks.contains(listener)) {
            // Simply remove the callback
            mConferenceCallsCallbacks.remove(listener);
        }
    }

    @Override
    public void onEventConferenceCallParticipantUpdated(URI gcURI, ConferenceCallParticipant gcParticipant) {
        // Relays the participant event unchanged. The call map changes only when something calls
        // updateConferenceCallsParticipant.
        for (IConferenceCallsManagerCallback listener : mConferenceCallsCallbacks) {
            listener.onEventConferenceCallParticipantUpdated(gcURI, gcParticipant);
        }
    }

    @Override
    public void onConferenceCallInfo(ConferenceCallInfo gcInfo) {
        for (IConferenceCallsManagerCallback listener : mConferenceCallsCallbacks) {
            listener.onConferenceCallInfo(gcInfo);
        }
    }

    @Override
    public void onConferenceCallUpdated(ConferenceCallInfo gcInfo) {
        for (IConferenceCallsManagerCallback listener : mConferenceCallsCallbacks) {
            listener.onConferenceCallUpdated(gcInfo);
        }
    }

    @Override
    public void onEventConferenceCallUpdated(ConferenceCallInfo gcInfo) {
        // The event goes to the listeners' onConferenceCallUpdated, the same method used for
        // request results, so listeners cannot tell the two apart.
        for (IConferenceCallsManagerCallback listener : mConferenceCallsCallbacks) {
            listener.onConferenceCallUpdated(gcInfo);
        }
    }

    /**
     * Replaces the ongoing calls of the conference participants with a single conference call
     */
    @Override
    public void mergeCallsToConferenceCallsOnOngoingCalls(ConferenceCallInfo gcInfo) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Merge calls to conference call...");

        List<URI> participantURIs = new ArrayList<URI>();

        // Participants are collected first, so a conference with none is rejected before the map
        // changes.
        Iterator<ConferenceCallParticipant> i = gcInfo.getParticipants().iterator();
        while (i.hasNext()) {
            ConferenceCallParticipant participant = i.next();
            participantURIs.add(participant.getUri());
        }

        if (participantURIs.size()>0) {

            URI conferenceCallURI = gcInfo.getUri();

            WmcConferenceCall conferenceCall = new WmcConferenceCall();
            // The conference entry copies its established flag, hold flag and conference state
            // from the info, and is flagged for a pending unhold.
            conferenceCall.setCallEstablished(gcInfo.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED);
            conferenceCall.setConference(true);
            conferenceCall.setOneNetCallUri(conferenceCallURI);
            conferenceCall.setConferenceState(gcInfo.getState());
            conferenceCall.setPendingUnhold(true);
            conferenceCall.setOnHold(gcInfo.getMediaState() == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD);

            // Each participant's own entry is removed by that participant's URI, so only entries
            // keyed exactly by it disappear. These removals and the put below bypass
            // processCallChange: they take no lock and add nothing to the disconnected list.
            for (URI participant: participantURIs) {
                // Remove from ongoing call list
                mOngoingCalls.remove(participant);
                conferenceCall.addCallParticipant(participant);
            }

            // add to call list
            mOngoingCalls.put(conferenceCallURI, conferenceCall);

        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Merge calls to conference call FAILED: No participants...");
        }
    }

    @Override
    public void updateConferenceCalls(ConferenceCallInfo gcInfo, boolean startTimer) {
        // Only an entry that is already a conference call under the info's URI is updated;
        // anything else is logged. When the conference is connected, the timer starts and
        // participants from the info are added. The hold flag is refreshed in every case.
        if (gcInfo != null) {
            URI conferenceCallURI = gcInfo.getUri();
            WmcCall callInfo = mOngoingCalls.get(conferenceCallURI);
            if (callInfo instanceof WmcConferenceCall) {
                WmcConferenceCall conferenceCall = (WmcConferenceCall) callInfo;
                if (gcInfo.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED) {
                    conferenceCall.startTimer();
                    List<URI> participantURIs = new ArrayList<URI>();

                    Iterator<ConferenceCallParticipant> i = gcInfo.getParticipants().iterator();
                    while (i.hasNext()) {
                        ConferenceCallParticipant participant = i.next();
                        participantURIs.add(participant.getUri());
                    }

                    if (participantURIs.size() > 0) {
                        conferenceCall.setCallEstablished(gcInfo.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED);
                        conferenceCall.setConferenceState(gcInfo.getState());
                        for (URI participant : participantURIs) {
                            conferenceCall.addCallParticipant(participant);
                        }

                    }
                }
                conferenceCall.setOnHold(gcInfo.getMediaState() == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD);
                // The same object is stored again under the same key.
                mOngoingCalls.put(conferenceCallURI, conferenceCall);
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Update ConferenceCall FAILED");
            }
        }
    }

    @Override
    public void updateConferenceCallsParticipant(URI gc, ConferenceCallParticipant participant) {
        // A participant is added when invited, added or connected, and removed when disconnected
        // or left; any other state changes nothing.
        if (gc != null && participant != null) {
            WmcCall callInfo = mOngoingCalls.get(gc);
            if (callInfo instanceof WmcConferenceCall) {
                final WmcConferenceCall conferenceCall = (WmcConferenceCall) callInfo;
                List<CallParticipant> restList = conferenceCall.getCallParticipants();

                if (participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_INVITED
                        || participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED
                        || participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_ADDED) {

                    conferenceCall.addCallParticipant(participant.getUri());

                    // For a connected participant the current media state is fetched and applied
                    // again. Active or remote hold sends an unhold, while inactive or local hold
                    // sends a hold. The results are only logged.
                    if(participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED){

                        ReportManagerAPI.debug(TAG, "connected participant: " + participant.getUri());

                        final URI conferenceCallURI = gc;
                        ConferenceCallAPI.getConferenceCallInfo(new ConferenceCallAPI.ConferenceCallInfoCallback() {
                            @Override
                            public void onConferenceCallInfo(ConferenceCallInfo conferenceCallInfo) {
                                switch (conferenceCallInfo.getMediaState()) {
                                    case CC_MEDIA_STATE_ACTIVE:
                                    case CC_MEDIA_STATE_REMOTE_HOLD:
                                        ConferenceCallAPI.unholdConferenceCall(conferenceCallURI, new ConferenceCallAPI.ConferenceCallActionCallback() {
                                            @Override
                                            public void onConferenceCallAction(boolean success) {
                                                ReportManagerAPI.debug(TAG, "success: " + success);
                                            }
                                        });
                                        break;

                                    case CC_MEDIA_STATE_INACTIVE:
                                    case CC_MEDIA_STATE_LOCAL_HOLD:
                                        ConferenceCallAPI.holdConferenceCall(conferenceCallURI, new ConferenceCallAPI.ConferenceCallActionCallback() {
                                            @Override
                                            public void onConferenceCallAction(boolean success) {
                                                ReportManagerAPI.debug(TAG, "success: " + success);
                                            }
                                        });
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }, conferenceCallURI);
                    }

                } else if ((participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_DISCONNECTED
                        || participant.getState() == ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_LEFT)
                        && restList.size()>0) {
                    // Entries are matched by URI equality, so every entry with that URI is
                    // removed.
                    Iterator<CallParticipant> i = conferenceCall.getCallParticipants().iterator();
                    while (i.hasNext()) {
                        CallParticipant participantRest = i.next();
                        if (participantRest.getParticipantUri().equals(participant.getUri())) {
                            restList.remove(participantRest);
                        }
                    }
                }
            } else {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "updateConferenceCallsParticipant FAILED: Not a conference call");
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "updateConferenceCallsParticipant FAILED: No conference call with that ID");
        }
    }

    @Override
    public void removeConferenceCall(ConferenceCallInfo gcInfo) {
        // gcInfo must not be null. The removal goes straight to the map and adds nothing to the
        // disconnected list.
        mOngoingCalls.remove(gcInfo.getUri());
    }

    @Override
    public void addOngoingCall(WmcCall wmcCall) {
        // Stored under the call's peer URI, replacing any entry with that key.
        mOngoingCalls.put(wmcCall.getPeer(), wmcCall);
    }

    @Override
    public synchronized boolean isInconference(URI uri) {
        // True when uri matches, through URIUtils.compare, a participant of any conference entry;
        // ordinary calls with that peer are not considered.
        if (mOngoingCalls != null) {
            Iterator<Map.Entry<URI, WmcCall>> it = mOngoingCalls.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry<URI, WmcCall> entry = it.next();
                WmcCall wmcCall;
                if (entry != null) {
                    wmcCall = entry.getValue();
                    if (wmcCall != null) {
                        if (wmcCall instanceof WmcConferenceCall) {

                            WmcConferenceCall confCall = (WmcConferenceCall) wmcCall;
                            if (confCall != null) {

                                List<CallParticipant> partList = confCall.getCallParticipants();

                                if (partList != null) {

                                    for (CallParticipant part : partList) {


                                        if (uri != null && part.getParticipantUri() != null) {
                                            if (URIUtils.compare(uri, part.getParticipantUri())) {
                                                return true;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        return false;
    }
}
