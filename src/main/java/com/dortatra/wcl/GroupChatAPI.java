/*
 * Bridges group chat operations to native code: each action is a static native call, and some of
 * them also hand a callback object to native code. Event notifications take a separate path. A
 * subscribe method registers an Event* callback with native code once and stores the returned long
 * handle in a map for that event type. The matching unsubscribe method removes the entry and
 * passes the handle back to native code. Plain and filtered subscriptions sit in separate maps, so
 * each must be released through its own unsubscribe method, and every map is locked on itself so
 * the check, native call and store happen as one step.
 */
package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GroupChatAPI {
    /**
     * Passed with createGroupChat and startGroupChat; both return void, so a resulting
     * GroupChatInfo can reach Java only through this callback.
     */
    public interface GroupChatUpdatedCallback {
        void onGroupChatUpdated(GroupChatInfo info);
    }
    /**
     * Create and start take identical arguments; the subject travels as raw bytes, and
     * GroupChatInfo.setSubject(byte[]) turns such bytes back into a String with the platform
     * default charset. participants is a Set, so URIs that are equal under their own equality are
     * already collapsed before the call.
     */
    public static native void createGroupChat(GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatTech tech, Set<URI> participants, byte[] subject);
    public static native void startGroupChat(GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatTech tech, Set<URI> participants, byte[] subject);
    /**
     * Accept and reject identify the chat by its URI alone and return nothing to Java.
     */
    public static native void acceptGroupChat(URI groupChatUri);
    public static native void rejectGroupChat(URI groupChatUri);
    public interface GroupChatDeletedCallback {
        void onGroupChatDeleted(boolean success);
    }
    /**
     * The boolean in GroupChatDeletedCallback is the only outcome of a delete that Java sees;
     * leaveGroupChat takes no callback at all.
     */
    public static native void deleteGroupChat(URI groupChatUri, GroupChatDeletedCallback callback);
    public static native void leaveGroupChat(URI groupChatUri);
    /**
     * The payload is raw bytes and its type travels separately as a MediaType; with no callback
     * and a void return, no per-message result comes back here.
     */
    public static native void sendMessage(URI groupChatUri, byte[] data, MediaType mediaType);
    public interface GroupChatInfoCallback {
        void onGroupChatInfo(GroupChatInfo info);
    }
    public static native void getGroupChatInfo(GroupChatInfoCallback callback, URI groupChatUri);
    public interface GroupChatParticipantActionCallback {
        void onGroupChatParticipantAction(boolean success);
    }
    /**
     * Unlike createGroupChat, these take a List, so duplicate URIs are passed on as given; both
     * report through the same GroupChatParticipantActionCallback.
     */
    public static native void inviteParticipants(URI groupChatUri, List<URI> participants, GroupChatParticipantActionCallback callback);
    public static native void removeParticipants(URI groupChatUri, List<URI> participants, GroupChatParticipantActionCallback callback);
    public static native void sendIsTyping(URI groupChatUri, boolean isTyping);
    /**
     * Messages are addressed by an int id alone, with no chat URI.
     */
    public static native void setMessageDisplayed(int messageId);

    /**
     * The Event* interfaces below are never parameters of the action methods; they enter only
     * through the subscribe methods and the maps that follow.
     */
    public interface EventGroupChatUpdatedCallback {
        void onEventGroupChatUpdated(GroupChatInfo info);
    }
    public interface EventGroupChatDeletedCallback {
        void onEventGroupChatDeleted(URI groupChatUri);
    }
    public interface EventGroupChatParticipantUpdatedCallback {
        void onEventGroupChatParticipantUpdated(URI groupChatUri, GroupChatParticipant participant);
    }
    public interface EventGroupChatMessageUpdatedCallback {
        void onEventGroupChatMessageUpdated(URI groupChatUri, GroupChatMessage message);
    }
    public interface EventSelfIsTypingCallback {
        void onEventSelfIsTyping(URI groupChatUri, boolean isTyping);
    }
    public interface EventParticipantIsTypingCallback {
        void onEventParticipantIsTyping(URI groupChatUri, URI participantUri, boolean isTyping);
    }
    
    /**
     * One map per event type for unfiltered subscriptions, keyed by the callback and holding the
     * handle its native subscribe returned. Keys compare with the callback's equals and hashCode,
     * so distinct callback objects without their own equals count as different subscribers even
     * when their code is the same.
     */
    private static HashMap<EventGroupChatUpdatedCallback,Long> eventGroupChatUpdatedSubscriptions = new HashMap<EventGroupChatUpdatedCallback,Long>();
    private static HashMap<EventGroupChatDeletedCallback,Long> eventGroupChatDeletedSubscriptions = new HashMap<EventGroupChatDeletedCallback,Long>();
    private static HashMap<EventGroupChatParticipantUpdatedCallback,Long> eventGroupChatParticipantUpdatedSubscriptions = new HashMap<EventGroupChatParticipantUpdatedCallback,Long>();
    private static HashMap<EventGroupChatMessageUpdatedCallback,Long> eventGroupChatMessageUpdatedSubscriptions = new HashMap<EventGroupChatMessageUpdatedCallback,Long>();
    private static HashMap<EventSelfIsTypingCallback,Long> eventSelfIsTypingSubscriptions = new HashMap<EventSelfIsTypingCallback,Long>();
    private static HashMap<EventParticipantIsTypingCallback,Long> eventParticipantIsTypingSubscriptions = new HashMap<EventParticipantIsTypingCallback,Long>();
    /**
     * Each native subscribe returns a long handle, and that handle is the only thing its
     * unsubscribe partner accepts, so the map has to keep it until unsubscribe.
     */
    private static native long jniSubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback callback);
    private static native void jniUnsubscribeEventGroupChatUpdated(long ref);
    private static native long jniSubscribeEventGroupChatDeleted(EventGroupChatDeletedCallback callback);
    private static native void jniUnsubscribeEventGroupChatDeleted(long ref);
    private static native long jniSubscribeEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback callback);
    private static native void jniUnsubscribeEventGroupChatParticipantUpdated(long ref);
    private static native long jniSubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback callback);
    private static native void jniUnsubscribeEventGroupChatMessageUpdated(long ref);
    private static native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback callback);
    private static native void jniUnsubscribeEventSelfIsTyping(long ref);
    private static native long jniSubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback callback);
    private static native void jniUnsubscribeEventParticipantIsTyping(long ref);

    /**
     * Registers cb once: if it is already a key, the call does nothing, so repeated subscribes
     * never create a second native subscription. The native call runs inside the lock, so two
     * threads subscribing the same callback cannot both reach it.
     */
    public static void subscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        synchronized (eventGroupChatUpdatedSubscriptions) {
            if (!eventGroupChatUpdatedSubscriptions.containsKey(cb))
                eventGroupChatUpdatedSubscriptions.put(cb, jniSubscribeEventGroupChatUpdated(cb));
        }
    }
    /**
     * The two-argument subscribeEventGroupChatDeleted(cb, filter) does not use this map; it stores
     * cb in the filtered map instead.
     */
    public static void subscribeEventGroupChatDeleted(EventGroupChatDeletedCallback cb) {
        synchronized (eventGroupChatDeletedSubscriptions) {
            if (!eventGroupChatDeletedSubscriptions.containsKey(cb))
                eventGroupChatDeletedSubscriptions.put(cb, jniSubscribeEventGroupChatDeleted(cb));
        }
    }
    public static void subscribeEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback cb) {
        synchronized (eventGroupChatParticipantUpdatedSubscriptions) {
            if (!eventGroupChatParticipantUpdatedSubscriptions.containsKey(cb))
                eventGroupChatParticipantUpdatedSubscriptions.put(cb, jniSubscribeEventGroupChatParticipantUpdated(cb));
        }
    }
    public static void subscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        synchronized (eventGroupChatMessageUpdatedSubscriptions) {
            if (!eventGroupChatMessageUpdatedSubscriptions.containsKey(cb))
                eventGroupChatMessageUpdatedSubscriptions.put(cb, jniSubscribeEventGroupChatMessageUpdated(cb));
        }
    }
    public static void subscribeEventSelfIsTyping(EventSelfIsTypingCallback cb) {
        synchronized (eventSelfIsTypingSubscriptions) {
            if (!eventSelfIsTypingSubscriptions.containsKey(cb))
                eventSelfIsTypingSubscriptions.put(cb, jniSubscribeEventSelfIsTyping(cb));
        }
    }
    /**
     * Each event type locks its own map, so a subscribe for one type never waits on a subscribe
     * for another.
     */
    public static void subscribeEventParticipantIsTyping(EventParticipantIsTypingCallback cb) {
        synchronized (eventParticipantIsTypingSubscriptions) {
            if (!eventParticipantIsTypingSubscriptions.containsKey(cb))
                eventParticipantIsTypingSubscriptions.put(cb, jniSubscribeEventParticipantIsTyping(cb));
        }
    }

    /**
     * Despite sharing the unfiltered method's name, this overload stores cb in
     * filteredEventGroupChatDeletedSubscriptions, so it has to be released with
     * unsubscribeFilteredEventGroupChatDeleted; unsubscribeEventGroupChatDeleted finds no entry
     * and makes no native call.
     */
    public static void subscribeEventGroupChatDeleted(EventGroupChatDeletedCallback cb, URI filter) {
        subscribeFilteredEventGroupChatDeleted(cb, filter);
    }
    
    /**
     * Filtered subscriptions are kept apart from the unfiltered maps, so one callback can hold a
     * handle in both, and removing one leaves the other. The filter itself is not stored; only the
     * handle is.
     */
    private static HashMap<EventGroupChatUpdatedCallback,Long> filteredEventGroupChatUpdatedSubscriptions = new HashMap<EventGroupChatUpdatedCallback,Long>();
    private static HashMap<EventGroupChatDeletedCallback,Long> filteredEventGroupChatDeletedSubscriptions = new HashMap<EventGroupChatDeletedCallback,Long>();
    private static HashMap<EventGroupChatParticipantUpdatedCallback,Long> filteredEventGroupChatParticipantUpdatedSubscriptions = new HashMap<EventGroupChatParticipantUpdatedCallback,Long>();
    private static HashMap<EventGroupChatMessageUpdatedCallback,Long> filteredEventGroupChatMessageUpdatedSubscriptions = new HashMap<EventGroupChatMessageUpdatedCallback,Long>();
    private static HashMap<EventSelfIsTypingCallback,Long> filteredEventSelfIsTypingSubscriptions = new HashMap<EventSelfIsTypingCallback,Long>();
    private static HashMap<EventParticipantIsTypingCallback,Long> filteredEventParticipantIsTypingSubscriptions = new HashMap<EventParticipantIsTypingCallback,Long>();
    /**
     * The filtered native subscribe also takes the URI filter, but its unsubscribe still needs
     * only the handle.
     */
    private static native long jniSubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventGroupChatUpdated(long ref);
    private static native long jniSubscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventGroupChatDeleted(long ref);
    private static native long jniSubscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventGroupChatParticipantUpdated(long ref);
    private static native long jniSubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventGroupChatMessageUpdated(long ref);
    private static native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventSelfIsTyping(long ref);
    private static native long jniSubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback callback, URI filter);
    private static native void jniUnsubscribeFilteredEventParticipantIsTyping(long ref);

    /**
     * The filter counts only on the first subscribe of cb. A later call with the same callback and
     * another filter finds the key and returns without a native call, so changing the filter needs
     * an unsubscribe first. Example: subscribe(cb, A) then subscribe(cb, B) leaves one
     * subscription, filtered by A.
     */
    public static void subscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback cb, URI filter) {
        synchronized (filteredEventGroupChatUpdatedSubscriptions) {
            if (!filteredEventGroupChatUpdatedSubscriptions.containsKey(cb))
                filteredEventGroupChatUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventGroupChatUpdated(cb, filter));
        }
    }
    /**
     * The subscribeEventGroupChatDeleted(cb, filter) overload forwards here, so both entry points
     * share one map and one handle per callback.
     */
    public static void subscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback cb, URI filter) {
        synchronized (filteredEventGroupChatDeletedSubscriptions) {
            if (!filteredEventGroupChatDeletedSubscriptions.containsKey(cb))
                filteredEventGroupChatDeletedSubscriptions.put(cb, jniSubscribeFilteredEventGroupChatDeleted(cb, filter));
        }
    }
    public static void subscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback cb, URI filter) {
        synchronized (filteredEventGroupChatParticipantUpdatedSubscriptions) {
            if (!filteredEventGroupChatParticipantUpdatedSubscriptions.containsKey(cb))
                filteredEventGroupChatParticipantUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventGroupChatParticipantUpdated(cb, filter));
        }
    }
    public static void subscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb, URI filter) {
        synchronized (filteredEventGroupChatMessageUpdatedSubscriptions) {
            if (!filteredEventGroupChatMessageUpdatedSubscriptions.containsKey(cb))
                filteredEventGroupChatMessageUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventGroupChatMessageUpdated(cb, filter));
        }
    }
    public static void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb, URI filter) {
        synchronized (filteredEventSelfIsTypingSubscriptions) {
            if (!filteredEventSelfIsTypingSubscriptions.containsKey(cb))
                filteredEventSelfIsTypingSubscriptions.put(cb, jniSubscribeFilteredEventSelfIsTyping(cb, filter));
        }
    }
    public static void subscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback cb, URI filter) {
        synchronized (filteredEventParticipantIsTypingSubscriptions) {
            if (!filteredEventParticipantIsTypingSubscriptions.containsKey(cb))
                filteredEventParticipantIsTypingSubscriptions.put(cb, jniSubscribeFilteredEventParticipantIsTyping(cb, filter));
        }
    }

    /**
     * Removes cb's entry first and only then releases the native handle. If cb was never
     * subscribed, or was already removed, remove returns null and no native call is made, so a
     * repeated unsubscribe does nothing.
     */
    public static void unsubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        synchronized (eventGroupChatUpdatedSubscriptions) {
            Long ref = eventGroupChatUpdatedSubscriptions.remove(cb);
            // Passing a null Long to the native long parameter would unbox it and throw
            // NullPointerException, so this check has to come before the call.
            if (ref != null)
                jniUnsubscribeEventGroupChatUpdated(ref);
        }
    }
    /**
     * Subscriptions made through subscribeEventGroupChatDeleted(cb, filter) stay in place here,
     * because they sit in the filtered map.
     */
    public static void unsubscribeEventGroupChatDeleted(EventGroupChatDeletedCallback cb) {
        synchronized (eventGroupChatDeletedSubscriptions) {
            Long ref = eventGroupChatDeletedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeEventGroupChatDeleted(ref);
        }
    }
    public static void unsubscribeEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback cb) {
        synchronized (eventGroupChatParticipantUpdatedSubscriptions) {
            Long ref = eventGroupChatParticipantUpdatedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeEventGroupChatParticipantUpdated(ref);
        }
    }
    public static void unsubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        synchronized (eventGroupChatMessageUpdatedSubscriptions) {
            Long ref = eventGroupChatMessageUpdatedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeEventGroupChatMessageUpdated(ref);
        }
    }
    public static void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback cb) {
        synchronized (eventSelfIsTypingSubscriptions) {
            Long ref = eventSelfIsTypingSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeEventSelfIsTyping(ref);
        }
    }
    public static void unsubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback cb) {
        synchronized (eventParticipantIsTypingSubscriptions) {
            Long ref = eventParticipantIsTypingSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeEventParticipantIsTyping(ref);
        }
    }

    /**
     * Releases only cb's filtered handle; an unfiltered subscription of the same callback stays
     * registered.
     */
    public static void unsubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback cb) {
        synchronized (filteredEventGroupChatUpdatedSubscriptions) {
            Long ref = filteredEventGroupChatUpdatedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventGroupChatUpdated(ref);
        }
    }
    /**
     * The matching release both for subscribeFilteredEventGroupChatDeleted and for the
     * two-argument subscribeEventGroupChatDeleted.
     */
    public static void unsubscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback cb) {
        synchronized (filteredEventGroupChatDeletedSubscriptions) {
            Long ref = filteredEventGroupChatDeletedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventGroupChatDeleted(ref);
        }
    }
    public static void unsubscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback cb) {
        synchronized (filteredEventGroupChatParticipantUpdatedSubscriptions) {
            Long ref = filteredEventGroupChatParticipantUpdatedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventGroupChatParticipantUpdated(ref);
        }
    }
    public static void unsubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback cb) {
        synchronized (filteredEventGroupChatMessageUpdatedSubscriptions) {
            Long ref = filteredEventGroupChatMessageUpdatedSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventGroupChatMessageUpdated(ref);
        }
    }
    public static void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb) {
        synchronized (filteredEventSelfIsTypingSubscriptions) {
            Long ref = filteredEventSelfIsTypingSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventSelfIsTyping(ref);
        }
    }
    /**
     * Like every unsubscribe here, it holds the map lock across the native call, so a subscribe of
     * the same callback on another thread waits until the handle has been released.
     */
    public static void unsubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback cb) {
        synchronized (filteredEventParticipantIsTypingSubscriptions) {
            Long ref = filteredEventParticipantIsTypingSubscriptions.remove(cb);
            if (ref != null)
                jniUnsubscribeFilteredEventParticipantIsTyping(ref);
        }
    }
}
