/*
 * Registers Java callbacks with the native layer for chat state, typing and message events, and
 * passes chat commands on to native methods. Each event kind has a static HashMap from callback to
 * the long handle that the native subscribe returns. Subscribing a callback that is already in the
 * map does nothing. Unsubscribing removes the entry and hands its handle back to native code. The
 * filtered variants also pass a URI to native code and keep their own maps, so one callback can be
 * registered both filtered and unfiltered. Each map is locked on itself around both the map change
 * and the native call, which keeps the map and the native registrations in step.
 */
package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;

public class ChatAPI
{
  /**
   * Receives a URI and a ChatState; the plain and filtered chat-state subscriptions both use this
   * callback type.
   */
  public interface EventChatStateChangedCallback
  {
    public void onEventChatStateChanged(URI uri, ChatDefinitions.ChatState state);
  }

  /**
   * Maps each subscribed callback to its native handle. Keys compare by the callback's equals and
   * hashCode, which for a class that does not override them means by identity.
   */
  private static HashMap<EventChatStateChangedCallback, Long> eventChatStateChangedSubscriptions = new HashMap<EventChatStateChangedCallback, Long>();
  public static void subscribeEventChatStateChanged(EventChatStateChangedCallback cb)
  {
    synchronized(eventChatStateChangedSubscriptions) {
      // This check keeps one native registration per callback: a second subscribe with the same
      // callback keeps the first handle and makes no second native call.
      if(!eventChatStateChangedSubscriptions.containsKey(cb)) {
        // The native call runs inside the lock and before put, so if it throws, the map is left
        // unchanged.
        eventChatStateChangedSubscriptions.put(cb, jniSubscribeEventChatStateChanged(cb));
      }
    }
  }
  private static native long jniSubscribeEventChatStateChanged(EventChatStateChangedCallback cb);
  /**
   * Unsubscribing a callback that was never subscribed, or was already removed, finds no entry and
   * makes no native call.
   */
  public static void unsubscribeEventChatStateChanged(EventChatStateChangedCallback cb)
  {
    synchronized(eventChatStateChangedSubscriptions)
    {
      Long ref = eventChatStateChangedSubscriptions.remove(cb);
      if(ref != null) {
        // The value passed is the handle the native subscribe returned for this callback, not the
        // callback itself.
        jniUnsubscribeEventChatStateChanged(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeEventChatStateChanged(long ref);

  /**
   * Receives a URI and a typing flag; the plain and filtered self-typing subscriptions both use
   * it.
   */
  public interface EventSelfIsTypingCallback
  {
    public void onEventSelfIsTyping(URI uri, boolean isTyping);
  }

  /**
   * Same handle map and one-registration-per-callback rule as the chat-state events.
   */
  private static HashMap<EventSelfIsTypingCallback, Long> eventSelfIsTypingSubscriptions = new HashMap<EventSelfIsTypingCallback, Long>();
  public static void subscribeEventSelfIsTyping(EventSelfIsTypingCallback cb)
  {
    synchronized(eventSelfIsTypingSubscriptions) {
      if(!eventSelfIsTypingSubscriptions.containsKey(cb)) {
        eventSelfIsTypingSubscriptions.put(cb, jniSubscribeEventSelfIsTyping(cb));
      }
    }
  }
  private static native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback cb);
  public static void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback cb)
  {
    synchronized(eventSelfIsTypingSubscriptions)
    {
      Long ref = eventSelfIsTypingSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeEventSelfIsTyping(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeEventSelfIsTyping(long ref);

  /**
   * Receives a URI and a typing flag; the plain and filtered user-typing subscriptions both use
   * it.
   */
  public interface EventUserIsTypingCallback
  {
    public void onEventUserIsTyping(URI uri, boolean isTyping);
  }

  /**
   * Handle map for user-typing callbacks, following the same rules as the other unfiltered maps.
   */
  private static HashMap<EventUserIsTypingCallback, Long> eventUserIsTypingSubscriptions = new HashMap<EventUserIsTypingCallback, Long>();
  public static void subscribeEventUserIsTyping(EventUserIsTypingCallback cb)
  {
    synchronized(eventUserIsTypingSubscriptions) {
      if(!eventUserIsTypingSubscriptions.containsKey(cb)) {
        eventUserIsTypingSubscriptions.put(cb, jniSubscribeEventUserIsTyping(cb));
      }
    }
  }
  private static native long jniSubscribeEventUserIsTyping(EventUserIsTypingCallback cb);
  public static void unsubscribeEventUserIsTyping(EventUserIsTypingCallback cb)
  {
    synchronized(eventUserIsTypingSubscriptions)
    {
      Long ref = eventUserIsTypingSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeEventUserIsTyping(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeEventUserIsTyping(long ref);

  // -- Filtered
  private static HashMap<EventChatStateChangedCallback, Long> filteredEventChatStateChangedSubscriptions = new HashMap<EventChatStateChangedCallback, Long>();
  /**
   * The filter URI goes only to the native subscribe, and the map stores just the callback and its
   * handle. A second call with the same callback and a different filter is therefore ignored, and
   * the first filter stays in force.
   */
  public static void subscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb, URI filter)
  {
    synchronized(filteredEventChatStateChangedSubscriptions) {
      // The map is keyed by callback alone, so this check ignores the filter argument.
      if(!filteredEventChatStateChangedSubscriptions.containsKey(cb)) {
        filteredEventChatStateChangedSubscriptions.put(cb, jniSubscribeFilteredEventChatStateChanged(cb,filter));
      }
    }
  }
  private static native long jniSubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb, URI filter);
  /**
   * Takes no filter: the callback alone identifies which filtered registration to remove.
   */
  public static void unsubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb)
  {
    synchronized(filteredEventChatStateChangedSubscriptions)
    {
      Long ref = filteredEventChatStateChangedSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeFilteredEventChatStateChanged(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeFilteredEventChatStateChanged(long ref);

  /**
   * Kept apart from the unfiltered self-typing map, so the same callback may hold one filtered and
   * one unfiltered handle, each removed by its own unsubscribe.
   */
  private static HashMap<EventSelfIsTypingCallback, Long> filteredEventSelfIsTypingSubscriptions = new HashMap<EventSelfIsTypingCallback, Long>();
  public static void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb, URI filter)
  {
    synchronized(filteredEventSelfIsTypingSubscriptions) {
      if(!filteredEventSelfIsTypingSubscriptions.containsKey(cb)) {
        filteredEventSelfIsTypingSubscriptions.put(cb, jniSubscribeFilteredEventSelfIsTyping(cb,filter));
      }
    }
  }
  private static native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb,URI filter);
  public static void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb)
  {
    synchronized(filteredEventSelfIsTypingSubscriptions)
    {
      Long ref = filteredEventSelfIsTypingSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeFilteredEventSelfIsTyping(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeFilteredEventSelfIsTyping(long ref);

  /**
   * Filtered user-typing map; the same one-filter-per-callback rule applies as in the other
   * filtered maps.
   */
  private static HashMap<EventUserIsTypingCallback, Long> filteredEventUserIsTypingSubscriptions = new HashMap<EventUserIsTypingCallback, Long>();
  public static void subscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb, URI filter)
  {
    synchronized(filteredEventUserIsTypingSubscriptions) {
      if(!filteredEventUserIsTypingSubscriptions.containsKey(cb)) {
        filteredEventUserIsTypingSubscriptions.put(cb, jniSubscribeFilteredEventUserIsTyping(cb, filter));
      }
    }
  }
  private static native long jniSubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb, URI filter);
  public static void unsubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb)
  {
    synchronized(filteredEventUserIsTypingSubscriptions)
    {
      Long ref = filteredEventUserIsTypingSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeFilteredEventUserIsTyping(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeFilteredEventUserIsTyping(long ref);


  /**
   * The commands from here to loadUndeliveredMessages go straight to native code and touch none of
   * the subscription maps.
   */
  static public native void sendIsTyping(URI uri, boolean state);
  static public native void leaveChat(URI uri);
  static public native void ignoreWarning(URI uri);

  /**
   * The message body is passed as raw bytes, with its MediaType alongside; no encoding is done on
   * the Java side.
   */
  static public native void sendMessage(URI uri,  byte[] message, MediaType contentType);
  /**
   * Takes the int id of the kind that ChatMessage.getId returns.
   */
  static public native void setMessageDisplayed(int messageId);

  /**
   * Receives the list of ChatMessage objects that loadUndeliveredMessages produces for one URI.
   */
  public interface UndeliveredMessagesLoadedCallback {
    public void onUndeliveredMessagesLoaded(List<ChatMessage> list);
  }

  /**
   * The result comes back through the callback, not through a return value.
   */
  static public native void loadUndeliveredMessages(UndeliveredMessagesLoadedCallback cb, URI uri);

  /**
   * Receives each added ChatMessage; the plain and filtered message-added subscriptions both use
   * it.
   */
  public interface EventMessageAddedCallback
  {
    public void onEventMessageAdded(ChatMessage message);
  }

  /**
   * Handle map for message-added callbacks, with the same one-registration-per-callback rule.
   */
  private static HashMap<EventMessageAddedCallback, Long> eventMessageAddedSubscriptions = new HashMap<EventMessageAddedCallback, Long>();
  public static void subscribeEventMessageAdded(EventMessageAddedCallback cb)
  {
    synchronized(eventMessageAddedSubscriptions) {
      if(!eventMessageAddedSubscriptions.containsKey(cb)) {
        eventMessageAddedSubscriptions.put(cb, jniSubscribeEventMessageAdded(cb));
      }
    }
  }
  private static native long jniSubscribeEventMessageAdded(EventMessageAddedCallback cb);
  public static void unsubscribeEventMessageAdded(EventMessageAddedCallback cb)
  {

    // Follows the same order as the other unsubscribe methods: remove the entry, then release the
    // handle, all under the map's lock.
    synchronized(eventMessageAddedSubscriptions) {
      Long ref = eventMessageAddedSubscriptions.remove(cb);

      if(ref != null) {
        jniUnsubscribeEventMessageAdded(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeEventMessageAdded(long ref);


  /**
   * Receives each updated ChatMessage, for plain and filtered subscriptions alike.
   */
  public interface EventMessageUpdatedCallback
  {
    public void onEventMessageUpdated(ChatMessage message);
  }

  /**
   * Handle map for message-updated callbacks, kept apart from the filtered one.
   */
  private static HashMap<EventMessageUpdatedCallback, Long> eventMessageUpdatedSubscriptions = new HashMap<EventMessageUpdatedCallback, Long>();
  public static void subscribeEventMessageUpdated(EventMessageUpdatedCallback cb)
  {
    synchronized(eventMessageUpdatedSubscriptions) {
      if(!eventMessageUpdatedSubscriptions.containsKey(cb)) {
        eventMessageUpdatedSubscriptions.put(cb, jniSubscribeEventMessageUpdated(cb));
      }
    }
  }
  private static native long jniSubscribeEventMessageUpdated(EventMessageUpdatedCallback cb);
  public static void unsubscribeEventMessageUpdated(EventMessageUpdatedCallback cb)
  {
    synchronized(eventMessageUpdatedSubscriptions) {
      Long ref = eventMessageUpdatedSubscriptions.remove(cb);

      if(ref != null) {
        jniUnsubscribeEventMessageUpdated(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeEventMessageUpdated(long ref);

  // -- Filtered

  private static HashMap<EventMessageAddedCallback, Long> filteredEventMessageAddedSubscriptions = new HashMap<EventMessageAddedCallback, Long>();
  /**
   * As with the filtered typing events, the first subscribe for a given callback fixes its filter.
   */
  public static void subscribeFilteredEventMessageAdded(EventMessageAddedCallback cb, URI filter)
  {
    synchronized(filteredEventMessageAddedSubscriptions) {
      if(!filteredEventMessageAddedSubscriptions.containsKey(cb)) {
        filteredEventMessageAddedSubscriptions.put(cb, jniSubscribeFilteredEventMessageAdded(cb,filter));
      }
    }
  }
  private static native long jniSubscribeFilteredEventMessageAdded(EventMessageAddedCallback cb,URI filter);
  public static void unsubscribeFilteredEventMessageAdded(EventMessageAddedCallback cb)
  {
    synchronized(filteredEventMessageAddedSubscriptions)
    {
      Long ref = filteredEventMessageAddedSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeFilteredEventMessageAdded(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeFilteredEventMessageAdded(long ref);

  /**
   * Filtered message-updated map; it is keyed by callback only, like the other filtered maps.
   */
  private static HashMap<EventMessageUpdatedCallback, Long> filteredEventMessageUpdatedSubscriptions = new HashMap<EventMessageUpdatedCallback, Long>();
  public static void subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb, URI filter)
  {
    synchronized(filteredEventMessageUpdatedSubscriptions) {
      if(!filteredEventMessageUpdatedSubscriptions.containsKey(cb)) {
        filteredEventMessageUpdatedSubscriptions.put(cb, jniSubscribeFilteredEventMessageUpdated(cb,filter));
      }
    }
  }
  private static native long jniSubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb,URI filter);
  /**
   * Removes only the filtered registration for this callback; an unfiltered one, if any, stays.
   */
  public static void unsubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb)
  {
    synchronized(filteredEventMessageUpdatedSubscriptions)
    {
      Long ref = filteredEventMessageUpdatedSubscriptions.remove(cb);
      if(ref != null) {
        jniUnsubscribeFilteredEventMessageUpdated(ref.longValue());
      }
    }
  }
  private static native void jniUnsubscribeFilteredEventMessageUpdated(long ref);

}
