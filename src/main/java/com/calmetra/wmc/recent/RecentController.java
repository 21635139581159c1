package com.calmetra.wmc.recent;

import android.app.Activity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryDefinitions.UnreadCountType;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads history for the recent list, the call log and the conversations through HistoryAPI, and
 * follows the unread counters. Results go to the {@link RecentControllerCallback}.
 */
public class RecentController implements HistoryAPI.EventHistoryReadyCallback,
        HistoryAPI.EventUnreadCountChangedCallback, HistoryAPI.EventURIUnreadCountChangedCallback {

    private static final String TAG = "RecentController";

    /**
     * Rows asked for per page of the recent list and the call log.
     */
    public static int PAGE_SIZE = 20;

    private final RecentControllerCallback mView;

    public RecentController(RecentControllerCallback view) {
        mView = view;
        int pageSize = ModuleManager.getInstance().getIntArgument("Recent", Values.APP_MODULES_ARG_CHAT_LIST_PAGE_SIZE);
        if (pageSize > 0) {
            PAGE_SIZE = pageSize;
        }
    }

    /**
     * Builds the rows of the given entries, in the order given; entries the list doesn't show are left out.
     */
    public static List<RecentEntry> createRecentList(List<Entry> entries, Activity activity) {
        List<RecentEntry> list = new ArrayList<RecentEntry>();
        if (entries != null) {
            for (Entry entry : entries) {
                RecentEntry recentEntry = RecentEntryBuilder.createRecentEntry(entry, activity);
                if (recentEntry != null) {
                    list.add(recentEntry);
                }
            }
        }
        return list;
    }

    // Unread counters of the whole inbox

    /**
     * Follows the unread count of the whole inbox.
     */
    public void create() {
        HistoryAPI.subscribeEventUnreadCountChanged(this, UnreadCountType.ALL);
    }

    public void destroy() {
        HistoryAPI.unsubscribeEventUnreadCountChanged(this);
    }

    /**
     * Follows the SMS and the non-SMS unread counts apart.
     */
    public void createConvergedInbox() {
        HistoryAPI.subscribeEventUnreadCountChanged(this, UnreadCountType.TECH_XMS);
        HistoryAPI.subscribeEventUnreadCountChanged(this, UnreadCountType.TECH_NON_XMS);
    }

    public void destroyConvergedInbox() {
        HistoryAPI.unsubscribeEventUnreadCountChanged(this);
    }

    public long getGeneralUnreadCount() {
        return getGeneralUnreadCount(UnreadCountType.ALL);
    }

    public long getGeneralUnreadCount(UnreadCountType type) {
        return HistoryAPI.getUnreadEntriesCount(type);
    }

    public boolean isHistoryReady() {
        return HistoryAPI.isHistoryReady();
    }

    public void subscribeHistoryReady() {
        HistoryAPI.subscribeEventHistoryReady(this);
    }

    public void unsubscribeHistoryReady() {
        HistoryAPI.unsubscribeEventHistoryReady(this);
    }

    // Unread counters per conversation

    public void resume() {
        resume(UnreadCountType.ALL);
    }

    public void resume(UnreadCountType type) {
        HistoryAPI.subscribeEventURIUnreadCountChanged(this, type);
    }

    public void pause() {
        HistoryAPI.unsubscribeEventURIUnreadCountChanged(this);
    }

    // Every entry that matches the filter (a conversation, the call log)

    public void loadHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NONE);
    }

    /**
     * Leaves the SMS/MMS out.
     */
    public void loadJoynHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.XMS);
    }

    /**
     * Only the SMS/MMS.
     */
    public void loadXMSHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NON_XMS);
    }

    public void loadSpamHistory(HistoryFilter filter, boolean full) {
        filter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
        HistoryAPI.loadHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NONE);
    }

    // The newest entry of each conversation (the recent list)

    public void loadLastHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadLastHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NONE,
                HistoryDefinitions.LastHistoryType.NEWEST);
    }

    public void loadLastJoynHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadLastHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.XMS,
                HistoryDefinitions.LastHistoryType.NEWEST);
    }

    public void loadLastXMSHistory(HistoryFilter filter, boolean full) {
        HistoryAPI.loadLastHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NON_XMS,
                HistoryDefinitions.LastHistoryType.NEWEST);
    }

    public void loadLastSpamHistory(HistoryFilter filter, boolean full) {
        filter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
        HistoryAPI.loadLastHistory(loadCallback(full), filter, HistoryDefinitions.TechFilter.NONE,
                HistoryDefinitions.LastHistoryType.NEWEST);
    }

    // Deleting

    public void deleteHistory(HistoryFilter filter) {
        HistoryAPI.deleteHistory(deleteCallback(), filter);
    }

    public void deleteHistoryEntry(Entry entry) {
        HistoryAPI.deleteHistoryEntry(deleteCallback(), entry);
    }

    private HistoryAPI.LoadHistoryCallback loadCallback(final boolean full) {
        return new HistoryAPI.LoadHistoryCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                if (entries == null) {
                    entries = new ArrayList<Entry>();
                }
                if (full) {
                    mView.setEntries(entries);
                } else {
                    mView.updateEntries(entries);
                }
            }
        };
    }

    private HistoryAPI.DeleteHistoryCallback deleteCallback() {
        return new HistoryAPI.DeleteHistoryCallback() {
            @Override
            public void onDeleteHistory(boolean success) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onDeleteHistory success=" + success);
            }
        };
    }

    // HistoryAPI events

    @Override
    public void onEventHistoryReady(boolean ready) {
        mView.historyReady(ready);
    }

    @Override
    public void onEventUnreadCountChanged(UnreadCountType type, long count) {
        mView.updateGeneralUnreadCount(type, count);
    }

    @Override
    public void onEventURIUnreadCountChanged(URI uri, long count) {
        mView.updateUnreadCount(uri, count);
    }
}
