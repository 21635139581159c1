/*
 * Takes incoming-call and state-change events from the core VoIP layer, tracks each call by peer
 * URI in the CallsManagerImpl call map through processCallChange (GET_ANY, PUT, DELETE_VOIP), and
 * turns them into notifications and listener callbacks. Two listener sets are served: the
 * ICallsManagerCallback list owned by the manager, and the state-event subscribers kept here. Each
 * incoming or changed state is checked against the tracked call's current state before the stored
 * call is updated. The synchronized methods lock on the worker instance, so incoming calls, state
 * changes and notification create/cancel run one at a time and share the screenLock wake lock.
 */
package com.calmetra.wmc.calls;

import android.content.Context;
import android.os.PowerManager;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.cb.ICallsManagerCallback;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventVoipCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcCallPending;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallsManagerVOIPWorker {


    private static final String TAG = "CallsManagerVOIPWorker";

    /**
     * Auxiliary variables
     */
    private CallsManagerImpl mCallsManager;

    /**
     * List of possible interested listeners about call events
     */
    private List<ICallsManagerStateEventVoipCallback> mCallsManagerStateEventCallbackList = new CopyOnWriteArrayList<ICallsManagerStateEventVoipCallback>();
    /**
     * Wake lock that turns the screen on for a ringing call; set by createCallNotification and
     * released and cleared by cancelCallNotification, always under the worker lock.
     */
    private PowerManager.WakeLock screenLock;

    /**
     * The manager is the owner of the call map and the ICallsManagerCallback list; every lookup
     * and store here goes through it.
     */
    public CallsManagerVOIPWorker(final CallsManagerImpl callsManagerImpl) {
        mCallsManager = callsManagerImpl;
    }

    /**
     * ################################################################################## //
     * ################################ OBSERVER STATE EVENT CALLBACKS INTERFACE ########## //
     * ################################################################################## //
     */
    public void subscribeCallStateEvent(final ICallsManagerStateEventVoipCallback iCallsManagerStateEventCallback) {
        // Null and already-present listeners are ignored, so a listener is notified at most once
        // per event. The copy-on-write list lets notification loops iterate a snapshot while
        // listeners subscribe or unsubscribe.
        if (iCallsManagerStateEventCallback != null && !mCallsManagerStateEventCallbackList.contains(iCallsManagerStateEventCallback)) {
            mCallsManagerStateEventCallbackList.add(iCallsManagerStateEventCallback);
        }
    }

    public void unsubscribeCallStateEvent(final ICallsManagerStateEventVoipCallback iCallsManagerStateEventCallback) {
        // Null or unknown listeners are ignored.
        if (iCallsManagerStateEventCallback != null && mCallsManagerStateEventCallbackList.contains(iCallsManagerStateEventCallback)) {
            mCallsManagerStateEventCallbackList.remove(iCallsManagerStateEventCallback);
        }
    }

    /**
     * Handle incoming call calls from core
     *
     * @param incomingCall incoming call object
     */
    public synchronized void onIncomingCall(final Call incomingCall) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onIncomingCall: " + incomingCall);
        // Check for duplicated call reference
        final WmcCall wmccall = mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null,
                incomingCall.getPeer());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "wmccall: " + wmccall);
        // A tracked call for this peer that is not an outgoing pending call makes this a
        // duplicate, so it is dropped. A tracked outgoing pending call falls through and is
        // replaced by the PUT in the next branches.
        if (wmccall != null && !wmccall.isOutgoingPending()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Dropping new Incoming call | Reason: An incoming call from the calling peer already exists.");
        } else if (!mCallsManager.anyActiveCall()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Received Incoming IP " + (incomingCall.getHasVideo() ? "Video" : "Voice") + " Call");
            mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, new WmcCall(incomingCall), incomingCall.getPeer());
            processIncomingCallRequest(incomingCall);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Received Incoming Call (Already ongoing call)");
            // With an ongoing call but no registered callback, and not on a tablet, the call is
            // announced as a plain incoming call instead of a waiting call. As in the branch
            // above, it is stored in the call map, so its next state event finds it.
            if (mCallsManager.getCallsManagerCallbacks().size() == 0 && !ControlManager.getInstance().isTablet()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Warning! An ongoing call exists, but no listener is present. Making new call...");
                mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, new WmcCall(incomingCall), incomingCall.getPeer());
                processIncomingCallRequest(incomingCall);
            } else {
                // Waiting call: the notification is created before the call is stored, then every
                // manager callback gets onNewWaitingCall with the same WmcCall instance that was
                // stored.
                final WmcCall newIncomingCall = new WmcCall(incomingCall);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Received Incoming Call (Already ongoing call) - creating new notification...");
                createCallNotification(incomingCall.getPeer(), newIncomingCall, CallsManagerImpl.CallNotificationState.INCOMING_CALL, false, StatusNotificationManager.StatusNotificationType.MUTE);

                mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, newIncomingCall, incomingCall.getPeer());

                for (ICallsManagerCallback iCallsManagerCallback : mCallsManager.getCallsManagerCallbacks()) {
                    iCallsManagerCallback.onNewWaitingCall(newIncomingCall);
                }
            }
        }
    }

    /**
     * Runs the notification and callbacks on a new thread. Because onIncomingCall holds the worker
     * lock, that thread's synchronized block waits until onIncomingCall returns.
     */
    private void processIncomingCallRequest(final Call incomingCall) {
        final URI incomingCallUri = incomingCall.getPeer();
        // Notify the listeners on a separate thread
        final Thread thread = new Thread() {
            @Override
            public void run() {
                synchronized (CallsManagerVOIPWorker.this) {
                    // The call may have been removed, for example by a DISCONNECTED state, before
                    // the lock was obtained; then no notification is created. The callbacks below
                    // still run either way.
                    if (mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null, incomingCallUri) != null) {
                        createCallNotification(incomingCallUri, new WmcCall(incomingCall), CallsManagerImpl.CallNotificationState.INCOMING_CALL, false, StatusNotificationManager.StatusNotificationType.MUTE);
                    }
                }
                // Callbacks run outside the worker lock, with the call type taken from the core
                // call's video flag.
                for (final ICallsManagerCallback iCallsManagerCallback : mCallsManager.getCallsManagerCallbacks()) {
                    iCallsManagerCallback.onIncomingCall(incomingCallUri, incomingCall.getHasVideo() ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE);
                }
            }
        };
        // Start thread
        thread.start();
    }

    /**
     * Handle VOIP call changes from core
     *
     * @param state            VOIP call state
     * @param disconnectReason Disconnect reason in case the VOIP changes to disconnect state
     * @param call             Call object containing the call information
     */
    public synchronized void processVoipCallStateChange(final Call.State state, final Call.StateReason disconnectReason, final Call call) {
        // The whole method holds the worker lock, so it cannot interleave with onIncomingCall or
        // the notification methods.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "processVoipCallStateChange state: " + state + " call state: " + call.getState() + " from "
                + call.getPeer() + " tech: " + call.getTech() + " state reason: " + disconnectReason);

        // Check if call is still being tracked
        final WmcCall pendingCall = mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null, call.getPeer());
        // Only tracked calls are validated, updated and reported to subscribers; untracked calls
        // go to the else branch.
        if (pendingCall != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Changed call is still pending: " + pendingCall.isPendingCall());
            // Check call integrity
            final Call.State currentState = pendingCall.getState();

            // The transition is judged from the state stored before this event. DUPLICATED and
            // INVALID return at once, skipping the update, listeners and the final notification
            // cancel, even for DISCONNECTED.
            switch (CallUtils.StateUtils.processNextStateAllowed(currentState, state, disconnectReason)) {
                case VALID:
                    if (state != Call.State.STATE_DISCONNECTED) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Processing State: " + state + " from " + call.getPeer());
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Processing State: " + state + " from " + call.getPeer() + " | DisconnectReason: " + disconnectReason);
                    }
                    break;
                case DUPLICATED:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Ignoring duplicated state: " + state + " from " + call.getPeer());
                    return;
                case INVALID:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Dropping invalid state: " + state + " from " + call.getPeer() + " | CurrentState: " + currentState);
                    return;
                default:
                    break;
            }

            // A pending call gets its pending one-net URI copied into the call before updateCall
            // merges the new core data.
            if (pendingCall.isPendingCall() && pendingCall instanceof WmcCallPending) {
                pendingCall.setOneNetCallUri(((WmcCallPending) pendingCall).getPendingOneNetCallUri());
            }

            // Update call
            pendingCall.updateCall(call);

            // The states not listed below fall into the default branch and only get the update
            // above and the subscriber event after the switch.
            final URI peer = call.getPeer();
            // Handle state accordingly
            switch (state) {
                // VOIP call connected
                case STATE_CONNECTED: {
                    // currentState is the state read before updateCall, so the connected handler
                    // can tell a first CONNECTED from a repeated one.
                    onVoipCallStateConnected(pendingCall, call, currentState);

                    // A test preference: when set, DTMF test tones are sent to the peer after
                    // every processed CONNECTED event.
                    if (Preferences.allowSendDTMFS()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Test call - Send DTMFS...");
                        CallUtils.GeneralUtils.sendDTMFTestSound(pendingCall.getPeer());
                    }
                }
                break;
                // VOIP call in calling/ringing/connecting/unknown/null states
                case STATE_CALLING:
                case STATE_RINGING:
                case STATE_CONNECTING:
                case STATE_UNKNOWN:
                case STATE_NULL: {
                    onVoipCallStateChanged(peer, pendingCall);
                }
                break;
                // VOIP call disconnected
                case STATE_DISCONNECTED: {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "State: " + state + " from " + call.getPeer());
                    // Subscribers hear about DISCONNECTED before the call is deleted, so the
                    // GET_ANY lookup still returns the call; after onVoipCallStateDisconnected
                    // that lookup would no longer find it.
                    for (final ICallsManagerStateEventVoipCallback iCallsManagerGenericStateEventCallback : mCallsManagerStateEventCallbackList) {
                        iCallsManagerGenericStateEventCallback.onCallStateEvent(state, disconnectReason, mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null, call.getPeer()));
                    }
                    onVoipCallStateDisconnected(call.getPeer());
                }
                break;
                default:
                    break;
            }

            // For every other state, subscribers are notified after the state-specific handling,
            // so they see the stored call as updated above.
            if (state != Call.State.STATE_DISCONNECTED) {
                for (final ICallsManagerStateEventVoipCallback iCallsManagerGenericStateEventCallback : mCallsManagerStateEventCallbackList) {
                    iCallsManagerGenericStateEventCallback.onCallStateEvent(state, disconnectReason, mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null, call.getPeer()));
                }
            }
        } else {
            // A DISCONNECTED for an untracked call is only logged; the disconnected-calls list
            // decides which of the two log messages is written.
            if (state == Call.State.STATE_DISCONNECTED) {
                if (!mCallsManager.getDisconnectedCalls().wasDisconnected(call.getPeer())) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Dropping duplicated DISCONNECTED state from: " + call.getPeer() + " | Reason: Call was not found on Disconnected List...");
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Dropping duplicated DISCONNECTED state from: " + call.getPeer() + " | Reason: State already processed...");
                }
            } else {
                // A non-disconnect state for an untracked peer: if the peer is in the pending
                // private calls map, the entry is removed and nothing else happens. Otherwise the
                // call is terminated unless a make-call result is still awaited or the peer is in
                // a conference.
                final ConcurrentHashMap<URI, WmcCall> pendingPrivateCallsSet = CallsManager.getInstance().getPendingPrivateCalls();
                final WmcCall nonPendingCall = pendingPrivateCallsSet.get(call.getPeer());
                if (nonPendingCall != null) {
                    pendingPrivateCallsSet.remove(call.getPeer());
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "is waiting for onmakecall: " + mCallsManager.isWaitingForOnMakeCall());
                    if (!mCallsManager.isWaitingForOnMakeCall() && !CallsManager.getInstance().isInconference(call.getPeer())) {
                        CallUtils.StateUtils.terminateCall(call.getPeer());
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Waiting for on make call result, not terminating call...");
                    }
                }
            }
        }
        // Reached for tracked and untracked calls alike, and regardless of other active calls;
        // only the early returns for DUPLICATED and INVALID skip it.
        if (state == Call.State.STATE_DISCONNECTED) {
            cancelCallNotification();
        }
    }

    /**
     * Handle VOIP call connected state
     *
     * @param pendingCall   Call object containing the updated call information
     * @param call          Call object containing the latest call information
     * @param currentState  VOIP call current state
     */
    private void onVoipCallStateConnected(final WmcCall pendingCall, final Call call, final Call.State currentState) {
        // The ongoing-call notification is posted only on the first transition into CONNECTED, and
        // not on tablets. With replace set to true it takes the place of the incoming
        // notification.
        if (currentState != Call.State.STATE_CONNECTED) {
            if (!ControlManager.getInstance().isTablet()) {
                createCallNotification(call.getPeer(), pendingCall, CallsManagerImpl.CallNotificationState.ONGOING_CALL, true, StatusNotificationManager.StatusNotificationType.MUTE);
            }
        }

        // The peer is added as a participant and the call is stored again under that peer.
        pendingCall.addCallParticipant(call.getPeer());
        mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, pendingCall, call.getPeer());
    }

    /**
     * Handle VOIP call disconnected state
     *
     * @param peer VOIP call peer
     */
    private void onVoipCallStateDisconnected(final URI peer) {
        // Removes the VoIP call; the notification is cancelled here only if no other call is still
        // active.
        mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.DELETE_VOIP, null, peer);
        // Cancel call notification in case there is no active call
        if (!mCallsManager.anyActiveCall()) {
            cancelCallNotification();
        }

        // Speakerphone is turned off after every tracked disconnect, even while other calls
        // remain.
        CallUtils.AudioUtils.setSpeakerphoneOn(false);
    }

    /**
     * Handle VOIP call change to valid intermediate state
     *
     * @param peer           VOIP call peer
     * @param pendingCall    Call object containing the updated call information
     */
    private void onVoipCallStateChanged(final URI peer, final WmcCall pendingCall) {
        // Update call data structure
        mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, pendingCall, peer);
    }

    /**
     * The choice of branch depends on the state of the call passed in. Example: foreground with
     * RINGING takes the first branch; background with CALLING, or RINGING in any non-foreground
     * state, takes the second. A call in any other state, such as CONNECTED, posts nothing here.
     */
    public synchronized void createCallNotification(final URI incomingCallUri, final WmcCall incomingCall, final CallsManagerImpl.CallNotificationState callNotificationState, final boolean replace, final StatusNotificationManager.StatusNotificationType statusNotificationType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create incoming notification: " + incomingCall.getPeer() + " state: " + incomingCall.getState().toString());
        // The application state is read from PlatformService. This branch shows
        // the incoming call UI through CustomNotificationManager, keyed by the peer URI's
        // hashCode.
        if (PlatformService.getApplicationState() == PlatformService.APPSTATE_FOREGROUND && (incomingCall.getState() == Call.State.STATE_CALLING || incomingCall.getState() == Call.State.STATE_RINGING)) {
            //sets the call interface with the received information
            StatusNotificationManager.createCallNotification(replace, incomingCallUri, callNotificationState, statusNotificationType, true);
            //sets the notification id and the intent
            BaseNotification baseNotificationCall = StatusNotificationManager.getCallNotification(replace, incomingCallUri, callNotificationState, statusNotificationType, true);
            //generates the notification
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "create new incoming call notification...");
            CustomNotificationManager.getInstante().onNewIncommingCall(incomingCallUri.hashCode(), incomingCall, baseNotificationCall, null);
        } else if ((PlatformService.getApplicationState() == PlatformService.APPSTATE_BACKGROUND && incomingCall.getState() == Call.State.STATE_CALLING) || incomingCall.getState() == Call.State.STATE_RINGING) {
            // A new wake lock is created only when the screen is off and none is referenced; a
            // lock referenced by screenLock is acquired only if not already held. Any failure clears screenLock, and the
            // vibrating notification is still posted.
            try {
                if (WmcApplication.getContext() != null) {

                    // Without a context no new lock is created, but an existing screenLock can
                    // still be acquired below.
                    PowerManager pm = (PowerManager) WmcApplication.getContext().getSystemService(Context.POWER_SERVICE);
                    // The screen is checked so that a lock is only created to wake a screen that
                    // is off.
                    if (pm != null && !pm.isScreenOn() && screenLock == null) {
                        // Turn the screen on for the incoming call
                        screenLock = ((PowerManager) WmcApplication.getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "screenLock");
                    }
                }
                // Acquiring only when not held prevents acquiring the same lock twice.
                if (screenLock != null && !screenLock.isHeld()) {
                    screenLock.acquire();
                }
            } catch (Exception e) {
                // Clearing the reference makes the next ringing call try to create a new lock.
                ReportManagerAPI.error(TAG, "error acquiring wakelock");
                screenLock = null;
            }

            // This branch always uses VIBRATE, whatever notification type the caller passed.
            StatusNotificationManager.createCallNotification(replace, incomingCallUri, callNotificationState, StatusNotificationManager.StatusNotificationType.VIBRATE, true);
        }
    }

    /**
     * Method to cancel a call notification
     */
    public synchronized void cancelCallNotification() {
        try {
            // A lock that is referenced but not held stays referenced and is reused by the next
            // createCallNotification; the reference is cleared only after a successful release.
            if (screenLock != null && screenLock.isHeld()) {
                screenLock.release();
                screenLock = null;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "error releasing wakelock: " + e.getMessage());
        }

        // Both the status-bar call notification and the custom incoming-call UI are removed, even
        // when releasing the wake lock failed.
        StatusNotificationManager.cancelNotification(WmcApplication.getContext(), Values.NOTIFICATION_CALLS, BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
        CustomNotificationManager.getInstante().stopIncommingCallNotification();
    }

    /**
     * Forwards the request to each state-event subscriber without touching any call state.
     */
    public void forceUpdateRcseState() {
        for (final ICallsManagerStateEventVoipCallback iCallsManagerGenericStateEventCallback : mCallsManagerStateEventCallbackList) {
            iCallsManagerGenericStateEventCallback.forceUpdateRcseState();
        }
    }
}
