package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static facade over the native history: loading and deleting entries, unread counts and their
 * events.
 */
public class HistoryAPI {

	public interface DeleteHistoryCallback { void onDeleteHistory(boolean success); }
	public interface LoadHistoryCallback { void onHistoryLoaded(List<Entry> entries); }
	public interface EventHistoryReadyCallback { void onEventHistoryReady(boolean ready); }
	public interface EventUnreadCountChangedCallback { void onEventUnreadCountChanged(HistoryDefinitions.UnreadCountType type, long count); }
	public interface EventURIUnreadCountChangedCallback { void onEventURIUnreadCountChanged(URI uri, long count); }

	private static HashMap<EventHistoryReadyCallback, Long> historyReadySubscriptions = new HashMap<EventHistoryReadyCallback, Long>();
	private static HashMap<EventUnreadCountChangedCallback, Long> unreadCountChangedSubscriptions = new HashMap<EventUnreadCountChangedCallback, Long>();
	private static HashMap<EventURIUnreadCountChangedCallback, Long> uriUnreadCountChangedSubscriptions = new HashMap<EventURIUnreadCountChangedCallback, Long>();

	public static native void loadHistory(LoadHistoryCallback callback, HistoryFilter filter, HistoryDefinitions.TechFilter techFilter);
	public static native void loadLastHistory(LoadHistoryCallback callback, HistoryFilter filter, HistoryDefinitions.TechFilter techFilter, HistoryDefinitions.LastHistoryType type);
	public static native void deleteHistory(DeleteHistoryCallback callback, HistoryFilter filter);
	public static native void deleteHistoryEntry(DeleteHistoryCallback callback, Entry entry);
	public static native void deleteHistoryEntries(DeleteHistoryCallback callback, List<Entry> entries);
	public static native void deleteHistoryByNetworkIds(DeleteHistoryCallback callback, ArrayList<String> networkIds);
	public static native long getURIUnreadCount(HistoryDefinitions.UnreadCountType type, URI uri);
	public static native long getUnreadEntriesCount(HistoryDefinitions.UnreadCountType type);
	public static native boolean isHistoryReady();

	private static native long jniSubscribeEventHistoryReady(EventHistoryReadyCallback callback);
	private static native void jniUnsubscribeEventHistoryReady(long ref);
	private static native long jniSubscribeEventUnreadCountChanged(EventUnreadCountChangedCallback callback, HistoryDefinitions.UnreadCountType type);
	private static native void jniUnsubscribeEventUnreadCountChanged(long ref);
	private static native long jniSubscribeEventURIUnreadCountChanged(EventURIUnreadCountChangedCallback callback, HistoryDefinitions.UnreadCountType type);
	private static native void jniUnsubscribeEventURIUnreadCountChanged(long ref);

	/**
	 * A callback that is already subscribed is ignored; for the filtered events the first filter
	 * given stays in force until the callback is unsubscribed.
	 */
	public static void subscribeEventHistoryReady(EventHistoryReadyCallback callback) {
		synchronized (historyReadySubscriptions) {
			if (!historyReadySubscriptions.containsKey(callback)) {
				historyReadySubscriptions.put(callback, jniSubscribeEventHistoryReady(callback));
			}
		}
	}

	public static void unsubscribeEventHistoryReady(EventHistoryReadyCallback callback) {
		synchronized (historyReadySubscriptions) {
			Long ref = historyReadySubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeEventHistoryReady(ref);
		}
	}

	public static void subscribeEventUnreadCountChanged(EventUnreadCountChangedCallback callback, HistoryDefinitions.UnreadCountType type) {
		synchronized (unreadCountChangedSubscriptions) {
			if (!unreadCountChangedSubscriptions.containsKey(callback)) {
				unreadCountChangedSubscriptions.put(callback, jniSubscribeEventUnreadCountChanged(callback, type));
			}
		}
	}

	public static void unsubscribeEventUnreadCountChanged(EventUnreadCountChangedCallback callback) {
		synchronized (unreadCountChangedSubscriptions) {
			Long ref = unreadCountChangedSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeEventUnreadCountChanged(ref);
		}
	}

	public static void subscribeEventURIUnreadCountChanged(EventURIUnreadCountChangedCallback callback, HistoryDefinitions.UnreadCountType type) {
		synchronized (uriUnreadCountChangedSubscriptions) {
			if (!uriUnreadCountChangedSubscriptions.containsKey(callback)) {
				uriUnreadCountChangedSubscriptions.put(callback, jniSubscribeEventURIUnreadCountChanged(callback, type));
			}
		}
	}

	public static void unsubscribeEventURIUnreadCountChanged(EventURIUnreadCountChangedCallback callback) {
		synchronized (uriUnreadCountChangedSubscriptions) {
			Long ref = uriUnreadCountChangedSubscriptions.remove(callback);
			if (ref != null) jniUnsubscribeEventURIUnreadCountChanged(ref);
		}
	}
}
