/*
 * Shows one conversation's history as a ListView inside a parent BaseChatFragment, using the inbox
 * filter and peer URI that newInstance puts in the arguments Bundle. onResume asks a
 * RecentController for history through loadHistory, and the controller reports back through
 * setEntries. setEntries folds runs of chat entries into stacked MessageEntry items, fills the
 * ChatAdapter and replays queued pending messages. On the UI thread it then decides whether a Load
 * More item is needed, restores the scroll position and attaches listeners. onPause records the
 * scroll position and whether Load More was present, then detaches listeners, so mNeedAddMore,
 * mScrollToPosition and mScrollIndexPosition carry state between the lifecycle methods, setEntries
 * and scrollConversation.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.VideoShareEntry;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryBuilder;
import com.calmetra.wmc.chats.object.MessageLoadMore;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * Object to present the conversation messages list items.
 *
 */
public class ChatInnerFragment extends BaseFragment
        implements RecentControllerCallback {
    /**
     * Cancels the status IM notification and stops the chat notification for this conversation,
     * both keyed by the hash code of the parent's peer. It returns early when the parent says this
     * filter's adapter is not the visible one, so a hidden tab leaves its notifications in place.
     */
    public void dismissStatusNotifications() {
        if (!mParentFragment.isVisibleAdapter(mFilter)) {
            return;
        }
        StatusNotificationManager.cancelNotification(mActivity, mParentFragment.getPeer()
                .hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM);
        CustomNotificationManager.getInstante().stopChatNotification(mParentFragment.getPeer()
                .hashCode());
    }

    /**
     * Whether the history is currently being loaded
     */
    protected boolean mLoadingHistory;
    /**
     * Flag to add the load more item on the next scroll
     */
    private boolean mNeedAddMore = false;
    /**
     * The value -1 means no saved count. onCreateView restores it from the "messagecount" state
     * key, and onResume sets it back to -1 once an adapter exists.
     */
    private int mMessageCount = -1;
    /**
     * Pixel top of the first visible child, saved in onPause, or -1 when no child was visible.
     * With -1, setEntries scrolls to the bottom; any other value makes it restore the saved item
     * with this offset.
     */
    private int mScrollIndexPosition = -1;

    /**
     * Whether item 0 was a MessageLoadMore when the fragment paused or saved state. setEntries
     * uses it to keep the Load More item even when the reloaded batch is not a whole number of
     * pages.
     */
    private boolean hadLoadMore = false;

    /**
     * The position to scroll the list view
     */
    private int mScrollToPosition;
    /**
     * The filter related to this adapter
     */
    private ChatValues.InboxFilter mFilter;
    /**
     * The peer to get the history
     */
    private URI mPeer;
    /**
     * Passed to ChatManager when building the history type filter. It is set to true only for a
     * GroupChatFragment parent whose mGcInfo is non-null and whose tech is not SMS; otherwise it
     * stays false.
     */
    private boolean mLoadParticipants;
    /**
     * Location and file transfer entries queued through addToPendingMessages. The list is created
     * in onActivityCreated, so nothing may be queued before that runs; setPendingMessages drains
     * it after each setEntries.
     */
    protected CopyOnWriteArrayList<Object> mPendingMessages;
    /**
     * Adapter observer installed by setListViewListeners and unregistered, then set to null, by
     * removeListViewListeners.
     */
    private DataSetObserver mDataSetObserver;
    private BaseChatFragment mParentFragment;
    private Activity mActivity;
    private RecentController mRecentController;
    private ListView mListView;
    private ChatAdapter mAdapter;

    /**
     * The RecentController gets this fragment as its callback, so history results arrive through
     * setEntries and updateEntries.
     */
    public ChatInnerFragment() {
        super();
        TAG = "ChatListViewFragment";
        mRecentController = new RecentController(this);
    }

    /**
     * Stores the filter as its ordinal and the peer as a URI string. onActivityCreated turns the
     * ordinal back into a filter with values()[ordinal], so the stored number depends on the
     * declaration order of InboxFilter.
     */
    public static final ChatInnerFragment newInstance(ChatValues.InboxFilter filter, String uri) {
        ChatInnerFragment f = new ChatInnerFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt("filter", filter.ordinal());
        bdl.putString("uri", uri);
        f.setArguments(bdl);
        return f;
    }

    public BaseChatFragment getBaseChatFragment() {
        return mParentFragment;
    }

    public ListView getListView() {
        return mListView;
    }

    public ChatAdapter getAdapter() {
        return mAdapter;
    }

    public ChatValues.InboxFilter getFilter() {
        return mFilter;
    }

    /**
     * Returns whether is currently loading history.
     *
     * @return if history is being loaded
     */
    public boolean isLoadingHistory() {
        return mLoadingHistory;
    }

    public CopyOnWriteArrayList<Object> getPendingMessages() {
        return mPendingMessages;
    }

    /**
     * Locks on the list itself, the same lock setPendingMessages holds while it replays and clears
     * the queue. An entry added during a replay therefore waits for the replay to finish instead
     * of being cleared unseen.
     */
    public void addToPendingMessages(Object o) {
        synchronized (mPendingMessages) {
            mPendingMessages.add(o);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent must be a BaseChatFragment, or the cast fails. childReady tells the parent
        // that this child is creating its view.
        mParentFragment = (BaseChatFragment) getParentFragment();
        mParentFragment.childReady();
        // On recreation, restores the saved message count and Load More flag. onResume resets the
        // count, while hadLoadMore holds until onPause computes it again.
        if (savedInstanceState != null) {
            mMessageCount = savedInstanceState.getInt("messagecount");
            hadLoadMore = savedInstanceState.getBoolean("hadloadmore");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "onCreateView message count: " + mMessageCount);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView had loadmore: " + hadLoadMore);
        }
        return inflater.inflate(R.layout.chat_screen_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // Setup is skipped when there is no activity, which leaves the filter, list, adapter and
        // pending queue unset.
        if (mActivity != null) {
            final Bundle bdl = getArguments();
            mFilter = ChatValues.InboxFilter.values()[bdl.getInt("filter")];
            mPeer = new URI(bdl.getString("uri"));
            // Participants are loaded unless the group chat is SMS based
            if (mParentFragment instanceof GroupChatFragment
                    && ((GroupChatFragment) mParentFragment).mGcInfo != null) {
                mLoadParticipants = ((GroupChatFragment) mParentFragment).mGcInfo.getTech()
                        != GroupChatInfo.GroupChatTech.GC_TECH_SMS;
            }
            // get listviews
            mListView = (ListView) getView().findViewById(R.id.lv_list_messages);
            // Rows are laid out from the top, so scrollConversation must scroll explicitly to
            // reach the newest message.
            mListView.setStackFromBottom(false);
            // The adapter starts empty and setEntries fills it once history arrives.
            mAdapter = new ChatAdapter(mActivity, new CopyOnWriteArrayList<MessageEntry>(), this);
            mListView.setAdapter(mAdapter);
            mPendingMessages = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * Long clicks, touches and scrolls are handed to the parent fragment. On each adapter change,
     * the observer reads this peer's unread count for the tech that matches the filter: non-XMS
     * for JOYN, XMS for XMS, and all for every other filter, including SPAM. It notifies the
     * parent when the count is above zero. It also forces a scroll to the bottom when the last
     * visible row is within the final two, so new messages stay in view only for a user who was
     * already at the end.
     */
    private void setListViewListeners() {
        mListView.setOnItemLongClickListener(mParentFragment);
        mListView.setOnTouchListener(mParentFragment.createConversationListTouchListener());
        mListView.setOnScrollListener(mParentFragment.createConversationListScrollListener());
        mDataSetObserver = new DataSetObserver() {
            public void onChanged() {
                super.onChanged();
                long unreadCount;
                switch (mFilter) {
                    case JOYN:
                        unreadCount = HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.TECH_NON_XMS, mPeer);
                        break;
                    case XMS:
                        unreadCount = HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.TECH_XMS, mPeer);
                        break;
                    default:
                        unreadCount = HistoryAPI.getURIUnreadCount(HistoryDefinitions.UnreadCountType.ALL, mPeer);
                        break;
                }
                if (unreadCount > 0) {
                    mParentFragment.handleDataChanged(mFilter);
                }
                if (isListViewOnBottom()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "scroll from data change");
                    scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                }
            }
        };
        mAdapter.registerDataSetObserver(mDataSetObserver);
    }

    /**
     * Called from onPause. With the observer detached, data changes while paused trigger neither
     * unread checks nor scrolls.
     */
    private void removeListViewListeners() {
        mListView.setOnItemLongClickListener(null);
        mListView.setOnTouchListener(null);
        mListView.setOnScrollListener(null);
        if (mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A restored count is discarded, because the reload size below is computed from the
        // adapter.
        if (mAdapter != null && mMessageCount != -1) {
            mMessageCount = -1;
        }

        // When messages are already shown, the reload asks for the larger of one page and the raw
        // count. For example, with a page size of 20 and 25 messages loaded, it asks for 25, so
        // paged-in older messages survive the reload. An empty adapter loads one page.
        if (mAdapter != null && !mAdapter.isEmpty()) {
            loadHistory(mAdapter == null ? ChatController.MAX_MESSAGE_COUNT :
                    mAdapter.getRawMessagesCount() < ChatController.MAX_MESSAGE_COUNT
                            ? ChatController.MAX_MESSAGE_COUNT : mAdapter.getRawMessagesCount());
        } else {
            loadHistory();
        }

        // Runs on every resume, but dismissStatusNotifications acts only when this filter is
        // visible.
        dismissStatusNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible item and its pixel offset so that setEntries can restore them
        // after the reload in onResume. With no visible child the offset becomes -1, which means
        // scroll to the bottom next time.
        mScrollToPosition = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        mScrollIndexPosition = (v == null) ? -1 : v.getTop();
        hadLoadMore = isAdapterWithLoadMore();
        removeListViewListeners();
    }

    /**
     * Checks only item 0, the same row updateEntries inspects for the Load More placeholder.
     */
    private boolean isAdapterWithLoadMore() {
        return mAdapter != null && !mAdapter.isEmpty() && mAdapter.getItem(0) instanceof MessageLoadMore;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the same reload size onResume computes: the raw count, raised to one page when
        // smaller. mAdapter must be non-null here.
        bundle.putInt("messagecount", mAdapter.getRawMessagesCount() < ChatController.MAX_MESSAGE_COUNT
                ? ChatController.MAX_MESSAGE_COUNT : mAdapter.getRawMessagesCount());
        bundle.putBoolean("hadloadmore", isAdapterWithLoadMore());
    }

    @Override
    public void onDestroyView() {
        // Empties the adapter and notifies its observers. onActivityCreated builds a new adapter
        // for the next view.
        super.onDestroyView();
        if (mAdapter != null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "clear adapter mTotalMessageEntries: " + mAdapter.getRawMessagesCount());
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setEntries(List<Entry> entries) {
        // Results are dropped when there is no list, adapter or parent, or when the parent has no
        // image fetcher yet. In that case mLoadingHistory keeps its true value.
        if (entries == null || mAdapter == null || mParentFragment == null || mParentFragment.imageFetcher == null) {
            return;
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setEntries: " + entries.size()
                + " mTotalMessageEntries: " + mAdapter.getRawMessagesCount());
        // Filters the controller's list in place. Supported types are kept, file transfers are
        // also given to the parent's MMS cache, and any other type is logged and removed through
        // the iterator, so concatenation and the later size checks never see it.
        Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            switch (entry.getType()) {
                case Entry.ENTRY_CHAT:
                case Entry.ENTRY_CALL:
                case Entry.ENTRY_GROUP_CHAT:
                case Entry.ENTRY_LOCATION:
                case Entry.ENTRY_PARTICIPANTS:
                case Entry.ENTRY_GROUP_FT:
                case Entry.ENTRY_IMAGE_SHARE:
                case Entry.ENTRY_VIDEO_SHARE:
                case Entry.ENTRY_GROUP_LOCATION:
                    break;
                case Entry.ENTRY_FILE_TRANSFER:
                    mParentFragment.addMmsCache(entry);
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                            "Unsupported message type! type:" + entry.getType());
                    it.remove();
                    break;
            }
        }
        // Merges runs of chat entries into stacked items and replaces the adapter contents with
        // the result. Queued location and file transfer entries are then applied with
        // update-or-add calls, so entries that arrived during loading are not lost.
        CopyOnWriteArrayList<MessageEntry> m = concatenateInstantMessages(entries);
        mAdapter.setMessages(m);
        mLoadingHistory = false;
        setPendingMessages();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A batch that is a positive multiple of the page size suggests older history
                    // remains. For example, with a page size of 20, a batch of 40 sets the flag
                    // but 39 does not, unless Load More was present before pausing.
                    // scrollConversation consumes the flag by adding the item.
                    if (entries.size() == ChatController.MAX_MESSAGE_COUNT ||
                            (entries.size() > 0 && entries.size() % ChatController.MAX_MESSAGE_COUNT == 0)) {
                        // there are more messages
                        mNeedAddMore = true;
                    } else if (hadLoadMore) {
                        mNeedAddMore = true;
                    }
                    // handle with scroll
                    if (mScrollIndexPosition == -1) {
                        scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                    } else {
                        scrollConversation(ScrollTo.SCROLL_CONVERSATION_TO_EXACT_POSITION, true);
                    }
                    // Listeners are attached only after the contents and the first scroll are
                    // queued. onPause removes them, so each resume's setEntries installs them
                    // again.
                    setListViewListeners();
                }
            });
        }
    }

    @Override
    public void updateEntries(final List<Entry> entries) {
        if (entries != null && mAdapter != null) {
            // Holds the id of the last entry, or -1 for an empty list; it is used afterwards to
            // select that message's row.
            int i = entries.size() == 0 ? -1: entries.get(entries.size() - 1).getId();
            if (mActivity != null) {
                final int id = i;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A leading Load More item is removed first. It is added back below only
                        // when this batch is exactly one page, so the placeholder depends on the
                        // latest batch size.
                        if (mAdapter.getCount() > 0) {
                            // check the first message
                            MessageEntry message = mAdapter.getItem(0);
                            if (message instanceof MessageLoadMore) {
                                // remove Load More
                                mAdapter.removeMessageEntry(message);
                            }
                        }
                        // Each supported type goes to its adapter update-or-add method with false,
                        // while setPendingMessages passes true. File transfers whose path has a
                        // vCard mime type are shown as contact shares. Unsupported types are only
                        // logged and left out.
                        for (Entry entry : entries) {
                            switch (entry.getType()) {
                                case Entry.ENTRY_CHAT:
                                    mAdapter.updateOrAddMessage((ChatMessageEntry) entry, false);
                                    break;
                                case Entry.ENTRY_CALL:
                                    mAdapter.updateOrAddCall((CallEntry) entry, false);
                                    break;
                                case Entry.ENTRY_GROUP_CHAT:
                                    mAdapter.updateOrAddGroupChatMessage((GroupChatMessageEntry) entry, false);
                                    break;
                                case Entry.ENTRY_LOCATION:
                                    mAdapter.updateOrAddLocation((LocationEntry) entry, false);
                                    break;
                                case Entry.ENTRY_IMAGE_SHARE:
                                    mAdapter.updateOrAddImageShare((FileTransferEntry) entry, false);
                                    break;
                                case Entry.ENTRY_VIDEO_SHARE:
                                    mAdapter.updateOrAddVideoShare((VideoShareEntry) entry, false);
                                    break;
                                case Entry.ENTRY_FILE_TRANSFER:
                                    if (MimeTypeUtils.isVCardType(((FileTransferEntry) entry).getData().getFilePath())) {
                                        mAdapter.updateOrAddVCardShare((FileTransferEntry) entry, false);
                                    } else {
                                        mAdapter.updateOrAddFileTransfer((FileTransferEntry) entry, false);
                                    }
                                    break;
                                default:
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                                            "Unsupported message type! Type:" + entry.getType());
                                    break;
                            }
                        }

                        if (entries.size() == ChatController.MAX_MESSAGE_COUNT) {
                            // add Load More
                            mAdapter.addLoadMore();
                        }

                        // Selects the row of the batch's last entry when the adapter finds its id.
                        // A result of -1 leaves the scroll position unchanged.
                        int position = mAdapter.getMessagePosition(id);
                        if (position != -1) {
                            mListView.setSelection(position);
                        }
                    }
                });
            }
        }
    }

    /**
     * This fragment ignores global unread counts, per-URI unread counts and history readiness, so
     * these three controller callbacks do nothing.
     */
    @Override
    public void updateGeneralUnreadCount(HistoryDefinitions.UnreadCountType type, long count) {}

    @Override
    public void updateUnreadCount(URI uri, long count) {}

    @Override
    public void historyReady(boolean ready) {}

    /**
     * Loads the newest page.
     */
    protected void loadHistory() {
        loadHistory(ChatController.MAX_MESSAGE_COUNT);
    }

    /**
     * With offset 0, the request reloads the newest count entries for this peer, limited to the
     * types ChatManager allows for the participants flag. mLoadingHistory is set before the
     * request, and setEntries clears it.
     */
    protected void loadHistory(int count) {
        HistoryFilter filter = new HistoryFilter();
        filter.setUri(mPeer);
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(mLoadParticipants));
        filter.setOffset(0);
        filter.setCount(count);
        mLoadingHistory = true;
        loadHistoryFromController(filter, true);
    }

    /**
     * Requests the next older page. The offset is the adapter's message count, so with 20 messages
     * loaded and a page size of 20, the request starts at entry 20. The peer comes from the
     * parent, the full flag is false unlike in loadHistory, and mLoadingHistory is left untouched.
     */
    public void loadMoreRecents() {
        HistoryFilter filter = new HistoryFilter();
        filter.setUri(mParentFragment.getPeer());
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(mLoadParticipants));
        filter.setOffset(mAdapter.getMessagesCount());
        filter.setCount(ChatController.MAX_MESSAGE_COUNT);
        loadHistoryFromController(filter, false);
    }

    /**
     * Calls GroupChatAPI on a newly started thread, so the caller does not block on it.
     */
    private void markMessageAsDisplayed(final int id) {
        new Thread(new Runnable() {
            public void run() {
                GroupChatAPI.setMessageDisplayed(id);
            }
        }).start();
    }

    /**
     * Chooses the controller query by filter: JOYN, XMS and SPAM each have their own load method,
     * and any other filter uses the general history.
     */
    private void loadHistoryFromController(HistoryFilter filter, boolean full) {
        switch (mFilter) {
            case JOYN:
                mRecentController.loadJoynHistory(filter, full);
                break;
            case XMS:
                mRecentController.loadXMSHistory(filter, full);
                break;
            case SPAM:
                mRecentController.loadSpamHistory(filter, full);
                break;
            default:
                mRecentController.loadHistory(filter, full);
                break;
        }
    }

    /**
     * Replays queued location and file transfer entries into the adapter, with vCard files shown
     * as contact shares, and then empties the queue. Queued objects of any other type are
     * discarded by the clear. The lock matches addToPendingMessages.
     */
    private void setPendingMessages() {
        synchronized (mPendingMessages) {
            if (mPendingMessages.size() > 0) {
                for (Object message : mPendingMessages) {
                    if (message instanceof LocationEntry) {
                        mAdapter.updateOrAddLocation((LocationEntry) message, true);
                    } else if (message instanceof FileTransferEntry) {
                        if (MimeTypeUtils.isVCardType(((FileTransferEntry) message).getData().getFilePath())) {
                            mAdapter.updateOrAddVCardShare((FileTransferEntry) message, true);
                        } else {
                            mAdapter.updateOrAddFileTransfer((FileTransferEntry) message, true);
                        }
                    }
                }
                mPendingMessages.clear();
            }
        }
    }

    /**
     * Method to concatenate messages from the same peer. If peer1 sends 3 messages sequently,
     * we only need to print the date of the 3 messages because they have the same date.
     *
     * @param conversationMessages The list of conversation messages to display on screen
     * @return The list of MessageEntrys
     */
    private CopyOnWriteArrayList<MessageEntry> concatenateInstantMessages(List<Entry> conversationMessages) {
        // tempCM holds the current run of stacked instant messages, and needAdd records that the
        // run is waiting to be emitted. A run becomes one MessageEntry when an entry does not join
        // it, when a non-chat entry arrives, or when the list ends.
        CopyOnWriteArrayList<Entry> tempCM = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<MessageEntry> messages = new CopyOnWriteArrayList<>();
        boolean needAdd = false;
        for (int i = 0; i < conversationMessages.size(); i++) {
            Entry currentCM = conversationMessages.get(i);
            if (currentCM.getType() == Entry.ENTRY_CHAT
                    || currentCM.getType() == Entry.ENTRY_GROUP_CHAT) {
                // The first entry, when it is a chat entry, always opens a run.
                if (i == 0) {
                    tempCM.add(currentCM);
                    needAdd = true;
                } else {
                    // When a run is open, the candidate is compared with the run's first entry, so
                    // all stacked timestamps are measured from that first message rather than from
                    // the one just before.
                    Entry previousCM = conversationMessages.get(i - 1);
                    if (tempCM != null && tempCM.size() > 0) {
                        // When the message have more than one (because it were being added to the
                        // temp list) need to verify the message date with the first message date.
                        previousCM = tempCM.get(0);
                    }
                    // A one-to-one chat entry joins the run only when type and direction match and
                    // its timestamp is within the module's configured range in minutes, converted
                    // to milliseconds (5 becomes 300000). States and tech must also match: both
                    // displayed IM, or both delivered XMS.
                    if (currentCM.getType() == Entry.ENTRY_CHAT) {
                        // Chat messages are stacked by direction, time range, state and tech
                        if (currentCM.getType() == previousCM.getType()
                                && currentCM.isIncoming() == previousCM.isIncoming()) {
                            int rangeInMinutes = ModuleManager.getInstance().getIntArgument(
                                    "Recent",
                                    "chat_stacking_time_range");
                            if (Utils.isHourRange(currentCM.getTimestamp(), previousCM.getTimestamp(),
                            		rangeInMinutes * 60 * 1000)) {
                                ChatMessage chatMessage = ((ChatMessageEntry) currentCM).getData();
                                InstantMessageWrapper im = new InstantMessageWrapper(chatMessage);
                                ChatMessage lastChatMessage = ((ChatMessageEntry) previousCM).getData();
                                InstantMessageWrapper lastIm = new InstantMessageWrapper(lastChatMessage);
                                // Only concatenate messages with the same state
                                // and within the configured time range
                                // So we concatenate the displayed state for IM messages
                                // And the delivered state for XMS messages
                                if ((im.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED
                                        && im.getState() == lastIm.getState() && im.getTech() == lastIm.getTech()
                                        && im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_IM)
                                        || (im.getState() == InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED
                                        && im.getState() == lastIm.getState() && im.getTech() == lastIm.getTech()
                                        && im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS)) {
                                    // Everything OK
                                    tempCM.add(currentCM);
                                    needAdd = true;
                                    continue;
                                }
                            }
                        } else {
                            // cm types are different, consider differently
                            if (tempCM.size() == 0) {
                                needAdd = true;
                                tempCM.add(currentCM);
                            } else {
                                messages.add(MessageEntryBuilder.createMessageEntry(mActivity, mParentFragment, tempCM));
                                tempCM = new CopyOnWriteArrayList<>();
                                tempCM.add(currentCM);
                                needAdd = true;
                            }
                            continue;
                        }
                    } else {
                        // must be group chat message
                        if (currentCM.getType() == previousCM.getType()
                                && currentCM.isIncoming() && previousCM.isIncoming()
                                && currentCM.getPeer().getUsername()
                                .equals(previousCM.getPeer().getUsername())
                                && Utils.getFormatedTime(currentCM.getTimestamp())
                                .equals(Utils.getFormatedTime(previousCM.getTimestamp()))) {
                            // Everything OK
                            tempCM.add(currentCM);
                            needAdd = true;
                            continue;
                        }
                    }

                    // A chat entry that did not join the run ends up here. The open run is emitted
                    // and this entry starts the next one.
                    if (tempCM.size() == 0) {
                        needAdd = true;
                        tempCM.add(currentCM);
                    } else {
                        messages.add(MessageEntryBuilder.createMessageEntry(mActivity, mParentFragment, tempCM));
                        tempCM = new CopyOnWriteArrayList<>();
                        tempCM.add(currentCM);
                        needAdd = true;
                    }
                }
            } else {
                // A non-chat entry first emits the open run, which keeps the output in input
                // order, and then becomes its own item.
                if (needAdd) {
                    messages.add(MessageEntryBuilder.createMessageEntry(mActivity, mParentFragment, tempCM));
                    tempCM = new CopyOnWriteArrayList<>();
                    needAdd = false;
                }
                // not an instant message
                messages.add(MessageEntryBuilder.createMessageEntry(mActivity, mParentFragment, currentCM));
            }
        }

        // Emits the trailing run. For example, chat A and chat B stacked, then call C, then chat D
        // give three items: [A, B], C and [D].
        if (needAdd) {
            messages.add(MessageEntryBuilder.createMessageEntry(mActivity, mParentFragment, tempCM));
        }

        return messages;
    }

    /**
     * Turns an adapter index into the on-screen child view by subtracting the first visible
     * position minus header views. For example, with the first visible row at 10 and no headers,
     * index 12 gives child 2; a row that is off screen gives null.
     */
    public View getViewFromList(int index) {
        View view = null;
        if (mListView != null) {
            int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
            int wantedChild = index - firstPosition;
            if (wantedChild >= 0 && wantedChild < mListView.getChildCount()) {
                view = mListView.getChildAt(wantedChild);
            }
        }
        return view;
    }

    public void setScrollToPosition(int pos) {
        mScrollToPosition = pos;
    }


    /**
     * Returns false without scrolling when the list is empty or missing, or when a bottom scroll
     * is requested without force while the user is above the final two rows. The parent's
     * force-to-bottom flag is set even in that last case. Otherwise the scroll is posted to the UI
     * thread and true is returned.
     */
    public boolean scrollConversation(ScrollTo index, boolean force) {
        if (mListView == null || mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        int scrollTo, indexPosition;
        switch (index) {
            case SCROLL_CONVERSATION_TO_BOTTOM:
                mParentFragment.setForceScrollToBottom(true);
                if (!force && !isListViewOnBottom()) {
                    return false;
                }
                // Index of the last row; the count is already known to be positive here.
                scrollTo = mAdapter.getCount() > 0 ? mAdapter.getCount() - 1 : 0;
                indexPosition = 0;
                break;
            case SCROLL_CONVERSATION_TO_EXACT_POSITION:
                scrollTo = mScrollToPosition;
                indexPosition = mScrollIndexPosition;
                break;
            case SCROLL_CONVERSATION_TO_POSITION:
                scrollTo = mScrollToPosition;
                indexPosition = 0;
                break;
            case SCROLL_CONVERSATION_TO_TOP:
            default:
                scrollTo = 0;
                indexPosition = 0;
                break;
        }
        final int finalScrollTo = scrollTo;
        final int finalOffset = indexPosition;
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mListView != null) {
                    int newPosition = finalScrollTo;
                    // Adds a pending Load More item first and increments newPosition by one for
                    // the extra row. The exact-position branch ignores newPosition and uses the
                    // saved index unchanged.
                    if (mNeedAddMore) {
                        // add Load More
                        mAdapter.addLoadMore();
                        mNeedAddMore = false;
                        newPosition++;
                    }
                    if (index == ScrollTo.SCROLL_CONVERSATION_TO_EXACT_POSITION) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                "scrolling to exact position: " + finalScrollTo + " with offset: " + finalOffset);
                        // Restores both the item and the pixel offset that onPause saved.
                        mListView.setSelectionFromTop(finalScrollTo, finalOffset);
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                "scrolling to bottom: " + finalScrollTo);
                        // Jumps to the row and then smooth-scrolls to the same row.
                        mListView.setSelection(newPosition);
                        mListView.smoothScrollToPosition(newPosition);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Counts the list as at the bottom when it is empty or when the last visible row is one of the
     * final two. For example, with 30 rows, a last visible position of 28 counts.
     */
    public boolean isListViewOnBottom() {
        return mAdapter != null && mListView != null &&
                (mAdapter.isEmpty() || mListView.getLastVisiblePosition() >= mAdapter.getCount() - 2);
    }

    /**
     * Stricter than isListViewOnBottom: the final row itself must be visible, and the count comes
     * from the ListView's own adapter.
     */
    public boolean isListViewExactlyOnBottom() {
        return mAdapter != null && mListView != null &&
                (mAdapter.isEmpty() || mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1);
    }

    /**
     * Asks the parent whether this fragment's filter is the visible one.
     */
    public boolean isVisibleAdapter() {
        return mParentFragment.isVisibleAdapter(mFilter);
    }

    protected boolean getFragmentHasFocus() {
        return mParentFragment.getFragmentHasFocus();
    }

    /**
     * Targets for scrollConversation. POSITION and EXACT_POSITION both use mScrollToPosition, but
     * only EXACT_POSITION also applies the saved pixel offset.
     */
    public enum ScrollTo {
        SCROLL_CONVERSATION_TO_BOTTOM,
        SCROLL_CONVERSATION_TO_TOP,
        SCROLL_CONVERSATION_TO_POSITION,
        SCROLL_CONVERSATION_TO_EXACT_POSITION,
    }
}
