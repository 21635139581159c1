/*
 * Backs the chat list with an in-memory list of RecentEntry rows and lets each row draw itself.
 * History updates arrive through updateEntry. A group chat message only refreshes an existing
 * group row. Any other entry either adds a new row at the top or refreshes, rebuilds or replaces
 * its peer's row, after which the list is re-sorted. Group chat state, unread counts and deletions
 * each find rows by URI through a linear scan using URIUtils.compare. Every change except
 * deleteAllEntries calls notifyDataSetChanged.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryBuilder;
import com.calmetra.wmc.recent.RecentEntryGroupChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    private static final String TAG = "ChatListAdapter";
    private final LayoutInflater mInflater;
    private Activity mActivity;
    private List<RecentEntry> mRecents = new ArrayList<RecentEntry>();
    /**
     * Null when the adapter is built with the Activity constructor; it is passed through to each
     * row's getView.
     */
    private ChatListFragment mChatListFragment;

    public ChatListAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
    }

    public ChatListAdapter(ChatListFragment fragment) {
        mChatListFragment = fragment;
        mActivity = fragment.getActivity();
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        return mRecents.size();
    }

    @Override
    public RecentEntry getItem(int position) {
        // Returns null past the end instead of throwing.
        return mRecents.size() > position ? mRecents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null when the position is out of range or its slot holds null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        if (position < mRecents.size()) {
            RecentEntry recentEntry = mRecents.get(position);
            if (recentEntry != null) {
                result = recentEntry.getView(convertView, mInflater, parent, mActivity,
                        mChatListFragment, position);
            }
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, so every ordinal a row reports stays below this count.
        return RecentEntry.RECENT_ENTRY_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        int result = -1;
        // Out-of-range positions, and null slots in the branch below, report RECENT_UNKNOWN.
        if (position == -1 || position >= mRecents.size()) {
            result = RecentEntry.RECENT_ENTRY_TYPE.RECENT_UNKNOWN.ordinal();
        } else {
            RecentEntry tempEntry = getItem(position);
            result = tempEntry != null ? tempEntry.getViewType() : RecentEntry.RECENT_ENTRY_TYPE.RECENT_UNKNOWN.ordinal();
        }
        return result;
    }

    public void setRecentEntries(List<RecentEntry> recents) {
        // Keeps the caller's list object itself, so later adds, sorts and removals change that
        // list too.
        mRecents = recents;
        notifyDataSetChanged();
    }

    public void addEntry(RecentEntry entry) {
        // New rows go to the top without a re-sort.
        mRecents.add(0, entry);
        notifyDataSetChanged();
    }

    public void addEntryBottom(RecentEntry entry) {
        mRecents.add(entry);
        notifyDataSetChanged();
    }

    public void addEntriesBottom(List<RecentEntry> recents) {
        mRecents.addAll(recents);
        notifyDataSetChanged();
    }

    /**
     * Chooses the lookup key: a group chat message is matched by its group chat URI, anything else
     * by its peer. The row found, or null, goes to the private overload.
     */
    public void updateEntry(Entry history, Context context, ChatValues.InboxFilter mFilter) {
        RecentEntry recent = null;

        if (isGroupNotList(history)) {
            if (history instanceof GroupChatMessageEntry)
                recent = getItem(((GroupChatMessageEntry) history).getData()
                        .getGroupChatURI());
            else if (history instanceof FileTransferEntry)
                recent = getItem(((FileTransferEntry) history).getData()
                        .getPeer());
        } else
            recent = getItem(history.getPeer());

        updateEntry(history, context, recent, mFilter);
    }

    private void updateEntry(Entry history, Context context, RecentEntry recent,
            ChatValues.InboxFilter mFilter) {
        // Group rows are created only from GroupChatInfo updates, so a message for a group with no
        // row is dropped.
        if (recent == null && isGroupNotList(history)) {
            return;
        }

        // For a new peer, the unread count is read from history with the unread filter for mFilter
        // before the row is built. A null result from the builder adds nothing.
        if (recent == null) {

            // New entry, gather the unread count
            history.setUnreadCount((int) HistoryAPI.getURIUnreadCount(
                    ChatUtils.getUnreadFilter(mFilter),
                    history.getPeer()));

            // Create a new recent entry and add it
            RecentEntry newRecentEntry = RecentEntryBuilder.createRecentEntry(history, context);
            if (newRecentEntry != null) {
                // New entry
                addEntry(newRecentEntry);
            }

        } else if (recent.shouldUpdateRecentEntry(history)) {
            // Group rows only take the new message text. Other rows are rebuilt, and when the
            // rebuilt object has the same class the existing row updates in place.
            if (isGroupNotList(history)) {
                // Existing group chat entry
                ((RecentEntryGroupChat) recent).updateTextEntry(history);
            }

            else {
                // Create a new recent entry so we can compare
                // entries
                RecentEntry newRecentEntry = RecentEntryBuilder.createRecentEntry(history, context);

                // Entries of the same class are updated in place
                if (recent.getClass().getName()
                        .equals(newRecentEntry.getClass().getName()))
                    recent.updateEntry(history, false);
                else {

                    // The entry has transformed, update it
                    newRecentEntry.setUnreadRecentCount(recent.getUnreadCount());
                    // The history entry now maps to a different RecentEntry class, so the row at
                    // its peer's position is replaced and keeps the old unread count.
                    mRecents.set(getItemPos(history.getPeer()),
                            newRecentEntry);
                }
            }

            // Must re-sort to maintain the list order
            Collections.sort(mRecents);
            // Sorting uses RecentEntry's natural order, so a refreshed row can move; the list view
            // is notified only after the sort.
            notifyDataSetChanged();
        }
    }

    /**
     * True only for group chat messages.
     */
    private boolean isGroupNotList(Entry history) {
        return history instanceof GroupChatMessageEntry;
    }

    public void updateEntry(GroupChatInfo groupchatInfo, Context context) {
        RecentEntry item = getItem(groupchatInfo.getUri());
        // A closed group that has no row is ignored, so a closing update never creates one.
        if (item == null
                && groupchatInfo
                        .getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
            return;
        }
        // A new group row goes to the top without a re-sort. An existing row found by a group URI
        // is cast to RecentEntryGroupChat.
        if (item == null) {
            // New entry
            item = RecentEntryBuilder
                    .createRecentEntry(groupchatInfo, context);
            mRecents.add(0, item);
        } else {
            ((RecentEntryGroupChat) item).updateEntry(groupchatInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * Update read status. If a chat is open on tablet, the incoming messages
     * are marked as read, so Unread count can't be updated
     */
    public void updateEntryUnreadCount(URI uri, long iCount) {

        // Workaround for not marking unread messages while on the chat
        if (iCount != 0) {
            // On a tablet, a non-zero count for the chat that is currently open is skipped,
            // because its messages are marked read there; a count of zero is always applied.
            // Example: on a tablet with chat X open, a count of 3 for X returns early, while 0 for
            // X is stored.
            if (ControlManager.getInstance().isTablet()) {
                // Skip the update when this is the chat currently open
                if (ChatUtils.sameUsernames(ChatManager.getInstance().getCurrentChat(), uri)) {
                    // If a chat is open on tablet, the incoming messages are marked as read so
                    // there are no unread in chat
                    return;
                }
            }
        }

        // Get entry item
        RecentEntry item = getItem(uri);

        // A URI with no matching row is only logged.
        if (item != null) {
            item.setUnreadRecentCount(iCount);
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                    "updateEntryUnreadCount | No entry with that number");
        }
    }

    public void deleteEntry(URI uri) {
        int pos = getItemPos(uri);
        // getItemPos returns -1 when nothing matches, and this range check turns that into a log
        // line.
        if (pos >= 0 && mRecents.size() > pos) {
            mRecents.remove(pos);
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                    "deleteEntry | No entry at that position");
        }

    }

    public void deleteEntry(int pos) {

        if (pos >= 0 && mRecents.size() > pos) {
            mRecents.remove(pos);
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                    "deleteEntry | No entry at that position");
        }
    }

    /**
     * Returns the index of the first row whose non-null peer matches, or -1; rows without a peer
     * are skipped.
     */
    private int getItemPos(URI uri) {
        for (RecentEntry recentEntry : mRecents) {
            if (recentEntry.getPeer() != null && URIUtils.compare(recentEntry.getPeer(), uri))
                return mRecents.indexOf(recentEntry);
        }
        return -1;
    }

    /**
     * Same scan as getItemPos, but returns the row itself or null.
     */
    private RecentEntry getItem(URI uri) {
        for (RecentEntry recentEntry : mRecents) {
            if (recentEntry.getPeer() != null &&
                    URIUtils.compare(recentEntry.getPeer(), uri))
                return recentEntry;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RecentEntry> getAllEnties() {
        return mRecents;
    }

    /**
     * Empties the list without notifying observers, so the view refreshes only on a later change
     * notification.
     */
    public void deleteAllEntries() {
        mRecents.clear();
    }
}
