package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Static facade over native video share during a call.
 */
public class VideoShareAPI {

	public interface MakeVideoShareCallback { void onMakeVideoShare(boolean success); }
	public interface EventIncomingVideoShareCallback { void onIncomingVideoShare(VideoShare videoShare); }
	public interface EventVideoShareStateChangedCallback { void onVideoShareStateChanged(VideoShare videoShare); }

	private static HashMap<EventIncomingVideoShareCallback, Long> incomingSubscriptions = new HashMap<EventIncomingVideoShareCallback, Long>();
	private static HashMap<EventVideoShareStateChangedCallback, Long> stateChangedSubscriptions = new HashMap<EventVideoShareStateChangedCallback, Long>();

	public static native void startVideoShare(MakeVideoShareCallback callback, URI callUri);
	public static native void acceptVideoShare(int id);
	public static native void rejectVideoShare(int id);
	public static native void terminateVideoShare(int id);

	private static native long jniSubscribeEventIncomingVideoShare(EventIncomingVideoShareCallback callback);
	private static native void jniUnsubscribeEventIncomingVideoShare(long ref);
	private static native long jniSubscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback callback);
	private static native void jniUnsubscribeEventVideoShareStateChanged(long ref);

	public static void subscribeEventIncomingVideoShare(EventIncomingVideoShareCallback callback) {
		synchronized (incomingSubscriptions) {
			if (!incomingSubscriptions.containsKey(callback)) {
				incomingSubscriptions.put(callback, jniSubscribeEventIncomingVideoShare(callback));
			}
		}
	}

	public static void unsubscribeEventIncomingVideoShare(EventIncomingVideoShareCallback callback) {
		synchronized (incomingSubscriptions) {
			Long ref = incomingSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeEventIncomingVideoShare(ref);
		}
	}

	public static void subscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback callback) {
		synchronized (stateChangedSubscriptions) {
			if (!stateChangedSubscriptions.containsKey(callback)) {
				stateChangedSubscriptions.put(callback, jniSubscribeEventVideoShareStateChanged(callback));
			}
		}
	}

	public static void unsubscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback callback) {
		synchronized (stateChangedSubscriptions) {
			Long ref = stateChangedSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeEventVideoShareStateChanged(ref);
		}
	}
}
