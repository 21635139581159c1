package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Conference calling.
 */
public class ConferenceCallAPI {

    /** Raised when conference has been updated. */
    public interface EventConferenceCallUpdatedCallback {
        public void onEventConferenceCallUpdated(ConferenceCallInfo info);
    }

    /** Raised when conference participant has been updated. */
    public interface EventConferenceCallParticipantUpdatedCallback {
        public void onEventConferenceCallParticipantUpdated(URI conference, ConferenceCallParticipant info);
    }

    /**
     * Each map links a subscribed callback to the native handle returned when it was subscribed.
     * The handle is needed later to unsubscribe. Each map is also the lock for its own event, so
     * the four events never block one another.
     */
    private static HashMap<EventConferenceCallUpdatedCallback, Long> eventConferenceCallUpdatedSubscriptions = new HashMap<EventConferenceCallUpdatedCallback, Long>();
    private static HashMap<EventConferenceCallParticipantUpdatedCallback, Long> eventConferenceCallParticipantUpdatedSubscriptions = new HashMap<EventConferenceCallParticipantUpdatedCallback, Long>();
    /**
     * The filtered maps are keyed by callback only, not by conference. A callback can therefore
     * follow only one conference per event at a time.
     */
    private static HashMap<EventConferenceCallUpdatedCallback, Long> filteredEventConferenceCallUpdatedSubscriptions = new HashMap<EventConferenceCallUpdatedCallback, Long>();
    private static HashMap<EventConferenceCallParticipantUpdatedCallback, Long> filteredEventConferenceCallParticipantUpdatedSubscriptions = new HashMap<EventConferenceCallParticipantUpdatedCallback, Long>();

