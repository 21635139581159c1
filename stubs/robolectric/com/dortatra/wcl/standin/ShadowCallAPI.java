package com.dortatra.wcl.standin;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Date;

/**
 * Stands in for libcomlib's calls (can't be had): a dialled call goes CALLING, RINGING after
 * Network.RING_AFTER_MS, CONNECTED after Network.ANSWER_AFTER_MS (the peer answers; one set by
 * Network.peerDoesNotAnswer lets it ring out: DISCONNECTED, REASON_DISCONNECTED_ERROR), and ends on
 * hang-up, landing in history as a CallEntry. Each event carries a new Call object.
 */
@Implements(value = CallAPI.class, isInAndroidSdk = false)
public class ShadowCallAPI {

    @Implementation
    public static void makeCall(final CallAPI.MakeCallCallback callback, URI targetUri, CallDefinitions.CallType type, boolean conversation) {
        Call call = new Call();
        call.setId(++Network.nextId);
        call.setPeer(targetUri);
        call.setTech(Call.Tech.TECH_VOIP);
        call.setHasAudio(true);
        call.setHasVideo(type == CallDefinitions.CallType.CALLTYPE_VIDEO);
        call.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
        call.setVideoStatus(type == CallDefinitions.CallType.CALLTYPE_VIDEO ? Call.MediaStatus.MEDIASTATUS_ACTIVE : Call.MediaStatus.MEDIASTATUS_NONE);
        call.setIncoming(false);
        call.setTimestamp(new Date());
        call.setState(Call.State.STATE_CALLING);
        call.setStateReason(Call.StateReason.REASON_UNKNOWN);
        Network.calls.put(call.getId(), call);
        Network.post(0, new Runnable() {
            public void run() { callback.onMakeCall(true); }
        });
        Network.fireCall(call, 0);
        Network.setCallState(call.getId(), Call.State.STATE_RINGING, Call.StateReason.REASON_RINGING_RINGING, Network.RING_AFTER_MS);
        if (!Network.notAnswering.contains(Network.key(targetUri))) {
            Network.setCallState(call.getId(), Call.State.STATE_CONNECTED, Call.StateReason.REASON_UNKNOWN, Network.ANSWER_AFTER_MS);
            return;
        }
        final int id = call.getId();
        Network.post(Network.ANSWER_AFTER_MS, new Runnable() {
            public void run() {
                Call c = Network.calls.get(id);
                if (c != null && c.getState() != Call.State.STATE_CONNECTED) Network.endCall(c, Call.StateReason.REASON_DISCONNECTED_ERROR, 0);
            }
        });
    }

    @Implementation
    public static void hangupCall(CallAPI.CallActionCallback callback, URI callUri) {
        end(callback, callUri, Call.StateReason.REASON_DISCONNECTED_TERMINATED);
    }

    @Implementation
    public static void rejectCall(CallAPI.CallActionCallback callback, URI callUri) {
        end(callback, callUri, Call.StateReason.REASON_DISCONNECTED_DECLINED);
    }

    @Implementation
    public static void answerCall(CallAPI.CallActionCallback callback, URI callUri, boolean answeredWithVideo) {
        Call c = act(callback, callUri);
        if (c != null) {
            c.setHasVideo(answeredWithVideo);
            Network.setCallState(c.getId(), Call.State.STATE_CONNECTED, Call.StateReason.REASON_UNKNOWN, 0);
        }
    }

    @Implementation
    public static void holdCall(CallAPI.CallActionCallback callback, URI callUri) {
        media(callback, callUri, Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD);
    }

    @Implementation
    public static void unholdCall(CallAPI.CallActionCallback callback, URI callUri) {
        media(callback, callUri, Call.MediaStatus.MEDIASTATUS_ACTIVE);
    }

    @Implementation
    public static void joinActiveCall(final CallAPI.JoinActiveCallCallback callback, URI callUri, CallDefinitions.CallType type) {
        Call c = Network.findCall(callUri);
        if (c == null) {
            c = new Call();
            c.setId(++Network.nextId);
            c.setPeer(callUri);
            c.setTech(Call.Tech.TECH_VOIP);
            c.setHasAudio(true);
            c.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
            c.setVideoStatus(Call.MediaStatus.MEDIASTATUS_NONE);
            c.setTimestamp(new Date());
            Network.calls.put(c.getId(), c);
        }
        c.setState(Call.State.STATE_CONNECTED);
        c.setStateReason(Call.StateReason.REASON_UNKNOWN);
        // going private: the peer leaves the conference it is in
        for (ConferenceCallInfo info : ShadowConferenceCallAPI.conferences.values()) {
            boolean in = false;
            for (ConferenceCallParticipant p : info.getParticipants()) in |= Network.sameUri(p.getUri(), callUri);
            if (in) ShadowConferenceCallAPI.removeParticipants(info.getUri(), Collections.singletonList(callUri), null);
        }
        final Call event = Network.copy(c);
        Network.post(0, new Runnable() {
            public void run() { callback.onJoinActiveCall(true, event); }
        });
        Network.setCallState(c.getId(), Call.State.STATE_CONNECTED, Call.StateReason.REASON_UNKNOWN, 0);
    }

