/*
 * Shows one page of the conversation inbox, holding recent chats, group chats, file transfers,
 * locations and calls filtered by an InboxFilter page type (ALL, XMS, JOYN or SPAM).
 * onActivityCreated builds the controllers, adapter and list; onResume resumes the controllers,
 * registers the reload receiver and requests history; onPause undoes the controllers and receiver.
 * A history request sets mLoadingHistory, and while it is set, entries from the controller
 * callbacks are parked in mEventsBuffer. setEntries or updateEntries apply them once the results
 * land. All adapter changes run on the UI thread through runOnUiThread, and the parent
 * ChatListFragment handles item clicks and says whether this is the spam folder.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.controllers.CallsControllerLite;
import com.calmetra.wmc.calls.controllers.ICallsControllerLiteCallback;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryLoadMore;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_INFO;

/**
 * Class ChatListInnerFragment.
 * <p/>
 * <pre>
 * [Extended by]
 *  {@link BaseFragment}
 *
 * [Interfaces implemented]
 *  {@link VCardControllerCallback}
 *  {@link LocationControllerCallback}
 *  {@link FileTransferControllerCallback}
 *  {@link RecentControllerCallback}
 *  {@link ChatControllerCallback}
 *  {@link ICallsControllerLiteCallback}
 *  {@link IContactsControllerCallback}
 *  {@link ChatBackgroundControllerCallback}
 * </pre>
 * <p/>
 * Inner Fragment of {@link ChatListFragment}, displays all the recent entries.
 */
