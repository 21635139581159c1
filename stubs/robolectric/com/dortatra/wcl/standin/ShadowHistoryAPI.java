package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.GroupFileTransferListEntry;
import com.dortatra.wcl.GroupLocationListEntry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for libcomlib's history (can't be had): the entries the stand-in kept, filtered by
 * the HistoryFilter (URI, types, spam, offset from the newest, count) and the tech filter:
 * loadHistory returns them oldest first (a conversation, a log), loadLastHistory the newest entry of
 * each conversation, newest first (the recent list). Unread = incoming and not displayed.
 */
@Implements(value = HistoryAPI.class, isInAndroidSdk = false)
public class ShadowHistoryAPI {

    @Implementation
    public static void loadHistory(HistoryAPI.LoadHistoryCallback callback, HistoryFilter filter, HistoryDefinitions.TechFilter techFilter) {
        List<Entry> matching = new ArrayList<Entry>();
        for (Entry e : Network.sortedHistory()) {
            if (matches(e, filter, techFilter)) matching.add(e);
        }
        answer(callback, page(matching, filter));
    }

    @Implementation
    public static void loadLastHistory(HistoryAPI.LoadHistoryCallback callback, HistoryFilter filter, HistoryDefinitions.TechFilter techFilter,
            HistoryDefinitions.LastHistoryType type) {
        Map<String, Entry> last = new LinkedHashMap<String, Entry>();
        for (Entry e : Network.sortedHistory()) {
            if (!matches(e, filter, techFilter)) continue;
            if (type == HistoryDefinitions.LastHistoryType.UNREAD && !Network.unreadMatches(e, HistoryDefinitions.UnreadCountType.ALL)) continue;
            if (type == HistoryDefinitions.LastHistoryType.TIMEDOUT && !e.isTimedOut()) continue;
            String key = Network.key(e.getPeer());
            last.remove(key);
            last.put(key, listEntry(e));
        }
        List<Entry> list = new ArrayList<Entry>(last.values());
        for (Entry e : list) {
            e.setUnreadCount((int) Network.unreadCount(HistoryDefinitions.UnreadCountType.ALL, e.getPeer()));
        }
        // The recent list shows the newest conversation first.
        List<Entry> page = page(list, filter);
        java.util.Collections.reverse(page);
        answer(callback, page);
    }

    @Implementation
    public static void deleteHistory(HistoryAPI.DeleteHistoryCallback callback, HistoryFilter filter) {
        Iterator<Entry> it = Network.history.iterator();
        while (it.hasNext()) {
            if (matches(it.next(), filter, HistoryDefinitions.TechFilter.NONE)) it.remove();
        }
        deleted(callback, true, filter.getUri());
    }

    @Implementation
    public static void deleteHistoryEntry(HistoryAPI.DeleteHistoryCallback callback, Entry entry) {
        boolean found = Network.history.remove(entry);
        deleted(callback, found, entry.getPeer());
    }

    @Implementation
    public static void deleteHistoryEntries(HistoryAPI.DeleteHistoryCallback callback, List<Entry> entries) {
        boolean all = true;
        for (Entry e : entries) all &= Network.history.remove(e);
        deleted(callback, all, entries.isEmpty() ? null : entries.get(0).getPeer());
    }

    @Implementation
    public static void deleteHistoryByNetworkIds(HistoryAPI.DeleteHistoryCallback callback, ArrayList<String> networkIds) {
        Iterator<Entry> it = Network.history.iterator();
        while (it.hasNext()) {
            Object d = it.next().getData();
            if (d instanceof ChatMessage && networkIds.contains(((ChatMessage) d).getNetworkId())) it.remove();
        }
        deleted(callback, true, null);
    }

    @Implementation
    public static long getURIUnreadCount(HistoryDefinitions.UnreadCountType type, URI uri) {
        return Network.unreadCount(type, uri);
    }

    @Implementation
    public static long getUnreadEntriesCount(HistoryDefinitions.UnreadCountType type) {
        return Network.unreadCount(type, null);
    }