    /**
     * The long returned here is the only handle the matching unsubscribe call accepts. Losing it
     * means the native subscription can no longer be removed from Java.
     */
    private static native long jniSubscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb);
    private static native long jniSubscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb);
    private static native long jniSubscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb, URI conference);
    private static native long jniSubscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb, URI conference);
    private static native void jniUnsubscribeEventConferenceCallUpdated(long subscription);
    private static native void jniUnsubscribeEventConferenceCallParticipantUpdated(long subscription);
    private static native void jniUnsubscribeFilteredEventConferenceCallUpdated(long subscription);
    private static native void jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(long subscription);

    /**
     * Subscribes the specified callback to specified event when it is fired.
     * One callback can only be subscribed once for the same event.
     */
    public static void subscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb) {
        // The check, the native subscribe and the put share one lock. Otherwise two threads could
        // both subscribe natively, and the second put would overwrite the first handle, which
        // could then never be unsubscribed.
        synchronized (eventConferenceCallUpdatedSubscriptions) {
            // Subscribing the same callback again makes no native call and keeps the first handle.
            if (!eventConferenceCallUpdatedSubscriptions.containsKey(cb)) {
                eventConferenceCallUpdatedSubscriptions.put(cb, jniSubscribeEventConferenceCallUpdated(cb));
            }
        }
    }

    /**
     * Subscribes the specified callback to specified event when it is fired.
     * One callback can only be subscribed once for the same event.
     */
    public static void subscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (eventConferenceCallParticipantUpdatedSubscriptions) {
            if (!eventConferenceCallParticipantUpdatedSubscriptions.containsKey(cb)) {
                eventConferenceCallParticipantUpdatedSubscriptions.put(cb, jniSubscribeEventConferenceCallParticipantUpdated(cb));
            }
        }
    }

    /**
     * Subscribes the specified callback to specified event when it is fired.
     * One callback can only be subscribed once for the same event.
     */
    public static void subscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb, URI conference) {
        // A second call with the same callback and a different conference is ignored, and the
        // first conference stays in effect. To switch conferences, unsubscribe first.
        synchronized (filteredEventConferenceCallUpdatedSubscriptions) {
            if (!filteredEventConferenceCallUpdatedSubscriptions.containsKey(cb)) {
                filteredEventConferenceCallUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventConferenceCallUpdated(cb, conference));
            }
        }
    }

    /**
     * Subscribes the specified callback to specified event when it is fired.
     * One callback can only be subscribed once for the same event.
     */
    public static void subscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb, URI conference) {
        synchronized (filteredEventConferenceCallParticipantUpdatedSubscriptions) {
            if (!filteredEventConferenceCallParticipantUpdatedSubscriptions.containsKey(cb)) {
                filteredEventConferenceCallParticipantUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventConferenceCallParticipantUpdated(cb, conference));
            }
        }
    }

    /**
     * Unsubscribes specified callback from specified event when it is fired.
     */
    public static void unsubscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb) {
        synchronized (eventConferenceCallUpdatedSubscriptions) {
            // remove returns null for a callback that was never subscribed or was already removed.
            // Unsubscribing twice is therefore a no-op.
            Long ref = eventConferenceCallUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                // The native unsubscribe runs under the same lock as subscribe, so a concurrent
                // subscribe cannot interleave with it.
                jniUnsubscribeEventConferenceCallUpdated(ref);
            }
        }
    }

    /**
     * Unsubscribes specified callback from specified event when it is fired.
     */
    public static void unsubscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (eventConferenceCallParticipantUpdatedSubscriptions) {
            Long ref = eventConferenceCallParticipantUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeEventConferenceCallParticipantUpdated(ref);
            }
        }
    }

    /**
     * Unsubscribes specified callback from specified event when it is fired.
     */
    public static void unsubscribeFilteredEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb) {
        synchronized (filteredEventConferenceCallUpdatedSubscriptions) {
            Long ref = filteredEventConferenceCallUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                // Filtered handles are released only through the filtered unsubscribe, because
                // they live in a separate map from the unfiltered ones.
                jniUnsubscribeFilteredEventConferenceCallUpdated(ref);
            }
        }
    }

    /**
     * Unsubscribes specified callback from specified event when it is fired.
     */
    public static void unsubscribeFilteredEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb) {
        synchronized (filteredEventConferenceCallParticipantUpdatedSubscriptions) {
            Long ref = filteredEventConferenceCallParticipantUpdatedSubscriptions.remove(cb);
            if (ref != null) {
                jniUnsubscribeFilteredEventConferenceCallParticipantUpdated(ref);
            }
        }
    }

    /** This callback is used to report updated conference info back to the client. */
    public interface ConferenceCallUpdatedCallback {
        /**
         * @param info Updated conference info.
         */
        public void onConferenceCallUpdated(ConferenceCallInfo info);
    }

    /**
     * Starts a new conference call.
     * @param callback Notified as soon as the call initiation is completed.
     */
    public static native void startConferenceCall(ConferenceCallUpdatedCallback callback, Set<URI> contacts, Set<URI> receiptients);

    /**
     * Retrieves current conference info for the call.
     * @param callback Receives the conference info.
     * @param conference URI of the conference call.
     */
    public static native void getConferenceCallInfo(ConferenceCallInfoCallback callback, URI conference);

    /** This callback is used to report conference info back to the client. */
    public interface ConferenceCallInfoCallback {
        /**
         * @param info Conference info.
         */
        public void onConferenceCallInfo(ConferenceCallInfo info);
    }

    /**
     * Gets the conference call microphone volume.
     * @param conference The call this function applies to.
     */
    public static native int getConferenceCallMicVolume(URI conference);

    /**
     * Sets the conference call microphone volume.
     * @param conference The call this function applies to.
     * @param volume The new microphone volume.
     */
    public static native void setConferenceCallMicVolume(URI conference, int volume);

    /**
     * Gets the conference call speaker volume.
     * @param conference The call this function applies to.
     */
    public static native int getConferenceCallSpeakerVolume(URI conference);

    /**
     * Sets the conference call speaker volume.
     * @param conference The call this function applies to.
     * @param volume The new speaker volume.
     */
    public static native void setConferenceCallSpeakerVolume(URI conference, int volume);

    /** This callback is used to report the outcome of a certain conference call action back to the client. */
    public interface ConferenceCallActionCallback {
        /**
         * @param result true if the action succeeded, otherwise false.
         */
        public void onConferenceCallAction(boolean result);
    }

    /**
     * @param callback Notified as soon as the conference call hold is completed.
     */
    public static native void holdConferenceCall(URI conference, ConferenceCallActionCallback callback);

    /**
     * @param callback Notified as soon as the conference call unhold is completed.
     */
    public static native void unholdConferenceCall(URI conference, ConferenceCallActionCallback callback);

    /**
     * Leaves (hangs up) the conference call.
     * @param conference The call this function applies to.
     */
    public static native void leaveConferenceCall(URI conference);

    /** This callback is used to report the outcome of a certain conference call participant action back to the client. */
    public interface ConferenceCallParticipantActionCallback {
        /**
         * @param result true if the action succeeded, otherwise false.
         */
        public void onConferenceCallParticipantAction(boolean result);
    }

    /**
     * Invites new participants to a conference call.
     * @param conference The call this function applies to.
     * @param participants List of participants being invited.
     */
    public static native void inviteParticipants(URI conference, List<URI> participants, ConferenceCallParticipantActionCallback callback);

    /**
     * Joins specified existing active calls into a conference call.
     * @param conference The call this function applies to.
     * @param participants List of participants being joined.
     */
    public static native void joinActiveCalls(URI conference, List<URI> participants, ConferenceCallParticipantActionCallback callback);

    /**
     * Removes specified participants from the conference call.
     * @param conference The call this function applies to.
     * @param participants List of participants being removed.
     */
    public static native void removeParticipants(URI conference, List<URI> participants, ConferenceCallParticipantActionCallback callback);
}
