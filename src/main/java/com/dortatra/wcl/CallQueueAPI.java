/*
 * Exposes call queue control as static native methods and manages call queue event subscriptions.
 * Each event kind keeps a map from a callback object to the long reference returned by its native
 * subscribe call. Subscribing registers a callback only once, and unsubscribing removes the entry
 * and passes its reference to the matching native unsubscribe. Each map is locked on itself, so
 * calls for one event kind are serialized.
 */
package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;

public class CallQueueAPI {
	//------------------------------------------------------------------------
	//
	// Types
	//
	//------------------------------------------------------------------------
	public interface CallQueuesReloadEventCallback { void onCallQueuesReloadEvent(); }
	/**
	 * Shared by the unfiltered map and the map filtered by queue URI; one callback can be
	 * registered in both independently.
	 */
	public interface CallQueueStateEventCallback { void onCallQueueStateEvent(QueueCall queuecall, QueueCall.StateReason reason); }
	public interface IncomingCallQueueEventCallback { void onIncomingCallQueueEvent(QueueCall queuecall); }

	/**
	 * Holds the native reference needed to unsubscribe each reload callback; the entry exists only
	 * between subscribe and unsubscribe.
	 */
	private static HashMap<CallQueuesReloadEventCallback, Long> callQueuesReloadEventSubscriptions = new HashMap<CallQueuesReloadEventCallback, Long>();
	private static HashMap<CallQueueStateEventCallback, Long> callQueueStateEventSubscriptions = new HashMap<CallQueueStateEventCallback, Long>();
	private static HashMap<CallQueueStateEventCallback, Long> callQueueStateEventFilteredSubscriptions = new HashMap<CallQueueStateEventCallback, Long>();
	private static HashMap<IncomingCallQueueEventCallback, Long> incomingCallQueueEventSubscriptions = new HashMap<IncomingCallQueueEventCallback, Long>();
	private static HashMap<IncomingCallQueueEventCallback, Long> incomingCallQueueEventFilteredSubscriptions = new HashMap<IncomingCallQueueEventCallback, Long>();


	//------------------------------------------------------------------------
	//
	// Native Methods
	//
	//------------------------------------------------------------------------
	public static native void answerCall(URI queueUri, URI phoneUri, boolean success, URI agentUri, CallQueueDefinitions.CallQueueDeviceType deviceType);
	public static native List<URI> getMonitoredNumbers();
	public static native void monitorNumber(URI queueUri);
	public static native void rejectCall(URI queueUri, URI phoneUri);
	public static native void transferCall(URI queueUri, URI phoneUri, URI destinationUri);
	public static native void unmonitorNumber(URI queueUri);


	private static native long jniSubscribeCallQueueStateEvent(CallQueueStateEventCallback callback);
	private static native void jniUnsubscribeCallQueueStateEvent(long ref);

	private static native long jniSubscribeCallQueueStateFilterEvent(CallQueueStateEventCallback callback, URI queueUri);
	private static native void jniUnsubscribeCallQueueStateFilterEvent(long ref);

	private static native long jniSubscribeCallQueuesReloadEvent(CallQueuesReloadEventCallback callback);
	private static native void jniUnsubscribeCallQueuesReloadEvent(long ref);

	private static native long jniSubscribeIncomingCallQueueEvent(IncomingCallQueueEventCallback callback);
	private static native void jniUnsubscribeIncomingCallQueueEvent(long ref);

	private static native long jniSubscribeIncomingCallQueueFilterEvent(IncomingCallQueueEventCallback callback, URI queueUri);
	private static native void jniUnsubscribeIncomingCallQueueFilterEvent(long ref);


	/**
	 * The check and the put run under the same lock, so one callback gets at most one native
	 * subscription.
	 */
	public static void subscribeCallQueuesReloadEvent(CallQueuesReloadEventCallback callback) {
		synchronized (callQueuesReloadEventSubscriptions) {
			if (!callQueuesReloadEventSubscriptions.containsKey(callback)) {
				callQueuesReloadEventSubscriptions.put(callback, jniSubscribeCallQueuesReloadEvent(callback));
			}
		}
	}

	public static void subscribeCallQueueStateEvent(CallQueueStateEventCallback callback) {
		synchronized (callQueueStateEventSubscriptions) {
			if (!callQueueStateEventSubscriptions.containsKey(callback)) {
				callQueueStateEventSubscriptions.put(callback, jniSubscribeCallQueueStateEvent(callback));
			}
		}
	}

	/**
	 * The queue URI counts only on the first subscription of the callback; subscribing again with
	 * another URI changes nothing until it is unsubscribed.
	 */
	public static void subscribeCallQueueStateFilterEvent(CallQueueStateEventCallback callback, URI filter) {
		synchronized (callQueueStateEventFilteredSubscriptions) {
			if (!callQueueStateEventFilteredSubscriptions.containsKey(callback)) {
				callQueueStateEventFilteredSubscriptions.put(callback, jniSubscribeCallQueueStateFilterEvent(callback, filter));
			}
		}
	}

	public static void subscribeIncomingCallQueueEvent(IncomingCallQueueEventCallback callback) {
		synchronized (incomingCallQueueEventSubscriptions) {
			if (!incomingCallQueueEventSubscriptions.containsKey(callback)) {
				incomingCallQueueEventSubscriptions.put(callback, jniSubscribeIncomingCallQueueEvent(callback));
			}
		}
	}

	/**
	 * Same rule as the state filter: the first filter given for a callback stays in force.
	 */
	public static void subscribeIncomingCallQueueFilterEvent(IncomingCallQueueEventCallback callback, URI filter) {
		synchronized (incomingCallQueueEventFilteredSubscriptions) {
			if (!incomingCallQueueEventFilteredSubscriptions.containsKey(callback)) {
				incomingCallQueueEventFilteredSubscriptions.put(callback, jniSubscribeIncomingCallQueueFilterEvent(callback, filter));
			}
		}
	}

	/**
	 * remove yields null for an unknown callback, making the call a no-op with no native call.
	 */
	public static void unsubscribeCallQueuesReloadEvent(CallQueuesReloadEventCallback callback) {
		synchronized (callQueuesReloadEventSubscriptions) {
			Long ref = callQueuesReloadEventSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallQueuesReloadEvent(ref);
		}
	}

	public static void unsubscribeCallQueueStateEvent(CallQueueStateEventCallback callback) {
		synchronized (callQueueStateEventSubscriptions) {
			Long ref = callQueueStateEventSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallQueueStateEvent(ref);
		}
	}

	public static void unsubscribeCallQueueStateFilterEvent(CallQueueStateEventCallback callback) {
		synchronized (callQueueStateEventFilteredSubscriptions) {
			Long ref = callQueueStateEventFilteredSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeCallQueueStateFilterEvent(ref);
		}
	}

	public static void unsubscribeIncomingCallQueueEvent(IncomingCallQueueEventCallback callback) {
		synchronized (incomingCallQueueEventSubscriptions) {
			Long ref = incomingCallQueueEventSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeIncomingCallQueueEvent(ref);
		}
	}

	/**
	 * Only references that were stored by a subscribe are passed to the native unsubscribe.
	 */
	public static void unsubscribeIncomingCallQueueFilterEvent(IncomingCallQueueEventCallback callback) {
		synchronized (incomingCallQueueEventFilteredSubscriptions) {
			Long ref = incomingCallQueueEventFilteredSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeIncomingCallQueueFilterEvent(ref);
		}
	}
}