    @Implementation
    public static boolean isHistoryReady() {
        return true;
    }

    @Implementation protected static long jniSubscribeEventHistoryReady(HistoryAPI.EventHistoryReadyCallback c) { return Network.other.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventHistoryReady(long ref) { Network.other.remove(ref); }
    @Implementation protected static long jniSubscribeEventUnreadCountChanged(HistoryAPI.EventUnreadCountChangedCallback c, HistoryDefinitions.UnreadCountType t) { return Network.unreadChanged.add(c, t); }
    @Implementation protected static void jniUnsubscribeEventUnreadCountChanged(long ref) { Network.unreadChanged.remove(ref); }
    @Implementation protected static long jniSubscribeEventURIUnreadCountChanged(HistoryAPI.EventURIUnreadCountChangedCallback c, HistoryDefinitions.UnreadCountType t) { return Network.uriUnreadChanged.add(c, t); }
    @Implementation protected static void jniUnsubscribeEventURIUnreadCountChanged(long ref) { Network.uriUnreadChanged.remove(ref); }

    static boolean matches(Entry e, HistoryFilter filter, HistoryDefinitions.TechFilter techFilter) {
        if (filter != null) {
            if (filter.getUri() != null && !Network.sameUri(e.getPeer(), filter.getUri())) return false;
            if (filter.getTypes() != 0 && (filter.getTypes() & e.getType()) == 0) return false;
            HistoryFilter.SpamFilterType spam = filter.getSpamFilter();
            if (spam == HistoryFilter.SpamFilterType.SPAM && !e.isSpam()) return false;
            // a filter that names no spam type leaves the spam out (the spam folder asks for it)
            if ((spam == null || spam == HistoryFilter.SpamFilterType.NON_SPAM) && e.isSpam()) return false;
        }
        if (techFilter == HistoryDefinitions.TechFilter.XMS && Network.isXms(e)) return false;
        if (techFilter == HistoryDefinitions.TechFilter.NON_XMS && !Network.isXms(e)) return false;
        return true;
    }

    /** Skips offset entries from the newest, keeps count of the rest (0 = all), oldest first. */
    static List<Entry> page(List<Entry> list, HistoryFilter filter) {
        int end = list.size() - (int) (filter == null ? 0 : Math.min(filter.getOffset(), list.size()));
        long count = filter == null ? 0 : filter.getCount();
        int start = count > 0 ? (int) Math.max(0, end - count) : 0;
        return new ArrayList<Entry>(list.subList(start, Math.max(start, end)));
    }

    /** A group chat item stands in the recent list as the group's list entry. */
    static Entry listEntry(Entry e) {
        Object d = e.getData();
        if (d instanceof GroupChatMessage) {
            GroupChatInfo info = Network.groups.get(Network.key(((GroupChatMessage) d).getGroupChatURI()));
            if (info != null) return new GroupChatMessageListEntry(info, (GroupChatMessage) d);
        }
        if (d instanceof Location) {
            GroupChatInfo info = Network.groups.get(Network.key(((Location) d).getPeer()));
            if (info != null) return new GroupLocationListEntry(info, (Location) d);
        } else if (d instanceof FileTransferInfo) {
            GroupChatInfo info = Network.groups.get(Network.key(((FileTransferInfo) d).getPeer()));
            if (info != null) return new GroupFileTransferListEntry(info, (FileTransferInfo) d);
        }
        return e;
    }

    static void deleted(final HistoryAPI.DeleteHistoryCallback callback, final boolean ok, URI peer) {
        if (callback != null) {
            Network.post(0, new Runnable() {
                public void run() { callback.onDeleteHistory(ok); }
            });
        }
        if (peer != null) Network.unreadChanged(peer);
    }

    static void answer(final HistoryAPI.LoadHistoryCallback callback, final List<Entry> entries) {
        Network.post(0, new Runnable() {
            public void run() { callback.onHistoryLoaded(entries); }
        });
    }
}
