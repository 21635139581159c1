package com.dortatra.wcl.standin;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for libcomlib's conference calls (can't be had): a conference of the peers given
 * goes INVITING then CONNECTED, takes over their plain calls, and keeps its participants, hold
 * state and volumes until it is left (CLOSED).
 */
@Implements(value = ConferenceCallAPI.class, isInAndroidSdk = false)
public class ShadowConferenceCallAPI {

    static final Map<String, ConferenceCallInfo> conferences = new HashMap<String, ConferenceCallInfo>();
    static final Map<String, int[]> volumes = new HashMap<String, int[]>();

    @Implementation
    public static void startConferenceCall(final ConferenceCallAPI.ConferenceCallUpdatedCallback callback, Set<URI> contacts, Set<URI> receiptients) {
        final ConferenceCallInfo info = new ConferenceCallInfo();
        info.setId(++Network.nextId);
        info.setUri(new URI("sip:conf-" + info.getId() + "@" + Network.DOMAIN));
        info.setMediaState(ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_ACTIVE);
        info.setParticipants(new HashSet<ConferenceCallParticipant>());
        info.setState(ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITING);
        conferences.put(Network.key(info.getUri()), info);
        Set<URI> all = new HashSet<URI>();
        if (contacts != null) all.addAll(contacts);
        if (receiptients != null) all.addAll(receiptients);
        final ConferenceCallInfo started = snapshot(info);
        Network.post(0, new Runnable() {
            public void run() { if (callback != null) callback.onConferenceCallUpdated(started); }
        });
        fire(info);
        join(info, all);
        state(info, ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED);
    }

    @Implementation
    public static void getConferenceCallInfo(final ConferenceCallAPI.ConferenceCallInfoCallback callback, URI conference) {
        final ConferenceCallInfo info = conferences.get(Network.key(conference));
        Network.post(0, new Runnable() {
            public void run() { callback.onConferenceCallInfo(info); }
        });
    }

    @Implementation
    public static void inviteParticipants(URI conference, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        ConferenceCallInfo info = conferences.get(Network.key(conference));
        if (info != null) join(info, participants);
        answer(callback, info != null);
    }

    @Implementation
    public static void joinActiveCalls(URI conference, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        inviteParticipants(conference, participants, callback);
    }

    @Implementation
    public static void removeParticipants(URI conference, List<URI> participants, ConferenceCallAPI.ConferenceCallParticipantActionCallback callback) {
        ConferenceCallInfo info = conferences.get(Network.key(conference));
        if (info != null) {
            Iterator<ConferenceCallParticipant> it = info.getParticipants().iterator();
            while (it.hasNext()) {
                ConferenceCallParticipant p = it.next();
                for (URI u : participants) {
                    if (Network.sameUri(p.getUri(), u)) {
                        it.remove();
                        p.setState(ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_DISCONNECTED);
                        participant(info.getUri(), p);
                        break;
                    }
                }
            }
            fire(info);
        }
        answer(callback, info != null);
    }

    @Implementation
    public static void holdConferenceCall(URI conference, ConferenceCallAPI.ConferenceCallActionCallback callback) {
        media(conference, ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD, callback);
    }

    @Implementation
    public static void unholdConferenceCall(URI conference, ConferenceCallAPI.ConferenceCallActionCallback callback) {
        media(conference, ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_ACTIVE, callback);
    }

    @Implementation
    public static void leaveConferenceCall(URI conference) {
        ConferenceCallInfo info = conferences.remove(Network.key(conference));
        if (info != null) state(info, ConferenceCallInfo.ConferenceCallState.CC_STATE_CLOSED);
    }

    @Implementation
    public static int getConferenceCallMicVolume(URI conference) {
        return volumes(conference)[0];
    }

    @Implementation
    public static void setConferenceCallMicVolume(URI conference, int volume) {
        volumes(conference)[0] = volume;
    }

    @Implementation
    public static int getConferenceCallSpeakerVolume(URI conference) {
        return volumes(conference)[1];
    }

