package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ListView;
import android.widget.Toast;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryDefinitions.UnreadCountType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ISubscriber;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues.InboxFilter;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.DeleteView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.JoynSlidingPaneLayout;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.dao.DraftsDatabaseAdapter;
import com.calmetra.wmc.database.entities.Draft;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter.RowTypes;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.Builder;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.oobe.OobeTourDialog;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class RecentFragment extends BaseFragment implements ConfigurationSubscriber, RecentControllerCallback,
        IDeleteMultipleElements, SlidingPaneLayout.PanelSlideListener {

    public enum ActionBarActionsMode {
        NORMAL,
        DELETE
    }

    private ChatListFragment mListFragment;

    private BaseChatFragment mChatFragment;

    private URI mCurrentPeer;

    private DeleteView mDeleteView = null;
    private View mTabletDeleteView = null;

    private ViewTreeObserver.OnGlobalLayoutListener mListListener = null;

    private boolean mHistoryReady = false;

    private boolean mHistoryReadyEventSubscribed = false;

    private long mXMSUnreadCount;

    private long mJoynUnreadCount;

    private ISubscriber mSubscriberAction;

    private boolean mContextDialogShown = false;

    private boolean mIsMultiDeleteEnabled = false;

    // Controller
    private RecentController mRecentController;

    protected boolean mIsIntegratedMessageActive;

    private Fragment mStartActivityCaller;

    private JoynSlidingPaneLayout mSlidingPaneLayout;

    private ActionBar mTopActionbar;

    private IAction mEditIAction;
    private IAction mHelpAction;
    private IAction mDeleteAllIAction;
    private HelpDialog mHelpDialog;
    private OobeTourDialog mOobeTourDialog;

    public RecentFragment() {
        MODULE_NAME = "Recent";
        TAG = "RecentFragment";
        REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabRecent);
        NAME = WmcApplication.getContext().getString(R.string.tab_chat);
        mRecentController = new RecentController(this);
        mIsIntegratedMessageActive = ConfigurationCache.INSTANCE.isIntegratedMessagingActive();
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            mSlidingPaneLayout = (JoynSlidingPaneLayout) getView().findViewById(R.id.sliding);

            if (mSlidingPaneLayout != null) {
                View v = getView().findViewById(R.id.rl_recent_chat_fragment);
                if (v != null) {
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // consume clicks on the chat area
                        }
                    });
                }

                setupFirstSlide();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_recent, container, false);
        setUIComponents(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ConfigurationCache.INSTANCE.subscribeConfiguration(this);

        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.setPanelSlideListener(this);
        }

    }

    @Override
    public void onDestroyView() {
        removeListListener();
        mListListener = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);
        if (ControlManager.getInstance().isTablet()) {
            Preferences.setLastChatSeen(getActivity(), mCurrentPeer);
        }
        if (mHistoryReadyEventSubscribed) {
            mRecentController.unsubscribeHistoryReady();
            mHistoryReadyEventSubscribed = false;
        }

        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.setPanelSlideListener(null);
        }

        hideDeleteMultipleLayout();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                                                              "display_oobe_tour")) {
            setOobeTour();
        }

        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }

        setupStartChatMessageAfterOrientationChange();

    }

    @Override
    protected void setSubscribers(FragmentActivity activity, ISubscriber action) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "subscribeEventUnreadChatsCountChanged");
        mSubscriberAction = action;
        setupUnreadCount();
    }

    @Override
    protected void unsubscribe() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "unsubscribeEventUnreadChatsCountChanged");
        resetUnreadCount();
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mContextDialogShown) {
                DialogManager.dismissDialog("Action bar actions");
                mContextDialogShown = false;
            } else {
                createContextMenuAction().performAction(null);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // When multi delete is active, back leaves the delete mode
                if (mIsMultiDeleteEnabled) {
                    ReportManagerAPI
                            .log(LogLevel.LL_DEBUG, TAG, "handleKeyUp - hideDeleteMultipleLayout and updateActionBarActions to NORMAL");
                    hideDeleteMultipleLayout();
                    updateActionBarActions(ActionBarActionsMode.NORMAL);
                    return handled;
                }

                // If chat is focused, give it a chance to handle key events
                if (ControlManager.getInstance().isTablet() && mChatFragment != null) {
                    if (mChatFragment.handleKeyUp(keyCode)) return handled;
                }
            }

            // otherwise try to open the sliding pane
            if (!openSlidingPane()) handled = false;
        }

        return handled;
    }

    public void startActivityForResult(Intent intent, int requestCode, Fragment caller) {
        // Use this method to start activity from a chat instead of Recent
        // fragment
        mStartActivityCaller = caller;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Activity result was called from a chat
            if (mStartActivityCaller != null) {
                mStartActivityCaller.onActivityResult(requestCode, resultCode, data);
                mStartActivityCaller = null;
            } else {
                // Activity result was called from a RecentFragment
                switch (requestCode) {
                    case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT:
                        HashSet<URI> numbers = (HashSet<URI>) data
                                .getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
                        String subject = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_GROUP_CHAT_SUBJECT");
                        startGroupChat(numbers, subject);
                        break;

                    case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT:
                        URI number = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Number selected for group chat: " + number);
                        setChatFragment(number);
                        break;

                    case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_BROADCAST:
                        Set<URI> broadcastNumbers = (Set<URI>) data
                                .getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
                        startSMSBroadcast(broadcastNumbers);
                        break;

                    case Values.REQUEST_CODE_EDIT_PICTURE:
                        mChatFragment.onActivityResult(requestCode, resultCode, data);
                        break;

                    case 27:
                        mChatFragment.setForceScrollToBottom(false);
                        break;

                    default:
                        break;
                }
            }
        } else {
            if (requestCode == 27) {
                mChatFragment.setForceScrollToBottom(false);
            }
        }

    }

    @Override
    public void handleExternalActions(String action, Bundle extras) {
        super.handleExternalActions(action, extras);

        if ("pt.vodafone.ephoneonenet.intent.action.START_GROUP_CHAT".equals(action)) {
            Set<URI> numbers = (HashSet<URI>) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            String message = extras.getString("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE");
            ChatListInnerFragment fragment = mListFragment.getPageFragmentFiltered(false);
            if (fragment != null) {
                fragment.startGroupChat(numbers, "", message);
            }
        } else if ("pt.vodafone.ephoneonenet.intent.action.START_SMS_BROADCAST".equals(action)) {
            Set<URI> numbers = (HashSet<URI>) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            String message = extras.getString("pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE");
            startSMSBroadcast(numbers, message);
        } else if ("pt.vodafone.ephoneonenet.intent.action.START_CHAT".equals(action)
                || "pt.vodafone.ephoneonenet.intent.action.OPEN_GROUP_CHAT".equals(action)) {
            URI number = (URI) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
            boolean isXms = extras.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
            setChatFragment(number, isXms, action, extras);
        } else if ("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE".equals(action)
                || "pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                || "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action)
                || "pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI".equals(action)
                || "pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER".equals(action)) {
            Set<URI> numbers = ChatUtils.getNumbersFromBundle(extras);
            if (numbers != null) {
                if (numbers.size() > 1) {
                    ChatListInnerFragment chatlistinnerfragment = mListFragment.getCurrentPageFragment();
                    if (chatlistinnerfragment != null) {
                        // delegate the action and set a chatfragment with
                        // empty contacts
                        chatlistinnerfragment.handleExternalActions(action, extras, false);
                        setChatFragment(null, extras);
                    }
                } else {
                    setChatFragment(action, extras);
                }
            }
        }
    }

    private void startGroupChat(Set<URI> numbers, String subject) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers selected for group chat: " + numbers);
        ChatListInnerFragment fragment = mListFragment.getPageFragmentFiltered(false);
        if (fragment != null) {
            fragment.startGroupChat(numbers, subject, null);
        }
    }

    private void startSMSBroadcast(Set<URI> numbers) {
        startSMSBroadcast(numbers, null);
    }

    private void startSMSBroadcast(Set<URI> numbers, String message) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers selected for sms broadcast: " + numbers);
        ChatListInnerFragment fragment = mListFragment.getPageFragmentFiltered(true);
        if (fragment != null) {
            fragment.startSMSBroadcast(numbers, message);
        }
    }

    public void removeChatFragment() {
        if (mCurrentPeer != null) {
            if (mCurrentPeer.getUsername().equals(Preferences.getLastChatSeen(getActivity()))) {
                Preferences.removeLastChatSeen(getActivity());
            }
            setChatFragmentForTablet(new Fragment());
            mCurrentPeer = null;
        }
    }

    public void setChatFragment(URI contactUri) {
        setChatFragment(contactUri, false);
    }

    public void setChatFragment(URI contactUri, boolean isXMS) {
        setChatFragment(contactUri, isXMS, null, null);
    }

    public void setChatFragment(String action, Bundle extras) {
        Set<URI> numbers = ChatUtils.getNumbersFromBundle(extras);
        if (numbers != null && !numbers.isEmpty()) {
            setChatFragment(numbers.iterator().next(), false, action, extras);
        }
    }

    public void setChatFragment(URI contactUri, String action, Bundle extras) {
        setChatFragment(contactUri, false, action, extras);
    }

    /**
     * Set chat for given contact
     *
     * @param contactUri contact
     * @param isXMS      is XMS chat
     * @param action     action to be triggered in launch
     * @param extras     extras to be used in action
     */
    public void setChatFragment(URI contactUri, boolean isXMS, String action, Bundle extras) {
        if (getActivity() == null || contactUri == null) return;
        if (ControlManager.getInstance().isTablet()) {
            if (mCurrentPeer != contactUri || mChatFragment == null) {
                mCurrentPeer = contactUri;
                if (action == null || extras == null) {
                    mChatFragment = GroupChatUtils.isGroupChatURI(contactUri) ?
                                    GroupChatFragment.newInstance(contactUri) :
                                    SingleChatFragment.newInstance(contactUri);
                } else {
                    mChatFragment = GroupChatUtils.isGroupChatURI(contactUri) ?
                                    GroupChatFragment.newInstance(action, extras) :
                                    SingleChatFragment.newInstance(action, extras);
                }
                setChatFragmentForTablet(mChatFragment);
                mChatFragment.setFragmentHasFocus(true);
            } else {
                mChatFragment.handleExternalActions(action, extras);
            }
        } else {
            if (GroupChatUtils.isGroupChatURI(contactUri)) {
                GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {

                    @Override
                    public void onGroupChatInfo(final GroupChatInfo gcInfo) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                startActivity(IntentCreator.Chat.openGroupChat(getActivity(), gcInfo));
                            }
                        });
                    }
                }, contactUri);
            } else {
                startActivity(IntentCreator.Chat.openChat(getActivity(), contactUri, isXMS, false));
            }
        }
    }

    private void setChatFragmentForTablet(Fragment fragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fl_chat_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.commitAllowingStateLoss();
        refreshChatList();
    }

    public URI getCurrentPeer() {
        return mCurrentPeer;
    }

    public void refreshChatList() {
        if (mListFragment != null) {
            ChatListInnerFragment fragment = mListFragment.getCurrentPageFragment();
            if (fragment != null) {
                if (fragment.getAdapter() != null) {
                    fragment.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    public void rebuildChatList() {
        if (mListFragment != null) {
            mListFragment.loadChatPages();
        }
    }

    private void setUIComponents(View view) {
        if (mListFragment == null) {
            mListFragment = new ChatListFragment(this);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            ft.replace(R.id.fl_chat_list_fragment, mListFragment).commit();
            getChildFragmentManager().executePendingTransactions();
        }

        if (mChatFragment != null && mCurrentPeer != null) {
            mChatFragment = GroupChatUtils.isGroupChatURI(mCurrentPeer) ?
                            GroupChatFragment.newInstance(mCurrentPeer) :
                            SingleChatFragment.newInstance(mCurrentPeer);
            setChatFragmentForTablet(mChatFragment);
        }

        if (ControlManager.getInstance().isTablet()) {
            if (mChatFragment != null) {
                mChatFragment.setFragmentHasFocus(true);
            }
            setTabletNewChatButton(view);
            setTabletOverflowButton(view);
            setTabletDeleteConversationsMode(view);
        } else {
            mDeleteView = new DeleteView(getActivity());
            mDeleteView.setDeleteAction(onDeleteOptionSelected());
            addActionBar(view);
        }
    }

    private void resetUnreadCount() {
        if (mIsIntegratedMessageActive) {
            mRecentController.destroy();
        } else {
            mRecentController.destroyConvergedInbox();
        }
    }

    private void setupUnreadCount() {
        mHistoryReady = mRecentController.isHistoryReady();

        if (!mHistoryReady) {
            mRecentController.subscribeHistoryReady();
            mHistoryReadyEventSubscribed = true;
        } else {
            if (mIsIntegratedMessageActive) {
                mRecentController.create();
                NOTIFICATION_COUNT = (int) mRecentController.getGeneralUnreadCount();
            } else {
                mRecentController.createConvergedInbox();
                mXMSUnreadCount = mRecentController.getGeneralUnreadCount(HistoryDefinitions.UnreadCountType.TECH_XMS);
                mJoynUnreadCount = mRecentController.getGeneralUnreadCount(HistoryDefinitions.UnreadCountType.TECH_NON_XMS);
                NOTIFICATION_COUNT = (int) (mXMSUnreadCount + mJoynUnreadCount);
            }

            if (mSubscriberAction != null) {
                mSubscriberAction.onNotificationCountChanged();
            }
        }
    }

    // Tablet buttons

    private void setTabletNewChatButton(View view) {
        View v = view.findViewById(R.id.ll_create_new_chat);

        if (v != null) {
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "tablet new chat button - isdeletemultipleactive: " +
                                                                 isDeleteMultipleActive());
                    if (!isDeleteMultipleActive()) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "open chat picker...");
                        createSendMessageAction().performAction(v);
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hide delete layout - delete all entrys...");
                        hideDeleteMultipleLayout();
                        deleteAllEntrys();
                    }
                }
            });

            if (!ModuleManager.getInstance()
                              .isBoolArgumentEnabled("Recent",
                                                     "chat_new_message_button_enable")) {
                v.setVisibility(View.INVISIBLE);
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "NULL view...");
        }
    }

    private void setTabletDeleteConversationsMode(View view) {
        mTabletDeleteView = view.findViewById(R.id.ll_actionbar_delete_plate);

        mTabletDeleteView.setOnClickListener(onDeleteOptionSelected());

        view.findViewById(R.id.iv_cancel_delete).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                hideDeleteMultipleLayout();
            }
        });
    }

    private void setTabletOverflowButton(final View view) {
        view.findViewById(R.id.iv_overflow_conversations).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogParams builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST,
                                                                PriorityLevel.PRIORITY_LOW)
                        .dialogId("Chat options overflow menu")
                        .setWidth(getResources().getDimension(R.dimen.custom_dialog_content_width))
                        .fadingScreenOff(true)
                        .setDialogOnTop(true)
                        .setDialogOnLeft(true)
                        .setOffsetTop(view.findViewById(R.id.iv_overflow_conversations).getHeight())
                        .setXPosition(view.findViewById(R.id.iv_overflow_conversations).getRight() +
                                              TabNavActivity.getTabNavigationWidth())
                        .addItem(getActivity().getResources().getString(R.string.delete_converstations),
                                 new ICustomDialogAction() {

                                     @Override
                                     public void onSelection(DialogFragment dialog) {
                                         showDeleteMultipleLayout();
                                     }
                                 })
                        .addItem(getActivity().getResources().getString(R.string.more_help), new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                IAction help = getHelpAction();
                                if (help != null) help.performAction(null);
                            }
                        }).build();

                DialogManager.createDialog(builder);
            }
        });
    }

    // Top Action Bar

    private void addActionBar(View view) {
        mTopActionbar = (ActionBar) view.findViewById(R.id.ab_actionbar);
        if (mTopActionbar != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add phone actionbar - NORMAL");
            updateActionBarActions(ActionBarActionsMode.NORMAL);
        }
    }

    private void addActionBarAction(String argumentId, IAction action, boolean toLeft) {
        if (argumentId == null
                || ModuleManager.getInstance().isBoolArgumentEnabled("Recent", argumentId)) {
            if (toLeft) {
                mTopActionbar.addActionLeft(action);
            } else {
                mTopActionbar.addAction(action);
            }

        }
    }

    private IAction createDialerAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                startActivity(IntentCreator.Calls.openDialer(getActivity()));
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarDialerIcon);
            }
        };
    }

    private IAction createNewMessageComposerAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                Intent i = new Intent(getActivity(), MessageComposerActivity.class);
                startActivity(i);
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarChatsIcon);
            }
        };
    }

    private IAction createGroupChatAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                Intent i = new Intent(getActivity(), MessageComposerActivity.class);
                i.setAction("pt.vodafone.ephoneonenet.intent.action.GROUP_CHAT_COMPOSER");
                startActivity(i);
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarGroupChatIcon);
            }
        };
    }

    private IAction createContextMenuAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                if (!mContextDialogShown) {
                    createContextDialog();
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarMoreIcon);
            }
        };
    }

    private IAction createSendMessageAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                DialogParams dialogParams = createSendMessageDialog();
                if (dialogParams.getItems().size() == 1) {
                    // If there is one option, open it directly
                    startActivityForResult(IntentCreator.Contacts.pickNumber(getActivity()),
                                           Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT);
                } else if (dialogParams.getItems().size() > 1) {
                    DialogManager.createDialog(dialogParams);
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarChatsIcon);
            }
        };
    }

    private IAction createEditAction() {
        return (mEditIAction = new IAction() {

            @Override
            public void performAction(View view) {
                if (mListFragment != null) {
                    ChatListInnerFragment cli = mListFragment.getCurrentPageFragment();
                    if (cli != null && cli.getAdapter() != null && !cli.getAdapter().isEmpty()) {
                        // If there are elements show the cancel bar
                        if (!mListFragment.getCurrentPageFragment().getAdapter().isEmpty()) {
                            showDeleteMultipleLayout();
                        }
                    }
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.onenetActionBarChatListEdit);
            }
        });
    }

    private DialogParams createSendMessageDialog() {
        Builder builder = new Builder(CustomDialogType.DIALOG_LIST,
                                      PriorityLevel.PRIORITY_LOW)
                .dialogId("Contact send message")
                .title(getActivity().getString(R.string.recent_start_action))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon));

        // Start chat option
        builder.addItem(getString(R.string.recent_start_chat), -1, new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // Open number picker
                startActivityForResult(IntentCreator.Contacts.pickNumber(getActivity()),
                                       Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT);
            }
        });

        if (ModuleManager.getInstance()
                         .isBoolArgumentEnabled("Recent",
                                                "group_chat_enabled")) {

            // Group chat option
            builder.addItem(getString(R.string.recent_start_group_chat), -1, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);

                    // Open multi number picker
                    startActivityForResult(IntentCreator.Contacts.pickMultiNumber(getActivity(), CapabilityService.GROUP_CHAT,
                                                                                  ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1, true,
                                                                                  new ContactValues.ContactsListFilter[]{ContactValues.ContactsListFilter.ANDROID_JOYN}),
                                           Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT);
                }
            });
        }

        if (ModuleManager.getInstance()
                         .isBoolArgumentEnabled("Recent",
                                                "sms_broadcast")
                && ControlManager.getInstance().hasSMS()) {

            // SMS broadcast option
            builder.addItem(getString(R.string.recent_start_sms_broadcast), -1, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);

                    // Open multi number picker
                    startActivityForResult(IntentCreator.Contacts.pickMultiNumber(getActivity(),
                                                                                  CapabilityService.SMS_BROADCAST),
                                           Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_BROADCAST);
                }
            });
        }

        return builder.build();
    }

    private void createContextDialog() {
        Builder builder = new Builder(CustomDialogType.DIALOG_SUBMENU, PriorityLevel.PRIORITY_LOW).dialogId(
                "Action bar actions")
                                                                                                   .persistent(false)
                                                                                                   .setEventSubscription(true)
                                                                                                   .setDialogOnTop(true)
                                                                                                   .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        builder.setDialogOnMiddle(Utils.hasPermanentMenuKey(getActivity()));

        final boolean isRegistered = ControlManager.getInstance().isRegistered();

        // if master switch is enabled, show the option to change the session state
        if (Preferences.isMasterSwitchEnabled()) {
            builder.addItem(getActivity().getResources().getStringArray(R.array.options_state)[isRegistered ? 1 : 0],
                            new ICustomDialogAction() {

                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mContextDialogShown = false;
                                    if (Preferences.getRoamingAccessType() == IAppSettings.RoamingAccess.ROAMING_ACCESS_DENY) {
                                        Toast.makeText(getActivity(),
                                                       getActivity().getString(R.string.setting_general_roaming_warn), Toast.LENGTH_SHORT)
                                             .show();
                                    } else {
                                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "session state: " + SessionAPI.getSessionState());
                                        ControlManager.getInstance().changeSessionState();
                                    }
                                }
                            });
        }

        TypedArray applicationThemes = getActivity().getResources().obtainTypedArray(R.array.session_state_icons);
        int iconId = applicationThemes.getResourceId(isRegistered ? 0 : 1, -1);
        applicationThemes.recycle();

        // show the current session state row
        builder.addItem(getActivity().getResources().getStringArray(R.array.session_state)[!isRegistered ? 1 : 0],
                        iconId,
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                mContextDialogShown = false;
                            }
                        },
                        RowTypes.ROW_STATE);

        builder.setKeyAction(new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mContextDialogShown = false;
            }
        });

        builder.setCancelAction(new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mContextDialogShown = false;
            }
        });

        mContextDialogShown = true;
        DialogManager.createDialog(builder.build());
    }

    private void createConfirmationDeleteDialog() {
        if (mListFragment.getSelectedConversationsCount() > 0) {
            DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                                                           PriorityLevel.PRIORITY_LOW)
                    .dialogId("Delete group chat")
                    .title(getActivity().getString(R.string.recent_delete_conversation_warning_title))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                    .message(getActivity().getString(R.string.recent_delete_conversations_warning_text))
                    .addButton(getActivity().getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE,
                               new ICustomDialogAction() {

                                   @Override
                                   public void onSelection(DialogFragment dialog) {
                                       DialogManager.dismissDialog(dialog);
                                       handleDeleteElements();
                                   }
                               })
                    .addButton(getActivity().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE,
                               new ICustomDialogAction() {

                                   @Override
                                   public void onSelection(DialogFragment dialog) {
                                       DialogManager.dismissDialog(dialog);
                                   }
                               })
                    .build();

            DialogManager.createDialog(params);
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.select_one_conversation_to_delete_toast),
                           Toast.LENGTH_SHORT).show();
        }
    }

    // OOBE Tour

    private void setOobeTour() {
        final ListView listView = mListFragment.getCurrentPageListView();

        if (!Preferences.getBoolean(getActivity(), "oobe_chatlist_tour", false) ||
                !Preferences.getBoolean(getActivity(), "oobe_chatlist_message_tour", false)) {
            ViewTreeObserver vto = listView.getViewTreeObserver();

            mListListener = new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    showOobeTour();

                    if (!Utils.isActivityRunning(getActivity(), OobeWizardActivity.class.getName())) {
                        final OnGlobalLayoutListener listener = this;

                        // remove the listener after 3 seconds
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (listView != null) {
                                    Utils.removeOnGlobalLayoutListener(listView.getViewTreeObserver(), listener);
                                }
                            }
                        }, DateUtils.SECOND_IN_MILLIS * 3);
                    }
                }
            };

            vto.addOnGlobalLayoutListener(mListListener);
        }
    }

    @SuppressLint("NewApi")
    private void removeListListener() {
        View parentLayout = mListFragment.getCurrentPageListView();
        if (parentLayout != null) {
            if (Utils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN)) {
                parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(mListListener);
            } else {
                parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mListListener);
            }
        }
    }

    private void showOobeTour() {
        List<OobeTourBalloon> balloons = new ArrayList<OobeTourBalloon>();
        List<String> sharedPreferences = new ArrayList<String>();

        if (!Preferences.getBoolean(getActivity(), "oobe_chatlist_tour", false)) {
            List<OobeTourBalloon> balloonz = createOobeChatListActionBarTour();
            if (balloonz != null) {
                balloons.addAll(balloonz);
                sharedPreferences.add("oobe_chatlist_tour");
            }
        }

        ListView listView = mListFragment.getCurrentPageListView();
        if (!Preferences.getBoolean(getActivity(), "oobe_chatlist_message_tour", false)) {
            if (listView.getChildCount() != 0) {
                OobeTourBalloon balloon = createOobeChatListTour();
                if (balloon != null) {
                    balloons.add(balloon);
                    sharedPreferences.add("oobe_chatlist_message_tour");
                }
            }
        }

        if (balloons.size() > 0) {
            showOobeDialog(balloons, sharedPreferences);
        }
    }

    private ArrayList<OobeTourBalloon> createOobeChatListActionBarTour() {
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        ArrayList<View> views = new ArrayList<View>();
        ArrayList<String> texts = new ArrayList<String>();

        views.add(actionBar.getActionView(0));
        texts.add(getActivity().getString(R.string.oobe_chatlist_tour_new_message));

        views.add(actionBar.getActionView(1));
        texts.add(getActivity().getString(R.string.oobe_chatlist_tour_new_group_message));

        ArrayList<OobeTourBalloon> balloons = new ArrayList<OobeTourBalloon>();

        boolean actionBarAlignedtop = actionBar.isAlignedTop();

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view == null) {
                balloons = null;
                // If any view does not exist, return no balloons
                break;
            } else if (actionBarAlignedtop) {
                OobeTourBalloon balloon = new OobeTourBalloon(texts.get(i), view,
                                                              OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER,
                                                              actionBar);
                balloons.add(balloon);
            } else {
                OobeTourBalloon balloon = new OobeTourBalloon(texts.get(i), view,
                                                              OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER,
                                                              actionBar);
                balloons.add(balloon);
            }
        }

        return balloons;
    }

    private OobeTourBalloon createOobeChatListTour() {
        ListView listView = mListFragment.getCurrentPageListView();
        String text = getActivity().getResources().getString(R.string.oobe_chatlist_tour_message);
        View view = listView.getChildAt(0);

        if (view == null) {
            return null;
        }

        return new OobeTourBalloon(text, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER);
    }

    public void showOobeDialog(List<OobeTourBalloon> balloons, List<String> sharedPreferences) {
        if (mOobeTourDialog != null) {
            mOobeTourDialog.refreshDialog(balloons, sharedPreferences);
        } else {
            mOobeTourDialog = new OobeTourDialog(getActivity(), balloons, sharedPreferences);
            mOobeTourDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mOobeTourDialog = null;
                }
            });
        }
        mOobeTourDialog.show();
    }

    @Override
    public void configurationUpdated() {
        resetUnreadCount();
        mIsIntegratedMessageActive = ConfigurationCache.INSTANCE.isIntegratedMessagingActive();
        setupUnreadCount();
        // need to update this list
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    rebuildChatList();
                }
            });
        }
    }

    // RecentControllerCallback methods

    @Override
    public void setEntries(List<Entry> entries) {
    }

    @Override
    public void updateEntries(List<Entry> entries) {
    }

    @Override
    public void updateGeneralUnreadCount(UnreadCountType type, long count) {
        switch (type) {
            case TECH_XMS:
                mXMSUnreadCount = count;
                NOTIFICATION_COUNT = (int) (mXMSUnreadCount + mJoynUnreadCount);
                break;
            case TECH_NON_XMS:
                mJoynUnreadCount = count;
                NOTIFICATION_COUNT = (int) (mXMSUnreadCount + mJoynUnreadCount);
                break;
            default:
                NOTIFICATION_COUNT = (int) count;
                break;
        }

        if (mSubscriberAction != null) {
            mSubscriberAction.onNotificationCountChanged();
        }
    }

    @Override
    public void updateUnreadCount(URI uri, long count) {
    }

    @Override
    public void historyReady(boolean ready) {
        if (!mHistoryReady && ready) {
            mHistoryReady = ready;
            setupUnreadCount();
        }
    }

    // IDeleteMultipleElements methods

    @Override
    public boolean isDeleteMultipleActive() {
        return ((ControlManager.getInstance().isTablet() && mIsMultiDeleteEnabled)
                || (mDeleteView != null && mDeleteView.isVisible()));
    }

    @Override
    public void showDeleteMultipleLayout() {
        ListView listView = mListFragment.getCurrentPageListView();

        if (listView.getChildCount() != 0) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "showDeleteMultipleLayout");

            mIsMultiDeleteEnabled = true;
            mListFragment.clearSelectedConversations();
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                 "showDeleteMultipleLayout isTablet: " + ControlManager.getInstance().isTablet());
            if (ControlManager.getInstance().isTablet()) {
                getView().findViewById(R.id.ll_create_new_chat).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_delete_conversation_header).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.iv_overflow_conversations).setVisibility(View.INVISIBLE);
                ChatListAdapter adapter = mListFragment.getCurrentPageAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateActionBarActions(ActionBarActionsMode.DELETE);
            } else {
                mDeleteView.show();
                mDeleteView.setVisibility(View.VISIBLE);
                ChatListAdapter adapter = mListFragment.getCurrentPageAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateActionBarActions(ActionBarActionsMode.DELETE);
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_conversations_to_delete_toast),
                           Toast.LENGTH_SHORT).show();
        }
    }

    public void updateActionBarActions(ActionBarActionsMode mode) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "updateActionBar to mode: " + mode.toString());
        switch (mode) {
            case NORMAL:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isTablet: " + ControlManager.getInstance().isTablet());
                if (ControlManager.getInstance().isTablet()) {
                    boolean showAddChatButton = ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                                                                                                  "chat_new_message_button_enable");
                    View ivIcon = getView().findViewById(R.id.iv_create_conversation);
                    if (ivIcon != null) ivIcon.setVisibility(showAddChatButton ? View.VISIBLE : View.INVISIBLE);

                    View tvNew = getView().findViewById(R.id.tv_new_chat_first);
                    if (tvNew != null) tvNew.setVisibility(showAddChatButton ? View.VISIBLE : View.INVISIBLE);

                    View tvSecond = getView().findViewById(R.id.tv_new_chat_second);
                    if (tvSecond != null) tvSecond.setVisibility(showAddChatButton ? View.VISIBLE : View.INVISIBLE);

                    View tvOverflow = getView().findViewById(R.id.iv_overflow_conversations);
                    if (tvOverflow != null) tvOverflow.setVisibility(View.VISIBLE);

                    View tvDeleteAll = getView().findViewById(R.id.tv_delete_all);
                    if (tvDeleteAll != null) tvDeleteAll.setVisibility(View.GONE);
                } else {
                    if (mTopActionbar != null) {
                        mTopActionbar.removeAllActions();

                        mTopActionbar.setDisplayShowHomeEnabled(false);
                        mTopActionbar.setDisplayShowBackEnabled(false);
                        mTopActionbar.setDisplayShowTitleEnabled(true);
                        mTopActionbar.setDisplayShowTitleIconEnabled(true);
                        mTopActionbar.setDisplayShowSubtitleEnabled(false);

                        mTopActionbar.setTitle(AbstractFragActivity.getAttributeId(R.attr.actionBarRecentsTitle));
                        mTopActionbar.setTitleCenter(getString(R.string.tab_chat));

                        int titleIcon = AbstractFragActivity.getAttributeId(R.attr.actionBarChatListIcon);
                        mTopActionbar.setTitleIcon(titleIcon);

                        if (titleIcon == 0) {
                            mTopActionbar.setDisplayShowTitleEnabled(false);
                            mTopActionbar.setDisplayShowTitleIconEnabled(false);
                        }

                        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "recent_dialer_button")) {
                            addActionBarAction("calls_voip_calls_listener", createDialerAction(), true);
                        }
                        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "chat_new_message_button_enable")) {
                            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "chat_new_message_composer")) {
                                addActionBarAction("send_message", createNewMessageComposerAction(), false);
                            } else {
                                addActionBarAction("send_message", createSendMessageAction(), false);
                            }
                        }
                        mTopActionbar.addAction(getHelpAction());
                        if (!Utils.hasPermanentMenuKey(getActivity())) {
                            addActionBarAction("context_menu", createContextMenuAction(), false);
                        }
                        addActionBarAction("context_menu_edit", createEditAction(), true);
                    }
                }
                break;
            case DELETE:
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isTablet: " + ControlManager.getInstance().isTablet());
                if (ControlManager.getInstance().isTablet()) {
                    View ivIcon = getView().findViewById(R.id.iv_create_conversation);
                    if (ivIcon != null) ivIcon.setVisibility(View.GONE);

                    View tvNew = getView().findViewById(R.id.tv_new_chat_first);
                    if (tvNew != null) tvNew.setVisibility(View.GONE);

                    View tvSecond = getView().findViewById(R.id.tv_new_chat_second);
                    if (tvSecond != null) tvSecond.setVisibility(View.GONE);

                    View tvDeleteAll = getView().findViewById(R.id.tv_delete_all);
                    if (tvDeleteAll != null) tvDeleteAll.setVisibility(View.VISIBLE);
                } else {
                    if (mTopActionbar != null) {
                        mTopActionbar.removeAllActions();
                        mTopActionbar.setDisplayShowBackEnabled(false);
                        mTopActionbar.setDisplayShowTitleEnabled(false);
                        mTopActionbar.setDisplayShowHomeEnabled(false);
                        mTopActionbar.setDisplayShowTitleIconEnabled(false);
                        mTopActionbar.setDisplayShowSubtitleEnabled(false);

                        mTopActionbar.setTitleCenter("");

                        mTopActionbar.addActionButtonLeft(new ITextAction() {

                            @Override
                            public void performAction(View view) {
                                hideDeleteMultipleLayout();
                                updateActionBarActions(ActionBarActionsMode.NORMAL);
                            }

                            @Override
                            public int getDrawable() {
                                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
                            }

                            @Override
                            public String getActionText() {
                                return getString(R.string.cancel);
                            }
                        });

                        mTopActionbar.addActionButton(mDeleteAllIAction = new ITextAction() {

                            @Override
                            public void performAction(View view) {
                                hideDeleteMultipleLayout();
                                deleteAllEntrys();
                            }

                            @Override
                            public int getDrawable() {
                                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
                            }

                            @Override
                            public String getActionText() {
                                return getString(R.string.actionbar_delete_all);
                            }
                        });
                        mTopActionbar.addAction(getHelpActionEdit());
                    }
                }
                break;
            default:
                break;
        }
    }

    private IAction getHelpActionEdit() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallonsEdit();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }
                    });
                }
                mHelpDialog.show();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    private IAction getHelpAction() {
        mHelpAction = new IAction() {

            @Override
            public void performAction(View view) {
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallons();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }
                    });
                }
                mHelpDialog.show();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
        return mHelpAction;
    }

    private List<HelpTip> getHelpBallonsEdit() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        HelpTip mRemoveHelp = createHelpRemoveEntry();
        if (mRemoveHelp != null) {
            balloons.add(mRemoveHelp);
        }

        HelpTip mRemoveAllHelp = createHelpRemoveAll();
        if (mRemoveAllHelp != null) {
            balloons.add(mRemoveAllHelp);
        }

        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    private HelpTip createHelpRemoveAll() {
        View view = mTopActionbar.findViewWithTag(mDeleteAllIAction);
        String text = getString(R.string.help_remove_all);
        return view == null ? null : new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, view,
                                                 HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.RIGHT,
                                                 R.drawable.onenet_white_arrow_help_top_right);
    }

    private HelpTip createHelpRemoveEntry() {
        if (mListFragment != null) {
            ListView lv = mListFragment.getCurrentPageListView();
            if (lv != null) {
                if (lv.getAdapter() != null && !lv.getAdapter().isEmpty()) {

                    View v = lv.getChildAt(0);
                    if(v != null) {
                        View time = v.findViewById(R.id.cb_delete);
                        if (time != null) {
                            String text = getString(R.string.help_recent_delete_entry);
                            return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.LEFT, time,
                                               HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT,
                                               R.drawable.onenet_white_arrow_help_top_rect);
                        }
                    }
                }
            }
        }
        return null;
    }

    protected List<HelpTip> getHelpBallons() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        HelpTip mEditHelp = createHelpEdit();
        if (mEditHelp != null) {
            balloons.add(mEditHelp);
        }

        HelpTip mEventType = createEventTypeHelp();
        if (mEventType != null) {
            balloons.add(mEventType);
        }

        HelpTip mTimeHelp = createEventTimeHelp();
        if (mTimeHelp != null) {
            balloons.add(mTimeHelp);
        }

        HelpTip mCenter = getCenterTip();
        if (mCenter != null) {
            balloons.add(mCenter);
        }

        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR,
                                         HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);


        return balloons;
    }

    private HelpCircularTip getCenterTip() {
        HelpCircularTip tip = null;
        if (mListFragment != null && mListFragment.getView() != null) {
            ListView lv = mListFragment.getCurrentPageListView();
            if (lv != null) {
                if (lv.getAdapter() != null && lv.getAdapter().isEmpty()) {
                    View dummyView = mListFragment.getView().findViewById(R.id.help_dummy_view);
                    if (dummyView != null) {
                        String textRecent = getString(R.string.help_call_recent_list);
                        tip = new HelpCircularTip(getActivity(), textRecent, Gravity.CENTER, dummyView);
                    }
                }
            }
        }
        return tip;
    }

    private HelpTip createEventTimeHelp() {
        if (mListFragment != null) {
            ListView lv = mListFragment.getCurrentPageListView();
            if (lv != null) {
                if (lv.getAdapter() != null && !lv.getAdapter().isEmpty()) {
                    View v = lv.getChildAt(0);
                    if(v != null) {
                        View time = v.findViewById(R.id.tv_last_message_time);
                        if (time != null) {
                            String text = getString(R.string.help_recent_time);
                            return new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, time,
                                               HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.RIGHT,
                                               R.drawable.onenet_white_arrow_help_top_rect);
                        }
                    }
                }
            }
        }
        return null;
    }

    private HelpTip createEventTypeHelp() {
        if (mListFragment != null) {
            ListView lv = mListFragment.getCurrentPageListView();
            if (lv != null) {
                if (lv.getAdapter() != null && !lv.getAdapter().isEmpty()) {
                    View v = lv.getChildAt(0);
                    if(v != null) {
                        View type = v.findViewById(R.id.tv_last_message);
                        if (type != null) {
                            int[] loc = new int[2];
                            type.getLocationInWindow(loc);
                            int left = loc[0];
                            int top = loc[1];
                            String text = getString(R.string.help_recent_type);

                            return !ControlManager.getInstance().isTablet() ?
                                   new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.LEFT, left, top,
                                               HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT,
                                               R.drawable.onenet_white_arrow_help_top_rect) :
                                   new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, left, top,
                                               HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.RIGHT,
                                               R.drawable.onenet_white_arrow_help_top_rect);
                        }
                    }
                }
            }
        }
        return null;
    }

    private HelpTip createHelpEdit() {
        HelpTip tip = null;
        if (mTopActionbar != null) {
            View view = mTopActionbar.findViewWithTag(mEditIAction);
            String text = getString(R.string.help_edit_list);
            if (view != null) {
                tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.LEFT, view,
                                  HelpTip.HELP_RELATIVE_POSITION.RIGHT, HelpTip.HELP_ALIGNMENT.BOTTOM,
                                  R.drawable.onenet_white_arrow_help_top_left);
            }
        }
        return tip;
    }

    @Override
    public void hideDeleteMultipleLayout() {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hideDeleteMultipleLayout");
        mIsMultiDeleteEnabled = false;
        ChatListAdapter adapter = mListFragment.getCurrentPageAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        mListFragment.clearSelectedConversations();
        mListFragment.setSelectionMode(0);

        if (ControlManager.getInstance().isTablet()) {
            mTabletDeleteView.setVisibility(View.GONE);
            getActivity().findViewById(R.id.ll_delete_conversation_header).setVisibility(View.GONE);
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "chat_new_message_button_enable")) {
                getActivity().findViewById(R.id.ll_create_new_chat).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.ll_create_new_chat).setVisibility(View.INVISIBLE);
            }
            getActivity().findViewById(R.id.iv_overflow_conversations).setVisibility(View.VISIBLE);

        } else {
            // Show back tabs
            getActivity().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.ab_actionbar).setVisibility(View.GONE);
            mDeleteView.hide();
        }
    }

    @Override
    public OnClickListener onDeleteOptionSelected() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                createConfirmationDeleteDialog();
            }
        };
    }

    @Override
    public void toggleElements(Object element, InboxFilter filter) {
        URI number = (URI) element;

        if (mListFragment.getSelectedConversations().containsKey(number)) {
            Set<InboxFilter> filtersList = mListFragment.getSelectedConversations().get(number);

            if (filtersList.contains(filter)) {
                filtersList.remove(filter);
            } else {
                filtersList.add(filter);
            }
        } else {
            Set<InboxFilter> filtersList = new HashSet<InboxFilter>();
            filtersList.add(filter);
            mListFragment.getSelectedConversations().put(number, filtersList);
        }

        handleDeleteElements();
    }

    private void deleteAllEntrys() {
        if (mListFragment != null) {
            ChatListAdapter adapter = mListFragment.getCurrentPageAdapter();
            if (adapter != null) {
                InboxFilter filter = mListFragment.getCurrentPageFragment().getFilter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    RecentEntry entry = adapter.getItem(i);
                    if (entry != null) {
                        URI number = entry.getPeer();
                        Set<InboxFilter> filtersList = new HashSet<InboxFilter>();
                        filtersList.add(filter);
                        mListFragment.getSelectedConversations().put(number, filtersList);
                    }
                }

                handleDeleteElements();
            }
        }
    }

    @Override
    public IAction getCancelDelete() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                hideDeleteMultipleLayout();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }
        };
    }

    @Override
    public void handleDeleteElements() {
        DraftsDatabaseAdapter dbDraftsAdapter = DraftsDatabaseAdapter.getInstance(getActivity());

        for (URI contactUri : mListFragment.getSelectedConversations().keySet()) {

            Set<InboxFilter> filtersList = mListFragment.getSelectedConversations().get(contactUri);

            for (InboxFilter filter : filtersList) {

                switch (filter) {
                    case JOYN:
                        // delete JOYN messages
                        mListFragment.getPageFragmentFiltered(false).dialogActionDelete(contactUri);
                        // Falls through: that delete clears the peer's whole history (all entry
                        // types), so the peer's SMS row goes too.

                    case XMS:
                        mListFragment.getPageFragmentFiltered(true).dialogActionDelete(contactUri);
                        break;

                    default:
                        break;
                }

                mListFragment.getCurrentPageFragment().dialogActionDelete(contactUri);

            }
            try {
                Draft draft = (Draft) dbDraftsAdapter.read(contactUri.getUsername());
                if (draft != null) {
                    dbDraftsAdapter.delete(draft.getPeer());
                }
            } catch (IllegalStateException ex) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "IllegalStateException reading draft message | Database Exception", ex);
            } catch (NullPointerException ex) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NullPointerException reading draft message | Database Exception", ex);
            }
        }

        if (ControlManager.getInstance().isTablet()) {
            removeChatFragment();
        }
    }

    //	START OF THE FIRST SLIDE METHODS

    private void setupFirstSlide() {
        if (mSlidingPaneLayout != null && !Preferences.isFirstSlideCompleted()) {
            mSlidingPaneLayout.closePane();
            mSlidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (mSlidingPaneLayout.isSlideable() && !mSlidingPaneLayout.isOpen()) {
                        openPanel();
                        Preferences.setFirstSlideCompleted(true);
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mSlidingPaneLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mSlidingPaneLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (mSlidingPaneLayout.isOpen()) {
                        showStartChatMessage(true, 1);
                    } else {
                        showStartChatMessage(false, 0);
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mSlidingPaneLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mSlidingPaneLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                }
            });
        }
    }

    private void openPanel() {
        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.openPane();
        }
    }

    private void closePanel() {
        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.closePane();
        }
    }

    @Override
    public void onPanelClosed(View panel) {
        showStartChatMessage(false, 0f);
    }

    @Override
    public void onPanelOpened(View panel) {
        showStartChatMessage(true, 1f);
    }

    @Override
    public void onPanelSlide(View panel, float range) {
        showStartChatMessage(true, range);
    }

    private void setupStartChatMessageAfterOrientationChange() {
        if (mListFragment != null) {
            ChatListInnerFragment chatListInnerFragment = mListFragment.getCurrentPageFragment();
            if (chatListInnerFragment != null) {
                ChatListAdapter chatListAdapter = chatListInnerFragment.getAdapter();

                if (chatListAdapter != null && chatListAdapter.isEmpty()) {
                    if (mSlidingPaneLayout != null) {
                        mSlidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                                                                                               @Override
                                                                                               @SuppressLint("NewApi")
                                                                                               public void onGlobalLayout() {


                                                                                                   if (mSlidingPaneLayout.isOpen()) {
                                                                                                       showStartChatMessage(true, 1);
                                                                                                   } else {
                                                                                                       showStartChatMessage(false, 0);
                                                                                                   }

                                                                                                   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                                                                       mSlidingPaneLayout.getViewTreeObserver()
                                                                                                                         .removeOnGlobalLayoutListener(
                                                                                                                                 this);
                                                                                                   } else {
                                                                                                       mSlidingPaneLayout.getViewTreeObserver()
                                                                                                                         .removeGlobalOnLayoutListener(
                                                                                                                                 this);
                                                                                                   }
                                                                                               }
                                                                                           }
                        );
                    }
                }
            }
        }
    }

    private void showStartChatMessage(boolean showStartChatMessage, float alphaAnimationRange) {
        if (mListFragment != null && mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable()) {
            ChatListInnerFragment chatListInnerFragment = mListFragment.getCurrentPageFragment();
            if (chatListInnerFragment != null) {
                ChatListAdapter chatListAdapter = chatListInnerFragment.getAdapter();

                if (chatListAdapter != null && chatListAdapter.isEmpty()) {
                    // never shown on tablet
                    chatListInnerFragment.showStartChatMessage(ControlManager.getInstance()
                                                                              .isTablet() ? false : showStartChatMessage,
                                                               alphaAnimationRange);
                }
            }
        }
    }

    private boolean openSlidingPane() {
        boolean opened = false;
        if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable() && !mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.openPane();
            opened = true;
        }
        return opened;
    }

    public void closeSlidingPaneWithDelayed() {
        if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable() && mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closePanel();
                }
            }, 500);
        }
    }

    public JoynSlidingPaneLayout getJoynSlidingPaneLayout() {
        return mSlidingPaneLayout;
    }
}
