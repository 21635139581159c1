/*
 * Tracks CS call state changes reported by the call library and drives a call dialog through
 * registered callbacks. processCSCallStateChange stores each call in CallsManagerImpl keyed by
 * peer, subscribes to capability updates for the active peer while a call is live, and tears this
 * down when the call ends. onCapabilitiesUpdate records the latest Capabilities and, during a call
 * with an RCSe peer, starts a polling thread. That thread and the callbacks share mInCall,
 * mLastCapabilities and mCurrentActiveCallUri, so the dialog is shown only while a listed in-call
 * screen is in front.
 */
package com.calmetra.wmc.calls;

import android.app.ActivityManager;
import android.content.Context;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.cb.ICallsManagerStateEventCSCallback;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.notifications.StatusNotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class responsible for managing the Calls data by listening to the several calls states.
 */
public class CallsManagerCSWorker implements ISpecificCapabilitiesListener {

    private static final String TAG = "CallsManagerCSWorker";

    private CallsManagerImpl mCallsManager;

    /**
     * Copy-on-write lets the monitor thread iterate callbacks while other threads subscribe or
     * unsubscribe, without a ConcurrentModificationException.
     */
    private List<ICallsManagerStateEventCSCallback> mCallsManagerStateEventCallbackList;

    /**
     * True once this worker listens for capability updates of the current peer; cleared on call
     * end so the next call subscribes again.
     */
    private boolean mAlreadySubscribed;

    /**
     * Set by live call states and cleared by end states; the monitor thread loops only while it is
     * true.
     */
    private boolean mInCall;

    private ActivityManager mActivityManager;

    /**
     * Non-null while a monitor thread runs; the thread clears it on exit, which lets
     * onCapabilitiesUpdate start a new one.
     */
    private Thread mActivityMonitorThread;

    /**
     * Class names of top activities counted as an in-call screen; matching needs full string
     * equality.
     */
    private static String[] sAllowedActivies = new String[]{
            "com.android.phone.InCallScreen",
            "com.android.phone.SemcInCallScreen",
            "com.android.phone.SomcInCallScreen",
            "com.android.incallui.InCallActivity"
    };

    private URI mCurrentActiveCallUri;
    /**
     * Latest capabilities from onCapabilitiesUpdate; passed to every dialog callback and reset to
     * null when a ringing call connects.
     */
    private Capabilities mLastCapabilities;

    public CallsManagerCSWorker(CallsManagerImpl callsManager) {
        mCallsManager = callsManager;

        mCallsManagerStateEventCallbackList = new CopyOnWriteArrayList<ICallsManagerStateEventCSCallback>();

        mAlreadySubscribed = false;

        mInCall = false;

        // init ActivityManager instance
        mActivityManager = (ActivityManager) WmcApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Method to subscribe to the calls states event notifications
     *
     * @param callback The callback where notifications should be delivered
     */
    public void subscribeCallStateEvent(ICallsManagerStateEventCSCallback callback) {

        // Null and duplicate callbacks are ignored, so each callback gets an event once.
        if (null != callback && !mCallsManagerStateEventCallbackList.contains(callback)) {

            mCallsManagerStateEventCallbackList.add(callback);
        }
    }

    /**
     * Method to unsubscribe to the calls states event notifications
     *
     * @param callback The callback where notifications are delivered
     */
    public void unsubscribeCallStateEvent(ICallsManagerStateEventCSCallback callback) {

        if (null != callback && mCallsManagerStateEventCallbackList.contains(callback)) {

            mCallsManagerStateEventCallbackList.remove(callback);
        }
    }

    /**
     * Method called when there was a change at the WCL Call regarding the CS Call
     *
     * @param changedCall WCL Call event the changed
     */
    public void processCSCallStateChange(Call changedCall) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Call StateChanged: onCallStateEvent -> Peer: " + changedCall.getPeer() + " | Tech: " + changedCall.getTech()
                + " | State: " + changedCall.getState());