    @Implementation
    public static void setConferenceCallSpeakerVolume(URI conference, int volume) {
        volumes(conference)[1] = volume;
    }

    static int[] volumes(URI conference) {
        String k = Network.key(conference);
        if (!volumes.containsKey(k)) volumes.put(k, new int[]{100, 100});
        return volumes.get(k);
    }

    /** The peers join; a plain call with one of them becomes part of the conference. */
    static void join(ConferenceCallInfo info, Iterable<URI> peers) {
        for (URI u : peers) {
            Call c = Network.findCall(u);
            if (c != null) Network.calls.remove(c.getId());
            ConferenceCallParticipant p = new ConferenceCallParticipant();
            p.setUri(u);
            p.setState(ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED);
            info.getParticipants().add(p);
            participant(info.getUri(), p);
        }
        fire(info);
    }

    static void media(URI conference, ConferenceCallInfo.ConferenceCallMediaState state, ConferenceCallAPI.ConferenceCallActionCallback callback) {
        final ConferenceCallInfo info = conferences.get(Network.key(conference));
        if (info != null) {
            info.setMediaState(state);
            fire(info);
        }
        if (callback != null) {
            final ConferenceCallAPI.ConferenceCallActionCallback cb = callback;
            Network.post(0, new Runnable() {
                public void run() { cb.onConferenceCallAction(info != null); }
            });
        }
    }

    static void state(ConferenceCallInfo info, ConferenceCallInfo.ConferenceCallState state) {
        info.setState(state);
        fire(info);
    }

    static void answer(final ConferenceCallAPI.ConferenceCallParticipantActionCallback callback, final boolean ok) {
        if (callback == null) return;
        Network.post(0, new Runnable() {
            public void run() { callback.onConferenceCallParticipantAction(ok); }
        });
    }

    /** Fires a snapshot of the conference as it is now. */
    static ConferenceCallInfo snapshot(ConferenceCallInfo info) {
        ConferenceCallInfo copy = new ConferenceCallInfo();
        copy.setId(info.getId());
        copy.setUri(info.getUri());
        copy.setState(info.getState());
        copy.setMediaState(info.getMediaState());
        copy.setParticipants(new HashSet<ConferenceCallParticipant>(info.getParticipants()));
        return copy;
    }

    static void fire(ConferenceCallInfo info) {
        final ConferenceCallInfo event = snapshot(info);
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.confUpdated.all()) ((ConferenceCallAPI.EventConferenceCallUpdatedCallback) cb).onEventConferenceCallUpdated(event);
                for (Object cb : Network.confUpdatedByUri.matching(Network.uriFilter(event.getUri()))) {
                    ((ConferenceCallAPI.EventConferenceCallUpdatedCallback) cb).onEventConferenceCallUpdated(event);
                }
            }
        });
    }

    static void participant(final URI conference, final ConferenceCallParticipant p) {
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.confParticipant.all()) {
                    ((ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback) cb).onEventConferenceCallParticipantUpdated(conference, p);
                }
                for (Object cb : Network.confParticipantByUri.matching(Network.uriFilter(conference))) {
                    ((ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback) cb).onEventConferenceCallParticipantUpdated(conference, p);
                }
            }
        });
    }

    @Implementation protected static long jniSubscribeEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback c) { return Network.confUpdated.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventConferenceCallUpdated(long ref) { Network.confUpdated.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventConferenceCallUpdated(ConferenceCallAPI.EventConferenceCallUpdatedCallback c, URI f) { return Network.confUpdatedByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventConferenceCallUpdated(long ref) { Network.confUpdatedByUri.remove(ref); }
    @Implementation protected static long jniSubscribeEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback c) { return Network.confParticipant.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventConferenceCallParticipantUpdated(long ref) { Network.confParticipant.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventConferenceCallParticipantUpdated(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback c, URI f) { return Network.confParticipantByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(long ref) { Network.confParticipantByUri.remove(ref); }
}
