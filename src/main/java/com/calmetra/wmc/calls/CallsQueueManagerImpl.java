/*
 * Tracks calls waiting in monitored phone queues: it relays CallQueueAPI events to registered
 * views and sends monitor, accept, reject and transfer requests back to the library. The
 * constructor subscribes this object to three library event streams and reads the voicemail number
 * once. Incoming-call events add a WmcQueueCall to a map keyed by peer URI, and state events
 * update or remove that entry before the views are told. An accepted call is also registered with
 * CallsManager as a pending call. The selection flag on each stored call carries over across state
 * updates and decides which calls a bulk transfer sends.
 */
package com.calmetra.wmc.calls;

import android.text.TextUtils;

import com.dortatra.wcl.CallQueueAPI;
import com.dortatra.wcl.CallQueueAPI.CallQueueStateEventCallback;
import com.dortatra.wcl.CallQueueAPI.CallQueuesReloadEventCallback;
import com.dortatra.wcl.CallQueueAPI.IncomingCallQueueEventCallback;
import com.dortatra.wcl.CallQueueDefinitions.CallQueueDeviceType;
import com.dortatra.wcl.QueueCall;
import com.dortatra.wcl.QueueCall.StateReason;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.WmcCallPending;
import com.calmetra.wmc.calls.entities.WmcQueueCall;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import static com.dortatra.wcl.CallQueueAPI.subscribeCallQueueStateEvent;
import static com.dortatra.wcl.CallQueueAPI.subscribeCallQueuesReloadEvent;
import static com.dortatra.wcl.CallQueueAPI.subscribeIncomingCallQueueEvent;
import static com.dortatra.wcl.PhoneNumberUtils.isValidNumber;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;
import static com.dortatra.wcl.ReportManagerAPI.log;

public class CallsQueueManagerImpl implements ICallsQueueManager, CallQueueStateEventCallback, IncomingCallQueueEventCallback, CallQueuesReloadEventCallback {

    private static final String TAG = "CallsQueueManagerImpl";
    /**
     * Views are notified in the order they subscribed; the subscribe method skips a view that is
     * already present, so each view gets one callback per event.
     */
    private ArrayList<ICallsQueueCallback> mViews = new ArrayList<ICallsQueueCallback>();

    //contains all queue numbers subscribed to the OneNet server
    private ArrayList<QueuePhoneNumber> mOneNetMonitorQueueList;

    //contains ongoing calls on queues
    private ConcurrentHashMap<URI, WmcQueueCall> mOneNetOngoingQueueCalls;

    //voicemail number for queue calls
    private String mVoiceMailNumber;

    /**
     * The ongoing-call map is allocated before the three subscriptions are made, so any handler
     * that runs after subscribing finds it non-null. The monitor list starts null until
     * setCallQueueMonitorNumbers is called.
     */
    public CallsQueueManagerImpl() {
        log(LL_DEBUG, TAG, "creating ongoing queue calls list...");
        mOneNetOngoingQueueCalls = new ConcurrentHashMap<URI, WmcQueueCall>();

        log(LL_DEBUG, TAG, "subscribeCallQueueStateEvent");
        subscribeCallQueueStateEvent(this);
        log(LL_DEBUG, TAG, "subscribeIncomingCallQueueEvent");
        subscribeIncomingCallQueueEvent(this);
        log(LL_DEBUG, TAG, "subscribeCallQueuesReloadEvent");
        subscribeCallQueuesReloadEvent(this);

        log(LL_DEBUG, TAG, "load voice mail number");
        mVoiceMailNumber = ModuleManager.getInstance().getStringArgument("Calls", "calls_queue_voice_mail_number");
    }

    @Override
    public void subscriveCallQueueEvent(ICallsQueueCallback view) {
        // Null views and views already present are ignored, so repeated subscription never causes
        // duplicate notifications.
        if(view != null && mViews != null && !mViews.contains(view)) {
            mViews.add(view);
        }
    }

    @Override
    public void unsubscriveCallQueueEvent(ICallsQueueCallback view) {
        // Unsubscribing a view that was never added, or null, does nothing.
        if(view != null && mViews != null && mViews.contains(view)) {
            mViews.remove(view);
        }
    }

    @Override
    public void setCallQueueMonitorNumbers(ArrayList<QueuePhoneNumber> phoneNumbers) {
        // The caller's list is stored by reference, so later changes to it are seen by
        // updateCallsQueueSubscription and hasQueuesToMonitor without calling this again.
        mOneNetMonitorQueueList = phoneNumbers;
        if(mOneNetMonitorQueueList != null) {
            log(LL_DEBUG, TAG, "set " + mOneNetMonitorQueueList.size() + " OneNet monitor queue numbers");
        }else {
            log(LL_DEBUG, TAG, "set monitor queue numbers with null value");
        }
    }

