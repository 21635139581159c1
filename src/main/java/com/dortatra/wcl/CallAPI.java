/*
 * Exposes call control as static native methods that report their outcomes through the callback
 * interfaces declared here, and manages event subscriptions for native call events. Each event
 * kind keeps its own map from a callback object to the long reference returned by the native
 * subscribe call. Subscribing registers a callback with the native side once, and unsubscribing
 * removes the map entry and hands the stored reference back to the matching native unsubscribe.
 * Each map is locked on itself, so subscribe and unsubscribe calls for one event kind run one at a
 * time, while different kinds do not share a lock.
 */
package com.dortatra.wcl;

import java.util.HashMap;

public class CallAPI {
	//------------------------------------------------------------------------
	//
	// Types
	//
	//------------------------------------------------------------------------
	public interface CallActionCallback { void onCallAction(boolean success); }
	/**
	 * One callback type serves three separate subscription maps (unfiltered, filtered by URI,
	 * filtered by tech), so the same callback object can sit in all three at once.
	 */
	public interface CallStateEventCallback { void onCallStateEvent(Call.State state, Call.StateReason stateReason, Call call); }
	public interface IncomingCallCallback { void onIncomingCall(Call call); }
	public interface JoinActiveCallCallback { void onJoinActiveCall(boolean success, Call call); }
	public interface MakeCallCallback { void onMakeCall(boolean success); }
	public interface TransferCallCallback { void onTransferCall(CallDefinitions.CallTransferResult result); }

	/**
	 * Holds the native reference for each subscribed callback, which is the only way to
	 * unsubscribe it later; an entry lives from a successful subscribe until the matching
	 * unsubscribe.
	 */
	private static HashMap<CallStateEventCallback, Long> callStateEventSubscriptions = new HashMap<CallStateEventCallback, Long>();
	private static HashMap<CallStateEventCallback, Long> callStateEventFilteredSubscriptions = new HashMap<CallStateEventCallback, Long>();
	private static HashMap<CallStateEventCallback, Long> callStateEventFilteredTechSubscriptions = new HashMap<CallStateEventCallback, Long>();
	private static HashMap<IncomingCallCallback, Long> incomingCallSubscriptions = new HashMap<IncomingCallCallback, Long>();


	//------------------------------------------------------------------------
	//
	// Native Methods
	//
	//------------------------------------------------------------------------
	public static native void answerCall(CallActionCallback callback, URI callUri, boolean answeredWithVideo);
	public static native void dialDTMF(CallActionCallback callback, URI callUri, String dtmf, boolean sendInBand);
	public static native int getMicVolume(URI callUri);
	public static native int getSpeakerVolume(URI callUri);
	public static native void hangupCall(CallActionCallback callback, URI callUri);
	public static native void holdCall(CallActionCallback callback, URI callUri);
	public static native void joinActiveCall(JoinActiveCallCallback callback, URI callUri, CallDefinitions.CallType type);
	public static native void makeCall(MakeCallCallback callback, URI targetUri, CallDefinitions.CallType type, boolean conversation);
	public static native void rejectCall(CallActionCallback callback, URI callUri);
	public static native void setCallDisplayed(int callId);
	public static native void setMicVolume(CallActionCallback callback, URI callUri, int level);
	public static native void setSpeakerVolume(CallActionCallback callback, URI callUri, int level);
	public static native void transferAttendedCall(TransferCallCallback callback, URI callUri, URI destination);
	public static native void transferCall(TransferCallCallback callback, URI callUri, URI destination);
	public static native void unholdCall(CallActionCallback callback, URI callUri);

	/**
	 * Defaults sendInBand to true.
	 */
	public static void dialDTMF(CallActionCallback callback, URI callUri, String dtmf) { dialDTMF(callback, callUri, dtmf, true); }
	/**
	 * Defaults conversation to false.
	 */
	public static void makeCall(MakeCallCallback callback, URI targetUri, CallDefinitions.CallType type) { makeCall(callback, targetUri, type, false); }


	/**
	 * The returned reference must be kept and passed unchanged to jniUnsubscribeCallStateEvent.
	 */
	private static native long jniSubscribeCallStateEvent(CallStateEventCallback callback);
	private static native void jniUnsubscribeCallStateEvent(long ref);

	private static native long jniSubscribeCallStateFilterEvent(CallStateEventCallback callback, URI callUri);
	private static native void jniUnsubscribeCallStateFilterEvent(long ref);

	private static native long jniSubscribeCallStateFilterTech(CallStateEventCallback callback, Call.Tech tech);
	private static native void jniUnsubscribeCallStateFilterTech(long ref);

	private static native long jniSubscribeIncomingCall(IncomingCallCallback callback);
	private static native void jniUnsubscribeIncomingCall(long ref);


	/**
	 * The containsKey check and the put share one lock, so two threads subscribing the same
	 * callback produce a single native subscription and a single reference.
	 */
	public static void subscribeCallStateEvent(CallStateEventCallback callback) {
		synchronized (callStateEventSubscriptions) {
			if (!callStateEventSubscriptions.containsKey(callback)) {
				callStateEventSubscriptions.put(callback, jniSubscribeCallStateEvent(callback));
			}
		}
	}

	/**
	 * The filter is used only on the first subscription of a callback; a later call with a
	 * different URI is ignored until the callback is unsubscribed.
	 */
	public static void subscribeCallStateFilterEvent(CallStateEventCallback callback, URI filter) {
		synchronized (callStateEventFilteredSubscriptions) {
			if (!callStateEventFilteredSubscriptions.containsKey(callback)) {
				callStateEventFilteredSubscriptions.put(callback, jniSubscribeCallStateFilterEvent(callback, filter));
			}
		}
	}

	/**
	 * As with the URI filter, the tech value is fixed by the first subscription of the callback.
	 */
	public static void subscribeCallStateFilterTech(CallStateEventCallback callback, Call.Tech tech) {
		synchronized (callStateEventFilteredTechSubscriptions) {
			if (!callStateEventFilteredTechSubscriptions.containsKey(callback)) {
				callStateEventFilteredTechSubscriptions.put(callback, jniSubscribeCallStateFilterTech(callback, tech));
			}
		}
	}

	public static void subscribeIncomingCall(IncomingCallCallback callback) {
		synchronized (incomingCallSubscriptions) {
			if (!incomingCallSubscriptions.containsKey(callback)) {
				incomingCallSubscriptions.put(callback, jniSubscribeIncomingCall(callback));
			}
		}
	}

	/**
	 * remove returns null for a callback that was never subscribed, so the call does nothing, and
	 * the native unsubscribe only ever gets references it handed out.
	 */
	public static void unsubscribeCallStateEvent(CallStateEventCallback callback) {
		synchronized (callStateEventSubscriptions) {
			Long ref = callStateEventSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallStateEvent(ref);
		}
	}

	public static void unsubscribeCallStateFilterEvent(CallStateEventCallback callback) {
		synchronized (callStateEventFilteredSubscriptions) {
			Long ref = callStateEventFilteredSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallStateFilterEvent(ref);
		}
	}

	public static void unsubscribeCallStateFilterTech(CallStateEventCallback callback) {
		synchronized (callStateEventFilteredTechSubscriptions) {
			Long ref = callStateEventFilteredTechSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallStateFilterTech(ref);
		}
	}

	public static void unsubscribeIncomingCall(IncomingCallCallback callback) {
		synchronized (incomingCallSubscriptions) {
			Long ref = incomingCallSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeIncomingCall(ref);
		}
	}
}
