package com.dortatra.wcl.standin;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallQueueAPI;
import com.dortatra.wcl.CallQueueDefinitions;
import com.dortatra.wcl.QueueCall;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stands in for libcomlib's call queues (the operator's queue service can't be had): the numbers the
 * app monitors are kept; a caller waiting in a monitored queue is announced (queueCall); answer,
 * reject and transfer are carried out: the queue call goes HANDLING_* and then ENDED, and an answered
 * caller is put through to this line as a call (CallStateEvents for that peer). It works beside the
 * stand-in network; a test that needs it lists it in @Config(shadows=...).
 */
@Implements(value = CallQueueAPI.class, isInAndroidSdk = false)
public class ShadowCallQueueAPI {

    static final List<URI> monitored = new ArrayList<URI>();
    static final List<QueueCall> waiting = new ArrayList<QueueCall>();
    /** Every transfer asked for, as "queue peer -> destination". */
    public static final List<String> transfers = new ArrayList<String>();
    static Network.Subs<CallQueueAPI.CallQueueStateEventCallback> state = new Network.Subs<CallQueueAPI.CallQueueStateEventCallback>();
    static Network.Subs<CallQueueAPI.IncomingCallQueueEventCallback> incoming = new Network.Subs<CallQueueAPI.IncomingCallQueueEventCallback>();
    static Network.Subs<CallQueueAPI.CallQueuesReloadEventCallback> reload = new Network.Subs<CallQueueAPI.CallQueuesReloadEventCallback>();

    /** Forgets the queues (the stand-in network's reset does not know them). */
    public static void reset() {
        monitored.clear();
        waiting.clear();
        transfers.clear();
        state = new Network.Subs<CallQueueAPI.CallQueueStateEventCallback>();
        incoming = new Network.Subs<CallQueueAPI.IncomingCallQueueEventCallback>();
        reload = new Network.Subs<CallQueueAPI.CallQueuesReloadEventCallback>();
    }

    /** A caller starts waiting in a queue; announced when the app monitors that queue. Returns the queue call, or null. */
    public static QueueCall queueCall(String queue, String peer) {
        final URI q = Network.uri(queue);
        if (find(monitored, q) == null) return null;
        final QueueCall call = new QueueCall();
        call.setQueue(find(monitored, q));
        call.setPeer(Network.uri(peer));
        call.setState(QueueCall.State.STATE_NULL);
        call.setTimestamp(new Date());
        waiting.add(call);
        Network.post(0, new Runnable() {
            public void run() {
                for (CallQueueAPI.IncomingCallQueueEventCallback cb : incoming.matching(Network.uriFilter(call.getQueue()))) {
                    cb.onIncomingCallQueueEvent(call);
                }
            }
        });
        return call;
    }

    @Implementation
    public static void monitorNumber(URI queueUri) {
        if (find(monitored, queueUri) == null) monitored.add(queueUri);
    }

    @Implementation
    public static void unmonitorNumber(URI queueUri) {
        monitored.remove(find(monitored, queueUri));
    }

    @Implementation
    public static List<URI> getMonitoredNumbers() {
        return new ArrayList<URI>(monitored);
    }

    @Implementation
    public static void answerCall(URI queueUri, URI phoneUri, boolean success, URI agentUri, CallQueueDefinitions.CallQueueDeviceType deviceType) {
        QueueCall call = waitingCall(queueUri, phoneUri);
        if (call == null) return;
        handle(call, QueueCall.State.STATE_HANDLING_ACCEPT, QueueCall.StateReason.REASON_SUCCESS_ACCEPT);
        // the caller is put through to this line
        Call c = new Call();
        c.setId(++Network.nextId);
        c.setPeer(call.getPeer());
        c.setTech(Call.Tech.TECH_ONENET);
        c.setIncoming(true);
        c.setHasAudio(true);
        c.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
        c.setVideoStatus(Call.MediaStatus.MEDIASTATUS_NONE);
        c.setTimestamp(new Date());
        c.setState(Call.State.STATE_CONNECTING);
        c.setStateReason(Call.StateReason.REASON_UNKNOWN);
        Network.calls.put(c.getId(), c);
        Network.fireCall(c, 0);
        Network.setCallState(c.getId(), Call.State.STATE_CONNECTED, Call.StateReason.REASON_UNKNOWN, 1);
    }