    @Override
    public ArrayList<QueuePhoneNumber> getMonitorQueueNumbers(){
        log(LL_DEBUG, TAG, "get monitor queue numbers");
        return mOneNetMonitorQueueList;
    }

    @Override
    public synchronized void updateCallsQueueSubscription() {
        log(LL_DEBUG, TAG, "update calls queue subscription");

        if (mOneNetMonitorQueueList != null) {
            String number;
            for (QueuePhoneNumber queuePhoneNumber : mOneNetMonitorQueueList) {
                if (queuePhoneNumber != null) {
                    number = queuePhoneNumber.getValue();
                    if (!TextUtils.isEmpty(number) && isValidNumber(number)) {
                        if (queuePhoneNumber.isSelected()) {
                            log(LL_DEBUG, TAG, "monitor number: " + number);
                            CallQueueAPI.monitorNumber(new URI(number));
                            log(LL_DEBUG, TAG, "monitor requested for number: " + number);
                        } else {
                            log(LL_DEBUG, TAG, "unmonitor number: " + number);
                            CallQueueAPI.unmonitorNumber(new URI(number));
                            log(LL_DEBUG, TAG, "unmonitor requested for number: " + number);
                        }
                    } else {
                        log(LL_DEBUG, TAG, number + " is not valid... ");
                    }
                }
            }
        } else {
            log(LL_ERROR, TAG, "NULL queue list...");
        }
    }

    @Override
    public void monitorNumber(String number) {
        log(LL_DEBUG, TAG, "monitorNumber: " + number);
        // The number is checked before any URI is built, so empty or invalid input never reaches
        // CallQueueAPI.
        if(TextUtils.isEmpty(number) || !isValidNumber(number)) {
            log(LL_ERROR, TAG, "impossile to monitor number: " + number);
            return;
        }

        CallQueueAPI.monitorNumber(new URI(number));
    }

    @Override
    public void unmonitorNumber(String number){
        log(LL_DEBUG, TAG, "unmonitorNumber: " + number);
        // Same validation as monitorNumber, applied before the unmonitor request.
        if(TextUtils.isEmpty(number) || !isValidNumber(number)) {
            log(LL_ERROR, TAG, "impossile to unmonitor number: " + number);
            return;
        }

        CallQueueAPI.unmonitorNumber(new URI(number));
    }

    @Override
    public void onCallQueuesReloadEvent() {
        // The subscription is re-applied before the views are told, so by the time a view reacts
        // to the reload, the monitor and unmonitor requests have already been sent.
        log(LL_DEBUG, TAG, "on call queues reload event...");
        updateCallsQueueSubscription();
        if(mViews != null && !mViews.isEmpty()) {
            for(ICallsQueueCallback view : mViews) {
                view.onCallQueuesReloadEvent();
            }
        }
    }