    @Implementation
    public static void transferCall(CallAPI.TransferCallCallback callback, URI callUri, URI destination) {
        transfer(callback, callUri, destination);
    }

    @Implementation
    public static void transferAttendedCall(CallAPI.TransferCallCallback callback, URI callUri, URI destination) {
        transfer(callback, callUri, destination);
    }

    @Implementation
    public static void dialDTMF(CallAPI.CallActionCallback callback, URI callUri, String dtmf, boolean sendInBand) {
        Call c = act(callback, callUri);
        if (c != null) Network.dtmf.add(Network.key(c.getPeer()) + " " + dtmf);
    }

    /** The number the call with this peer was transferred to (null if none). */
    public static String transferredTo(String peer) {
        for (String t : Network.callTransfers) {
            if (t.startsWith(Network.key(Network.uri(peer)) + " ")) return t.substring(t.indexOf(' ') + 1);
        }
        return null;
    }

    /** The tones the call with this peer received, in order. */
    public static String dtmfSent(String peer) {
        StringBuilder sent = new StringBuilder();
        for (String tone : Network.dtmf) {
            if (tone.startsWith(Network.key(Network.uri(peer)) + " ")) sent.append(tone.substring(tone.indexOf(' ') + 1));
        }
        return sent.toString();
    }

    @Implementation
    public static int getMicVolume(URI callUri) {
        return volumes(callUri)[0];
    }

    @Implementation
    public static int getSpeakerVolume(URI callUri) {
        return volumes(callUri)[1];
    }

    @Implementation
    public static void setMicVolume(CallAPI.CallActionCallback callback, URI callUri, int level) {
        if (act(callback, callUri) != null) volumes(callUri)[0] = level;
    }

    @Implementation
    public static void setSpeakerVolume(CallAPI.CallActionCallback callback, URI callUri, int level) {
        if (act(callback, callUri) != null) volumes(callUri)[1] = level;
    }

    @Implementation
    public static void setCallDisplayed(int callId) {
        for (com.dortatra.wcl.Entry e : Network.history) {
            if (e.getData() instanceof Call && e.getId() == callId) ((Call) e.getData()).setDisplayed(true);
        }
    }

    @Implementation
    protected static long jniSubscribeCallStateEvent(CallAPI.CallStateEventCallback callback) {
        return Network.callState.add(callback, null);
    }

    @Implementation
    protected static void jniUnsubscribeCallStateEvent(long ref) {
        Network.callState.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeCallStateFilterEvent(CallAPI.CallStateEventCallback callback, URI callUri) {
        return Network.callStateByUri.add(callback, callUri);
    }

    @Implementation
    protected static void jniUnsubscribeCallStateFilterEvent(long ref) {
        Network.callStateByUri.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeCallStateFilterTech(CallAPI.CallStateEventCallback callback, Call.Tech tech) {
        return Network.callStateByTech.add(callback, tech);
    }

    @Implementation
    protected static void jniUnsubscribeCallStateFilterTech(long ref) {
        Network.callStateByTech.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeIncomingCall(CallAPI.IncomingCallCallback callback) {
        return Network.incomingCall.add(callback, null);
    }

    @Implementation
    protected static void jniUnsubscribeIncomingCall(long ref) {
        Network.incomingCall.remove(ref);
    }

    /** Answers the action callback: true when the call exists. */
    static Call act(final CallAPI.CallActionCallback callback, URI callUri) {
        final Call c = Network.findCall(callUri);
        if (callback != null) {
            Network.post(0, new Runnable() {
                public void run() { callback.onCallAction(c != null); }
            });
        }
        return c;
    }

    static void end(CallAPI.CallActionCallback callback, URI callUri, Call.StateReason reason) {
        Call c = act(callback, callUri);
        if (c != null) Network.endCall(c, reason, 0);
    }

    static void media(CallAPI.CallActionCallback callback, URI callUri, Call.MediaStatus status) {
        Call c = act(callback, callUri);
        if (c != null) {
            c.setAudioStatus(status);
            Network.setCallState(c.getId(), Call.State.STATE_CONNECTED, Call.StateReason.REASON_UNKNOWN, 0);
        }
    }

    static void transfer(final CallAPI.TransferCallCallback callback, URI callUri, URI destination) {
        final Call c = Network.findCall(callUri);
        if (c != null) Network.callTransfers.add(Network.key(c.getPeer()) + " " + destination.getUsername());
        Network.post(0, new Runnable() {
            public void run() {
                callback.onTransferCall(c != null ? CallDefinitions.CallTransferResult.CALLTRANSFER_ACCEPTED
                        : CallDefinitions.CallTransferResult.CALLTRANSFER_FAILED_TERMINATED);
            }
        });
    }

    static int[] volumes(URI callUri) {
        Call c = Network.findCall(callUri);
        int id = c == null ? 0 : c.getId();
        int[] v = Network.callVolumes.get(id);
        if (v == null) {
            v = new int[]{100, 100};
            Network.callVolumes.put(id, v);
        }
        return v;
    }
}
