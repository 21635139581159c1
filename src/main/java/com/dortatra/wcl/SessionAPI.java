package com.dortatra.wcl;

import java.util.HashMap;

/**
 * Static facade over the native session: registration with the service and its events.
 */
public class SessionAPI {

	public interface EventRegistrationCallback {
		void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCause);
	}

	private static HashMap<EventRegistrationCallback, Long> registrationEventSubscriptions = new HashMap<EventRegistrationCallback, Long>();

	public static native Session.SessionState getSessionState();
	public static native void registerSession();
	public static native void unregisterSession();

	private static native long jniSubscribeRegistrationEvent(EventRegistrationCallback callback);
	private static native void jniUnsubscribeRegistrationEvent(long ref);

	/**
	 * A callback that is already subscribed is ignored.
	 */
	public static void subscribeRegistrationEvent(EventRegistrationCallback callback) {
		synchronized (registrationEventSubscriptions) {
			if (!registrationEventSubscriptions.containsKey(callback)) {
				registrationEventSubscriptions.put(callback, jniSubscribeRegistrationEvent(callback));
			}
		}
	}

	public static void unsubscribeRegistrationEvent(EventRegistrationCallback callback) {
		synchronized (registrationEventSubscriptions) {
			Long ref = registrationEventSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeRegistrationEvent(ref);
		}
	}
}