    @Override
    public synchronized void onCallQueueStateEvent(QueueCall callQueue, StateReason reason) {
        // Holds the instance lock for the whole dispatch, so a state change cannot interleave with
        // an incoming-call add or a bulk transfer. The reason is dereferenced in the log, so
        // callers must pass a non-null reason.
        log(LL_DEBUG, TAG, "on queue call state event, peer: " + callQueue.getPeer() + " queue: " + callQueue.getQueue() + " state: " + callQueue.getState() + " statereason: " + reason.toString());
        switch (callQueue.getState()) {
            case STATE_HANDLING_ACCEPT:
                WmcQueueCall callQueue1;
                // The event is wrapped in a fresh WmcQueueCall and merged through UPDATE, which
                // keeps the earlier selection flag. The views then receive the stored object from
                // GET rather than the new wrapper.
                myQueueCallsOperation(QueueCallOperation.UPDATE, new WmcQueueCall(callQueue), callQueue.getPeer());
                if(mViews != null && !mViews.isEmpty()) {
                    for(ICallsQueueCallback view : mViews) {
                        view.onCallQueueStateEvent(myQueueCallsOperation(QueueCallOperation.GET, null, callQueue.getPeer()));
                    }
                }
                // The stored call is read back after the update; it is null only if the event
                // carried no peer, in which case no pending call is created.
                callQueue1 = myQueueCallsOperation(QueueCallOperation.GET, null, callQueue.getPeer());
                if(callQueue1 != null) {
                    log(LL_DEBUG, TAG, "create pending call: " + callQueue1.getPeer());
                    WmcCallPending pendingCall = new WmcCallPending(callQueue1.getPeer(), WmcApplication.getContext());
                    pendingCall.setPendingOneNetCallUri(callQueue1.getPeer());
                    log(LL_DEBUG, TAG, "Add pending accept call to calls manager list...");
                    // The pending call is keyed by the same peer URI, which is what lets the
                    // DELETE_VOIP calls below find it if the accept fails.
                    CallsManager.getInstance().processCallChange(CallsManagerImpl.CallOperationType.PUT, pendingCall, pendingCall.getPeer());
                }
                break;
            case STATE_ENDED:
                // The entry is removed first, so the views get a new wrapper built from the event;
                // a GET here would return null.
                myQueueCallsOperation(QueueCallOperation.REMOVE, new WmcQueueCall(callQueue), callQueue.getPeer());
                if(mViews != null && !mViews.isEmpty()) {
                    for(ICallsQueueCallback view : mViews) {
                        view.onCallQueueStateEvent(new WmcQueueCall(callQueue));
                    }
                }
                // A failed accept also clears the pending call that STATE_HANDLING_ACCEPT put into
                // CallsManager.
                if(reason == QueueCall.StateReason.REASON_FAILURE_ACCEPT) {
                    log(LL_DEBUG, TAG, "call ended with reason: " + reason.toString() + " removing call from calls manager list...");
                    CallsManager.getInstance().processCallChange(CallsManagerImpl.CallOperationType.DELETE_VOIP, null, callQueue.getPeer());
                }
                break;
            case STATE_NULL:
                // STATE_NULL leaves the map and the views untouched; it only cleans up
                // CallsManager after a failed accept.
                if(reason == QueueCall.StateReason.REASON_FAILURE_ACCEPT) {
                    log(LL_DEBUG, TAG, "call ended with reason: " + reason.toString() + " removing call from calls manager list...");
                    CallsManager.getInstance().processCallChange(CallsManagerImpl.CallOperationType.DELETE_VOIP, null, callQueue.getPeer());
                }
                break;
            case STATE_HANDLING_TRANSFER:
            case STATE_HANDLING_REJECT:
                // Transfer and reject states are handled like accept, minus the pending call; the
                // entry stays in the map until STATE_ENDED removes it.
                myQueueCallsOperation(QueueCallOperation.UPDATE, new WmcQueueCall(callQueue), callQueue.getPeer());
                if(mViews != null && !mViews.isEmpty()) {
                    for(ICallsQueueCallback view : mViews) {
                        view.onCallQueueStateEvent(myQueueCallsOperation(QueueCallOperation.GET, null, callQueue.getPeer()));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onIncomingCallQueueEvent(QueueCall callQueue) {
        log(LL_DEBUG, TAG, "on new incoming queue call, peer: " + callQueue.getPeer() + " queue: " + callQueue.getQueue() + " state: " + callQueue.getState());
        // ADD takes its key from the call's own peer, so no key argument is passed. The views then
        // get the stored instance through GET, which is null if the call had no peer.
        myQueueCallsOperation(QueueCallOperation.ADD, new WmcQueueCall(callQueue), null);
        if(mViews != null && !mViews.isEmpty()) {
            for(ICallsQueueCallback view : mViews) {
                view.onIncomingCallQueueEvent(myQueueCallsOperation(QueueCallOperation.GET, null, callQueue.getPeer()));
            }
        }
    }

    /**
     * Only GET and CONTAINS return the stored call, or null when absent; every other operation
     * returns null. Being synchronized, this
     * method keeps the read, selection merge and write of UPDATE atomic against the other
     * synchronized methods.
     */
    @Override
    public synchronized WmcQueueCall myQueueCallsOperation(QueueCallOperation operation, WmcQueueCall queueCall, URI queuePeer) {
        switch (operation) {
            case ADD:
                // Calls without a peer are not stored, because the peer URI is the map key.
                if(queueCall != null && queueCall.getPeer() != null) {
                    log(LL_DEBUG, TAG, "ADD queue call operation, call peer: " + queueCall.getPeer() + " queue: " + queueCall.getQueue() + " state: " + queueCall.getState());
                    mOneNetOngoingQueueCalls.put(queueCall.getPeer(), queueCall);
                }else {
                    log(LL_ERROR, TAG, "inserting null call...");
                }
                break;
            case GET:
                log(LL_DEBUG, TAG, "GET queue call operation, call peer: " + queuePeer);
                if(queuePeer != null) {
                    log(LL_DEBUG, TAG, "get call for key: " + queuePeer);
                    return mOneNetOngoingQueueCalls.get(queuePeer);
                }
                log(LL_DEBUG, TAG, "null key...");
                break;
            case REMOVE:
                // The key comes from queuePeer, but queueCall is dereferenced in the log, so
                // callers must pass a non-null queueCall here as well.
                log(LL_DEBUG, TAG, "REMOVE queue call operation, call peer: " + queueCall.getPeer() + " queue: " + queueCall.getQueue() + " state: " + queueCall.getState());
                if(queuePeer != null) {
                    log(LL_DEBUG, TAG, "remove call for key: " + queuePeer);
                    mOneNetOngoingQueueCalls.remove(queuePeer);
                }else {
                    log(LL_DEBUG, TAG, "null key...");
                }
                break;
            case CONTAINS:
                // This returns the stored call just as GET does, so a non-null result means the
                // peer is present. Like REMOVE and UPDATE, it dereferences queueCall for logging,
                // so that argument must be non-null.
                log(LL_DEBUG, TAG, "CONTAINS queue call operation, call peer: " + queueCall.getPeer() + " queue: " + queueCall.getQueue() + " state: " + queueCall.getState());
                if(queuePeer != null) {
                    log(LL_DEBUG, TAG, "contains call for key: " + queuePeer);
                    return mOneNetOngoingQueueCalls.get(queuePeer);
                }else {
                    log(LL_DEBUG, TAG, "null key...");
                }
                break;
            case UPDATE:
                log(LL_DEBUG, TAG, "UPDATE queue call operation, call peer: " + queueCall.getPeer() + " queue: " + queueCall.getQueue() + " state: " + queueCall.getState());
                if(queuePeer != null && queueCall != null) {
                    //check if call already exists
                    WmcQueueCall queuedCall = mOneNetOngoingQueueCalls.get(queuePeer);
                    // When a call already exists for this peer, its selection is copied onto the
                    // replacement. This way a state change does not clear a selection the user
                    // made.
                    if(queuedCall != null && queuedCall.getPeer() != null && URIUtils.compare(queuedCall.getPeer(), queuePeer) ) {
                        log(LL_DEBUG, TAG, "update call already exists...");
                        queueCall.setSelected(queuedCall.isSelected());
                    }else {
                        log(LL_WARN, TAG, "impossible to update state queue call: " + queuedCall  + " queue call peer: " + (queuedCall != null ? queuedCall.getPeer() : null) + " peer: " + queuePeer);
                    }
                    // The put runs in both branches, so an update for a peer never seen by ADD
                    // still inserts the call. The key is the new call's own peer.
                    mOneNetOngoingQueueCalls.put(queueCall.getPeer(), queueCall);
                }else {
                    log(LL_WARN, TAG, "null peer...");
                }
                break;
            default:
                break;
        }

        return null;
    }

    @Override
    public boolean hasQueuesToMonitor() {
        // True for any non-empty list, whatever the selection or validity of its entries.
        return mOneNetMonitorQueueList != null && !mOneNetMonitorQueueList.isEmpty();
    }

    /**
     * Operations accepted by myQueueCallsOperation; only GET and CONTAINS produce a return value.
     */
    public enum QueueCallOperation {
        ADD,
        GET,
        REMOVE,
        UPDATE,
        CONTAINS
    }

    @Override
    public ConcurrentHashMap<URI, WmcQueueCall> getOngoingCalls() {
        return mOneNetOngoingQueueCalls;
    }

    @Override
    public void setOngoingCalls(ConcurrentHashMap<URI, WmcQueueCall> calls) {
        // Replaces the map used by every later operation. setSelected and
        // transferSelectedCallsToURI handle null, but the other methods that iterate the map do
        // not check it.
        mOneNetOngoingQueueCalls = calls;
    }

    @Override
    public synchronized void setSelected(WmcQueueCall call, boolean selected) {
        log(LL_DEBUG, TAG, "set selected: " + selected);
        if(call == null) {
            log(LL_ERROR, TAG, "NULL call...");
        }else if(mOneNetOngoingQueueCalls == null){
            log(LL_ERROR, TAG, "NULL ongoing queued calls...");
        }else{
            // The stored instance is looked up by peer and changed, not the argument, so the flag
            // survives for UPDATE to carry forward. An unknown peer is silently ignored.
            WmcQueueCall queueCall = mOneNetOngoingQueueCalls.get(call.getPeer());
            if(queueCall != null) {
                queueCall.setSelected(selected);
                log(LL_DEBUG, TAG, "new selected state: " + queueCall.isSelected());
            }
        }
    }

    @Override
    public synchronized void rejectCall(WmcQueueCall call) {
        log(LL_DEBUG, TAG, "reject call...");
        if(call != null) {
            log(LL_DEBUG, TAG, "reject call: " + call.getPeer() + " queue: " + call.getQueue());
            // Only the library request is sent here; the map changes later, when the matching
            // state events arrive.
            CallQueueAPI.rejectCall(call.getQueue(), call.getPeer());
        }
    }

    @Override
    public synchronized void acceptCall(WmcQueueCall call, boolean onHold, URI customURI, CallQueueDeviceType deviceType) {
        log(LL_DEBUG, TAG, "accept call...");
        if(call != null) {
            log(LL_DEBUG, TAG, "accept call: " + call.getPeer() + " queue: " + call.getQueue() + " start onhold: " + onHold + " destinationURI: " + customURI + " deviceType: " + deviceType.toString());
            // deviceType is dereferenced for logging, so it must be non-null whenever call is
            // non-null.
            CallQueueAPI.answerCall(call.getQueue(), call.getPeer(), onHold, customURI, deviceType);
        }
    }

    @Override
    public synchronized void transferCall(URI queueUri, URI peerUri, URI destinationUri) {
        if(queueUri == null || peerUri == null || destinationUri == null) {
            log(LL_ERROR, TAG, "ERROR transfer call, null arguments queueUri: " + queueUri + " peerUri: " + peerUri + " destinationUri: " + destinationUri);
        }
        log(LL_DEBUG, TAG, "transfer call, queue: " + queueUri + " peer: " + peerUri + " destination: " + destinationUri);
        // Sends a single transfer directly; unlike the bulk transfer, it does not look at the map
        // or at selection.
        CallQueueAPI.transferCall(queueUri, peerUri, destinationUri);
    }

    @Override
    public synchronized void selectQueueCalls(boolean selected) {
        log(LL_DEBUG, TAG, "select all queued calls: " + selected);
        WmcQueueCall call;
        // Sets the flag on every stored call, for example to select or clear all at once before
        // transferSelectedCallsToURI. The map must be non-null.
        for (ConcurrentHashMap.Entry<URI,WmcQueueCall> entry : mOneNetOngoingQueueCalls.entrySet()) {
            call = entry.getValue();
            if(call != null) {
                call.setSelected(selected);
            }
        }
    }

    @Override
    public String getVoicemailNumber() {
        // Read once in the constructor from the Calls module arguments; it is not reloaded later.
        return mVoiceMailNumber;
    }

    @Override
    public synchronized void transferSelectedCallsToURI(URI destinationNumber) {
        if(destinationNumber == null) {
            log(LL_ERROR, TAG, "NULL destination number");
            return;
        }else if(mOneNetOngoingQueueCalls == null) {
            log(LL_ERROR, TAG, "No queues available");
            return;
        }
        int numberTransfered = 0;
        WmcQueueCall call;
        log(LL_DEBUG, TAG, "Iterate over all calls...");
        log(LL_DEBUG, TAG, "transfer selected calls to URI: " + destinationNumber);
        // Iterating a ConcurrentHashMap does not throw on concurrent change, so removing an entry
        // through entrySet inside the loop is allowed. Transferred calls stay in the map until
        // their STATE_ENDED event. For example, with three stored calls of which two are selected,
        // two transfer requests are sent and "2 transfered..." is logged.
        for (ConcurrentHashMap.Entry<URI,WmcQueueCall> entry : mOneNetOngoingQueueCalls.entrySet()) {
            call = entry.getValue();
            if(call == null) {
                log(LL_ERROR, TAG, "NULL call removing...");
                mOneNetOngoingQueueCalls.entrySet().remove(entry);
                continue;
            }
            log(LL_DEBUG, TAG, "try transfer call: " + call);
            if(call.isSelected()) {
                CallQueueAPI.transferCall(call.getQueue(), call.getPeer(), destinationNumber);
                numberTransfered++;
            }
        }
        log(LL_DEBUG, TAG, numberTransfered + " transfered...");
    }

    @Override
    public boolean hasSelectedQueueCalls() {
        log(LL_DEBUG, TAG, "check for selected queue calls...");
        WmcQueueCall call;
        for (ConcurrentHashMap.Entry<URI,WmcQueueCall> entry : mOneNetOngoingQueueCalls.entrySet()) {
            call = entry.getValue();
            if(call.isSelected()) {
                return true;
            }
        }

        return false;
    }
}