    @Implementation
    public static void rejectCall(URI queueUri, URI phoneUri) {
        QueueCall call = waitingCall(queueUri, phoneUri);
        if (call != null) handle(call, QueueCall.State.STATE_HANDLING_REJECT, QueueCall.StateReason.REASON_SUCCESS_REJECT);
    }

    @Implementation
    public static void transferCall(URI queueUri, URI phoneUri, URI destinationUri) {
        QueueCall call = waitingCall(queueUri, phoneUri);
        transfers.add(queueUri.getUsername() + " " + phoneUri.getUsername() + " -> " + (destinationUri == null ? null : destinationUri.getUsername()));
        if (call != null) handle(call, QueueCall.State.STATE_HANDLING_TRANSFER, QueueCall.StateReason.REASON_SUCCESS_TRANSFER);
    }

    /** The queue call is handled and then leaves the queue. */
    static void handle(final QueueCall call, final QueueCall.State handling, final QueueCall.StateReason reason) {
        waiting.remove(call);
        fire(call, handling, reason);
        fire(call, QueueCall.State.STATE_ENDED, reason);
    }

    static void fire(QueueCall call, QueueCall.State s, final QueueCall.StateReason reason) {
        final QueueCall event = new QueueCall();
        event.setQueue(call.getQueue());
        event.setPeer(call.getPeer());
        event.setTimestamp(call.getTimestamp());
        event.setState(s);
        Network.post(0, new Runnable() {
            public void run() {
                for (CallQueueAPI.CallQueueStateEventCallback cb : state.matching(Network.uriFilter(event.getQueue()))) {
                    cb.onCallQueueStateEvent(event, reason);
                }
            }
        });
    }

    static QueueCall waitingCall(URI queue, URI peer) {
        for (QueueCall c : waiting) {
            if (Network.sameUri(c.getQueue(), queue) && Network.sameUri(c.getPeer(), peer)) return c;
        }
        return null;
    }

    static URI find(List<URI> uris, URI uri) {
        for (URI u : uris) if (Network.sameUri(u, uri)) return u;
        return null;
    }

    @Implementation protected static long jniSubscribeCallQueueStateEvent(CallQueueAPI.CallQueueStateEventCallback c) { return state.add(c, null); }
    @Implementation protected static void jniUnsubscribeCallQueueStateEvent(long ref) { state.remove(ref); }
    @Implementation protected static long jniSubscribeCallQueueStateFilterEvent(CallQueueAPI.CallQueueStateEventCallback c, URI q) { return state.add(c, q); }
    @Implementation protected static void jniUnsubscribeCallQueueStateFilterEvent(long ref) { state.remove(ref); }
    @Implementation protected static long jniSubscribeCallQueuesReloadEvent(CallQueueAPI.CallQueuesReloadEventCallback c) { return reload.add(c, null); }
    @Implementation protected static void jniUnsubscribeCallQueuesReloadEvent(long ref) { reload.remove(ref); }
    @Implementation protected static long jniSubscribeIncomingCallQueueEvent(CallQueueAPI.IncomingCallQueueEventCallback c) { return incoming.add(c, null); }
    @Implementation protected static void jniUnsubscribeIncomingCallQueueEvent(long ref) { incoming.remove(ref); }
    @Implementation protected static long jniSubscribeIncomingCallQueueFilterEvent(CallQueueAPI.IncomingCallQueueEventCallback c, URI q) { return incoming.add(c, q); }
    @Implementation protected static void jniUnsubscribeIncomingCallQueueFilterEvent(long ref) { incoming.remove(ref); }
}
