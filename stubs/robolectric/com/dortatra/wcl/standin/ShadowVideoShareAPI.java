package com.dortatra.wcl.standin;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.VideoShareAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for libcomlib's video share during a call (can't be had; no camera or media here):
 * a started share goes CALLING, RINGING after Network.RING_AFTER_MS, CONNECTED after
 * Network.ANSWER_AFTER_MS (the peer accepts). An incoming one (Network.incomingVideoShare) rings
 * in (EventIncomingVideoShare, RINGING); accept -> CONNECTING, CONNECTED; reject/terminate ->
 * DISCONNECTED. Each event carries a new VideoShare object.
 */
@Implements(value = VideoShareAPI.class, isInAndroidSdk = false)
public class ShadowVideoShareAPI {

    static final Map<Integer, VideoShare> shares = new LinkedHashMap<Integer, VideoShare>();
    static Network.Subs<VideoShareAPI.EventIncomingVideoShareCallback> incoming;
    static Network.Subs<VideoShareAPI.EventVideoShareStateChangedCallback> state;

    static void reset() {
        shares.clear();
        incoming = new Network.Subs<VideoShareAPI.EventIncomingVideoShareCallback>();
        state = new Network.Subs<VideoShareAPI.EventVideoShareStateChangedCallback>();
    }

    @Implementation
    public static void startVideoShare(final VideoShareAPI.MakeVideoShareCallback callback, URI callUri) {
        VideoShare vs = newShare(callUri, false, VideoShare.State.STATE_CALLING);
        Network.post(0, new Runnable() {
            public void run() { callback.onMakeVideoShare(true); }
        });
        fire(vs.getId(), VideoShare.State.STATE_CALLING, 0);
        fire(vs.getId(), VideoShare.State.STATE_RINGING, Network.RING_AFTER_MS);
        fire(vs.getId(), VideoShare.State.STATE_CONNECTED, Network.ANSWER_AFTER_MS);
    }

    /** A video share offered by the peer during a call. */
    static VideoShare incoming(URI from) {
        VideoShare vs = newShare(from, true, VideoShare.State.STATE_RINGING);
        final VideoShare event = copy(vs);
        Network.post(0, new Runnable() {
            public void run() {
                for (VideoShareAPI.EventIncomingVideoShareCallback cb : incoming.all()) cb.onIncomingVideoShare(event);
            }
        });
        return event;
    }

    @Implementation
    public static void acceptVideoShare(int id) {
        VideoShare vs = shares.get(id);
        if (vs == null || vs.getState() != VideoShare.State.STATE_RINGING) return;
        fire(id, VideoShare.State.STATE_CONNECTING, 0);
        fire(id, VideoShare.State.STATE_CONNECTED, 0);
    }

    @Implementation
    public static void rejectVideoShare(int id) {
        terminateVideoShare(id);
    }

    @Implementation
    public static void terminateVideoShare(int id) {
        fire(id, VideoShare.State.STATE_DISCONNECTED, 0);
    }

    private static VideoShare newShare(URI peer, boolean in, VideoShare.State st) {
        VideoShare vs = new VideoShare();
        vs.setId(++Network.nextId);
        vs.setPeer(peer);
        vs.setIncoming(in);
        vs.setState(st);
        vs.setTimestamp(new Date());
        shares.put(vs.getId(), vs);
        return vs;
    }

    private static VideoShare copy(VideoShare vs) {
        VideoShare n = new VideoShare();
        n.setId(vs.getId());
        n.setPeer(vs.getPeer());
        n.setIncoming(vs.getIncoming());
        n.setState(vs.getState());
        n.setDuration(vs.getDuration());
        n.setTimestamp(vs.getTimestamp());
        return n;
    }

    /** Moves the share to the state after the delay (a share that ended stays ended) and tells the subscribers. */
    private static void fire(final int id, final VideoShare.State st, long delayMs) {
        Network.post(delayMs, new Runnable() {
            public void run() {
                VideoShare vs = shares.get(id);
                if (vs == null) return;
                if (st == VideoShare.State.STATE_DISCONNECTED) {
                    shares.remove(id);
                    vs.setDuration((int) ((System.currentTimeMillis() - vs.getTimestamp().getTime()) / 1000));
                }
                vs.setState(st);
                VideoShare event = copy(vs);
                for (VideoShareAPI.EventVideoShareStateChangedCallback cb : state.all()) cb.onVideoShareStateChanged(event);
            }
        });
    }

    @Implementation protected static long jniSubscribeEventIncomingVideoShare(VideoShareAPI.EventIncomingVideoShareCallback c) { return incoming.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventIncomingVideoShare(long ref) { incoming.remove(ref); }
    @Implementation protected static long jniSubscribeEventVideoShareStateChanged(VideoShareAPI.EventVideoShareStateChangedCallback c) { return state.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventVideoShareStateChanged(long ref) { state.remove(ref); }
}