public class ChatListInnerFragment extends BaseFragment implements VCardControllerCallback, LocationControllerCallback,
        FileTransferControllerCallback, RecentControllerCallback, ChatControllerCallback, ICallsControllerLiteCallback,
        IContactsControllerCallback, ChatBackgroundControllerCallback {

    /**
     * List showing the adapter rows; its click and long-click listeners are the parent fragment,
     * not this class.
     */
    private ListView mListView;
    /**
     * Holds the rows shown. Only the UI thread changes it, through the runOnUiThread blocks below.
     */
    private ChatListAdapter mAdapter;
    private Activity mActivity;

    /**
     * Controllers whose callbacks come back to this fragment; they are resumed and paused together
     * with it.
     */
    private LocationController mLocationController;
    private VCardController mVcardController;
    private FileTransferController mFileTransferController;
    private RecentController mRecentController;
    private ChatController mChatController;
    private ContactsController mContactsController;
    private ChatBackgroundController mChatBackgroundController;

    /**
     * The "load more" row most recently appended at the bottom of the list; a new one is created
     * on each append.
     */
    private RecentEntry mLoadMoreRecents;
    /**
     * Parent page container, set in onActivityCreated; resumeControllers and updateNoChatsMessage
     * dereference it without a null check, so this fragment needs that parent.
     */
    ChatListFragment mParentFragment;
    /**
     * Row count asked for in the last full reload, or -1 meaning "first load or reset".
     * loadRecents then asks for just PAGE_SIZE, and setEntries compares the result size against it
     * to decide on a "load more" row.
     */
    private long mLastIndexRecents = -1;
    /**
     * Page type of this instance, decoded in onActivityCreated from the "filter" argument that
     * newInstance writes.
     */
    private ChatValues.InboxFilter mFilter;
    /**
     * Null when VOIP is not available (see setupControllers), hence the null checks on resume and
     * pause.
     */
    private CallsControllerLite mCallsController;
    /**
     * True from the moment a history request starts until processPendingRequests; volatile because
     * controller callbacks may read it off the UI thread.
     */
    private volatile boolean mLoadingHistory = false;
    /**
     * Entries that arrived while history was loading. The lock on this list makes the
     * check-and-add in isLoadingHistory atomic with the flag reset in processPendingRequests.
     */
    private CopyOnWriteArrayList<Entry> mEventsBuffer = new CopyOnWriteArrayList<>();
    /**
     * Created only for the ALL and XMS pages; the other page types leave it null.
     */
    private BroadcastReceiver mReloadHistoryBroadcastReceiver;

    /**
     * TAG is the log tag inherited from BaseFragment and is also handed to CallsControllerLite.
     */
    public ChatListInnerFragment() {
        TAG = "ChatListInnerFragment";
    }

    /**
     * Stores the filter as its ordinal under "filter"; onActivityCreated maps it back with
     * values()[ordinal], so both sides depend on the enum's declaration order.
     */
    public static final ChatListInnerFragment newInstance(ChatValues.InboxFilter type) {
        ChatListInnerFragment f = new ChatListInnerFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt("filter", type.ordinal());
        f.setArguments(bdl);
        return f;
    }

    /**
     * Each controller takes this fragment as its callback. The calls controller is only built when
     * VOIP is available, so mCallsController can stay null.
     */
    private void setupControllers() {
        mLocationController = new LocationController(this);
        mVcardController = new VCardController(this);
        mFileTransferController = new FileTransferController(this, null);
        mRecentController = new RecentController(this);
        mChatController = new ChatController(this);
        mChatBackgroundController = new ChatBackgroundController(this);
        mContactsController = new ContactsController(this);
        if (SelfCapabilities.isVOIPAvailable())
            mCallsController = new CallsControllerLite(this, TAG);
    }

    public ListView getListView() {
        return mListView;
    }

    public ChatListAdapter getAdapter() {
        return mAdapter;
    }

    public ChatValues.InboxFilter getFilter() {
        return mFilter;
    }

    /**
     * Only inflates the layout; views are looked up later in onActivityCreated, once getView() is
     * non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(LL_INFO, TAG, "Entered onCreateView...");
        return inflater.inflate(R.layout.recent_list_screen, container, false);
    }

    /**
     * Controllers are built even when there is no activity, so resumeControllers can use them. The
     * view setup and the receiver need the activity and the filter argument.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupControllers();
        mActivity = getActivity();
        if (mActivity != null) {
            // The parent is cast to ChatListFragment, so this fragment is meant to be nested in
            // one; without a parent mParentFragment stays null.
            if (getParentFragment() != null)
                mParentFragment = (ChatListFragment) getParentFragment();

            mFilter = ChatValues.InboxFilter.values()[getArguments().getInt("filter")];
            setUIComponents();
            if (mFilter == ChatValues.InboxFilter.ALL || mFilter == ChatValues.InboxFilter.XMS) {
                mReloadHistoryBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY")) {
                            ReportManagerAPI.log(LL_DEBUG, TAG, "synchronization terminated. Reload history");
                            // Resetting to -1 makes loadRecents fetch a fresh first page of
                            // PAGE_SIZE instead of as many rows as the adapter already holds.
                            mLastIndexRecents = -1;
                            loadRecents();
                        }
                    }
                };
            }
        }
    }

    /**
     * The SMS rollout bar is hidden on tablets, on the SPAM page, or when this app is the default
     * SMS app, and shown otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();

        // display rollout message if we're in KitKat and the default sms app is another one
        // do not display if we're on a tablet or in SPAM folder
        if (ControlManager.getInstance().isTablet() || KitKatHelper.isDefaultSmsApp(getActivity()) || mFilter == ChatValues.InboxFilter.SPAM)
            hideKitKatSmsInfoBarRollout();
        else
            showKitKatSmsInfoBarRollout();

        // Controllers resume before the history load starts, so events raised during the load
        // reach the callbacks and are buffered.
        resumeControllers();

        // register reload history broadcast receiver
        IntentFilter filter = new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
        // Registered on the application context and unregistered in onPause, keeping each register
        // paired with one unregister.
        getActivity().getApplicationContext().registerReceiver(mReloadHistoryBroadcastReceiver, filter);

        // With no rows yet, the "no chats" text gives way to a loading text; setEntries hides the
        // loading text once results arrive.
        if (mAdapter.getCount() == 0) {
            getView().findViewById(R.id.tv_no_chats).setVisibility(View.GONE);
            getView().findViewById(R.id.tv_loading_chats).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.tv_loading_chats).setVisibility(View.GONE);
        }

        // Each resume reloads the history; after the first load the request size covers every row
        // already shown (see loadRecents).
        loadRecents();
        mListView.setSelector(getResources().getDrawable(R.drawable.empty_image));
    }

    /**
     * In the spam folder the recent and chat-list controllers are not resumed, so their callbacks
     * do not feed this page; pauseControllers still pauses them in every case.
     */
    private void resumeControllers() {
        // resume location controller
        mLocationController.resume(null);
        mFileTransferController.resume();

        // verify the spam folder to avoid loading the history
        if (!mParentFragment.isSpamFolder()) {
            // resume the recent controller so that events received in the callbacks are handled
            mRecentController.resume(ChatUtils.getUnreadFilter(mFilter));
            mChatController.resumeList();
        }
        mContactsController.resume();

        if (mCallsController != null)
            mCallsController.resume();
    }

    /**
     * Controllers are paused and the receiver is removed before super.onPause, mirroring the order
     * of onResume.
     */
    @Override
    public void onPause() {
        pauseControllers();

        // unregister reload history broadcast receiver
        if (mReloadHistoryBroadcastReceiver != null)
            getActivity().getApplicationContext().unregisterReceiver(mReloadHistoryBroadcastReceiver);

        super.onPause();
    }

    /**
     * Pauses every controller without checking the spam folder, unlike resumeControllers.
     */
    private void pauseControllers() {
        // pause all controllers
        mLocationController.pause(null);
        mFileTransferController.pause();
        mRecentController.pause();
        mChatController.pauseList();
        mContactsController.pause();

        if (mCallsController != null)
            mCallsController.pause();
    }

    /**
     * Setup all UI components
     */
    private void setUIComponents() {
        // The adapter is built from the parent fragment, and the parent is set as the click
        // listeners, so onActivityCreated must set mParentFragment before calling this.
        mAdapter = new ChatListAdapter(mParentFragment);
        mListView = (ListView) getView().findViewById(R.id.lv_chats);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mParentFragment);
        mListView.setOnItemLongClickListener(mParentFragment);
    }

    /**
     * Passes straight to the chat controller; the result comes back through setupGroupChat.
     */
    public void startGroupChat(Set<URI> numbers, String subject, String message) {
        mChatController.startGroupChat(numbers, subject, message);
    }

    public void startSMSBroadcast(Set<URI> numbers, String message) {
        mChatController.startSMSBroadcast(numbers, message);
    }

    /**
     * The external share entry points only forward to the matching controller.
     * handleExternalActions below always passes spamFlag as false.
     */
    public void handleActionVCardShare(String action, Bundle parameters, boolean spamFlag) {
        mVcardController.handleExternalAction(action, parameters, spamFlag);
    }

    public void handleActionLocationShare(String action, Bundle parameters, boolean spamFlag) {
        mLocationController.handleExternalAction(action, parameters, mParentFragment, null, spamFlag);
    }

    /**
     * Both file-transfer variants make the same call with false, so the caller's spamFlag does not
     * reach the controller.
     */
    public void handleActionStartFileTransferFromUri(String action, Bundle parameters, boolean spamFlag) {
        mFileTransferController.handleExternalActions(action, parameters, false);
    }

    public void handleActionStartFileTransferFromPicker(String action, Bundle parameters, boolean spamFlag) {
        mFileTransferController.handleExternalActions(action, parameters, false);
    }

    protected void dialogActionLeaveGroup(URI contactUri) {
        mChatController.leaveGroupChat(contactUri);
    }

    /**
     * The row is removed and the empty-state text refreshed right away, before any backend delete.
     * Notifications and the delete itself only run while the activity is alive and the view
     * exists.
     */
    protected void dialogActionDelete(final URI contactUri) {
        // delete entry from adapter
        mAdapter.deleteEntry(contactUri);

        updateNoChatsMessage();
        if (mActivity != null && getView() != null && !mActivity.isFinishing()) {
            // clear notifications before deleting chat
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Notifications for a conversation are keyed by contactUri.hashCode(), so the
                    // same key is used here to cancel the status bar and chat notifications.
                    StatusNotificationManager.cancelNotification(mActivity, contactUri.hashCode(),
                            BaseNotification.StatusNotificationID.NOTIFICATION_IM);
                    CustomNotificationManager.getInstante().stopChatNotification(contactUri.hashCode());
                }
            });

            // delete group chat or chat according to the uri
            if (GroupChatUtils.isGroupChatURI(contactUri)) {
                ReportManagerAPI.log(LL_DEBUG, TAG, "deleting group chat=" + contactUri);

                // Group chats are deleted through GroupChatAPI; the callback only logs the result,
                // so a failure does not put the row back.
                GroupChatAPI.deleteGroupChat(contactUri, new GroupChatAPI.GroupChatDeletedCallback() {
                    @Override
                    public void onGroupChatDeleted(boolean result) {
                        ReportManagerAPI.log(LL_DEBUG, TAG, "delete result=" + result);
                    }
                });
            } else {
                ReportManagerAPI.log(LL_DEBUG, TAG, "leaving chat=" + contactUri);

                // leave 1-to-1 chat and delete history of thread
                mChatController.leaveChat(contactUri);

                // For a one-to-one chat, every entry type stored for that URI is deleted. In the
                // spam folder the filter is narrowed to spam entries so the matching history is
                // targeted.
                HistoryFilter filter = new HistoryFilter();
                filter.setUri(contactUri);
                filter.setTypes(Entry.ENTRY_ALL);
                if (mParentFragment.isSpamFolder())
                    filter.setSpamFilter(HistoryFilter.SpamFilterType.SPAM);
                mRecentController.deleteHistory(filter);
                // The per-conversation chat background is removed along with the history.
                mChatBackgroundController.deleteBackground(contactUri);
            }
        }
    }

    /*
     * ********************************************************
     * CHAT CALLBACKS
     * ********************************************************
     */

    @Override
    public void addChatMessage(ChatMessage message) {
        // check if message should be displayed or not displayed according to his filter type
        if (mFilter == ChatValues.InboxFilter.ALL
                || (message.getTech() == ChatMessage.Tech.TECH_XMS && mFilter == ChatValues.InboxFilter.XMS)
                || (message.getTech() != ChatMessage.Tech.TECH_XMS && mFilter != ChatValues.InboxFilter.XMS)
                || (message.isSpam() && mFilter == ChatValues.InboxFilter.SPAM)) {

            // Reached when the filter test passes. ALL admits everything, XMS admits only XMS-tech
            // messages, and any non-XMS message passes on every page except XMS (so on JOYN and
            // SPAM). A spam-flagged message also passes on SPAM. Example: an XMS message on the
            // SPAM page passes only if isSpam() is true.
            ChatMessageEntry messageEntry = new ChatMessageEntry(message);
            ReportManagerAPI.log(LL_DEBUG, TAG, "onEventMessageAdded message received="
                    + messageEntry.getTextPreview() + ";from=" + messageEntry.getPeer() + " state:" + message.getState());
            addOrUpdateEntry(messageEntry);
        }
    }

    @Override
    public void updateChatMessage(ChatMessage message) {
    }

    @Override
    public void showTyping(URI uri) {
    }

    @Override
    public void hideTyping(URI uri) {
    }

    /**
     * Same filter as chat messages but without a spam clause. Group messages go through
     * addOrUpdateEntry, so they are buffered while history loads.
     */
    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage) {
        // check if message should be displayed or not displayed according to his filter type
        if (mFilter == ChatValues.InboxFilter.ALL
                || (gcMessage.getTech() == GroupChatMessage.Tech.TECH_XMS && mFilter == ChatValues.InboxFilter.XMS)
                || (gcMessage.getTech() != GroupChatMessage.Tech.TECH_XMS && mFilter != ChatValues.InboxFilter.XMS)) {

            GroupChatMessageEntry gcEntry = new GroupChatMessageEntry(gcMessage);
            ReportManagerAPI.log(LL_DEBUG, TAG, "onEventGroupChatMessageUpdated message received="
                    + gcEntry.getTextPreview() + ";from=" + gcMessage.getFrom() + ";gcUri=" + gcMessage.getGroupChatURI());
            addOrUpdateEntry(gcEntry);
        }
    }

    @Override
    public void updateParticipant(GroupChatParticipant participant) {
    }

    /**
     * Group chat info is matched on GC_TECH_SMS rather than TECH_XMS. It updates the adapter
     * directly on the UI thread, so it is not buffered during a history load like the other
     * events.
     */
    @Override
    public void updateGroupChatInfo(final GroupChatInfo gcInfo) {
        // check if message should be displayed or not displayed according to his filter type
        if (mFilter == ChatValues.InboxFilter.ALL
                || (gcInfo.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS && mFilter == ChatValues.InboxFilter.XMS)
                || (gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS && mFilter != ChatValues.InboxFilter.XMS)) {
            final Activity activity = getActivity();
            if (activity != null) {
                ReportManagerAPI.log(LL_DEBUG, TAG, "onEventGroupChatUpdated contact=" + gcInfo.getUri() + ";state=" + gcInfo.getState());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.updateEntry(gcInfo, activity);
                        updateNoChatsMessage();
                    }
                });
            }
        }
    }

    @Override
    public void onTextMessageSent(String text, ChatController.SendMessageResults resultCode) {
    }

    /**
     * Opens the chat screen for the URI, passing true as the third argument only when this is the
     * XMS page.
     */
    @Override
    public void setupChat(URI uri) {
        ReportManagerAPI.log(LL_DEBUG, TAG, "Started chat, uri=" + uri);
        if (getActivity() != null) {
            startActivity(IntentCreator.Chat.openChat(getActivity(), uri, (mFilter == ChatValues.InboxFilter.XMS), false));
        }
    }

    @Override
    public void setupGroupChat(GroupChatInfo info, boolean firstTime) {
        ReportManagerAPI.log(LL_DEBUG, TAG, "Started Group chat, id=" + info.getId() + ";uri=" + info.getUri());
        if (getActivity() != null)
            startActivity(IntentCreator.Chat.openGroupChat(getActivity(), info));
    }

    /*
     * ********************************************************
     * FILE TRANSFER CALLBACKS
     * ********************************************************
     */

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        // check if file transfer should be displayed or not displayed according to his filter type
        if (mFilter == ChatValues.InboxFilter.ALL
                || (fileTransferInfo.getTech() == FileTransferInfo.Tech.FT_TECH_XMS && mFilter == ChatValues.InboxFilter.XMS)
                || (fileTransferInfo.getTech() != FileTransferInfo.Tech.FT_TECH_XMS && mFilter != ChatValues.InboxFilter.XMS)
                || (fileTransferInfo.isSpam() && mFilter == ChatValues.InboxFilter.SPAM)) {

            // Uses the same four-clause filter as addChatMessage, on the transfer's tech and spam
            // flag.
            FileTransferEntry ftEntry = new FileTransferEntry(fileTransferInfo);
            ReportManagerAPI.log(LL_DEBUG, TAG, "onEventFileTransferStateChanged from=" + fileTransferInfo.getPeer()
                    + ";preview=" + ftEntry.getTextPreview() + ";time=" + ftEntry.getTimestamp());
            addOrUpdateEntry(ftEntry);
        }
    }

    @Override
    public void onEventFileTransferProgress(int fileTransferId, long total, long transferred) {
    }

    @Override
    public void addFilePreview(String filePath) {
    }

    @Override
    public void startShare(BaseChatFragment.ShareAction shareAction) {
    }

    /**
     * This list never sends in SMS mode; it returns false to the file-transfer controller.
     */
    @Override
    public boolean getSmsMode() {
        return false;
    }

    /*
     * ********************************************************
     * LOCATION CALLBACKS
     * ********************************************************
     */

    @Override
    public void addLocationPreview(Location location) {
    }

    @Override
    public void addLocationPreview(Place place) {
    }

    /**
     * Location entries reuse the file-transfer tech values for the XMS test, with the same
     * four-clause filter as chat messages.
     */
    @Override
    public void updateLocationState(Location location) {
        // check if location should be displayed or not displayed according to his filter type
        if (mFilter == ChatValues.InboxFilter.ALL
                || (location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS && mFilter == ChatValues.InboxFilter.XMS)
                || (location.getTech() != FileTransferInfo.Tech.FT_TECH_XMS && mFilter != ChatValues.InboxFilter.XMS)
                || (location.isSpam() && mFilter == ChatValues.InboxFilter.SPAM)) {

            LocationEntry locationEntry = new LocationEntry(location);
            ReportManagerAPI.log(LL_DEBUG, TAG, "location received=" + locationEntry.getTextPreview() + ";from="
                    + location.getPeer() + " state:" + location.getState());
            addOrUpdateEntry(locationEntry);
        }
    }

    /*
     * ********************************************************
     * VCARD CALLBACKS
     * ********************************************************
     */

    @Override
    public boolean sendMessage(String message) {
        // Sends via the chat controller as XMS tech and reports true no matter the outcome of the
        // send.
        mChatController.sendTextMessage(message, ChatMessage.Tech.TECH_XMS);
        return true;
    }

    @Override
    public void addVCardPreview(VCard vcard, long importedContactId) {
    }

    @Override
    public ChatUtils.ShareFilter getShareFilter() {
        return ChatUtils.ShareFilter.SHARE_NONE;
    }

    /**
     * Lets the controllers reach this fragment through their callback interface.
     */
    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public float getSeparatorPosition() {
        return 0;
    }

    @Override
    public void setMessageForward(MessageEntry messageEntry) {
    }

    @Override
    public void handleSelectedChatBackground(String path) {
    }

    /*
     * ********************************************************
     * RECENT CALLBACKS
     * ********************************************************
     */

    /**
     * Callback that is invoked when the history is ready.
     *
     * @param ready Results
     */
    @Override
    public void historyReady(boolean ready) {
    }

    /**
     * Callback that is invoked when a call occurs.
     *
     * @param state       State of the call
     * @param stateReason State reason of the call
     * @param callInfo    {@link com.dortatra.wcl.Call} object
     */
    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason stateReason, Call callInfo) {
        // check if should be added call in inbox, according to filter type
        if (mFilter != ChatValues.InboxFilter.XMS) {
            // Reached on every page except XMS, so call entries appear on the ALL, JOYN and SPAM
            // pages.
            CallEntry callEntry = new CallEntry(callInfo);
            ReportManagerAPI.log(LL_DEBUG, TAG, "onCallStateEvent from=" + callEntry.getPeer() + ";preview="
                    + callEntry.getTextPreview() + ";time=" + callEntry.getTimestamp());
            addOrUpdateEntry(callEntry);
        }
    }

    /**
     * Set the list of history of {@code RecentEntry} They are convert from
     * {@link com.dortatra.wcl.Entry}.
     *
     * @param recentEntries List of {@link com.dortatra.wcl.Entry}
     */
    @Override
    public void setEntries(final List<Entry> recentEntries) {
        // The Entry list is turned into RecentEntry rows on the calling thread, and only the
        // adapter swap is posted to the UI thread.
        final Activity activity = getActivity();
        if (activity != null) {
            final List<RecentEntry> list = RecentController.createRecentList(recentEntries, activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setRecentEntries(list);

                    // if and only if the fragment view is already create show messages
                    View view = getView();
                    if (view != null) {
                        // A full page means there may be more rows. Example: with
                        // mLastIndexRecents at PAGE_SIZE, getting exactly PAGE_SIZE rows back adds
                        // a "load more" row, and getting fewer does not.
                        if (mAdapter.getCount() >= mLastIndexRecents) {
                            mLoadMoreRecents = new RecentEntryLoadMore(activity, ChatListInnerFragment.this);
                            mAdapter.addEntryBottom(mLoadMoreRecents);
                        }
                        // remove chat loading
                        view.findViewById(R.id.tv_loading_chats).setVisibility(View.GONE);
                        updateNoChatsMessage();
                        // Tells the parent this page's filter has finished loading.
                        mParentFragment.entriesLoaded(mFilter);

                        // process events that received while history loading
                        processPendingRequests();
                    }
                }
            });
        }
    }

    /**
     * Update {@link RecentEntry} list. It adds more messages to list.
     */
    @Override
    public void updateEntries(final List<Entry> recentEntries) {
        // Used for "load more" results: new rows go after the existing ones instead of replacing
        // them.
        final Activity activity = getActivity();
        if (activity != null) {
            final List<RecentEntry> list = RecentController.createRecentList(recentEntries, activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // remove "load more" entry from adapter
                    for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                        RecentEntry entry = mAdapter.getItem(i);
                        if (entry.getViewType() == RecentEntry.RECENT_ENTRY_TYPE.RECENT_LOAD_MORE.ordinal()) {
                            mAdapter.deleteEntry(i);
                        }
                    }
                    mAdapter.addEntriesBottom(list);

                    // add again "load more" at the bottom
                    if (list.size() >= RecentController.PAGE_SIZE) {
                        mLoadMoreRecents = new RecentEntryLoadMore(activity, ChatListInnerFragment.this);
                        mAdapter.addEntryBottom(mLoadMoreRecents);
                    }

                    // process events that received while history loading
                    processPendingRequests();
                }
            });
        }
    }

    /**
     * Callback that is invoked when the general unread counter is updates.
     *
     * @param unreadType {@link HistoryDefinitions.UnreadCountType} Type to be updated
     * @param count      Counter to be updated
     */
    @Override
    public void updateGeneralUnreadCount(HistoryDefinitions.UnreadCountType unreadType, long count) {
    }

    /**
     * Callback that is invoked when the unread cont of an contact is updated.
     *
     * @param contactNumber Contact number
     * @param messageCount  Unread counter
     */
    @Override
    public void updateUnreadCount(final URI contactNumber, final long messageCount) {
        // Unread counters can arrive off the UI thread, so the adapter update is posted to it.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.updateEntryUnreadCount(contactNumber, messageCount);
                }
            });
        }
    }

    /**
     * Add or update item in the adapter.
     *
     * @param entry Entry object
     */
    private void addOrUpdateEntry(final Entry entry) {
        // With no activity the event is dropped. During a history load it is parked in
        // mEventsBuffer instead and applied by processPendingRequests after the load's rows
        // replace the adapter contents.
        final Activity activity = getActivity();
        if (activity != null) {
            // if still loading history don't call updateAdapterWithEntry
            if (isLoadingHistory(entry)) {
                ReportManagerAPI.log(LL_DEBUG, TAG, "addOrUpdateEntry while loading");
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAdapterWithEntry(entry, activity);
                    updateNoChatsMessage();
                }
            });
        }
    }

    /**
     * Update the message that is displayed when there is no chats
     */
    private void updateNoChatsMessage() {
        // The spam folder uses a centred text with its own message. Other pages use the "no chats"
        // text, the start-chat hint and the action bar mode. All of them depend on whether the
        // adapter is empty.
        if (getView() != null) {
            if (mParentFragment.isSpamFolder()) {
                TextView v = (TextView) getView().findViewById(R.id.tv_no_chats_center);
                v.setText(R.string.blacklist_no_spam_messages);
                v.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                final View viewNoChat = getView().findViewById(R.id.tv_no_chats);
                if (viewNoChat != null) {
                    viewNoChat.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

                    // The start-chat hint is shown at full opacity only when the list is empty and
                    // the parent's sliding pane is open; in every other case it is hidden with
                    // alpha 0.
                    final RecentFragment mRecentFragment = mParentFragment.getRecentFragment();
                    if (mRecentFragment != null && mRecentFragment.getJoynSlidingPaneLayout() != null) {
                        if (viewNoChat.getVisibility() == View.VISIBLE && mRecentFragment.getJoynSlidingPaneLayout().isOpen()) {
                            showStartChatMessage(true, 1.0f);
                        } else
                            showStartChatMessage(false, 0.0f);
                    }

                    ReportManagerAPI.log(LL_DEBUG, TAG, "updateNoChatsMessage mAdapter count: " + mAdapter.getCount() + " viewNoChat visibility: " + viewNoChat.getVisibility());
                    // The action bar drops back to NORMAL only for the page currently shown in the
                    // parent, so a hidden empty page does not reset it.
                    if (mAdapter.isEmpty() && viewNoChat.getVisibility() == View.VISIBLE && mRecentFragment != null
                            && mParentFragment.getCurrentPageFragment() == this) {
                        ReportManagerAPI.log(LL_DEBUG, TAG, "update actionbar actions to NORMAL");
                        mRecentFragment.updateActionBarActions(RecentFragment.ActionBarActionsMode.NORMAL);
                    }

                    // on tablets the start chat message is hidden
                    if (ControlManager.getInstance().isTablet())
                        viewNoChat.setVisibility(View.GONE);
                }

                // On tablets the hint view is hidden, so the action bar reset is based on
                // emptiness alone.
                if (ControlManager.getInstance().isTablet() && mAdapter.isEmpty() && mParentFragment != null && mParentFragment.getRecentFragment() != null) {
                    RecentFragment rf = mParentFragment.getRecentFragment();
                    if (rf != null) {
                        ReportManagerAPI.log(LL_DEBUG, TAG, "tablet - updateActionBarActions to NORMAL");
                        rf.updateActionBarActions(RecentFragment.ActionBarActionsMode.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Load all recents entries in this fragment
     */
    private void loadRecents() {
        // A full reload always starts at offset 0. The count is PAGE_SIZE for a first load or
        // after a reset; otherwise it is the current row count, raised to at least PAGE_SIZE.
        // Example: if PAGE_SIZE were 20, holding 45 rows asks for 45 and holding 5 asks for 20.
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false));

        // The mAdapter null test guards a call made before setUIComponents; such a call falls
        // through to PAGE_SIZE.
        if (mLastIndexRecents != -1L && mAdapter != null) {
            mLastIndexRecents = mAdapter.getCount();
            if (mLastIndexRecents < RecentController.PAGE_SIZE)
                mLastIndexRecents = RecentController.PAGE_SIZE;
        } else
            mLastIndexRecents = RecentController.PAGE_SIZE;

        filter.setCount(mLastIndexRecents);
        filter.setOffset(0);
        loadHistory(filter, true);
    }

    /**
     * Load more recent entries in this fragment
     */
    public void loadMoreRecents() {
        // The offset is the row count minus one to skip the trailing "load more" row. Example: 20
        // history rows plus that row gives count 21 and offset 20. Results come back through
        // updateEntries.
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(ChatManager.getInstanceInternal().getHistoryFilter(false));
        filter.setCount(RecentController.PAGE_SIZE);
        filter.setOffset(mAdapter.getCount() - 1);
        loadHistory(filter, false);
    }

    /**
     * Load History method to reuse in loadRecents and loadMoreRecents methods.
     * @param isFullReplace if replaces the current entries or adds to them
     */
    private void loadHistory(final HistoryFilter historyFilter, final boolean isFullReplace) {
        // The flag is raised before the request goes out, so events that race with it are buffered
        // rather than being overwritten by the replacement list.
        mLoadingHistory = true;
        // Each page type maps to its own history query; ALL, and any value not listed, uses the
        // general query.
        switch (mFilter) {
            case JOYN:
                mRecentController.loadLastJoynHistory(historyFilter, isFullReplace);
                break;
            case XMS:
                mRecentController.loadLastXMSHistory(historyFilter, isFullReplace);
                break;
            case SPAM:
                mRecentController.loadLastSpamHistory(historyFilter, isFullReplace);
                break;
            case ALL:
            default:
                mRecentController.loadLastHistory(historyFilter, isFullReplace);
                break;
        }
    }

    // return true if still loading history from SDK
    private boolean isLoadingHistory(Entry entry) {
        // The test and the append run under the same lock that processPendingRequests takes to
        // clear the flag, so every entry either lands in the buffer before the flush or takes the
        // direct path after it.
        synchronized (mEventsBuffer) {
            if (mLoadingHistory)
                mEventsBuffer.add(entry);
            return mLoadingHistory;
        }
    }

    /**
     * Runs on the UI thread from the setEntries and updateEntries runnables. The flag is cleared
     * under the lock, and the list is then read through its copy-on-write iterator.
     */
    private void processPendingRequests() {
        synchronized (mEventsBuffer) {
            mLoadingHistory = false;
        }

        final Activity activity = getActivity();
        if (activity != null) {
            // process all resultant events while receive load history result
            for (Entry entry : mEventsBuffer) {
                // Each buffered entry's unread count is read fresh from history for its peer with
                // this page's unread filter before it is merged, so the row shows the count stored
                // at flush time.
                entry.setUnreadCount((int) HistoryAPI.getURIUnreadCount(ChatUtils.getUnreadFilter(mFilter), entry.getPeer()));
                updateAdapterWithEntry(entry, activity);
            }
            // The buffer is only cleared when an activity exists; otherwise its entries stay for
            // the next flush.
            mEventsBuffer.clear();
        }
    }

    /**
     * Protected hook that passes the page filter so the adapter can place or merge the entry for
     * this page type.
     */
    protected void updateAdapterWithEntry(final Entry entry, final Activity activity) {
        mAdapter.updateEntry(entry, activity, mFilter);
    }

    /**
     * Contact changes only need a redraw; the rows read names and photos again when rebound.
     */
    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setContactPhotos(long origId) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void toggleNumberSelected(String number) {
    }

    @Override
    public boolean isNumberSelected(String number) {
        return false;
    }

    @Override
    public void toggleEmailSelected(long contactId, String email) {

    }

    @Override
    public void removeEmailSelected(long contactId, List<String> emailValues) {

    }

    @Override
    public boolean isEmailSelected(long id, List<String> emailValues) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {

    }

    @Override
    public boolean isNumberFetchingCaps(String number) {
        return false;
    }

    @Override
    public void removeFetchingNumberSelected(String number) {

    }

    @Override
    public void toggleSelectedContact(long contactID) {
    }

    @Override
    public void removeSelectedContact(long origId) {

    }

    @Override
    public boolean isContactSelected(long id) {
        return false;
    }

    @Override
    public void applyBackgroundImage(Bitmap image) {

    }

    @Override
    public void setSmsMode(boolean sms) {
    }

    @Override
    public boolean sendMessage(String message, boolean sendAsSMS) {
        return false;
    }

    @Override
    public void onContactDeleted() {

    }

    /**
     * Matches the action string and forwards to the matching share handler. Every branch passes
     * false for spamFlag whatever the caller gave, and an unknown action does nothing.
     */
    public void handleExternalActions(String action, Bundle parameters, boolean spamFlag) {
        if ("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE".equals(action)) {
            // start VCard share action
            handleActionVCardShare(action, parameters, false);
        } else if ("pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH".equals(action) ||
                "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action)) {
            // start location share action
            handleActionLocationShare(action, parameters, false);
        } else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI".equals(action)) {
            // start file transfer share action
            handleActionStartFileTransferFromUri(action, parameters, false);
        } else if ("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER".equals(action)) {
            // start file transfer share action
            handleActionStartFileTransferFromPicker(action, parameters, false);
        }
    }

    @Override
    public void forceUpdateRcseState() {

    }

    /**
     * A viewAlpha of -1 means "keep the current opacity". Below Honeycomb, where View.setAlpha
     * does not exist, a zero-length AlphaAnimation that fills after gives the same look. getView()
     * is used without a null check, so callers need the view to exist.
     */
    @SuppressLint("NewApi")
    public void showStartChatMessage(boolean show, float viewAlpha) {
        View v = getView().findViewById(R.id.tv_no_chats);

        if (v != null) {
            v.setVisibility((show) ? View.VISIBLE : View.GONE);

            if (viewAlpha != -1.0f) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    v.setAlpha(viewAlpha);
                } else {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(viewAlpha, viewAlpha);
                    alphaAnimation.setFillAfter(true);
                    v.setAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Shows a permanent rollout over the list, in white on black, tagged with the KitKat SMS
     * rollout type so hideKitKatSmsInfoBarRollout can tell it apart.
     */
    private void showKitKatSmsInfoBarRollout() {
        final ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        actionBar.showStatusRollout(true, ActionBar.ActionBarRolloutDuration.ROLLOUT_DURATION_PERMANENT,
                getString(R.string.actionbar_rollout_kitkat_sms),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.black),
                mListView, null, ActionBar.ActionBarRolloutTypes.ROLLOUT_KITKAT_SMS);
    }

    /**
     * Looks the action bar up in the activity rather than this fragment's view, and hides it only
     * when the SMS rollout is the one showing, so other rollouts stay up.
     */
    private void hideKitKatSmsInfoBarRollout() {
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.ab_actionbar_top);
        if (actionBar != null && actionBar.getCurrentRolloutType() == ActionBar.ActionBarRolloutTypes.ROLLOUT_KITKAT_SMS)
            actionBar.hideStatusRollout(true, mListView, null);
    }
}
