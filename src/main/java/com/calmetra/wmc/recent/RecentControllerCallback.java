package com.calmetra.wmc.recent;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryDefinitions.UnreadCountType;
import com.dortatra.wcl.URI;

import java.util.List;

/**
 * Receives what a {@link RecentController} loads from history and the unread counters it follows.
 */
public interface RecentControllerCallback {

    /**
     * A load asked with full replace: the entries replace what is shown.
     */
    void setEntries(List<Entry> entries);

    /**
     * A load asked without full replace (a further page): the entries are added to what is shown.
     */
    void updateEntries(List<Entry> entries);

    void updateGeneralUnreadCount(UnreadCountType type, long count);

    void updateUnreadCount(URI uri, long count);

    void historyReady(boolean ready);
}
