/*
 * Shows chat entries as one or more swipeable inbox pages and routes taps, long presses and
 * selection changes on those pages. onActivityCreated builds the page list from the spam flag and
 * the messaging configuration. The nested pager adapter then turns each page into an inner list
 * fragment named after its filter, and every page lookup searches by that name. Taps open an entry
 * through the hosting RecentFragment; long presses open a menu whose leave and delete choices ask
 * for confirmation and then act on the visible page. Multi-select state is kept per contact URI
 * and inbox filter, and an error-toast receiver is registered in onResume and removed in onPause.
 */
package com.calmetra.wmc.chats.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryGroupChat;
import com.calmetra.wmc.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**********************************************************************************************
 * This class is responsible for show history and manage changes of content to chat fragment
 ***********************************************************************************************/
public class ChatListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Public broadcast action and extra names; the error receiver listens only for
     * SHOW_ERROR_KEY_ACTION and reads a string resource name from the SHOW_ERROR_KEY extra.
     */
    public static final String RELOAD_HISTORY_ACTION = "com.dortatra.wcl.sdk.sms.RELOAD_HISTORY";
    public static final String SHOW_ERROR_KEY_ACTION = "com.dortatra.wcl.SHOW_ERROR_KEY";
    public static final String SHOW_ERROR_KEY = "key";

    /**
     * Pager hosting one inner list fragment for each entry of mPages.
     */
    private ViewPager mViewPager;
    private ChatListPagerAdapter mAdapter;

    /**
     * Pages in display order. initPages replaces the whole list, and the pager adapter and every
     * page lookup read it by index, so pager positions map straight onto this list.
     */
    private CopyOnWriteArrayList<ChatFilterPage> mPages;

    /**
     * Selected conversations: each contact URI maps to the set of inbox filters it is selected in,
     * so one contact counts once per inbox.
     */
    private Map<URI, Set<ChatValues.InboxFilter>> mSelectedConversationsUris = new HashMap<>();

    /**
     * Set from the fragment arguments; when true only a SPAM page is built.
     */
    private boolean mIsSpamFolder = false;

    /**
     * Receiver to show a Toast message to the user when receiving an error key
     */
    private BroadcastReceiver showErrorBroadcastReceiver;

    /**
     * Hosting fragment used to open entries, to fill the tablet chat pane and to receive activity
     * results; null when built with the no-argument constructor.
     */
    private RecentFragment mRecentFragment;

    /**
     * Static method responsible for instantiate this fragment
     * Use this method instead the default constructor
     *
     * @param extras Extras to be set on this fragment
     * @return A chat list fragment
     */
    public static ChatListFragment newInstance(Intent extras) {
        ChatListFragment fragment = new ChatListFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    // --------------------------- Begin Activity/Fragment override functions ---------------------------

    /**
     * Constructor
     */
    public ChatListFragment() {
        super();
        // TAG prefixes every log line this fragment writes.
        TAG = "ChatListFragment";
    }

    public ChatListFragment(RecentFragment fragment) {
        super();
        mRecentFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreateView");
        return inflater.inflate(R.layout.chat_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onActivityCreated");

        // Child manager because the page fragments are nested inside this fragment.
        mAdapter = new ChatListPagerAdapter(getChildFragmentManager());

        // Missing arguments or a missing extra both mean a normal, non-spam list.
        mIsSpamFolder = getArguments() != null
                        && getArguments().getBoolean("pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", false);

        // Show error toast
        showErrorBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignored once the fragment is detached, since the toast needs the activity.
                if (intent.getAction().equals(SHOW_ERROR_KEY_ACTION) && getActivity() != null) {
                    String key = intent.getStringExtra(SHOW_ERROR_KEY);
                    // The extra carries a resource name, not text; an unknown name yields null and
                    // no toast is shown.
                    String msg = Utils.getResourceString(key, context);
                    if (msg != null) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // Must run here, after the view exists, because page setup reads views through getView().
        setUIComponents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreate");
    }

    @Override
    public void onResume() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "[onResume] Subscribing events");
        IntentFilter filter = new IntentFilter(SHOW_ERROR_KEY_ACTION);
        // Registered on the application context, so onPause must unregister on that same context
        // to keep the pair balanced.
        getActivity().getApplicationContext().registerReceiver(showErrorBroadcastReceiver, filter);
        // Clears the messaging status notification but keeps its stored data, now that the list is
        // in view.
        dismissNotification();
        super.onResume();
    }

    private void dismissNotification() {
        StatusNotificationManager.cancelNotificationWithoutRemoveData(getActivity(),
                                                                      BaseNotification.StatusNotificationID.NOTIFICATION_IM, false);
    }

    @Override
    public void onPause() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "[onPause] Unsubscribing events");
        // The receiver is only created in onActivityCreated, so it can still be null when this
        // runs.
        if (showErrorBroadcastReceiver != null) {
            getActivity().getApplicationContext().unregisterReceiver(showErrorBroadcastReceiver);
        }
        super.onPause();
    }

    // --------------------------- End Activity/Fragment override functions ---------------------------
    // ------------------------------------ Begin UI Components ------------------------------------

    /**
     * Initializes all UI components
     */
    private void setUIComponents() {
        initPages();

        mViewPager = (ViewPager) getView().findViewById(R.id.vp_recent_pager);
        // A limit equal to the page count keeps every page fragment alive, so name lookups such as
        // setSelectionMode can reach pages that are off screen.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());
        mViewPager.setAdapter(mAdapter);
    }

    public void loadChatPages() {
        // Posted to the UI thread because it rebuilds pages and touches views, and callers may be
        // on other threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initPages();
                mAdapter.notifyDataSetChanged();
                // Setting the adapter again makes the pager drop its pages and rebuild them from
                // the new mPages.
                mViewPager.setAdapter(mAdapter);
            }
        });
    }

    private void initPages() {
        mPages = new CopyOnWriteArrayList<>();
        // The spam folder gives one SPAM page. Otherwise, with integrated messaging off there are
        // two pages, JOYN then XMS, and with it on there is one ALL page.
        if (isSpamFolder()) {
            mPages.add(ChatUtils.newChatListPage(ChatValues.InboxFilter.SPAM));
        } else {
            if (!ConfigurationCache.INSTANCE.isIntegratedMessagingActive()) {
                mPages.add(ChatUtils.newChatListPage(ChatValues.InboxFilter.JOYN));
                mPages.add(ChatUtils.newChatListPage(ChatValues.InboxFilter.XMS));
            } else {
                mPages.add(ChatUtils.newChatListPage(ChatValues.InboxFilter.ALL));
            }
        }
        // The tab strip shows only when there are two or more pages to switch between.
        getView().findViewById(R.id.pts_recent_pager).setVisibility(mPages.size() < 2 ? View.GONE : View.VISIBLE);
    }

    /**
     * Handler to open selected chat session
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
        // Disabled rows ignore taps.
        if (v.isEnabled()) {
            // The entry opens itself, told whether the current page is XMS and whether this is the
            // spam folder.
            getCurrentPageFragment().getAdapter().getItem(pos).onItemAction(getActivity(), mRecentFragment, isCurrentPageXMS(), isSpamFolder());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the press so no item click follows it.
        DialogManager.createDialog(createLongClickDialog(getCurrentPageFragment().getAdapter().getItem(position)));
        return true;
    }

    public ChatListInnerFragment getPageFragment(int index) {
        // Looks the fragment up by the same filter name that getFragmentName gives the adapter;
        // callers such as getCurrentPageListView and setSelectionMode check the result for null.
        return (ChatListInnerFragment) mAdapter.getFragment(mViewPager, mPages.get(index).getFilter().name());
    }

    public ChatListInnerFragment getCurrentPageFragment() {
        return getPageFragment(mViewPager.getCurrentItem());
    }

    /**
     * Returns the first page whose filter fits: ALL fits either flag, XMS fits xms true and JOYN
     * fits xms false. With pages JOYN, XMS and xms true, JOYN is skipped, the counter reaches 1
     * and page 1 is returned; with only a SPAM page nothing fits and null is returned.
     */
    public ChatListInnerFragment getPageFragmentFiltered(boolean xms) {
        int positionCounter = 0;
        ChatListInnerFragment fragment = null;
        for (ChatFilterPage page : mPages) {
            if (page.getFilter() == ChatValues.InboxFilter.ALL
                || (xms && page.getFilter() == ChatValues.InboxFilter.XMS) || (!xms && page.getFilter() == ChatValues.InboxFilter.JOYN)) {
                fragment = getPageFragment(positionCounter);
                break;
            }
            // Kept in step with the loop so it always equals the current page's index in mPages.
            positionCounter++;
        }
        return fragment;
    }

    public ListView getCurrentPageListView() {
        ListView listView = null;
        ChatListInnerFragment mChatListInnerFragment = getCurrentPageFragment();
        // Null when the current page fragment has not been created yet.
        if (mChatListInnerFragment != null) {
            listView = mChatListInnerFragment.getListView();
        }
        return listView;
    }

    public ChatListAdapter getCurrentPageAdapter() {
        return getCurrentPageFragment().getAdapter();
    }

    public ChatListAdapter getChatListAdapter(boolean xms) {
        return getPageFragmentFiltered(xms).getAdapter();
    }

    public boolean isCurrentPageXMS() {
        return getCurrentPageFragment().getFilter() == ChatValues.InboxFilter.XMS;
    }

    public boolean isSpamFolder() {
        return mIsSpamFolder;
    }

    /**
     * Called when an inbox finishes loading; it acts only if that inbox is the visible page.
     */
    public void entriesLoaded(ChatValues.InboxFilter inbox) {
        if (getCurrentPageFragment() != null && getCurrentPageFragment().getFilter() == inbox) {
            // On tablets with no conversation open in the side pane, the first entry's chat is
            // opened so the pane is not left empty.
            if (ControlManager.getInstance().isTablet() && mRecentFragment != null && mRecentFragment.getCurrentPeer() == null) {
                ChatListAdapter adapter = getCurrentPageAdapter();
                if (!adapter.isEmpty()) {
                    mRecentFragment.setChatFragment(adapter.getItem(0).getPeer());
                }
            }
        }
    }

    // ------------------------------------ End UI Components ------------------------------------

    /**
     * Pager adapter for the chat list pages
     */
    protected class ChatListPagerAdapter extends TaggedFragmentPagerAdapter {

        /**
         * Constructor
         *
         * @param fm FragmentManager instance
         */
        public ChatListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows mPages, so it changes whenever initPages replaces the list.
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            ChatFilterPage page = mPages.get(position);
            // Creates a fresh inner fragment for the filter of the page at this position.
            return ChatListInnerFragment.newInstance(page.getFilter());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ChatFilterPage page = mPages.get(position);
            return ChatUtils.getTitle(getActivity(), page.getFilter());
        }

        @Override
        public String getFragmentName(int position) {
            // The name given here for each page is the same key that getPageFragment and
            // setSelectionMode pass to getFragment.
            return mPages.get(position).getFilter().name();
        }
    }

    public RecentFragment getRecentFragment() {
        return mRecentFragment;
    }

    public Map<URI, Set<ChatValues.InboxFilter>> getSelectedConversations() {
        // Returns the field itself, so changes made by callers alter the selection state directly.
        return mSelectedConversationsUris;
    }

    public void clearSelectedConversations() {
        mSelectedConversationsUris.clear();
    }

    public int getSelectedConversationsCount() {
        // Sums the filters per URI: URI a selected in JOYN and XMS plus URI b selected in XMS
        // gives 3.
        int size = 0;
        for (URI contactUri : mSelectedConversationsUris.keySet()) {
            size += mSelectedConversationsUris.get(contactUri).size();
        }
        return size;
    }

    public boolean isUriSelected(URI contactUri, ChatValues.InboxFilter filter) {
        // A URI that was never selected returns false instead of reading a missing set.
        return mSelectedConversationsUris.containsKey(contactUri) ? mSelectedConversationsUris.get(contactUri).contains(filter) : false;
    }

    /**
     * Clears each page's checked items and refreshes its rows at once, then posts the choice mode
     * change to the list so it runs on a later pass of the UI thread; pages without a fragment or
     * list yet are skipped.
     */
    public void setSelectionMode(final int choiceMode) {
        if (mAdapter != null && mAdapter.getCount() != 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ChatListInnerFragment fragment = (ChatListInnerFragment) mAdapter.getFragment(mViewPager, mPages.get(i).getFilter().name());
                if (fragment != null) {
                    final ListView listView = fragment.getListView();
                    if (listView != null) {
                        listView.clearChoices();
                        fragment.getAdapter().notifyDataSetChanged();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setChoiceMode(choiceMode);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Inside a RecentFragment the request goes through it, with this fragment passed along;
        // standalone it uses the normal fragment path.
        if (mRecentFragment != null) {
            mRecentFragment.startActivityForResult(intent, requestCode, this);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Builds the long-press menu for one entry. Open always comes first and Delete always comes
     * last. Leave sits between them only for a group chat URI whose entry is a
     * RecentEntryGroupChat that can be left.
     */
    private DialogParams createLongClickDialog(final RecentEntry entry) {
        final URI contactUri = entry.getPeer();
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Contact options").title(getActivity().getString(R.string.chat_list_dialog_title_long_action))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon));

        builder.addItem(getActivity().getString(R.string.chat_list_dialog_open), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // Same action as a plain tap, with the page flags read when the option is picked.
                entry.onItemAction(getActivity(), mRecentFragment, isCurrentPageXMS(), isSpamFolder());
            }
        });

        if (GroupChatUtils.isGroupChatURI(contactUri) && entry instanceof RecentEntryGroupChat) {

            // Show leave option
            if (((RecentEntryGroupChat) entry).canLeave()) {
                builder.addItem(getActivity().getString(R.string.chat_list_dialog_leave), new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        DialogParams confirmationDlg = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                        .dialogId("Leave group chat")
                                        .title(getActivity().getString(R.string.recent_leave_warning_title))
                                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                                        .message(getActivity().getString(R.string.recent_leave_warning_text))
                                        .addButton(getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                                   new ICustomDialogAction() {
                                                       @Override
                                                       public void onSelection(final DialogFragment dialog) {

                                                           DialogManager.dismissDialog(dialog);

                                                           // remove notifications
                                                           if(getActivity()!=null && getView()!= null && !getActivity().isFinishing()) {
                                                               // Notification cleanup runs only while the activity
                                                               // is alive and has a view; both notifications are
                                                               // keyed by the contact URI's hash code.
                                                               getActivity().runOnUiThread(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       StatusNotificationManager.cancelNotification(getActivity(), contactUri.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM);

                                                                       CustomNotificationManager.getInstante().stopChatNotification(contactUri.hashCode());

                                                                   }
                                                               });

                                                           }
                                                           ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "leaving group chat=" + contactUri);
                                                           // The leave request goes to the page visible when
                                                           // Continue is pressed, whether or not the
                                                           // notification cleanup above ran.
                                                           getCurrentPageFragment().dialogActionLeaveGroup(contactUri);

                                                       }
                                                   }).addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                                                new ICustomDialogAction() {
                                                                    @Override
                                                                    public void onSelection(DialogFragment dialog) {
                                                                        DialogManager.dismissDialog(dialog);
                                                                    }
                                                                }).build();
                        DialogManager.createDialog(confirmationDlg);
                    }
                });
            }
        }

        // Delete option
        builder.addItem(getActivity().getString(R.string.chat_list_dialog_delete), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                DialogParams confirmationDlg = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                        DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("Delete group chat")
                                .title(getActivity().getString(R.string.recent_delete_warning_title))
                                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                                .message(getActivity().getString(R.string.recent_delete_warning_text))
                                .addButton(getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        // Delete goes to the page visible now; on tablets the open
                                        // chat pane is also removed before the dialog is
                                        // dismissed.
                                        getCurrentPageFragment().dialogActionDelete(contactUri);
                                        if (ControlManager.getInstance().isTablet() && mRecentFragment != null) {
                                            mRecentFragment.removeChatFragment();
                                        }
                                        DialogManager.dismissDialog(dialog);
                                    }
                                }).addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                    }
                                }).build();
                DialogManager.createDialog(confirmationDlg);
            }
        });

        return builder.build();
    }
}