        // Looks up the stored call for this peer; null means the peer is seen for the first time.
        WmcCall innerCall = mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.GET_ANY, null, changedCall.getPeer());

        if (null == innerCall) {

            // if it's the first time that we're managing this call we must create
            // a WmcCall instance and add it to the list
            innerCall = new WmcCall(changedCall);
            mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, innerCall, changedCall.getPeer());
        }

        // Every state change, end states included, makes this peer current; the unsubscribe and
        // notification calls below rely on it.
        mCurrentActiveCallUri = innerCall.getPeer();

        switch (changedCall.getState()) {
            // falls through to update the call
            case STATE_CONNECTED:
                // Reads the stored state before updateCall overwrites it, so this fires on a
                // RINGING to CONNECTED step: capabilities are cleared and callbacks refresh with
                // null.
                if (innerCall.getState() == Call.State.STATE_RINGING) {
                    mLastCapabilities = null;
                    for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                        callback.onCsCallStateChanged(CallsCsDialog.DialogState.UPDATE_CAPABILITIES, mLastCapabilities,
                                        false);
                    }
                }
            case STATE_CALLING:
            case STATE_RINGING:
            case STATE_CONNECTING:


                // Subscribes once per call, so repeated live states for the same call do not
                // register this listener again.
                if (!mAlreadySubscribed) {
                    CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(mCurrentActiveCallUri, this);

                    mAlreadySubscribed = true;
                }

                // update the given call with the new info
                innerCall.updateCall(changedCall);

                // Stores the updated call back under its peer.
                mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.PUT, innerCall, changedCall.getPeer());
                mInCall = true;
                break;
            case STATE_DISCONNECTED:
            case STATE_UNKNOWN:
            case STATE_NULL:


                // Stops capability updates and content share reopening for this peer before
                // callbacks dismiss the dialog permanently.
                CapabilitiesManager.getInstance().unsubscribeSpecificCapabilitiesUpdatedEvent(mCurrentActiveCallUri, this);
                mAlreadySubscribed = false;

                ContentShareUtils.GeneralUtils.setShouldReopenContentShare(false, mCurrentActiveCallUri);

                for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                    callback.onCsCallStateChanged(CallsCsDialog.DialogState.DISMISS_PERMANENTLY, mLastCapabilities,
                            ControlManager.getInstance().isRegistered());
                }

                ContentShareUtils.GeneralUtils.cancelContentShareNotification();

                // The call is removed last, after callbacks and content share cleanup have run.
                mCallsManager.processCallChange(CallsManagerImpl.CallOperationType.DELETE_CS, null, changedCall.getPeer());

                // Clearing this also ends the monitor loop at its next check.
                mInCall = false;

                break;
            default:
                break;
        }
    }

    /**
     * Starts a thread that, while in a CS call, periodically shows or dismisses the dialog
     * depending on the foreground activity.
     */
    private void startActivityMonitor() {

        mActivityMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps 1200 ms, so a call lasting 6 seconds after the monitor starts
                // gets about five passes.
                while (mInCall) {

                    // A listed in-call screen in front shows the dialog; any other foreground
                    // activity hides it without ending it.
                    if (verifyActivityStatus()) {
                        // create or show dialog

                        for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                            callback.onCsCallStateChanged(CallsCsDialog.DialogState.CREATE_OR_SHOW, mLastCapabilities,
                                    ControlManager.getInstance().isRegistered());
                        }

                    } else {
                        // dismiss dialog temporarily

                        for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                            callback.onCsCallStateChanged(CallsCsDialog.DialogState.DISMISS, mLastCapabilities,
                                    ControlManager.getInstance().isRegistered());
                        }
                    }

                    // verify notifications
                    verifyCSContentShare();

                    try {
                        Thread.sleep(1200);

                    } catch (Exception e) {

                        // An interrupt or other failure while sleeping ends polling early, but the
                        // final dismiss below still runs.
                        break;
                    }
                }

                // call is finished, dismiss/destroy dialog
                for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                    callback.onCsCallStateChanged(CallsCsDialog.DialogState.DISMISS, mLastCapabilities,
                            ControlManager.getInstance().isRegistered());
                }

                // Clearing the reference lets a later capability update start a fresh monitor.
                mActivityMonitorThread = null;
            }
        });

        mActivityMonitorThread.start();
    }

    private boolean verifyActivityStatus() {
        // Only the top task is asked for; the class name of its top activity decides the result.
        List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);

        String activityName = taskInfo.get(0).topActivity.getClassName();

        for (int i = 0; i < sAllowedActivies.length; i++) {
            if (sAllowedActivies[i].equals(activityName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Shows the content share notification again if it should be reopened and isn't visible.
     */
    private void verifyCSContentShare() {

        // Recreates the notification only when reopening is wanted and it is not shown, then marks
        // it visible so later passes skip it.
        if (ContentShareUtils.GeneralUtils.shouldReopenContentShare() && !ContentShareUtils.GeneralUtils.isNotificationVisible()) {

            StatusNotificationManager.createCallContentShareNotification(true, mCurrentActiveCallUri,
                    StatusNotificationManager.StatusNotificationType.MUTE, true);

            ContentShareUtils.GeneralUtils.setNotificationVisible(true);
        }
    }

    /**
     * Re-sends the last known capabilities with the registered flag fixed to false.
     */
    public void forceUpdateRcseState() {

        for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
            callback.onCsCallStateChanged(CallsCsDialog.DialogState.UPDATE_CAPABILITIES, mLastCapabilities, false);
        }
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener#onCapabilitiesUpdate(com.calmetra.wmc.capabilities.Capabilities)
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities newCapabilities) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCapabilitiesUpdate");

        mLastCapabilities = newCapabilities;

        // Starts at most one monitor at a time, and only during a call with an RCSe peer.
        if (mInCall && newCapabilities.isRCSe() && mActivityMonitorThread == null) {
            // we should create/show dialog

            startActivityMonitor();
        }

        // Updates the dialog at once when an in-call screen is in front, instead of waiting for
        // the monitor's next pass.
        if (mInCall && newCapabilities.isRCSe() && verifyActivityStatus()) {

            for (ICallsManagerStateEventCSCallback callback : mCallsManagerStateEventCallbackList) {
                callback.onCsCallStateChanged(CallsCsDialog.DialogState.CREATE_OR_UPDATE, newCapabilities,
                        ControlManager.getInstance().isRegistered());
            }
        }
    }

    public URI getCurrentActiveCallUri() {
        return mCurrentActiveCallUri;
    }

    public boolean isOnCsCall() {
        return mInCall;
    }
}
