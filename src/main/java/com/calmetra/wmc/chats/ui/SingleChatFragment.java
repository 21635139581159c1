/*
 * Runs the conversation screen for one contact, where text goes out over either the IM or the XMS
 * technology and mSmsMode records which one is active. The view pager keeps IM on page 0 and XMS
 * on page 1. onPause saves the current page and onResume restores it, unless integrated mode shows
 * a single view without a pager. TechSwitchController reports the technology to use through
 * onTechnologyIm and onTechnologyXms; until every inner page has called childReady, that choice is
 * held in mCachedControllerTech and replayed afterwards. Incoming messages, file transfers,
 * locations and finished calls go to the page adapter that getPageAdapterFiltered picks from an
 * XMS flag. On tablets the fragment also wires a custom top bar and builds a help overlay from
 * whichever of its icons are visible.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.controllers.CallsControllerLite;
import com.calmetra.wmc.calls.controllers.ICallsControllerLiteCallback;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.TechSwitchController;
import com.calmetra.wmc.chats.controllers.TechSwitchControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements the tech-switch, lite-calls and storage callbacks, so those three components report
 * their events straight back to this fragment.
 */
public class SingleChatFragment extends BaseChatFragment implements TechSwitchControllerCallback, ICallsControllerLiteCallback, IStorageManagerOperationsCallback {
    /**
     * Created in initControllers and also stored in mCapabilitiesController, so both fields refer
     * to the same object.
     */
    private TechSwitchController mTechSwitchController;
    /**
     * Acts as the tap target for switching technology. Only allowTechSwitch enables it and gives
     * it a listener, and onDestroyView removes that listener.
     */
    private FrameLayout mTechTypeContainer;
    /**
     * Stays null unless VOIP was available when initControllers ran, so every use checks for null
     * first.
     */
    protected CallsControllerLite mCallsController;
    // First time technology
    private boolean mStartAsXms;
    // Capabilities
    private boolean fetchCapabilitiesAfterInactivityTyping = false;
    // Layout
    private boolean mChatEnabled = true;
    // Technology
    private ChatMessage.Tech mCachedControllerTech = ChatMessage.Tech.TECH_NONE;
    /**
     * Set by onPause when a view pager exists, and consumed once by the next onResume.
     */
    private boolean restoreLastPage = false;
    /**
     * A value of -1 means there is no page to restore. A value of 1 restores the XMS page, and any
     * other value restores page 0 (IM).
     */
    private int mLastViewPagerPage;
    /**
     * Counts childReady calls. Technology events are applied only once this count reaches
     * mPages.size(); before that they are cached.
     */
    private int mReadyChildren = 0;
    // Images

    private ImageView mImageViewShare;
    /**
     * Found only inside the tablet top bar, so it stays null on phones.
     */
    private ImageView mHelpButton;

    /**
     * TAG prefixes every log line this fragment writes.
     */
    public SingleChatFragment() {
        TAG = "SingleChatFragment";
    }

    /**
     * Puts the contact URI into the arguments as a Serializable. The Bundle is sized for that
     * single entry.
     */
    public static SingleChatFragment newInstance(URI uri) {
        SingleChatFragment singleChatFragment = new SingleChatFragment();
        // Supply phone number input as an argument
        Bundle args = new Bundle(1);
        args.putSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", uri);
        singleChatFragment.setArguments(args);
        return singleChatFragment;
    }

    /**
     * Hands the action and extras to the base setArguments; handleExternalActions later reads the
     * same extras.
     */
    public static SingleChatFragment newInstance(String action, Bundle extras) {
        SingleChatFragment singleChatFragment = new SingleChatFragment();
        singleChatFragment.setArguments(action, extras);
        return singleChatFragment;
    }

    /**
     * Does its work only when both the activity and mContactUri are known. It installs the length
     * filter, may start the OOBE tour, and leaves tech switching disabled until the controller
     * allows it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null && mContactUri != null) {
            mInputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            // setFilters replaces every existing filter, so this one-element array leaves the
            // interactive length filter as the only one.
            InputFilter[] FilterArray = new InputFilter[1];
            int singleChatMaxMessageSize = ConfigurationCache.INSTANCE.getChatMessageMaxSize();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "singleChatMaxMessageSize=" + singleChatMaxMessageSize + " | deliveryTimeOut=" + ConfigurationCache.INSTANCE.getChatMessageDeliveryTimeout() + " | imCapsAlwaysOn="
                    + ConfigurationCache.INSTANCE.isChatToOfflineAvailable());
            // The limit comes from ConfigurationCache. The filter is tied to this input field and
            // reports through the base length-filter callback.
            FilterArray[0] = new InteractiveLengthFilter(singleChatMaxMessageSize, mInputMessage, getLengthFilterCallback());
            mInputMessage.setFilters(FilterArray);
            Button sendButton = (Button) mActivity.findViewById(R.id.btn_chat_send_button);
            // Relabels the send button only when it already shows text; an icon-only button with
            // empty text is left alone.
            if (!TextUtils.isEmpty(sendButton.getText().toString())) {
                sendButton.setText(R.string.chat_send_message_button);
            }
            // Show tour for OOBE
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "display_oobe_tour")) {
                // The tour starts if any of the three flags is still false. For example, if only
                // the bubble tour is unseen, setOobeTour still runs, and showOobeTour then adds
                // just the balloons that are unseen.
                if (!Preferences.getBoolean(getActivity(), "oobe_singlechat_tour", false) || !Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false)
                        || !Preferences.getBoolean(getActivity(), "oobe_singlechat_smsmode_tour", false)) {
                    setOobeTour();
                }
            }
            // Posts a UI-thread update that disables the tech container and hides the message
            // image; the controller turns switching back on later through allowTechSwitch(true).
            allowTechSwitch(false);
        }
    }

    @Override
    public void onResume() {
        // Works out the page to start on, in this priority: the page saved by onPause, then
        // mStartAsXms, then page 0. Every branch sets mSmsMode to match the page it selects.
        super.onResume();

        // Undoes the early-exit flag that onPause set, so the image fetcher loads again.
        imageFetcher.setExitTasksEarly(false);

        // Phone only: when this app is the default SMS app, the KitKat SMS info bar above the
        // current list is hidden.
        if (!ControlManager.getInstance().isTablet() && isAdded() && getCurrentPageFragment() != null) {
            if (KitKatHelper.isDefaultSmsApp(getActivity())) {
                hideKitKatSmsInfoBarRollout(getCurrentPageFragment().getListView());
            }
        }
        // Redraws the name and avatar, since the contact may have changed while the fragment was
        // paused.
        refreshContactInfo();

        // Integrated mode has no view pager, so there is no page to choose.
        if (!mIsIntegratedMessageActive) {
            // For example, if the fragment was paused on page 1, it returns to page 1 with
            // mSmsMode set to true, and mStartAsXms is cleared so that a later resume with nothing
            // saved does not force XMS again.
            if (restoreLastPage && mLastViewPagerPage != -1) {
                restoreLastPage = false;
                if (mLastViewPagerPage == 1) {
                    mStartAsXms = false;
                    mViewPager.setCurrentItem(1);
                    mSmsMode = true;
                } else {
                    mViewPager.setCurrentItem(0);
                    mSmsMode = false;
                }
            } else if (mStartAsXms) {
                mStartAsXms = false;
                mViewPager.setCurrentItem(1);
                mSmsMode = true;
            } else {
                mViewPager.setCurrentItem(0);
                mSmsMode = false;
            }
        }

        // The action bar icons depend on mSmsMode, so they are refreshed after the page choice
        // above.
        updateActionBar();

        // subscribe to media events (such as mounted, unmounted, etc.)
        StorageManager.getInstance().subscribeStorageOperations(this);
    }

    @Override
    public void onPause() {
        // Pairs with onResume: it stops image loading, saves the page and drops the storage
        // subscription.
        super.onPause();

        imageFetcher.setExitTasksEarly(true);
        // Flushes the image fetcher's cache while the fragment is paused.
        imageFetcher.flushCache();

        // This has to be checked because, if we are on integrated message mode, this fragments does not have a viewpager, therefore, the
        // mViewPager will be null
        if (!mIsIntegratedMessageActive && mViewPager != null) {
            // The index saved here is read again only by onResume.
            mLastViewPagerPage = mViewPager.getCurrentItem();
            restoreLastPage = true;
        } else {
            // Marks that there is nothing to restore.
            mLastViewPagerPage = -1;
        }

        // unsubscribe to media events (such as mounted, unmounted, etc.)
        StorageManager.getInstance().unsubscribeStorageOperations(this);
    }

    @Override
    public void onDestroyView() {
        mTechTypeContainer.setOnClickListener(null);
        if (ControlManager.getInstance().isTablet()) {
            mCallActionImageVoice.setOnClickListener(null);
            RelativeLayout tabletCustomBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
            if (tabletCustomBar != null) {
                tabletCustomBar.findViewById(R.id.iv_chat_share).setOnClickListener(null);
                tabletCustomBar.findViewById(R.id.iv_chat_participants).setOnClickListener(null);
                tabletCustomBar.findViewById(R.id.iv_chat_add_contact).setOnClickListener(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "display_oobe_tour")) {
            if (!Preferences.getBoolean(getActivity(), "oobe_singlechat_tour", false) || !Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false)
                    || !Preferences.getBoolean(getActivity(), "oobe_singlechat_smsmode_tour", false)) {
                setOobeTour();
            }
        }

        // When the fragment is detached, it only logs and does not touch any views.
        if (isDetached() || getActivity() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onConfigurationChanged: Fragment is detached");
        } else {
            if (mHelpDialog != null && mHelpDialog.isShowing())
                mHelpDialog.dismiss();
        }
    }

    @Override
    protected void subscribeEvents() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "subscribeEvents");

        // Resume loader
        mChatController.resumeSingleChat();
        // Resume capabilities controllers
        mTechSwitchController.resume();

        mLocationController.resume(mContactUri);
        mFileTransferController.resume(mContactUri);
        if (mCallsController != null) {
            mCallsController.resume();
        }
        // Subscribe contact events
        subscribeContactEvents();
    }

    @Override
    protected void unsubscribeEvents() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unsubscribeEvents");

        // Pause loader
        mChatController.pauseSingleChat();
        // Pause capabilities controllers
        mTechSwitchController.pause();

        mLocationController.pause(mContactUri);
        mFileTransferController.pause(mContactUri);
        if (mCallsController != null) {
            mCallsController.pause();
        }
        // Unsubscribe contact events
        unsubscribeContactEvents();
    }

    @Override
    protected void initControllers() {
        super.initControllers();

        // Create capabilities controllers
        mTechSwitchController = new TechSwitchController(this, mContactUri, !isSpamFolder(), getShareFilter());
        // From here on, base code that works through mCapabilitiesController reaches the tech
        // switch controller.
        mCapabilitiesController = mTechSwitchController;
        if (SelfCapabilities.isVOIPAvailable()) {
            // The calls controller exists only when VOIP is available at this point; otherwise it
            // stays null for the fragment's lifetime.
            mCallsController = new CallsControllerLite(this, mContactUri, TAG);
        }
        // Create loader
        mChatController.create();
        // Create capabilities controller
        mTechSwitchController.create();
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        updateActionBar();
    }

    @Override
    public void childReady() {
        mReadyChildren++;
        if (mReadyChildren >= mPages.size()) {
            switch (mCachedControllerTech) {
                case TECH_IM:
                    onTechnologyIm();
                    break;
                case TECH_XMS:
                    onTechnologyXms();
                    break;
                case TECH_NONE:
                default:
                    break;
            }
        }
    }

    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        unsubscribeContactEvents();
        subscribeContactEvents();
        refreshContactInfo();
    }

    @Override
    public void setContactPhotos(long contactId) {
        refreshContactInfo();
    }

    @Override
    public void onContactDeleted() {
        refreshContactInfo();
    }

    @Override
    public boolean sendMessage(String text, boolean mSmsMode) {
        if (!ControlManager.getInstance().isTablet()) {
            if (mSmsMode && getCurrentPageFragment() != null) {
                if (KitKatHelper.isDefaultSmsApp(getActivity())) {
                    hideKitKatSmsInfoBarRollout(getCurrentPageFragment().getListView());
                } else {
                    showKitKatSmsInfoBarRollout(getCurrentPageFragment().getListView());
                    return false;
                }
            }
        }
        if (!TextUtils.isEmpty(text)) {
            // Non-empty text goes out as TECH_XMS in SMS mode and as TECH_IM otherwise. The input
            // field is cleared later, in onTextMessageSent.
            mChatController.sendTextMessage(text, mSmsMode ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM);
        } else {
            mInputMessage.setText("");
        }
        return true;
    }

    @Override
    public boolean sendMessage(String text) {
        return sendMessage(text, mSmsMode);
    }

    @Override
    public void sendFileTransfer() {
        mFileTransferController.sendFileTransfer(new HashSet<>());
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
        ChatAdapter pageAdapter = getPageAdapterFiltered(ftMessage.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

        // vCards are shown as contact shares, other files as file transfers
        if (pageAdapter != null) {
            // A file whose path is a vCard type is shown as a contact share; any other file is
            // shown as a file transfer.
            if (MimeTypeUtils.isVCardType(ftMessage.getFilePath())) {
                pageAdapter.updateOrAddVCardShare(new FileTransferEntry(ftMessage), true);

            } else {
                pageAdapter.updateOrAddFileTransfer(new FileTransferEntry(ftMessage), true);

            }
        }
    }

    @Override
    public void onCallStateEvent(Call.State state, Call.StateReason reason, Call call) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "state: " + state.toString() + " call state: " + call.getState());
        if (state == Call.State.STATE_DISCONNECTED && (call.getTech() == Call.Tech.TECH_VOIP || call.getTech() == Call.Tech.TECH_ONENET)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Call entry received");
            ChatAdapter pageAdapter = getPageAdapterFiltered(false);
            if (pageAdapter != null)
                pageAdapter.updateOrAddCall(new CallEntry(call), true);
        }
    }

    @Override
    public void onEventFileTransferProgress(int fileTransferId, long total, long transferred) {
        ChatAdapter pageAdapter = getPageAdapterFiltered(false);

        if (pageAdapter != null) {
            pageAdapter.updateFileTransferProgress(fileTransferId, Long.MAX_VALUE, total, transferred);
        }
    }

    @Override
    protected void setSpecificUIComponents() {
        // Technology
        mTechTypeContainer = (FrameLayout) getView().findViewById(R.id.fl_message_type);
        // Without SMS support there is no second technology to switch to, so the container is
        // hidden.
        if (!ControlManager.getInstance().hasSMS()) {
            mTechTypeContainer.setVisibility(View.GONE);
        }
        // Hide integrated TopBar to use the one on TabletCustomBar
        RelativeLayout chatTopBar = (RelativeLayout) getView().findViewById(R.id.rl_chat_top_bar);
        if (chatTopBar != null) {
            chatTopBar.setVisibility(View.GONE);
        }
        if (!isSpamFolder()) {
            getView().findViewById(R.id.fl_message_type).setVisibility(mIsIntegratedMessageActive && ControlManager.getInstance().hasSMS() ? View.VISIBLE : View.GONE);
            // set tabletBar
            setTabletBar();
        } else {
            if (ControlManager.getInstance().isTablet()) {
                // This branch runs only inside the spam folder, where the condition is true, so
                // the overflow action ends up hidden.
                getView().findViewById(R.id.iv_chat_overflow_action).setVisibility((isSpamFolder()) ? View.GONE : View.VISIBLE);
            } else {
                updateActionBar();
            }
        }
    }

    private void updateActionBar() {
        // Returns early without a view, because every branch below looks up views.
        if (getView() == null) {
            return;
        }
        // A tablet spam conversation gets no actions at all.
        if (ControlManager.getInstance().isTablet() && isSpamFolder()) {
            getView().findViewById(R.id.ll_actions_container).setVisibility(View.GONE);
        } else {
            if (isDetached() || getActivity() == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "updateActionBar: Fragment is detached");
            } else {
                // A SingleChatActivity host draws the action bar itself. Any other host gets the
                // tablet icons updated in this fragment, after any open overflow menu dialog has
                // been closed.
                if (mActivity instanceof SingleChatActivity) {
                    // Update the actions on actionbar available for single chat fragment
                    ((SingleChatActivity) mActivity).updateActionBarActions();
                } else {
                    if (isAdded()) {
                        DialogManager.dismissDialog("Chat options overflow menu");
                        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        // The chat icons are refreshed only in portrait on displays narrower than
                        // SMALL_TABLET_SIZE dp; the call and file transfer icons are refreshed in
                        // every orientation.
                        if (isPortrait && Utils.getDeviceDisplayDp(mActivity) < SMALL_TABLET_SIZE) {
                            updateTabletChatIcons();
                        }
                        updateTabletCallIcon();
                        updateTabletFileTransferIcon();
                    }
                }
            }
        }
    }

    @Override
    protected void showOobeTour() {
        List<OobeTourBalloon> balloonList = new ArrayList<>();
        List<String> balloonPrefs = new ArrayList<>();
        OobeTourBalloon balloon;

        if (!Preferences.getBoolean(getActivity(), "oobe_singlechat_tour", false)) {
            balloon = createOobeSingleChatActionBarTour();
            if (balloon != null) {
                balloonList.add(balloon);
                balloonPrefs.add("oobe_singlechat_tour");
            }
        }

        if (!Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false)) {
            ListView listView = getCurrentPageListView();
            // The bubble tour is offered only once the current list holds more than 4 items.
            if (listView != null && listView.getCount() > 4) {
                balloon = createOobeConversationListTour();
                if (balloon != null) {
                    balloonList.add(balloon);
                    balloonPrefs.add("oobe_chat_bubble_tour");
                }
            }
        }

        // The tour for SMS mode is offered only while the chat is in IM mode.
        if (!Preferences.getBoolean(getActivity(), "oobe_singlechat_smsmode_tour", false) && !mSmsMode) {
            balloon = createOobeSmsModeTour();
            if (balloon != null) {
                balloonList.add(balloon);
                balloonPrefs.add("oobe_singlechat_smsmode_tour");
            }
        }

        // When no balloons qualify, no dialog is shown.
        if (balloonList.size() > 0) {
            showOobeDialog(balloonList, balloonPrefs);
        }
    }

    private OobeTourBalloon createOobeSmsModeTour() {
        // Returns null unless the tech container is visible and the input wrapper exists. The
        // balloon points at the container from the top centre, positioned relative to the wrapper.
        OobeTourBalloon balloon = null;
        String text = mActivity.getString(R.string.oobe_chat_tour_sms_mode);
        if (mTechTypeContainer != null && mTechTypeContainer.getVisibility() == View.VISIBLE) {
            LinearLayout inputWrapper = (LinearLayout) getView().findViewById(R.id.input_wrapper);
            if (inputWrapper != null) {
                balloon = new OobeTourBalloon(text, mTechTypeContainer, OobeTourBalloon.BALLOON_RELATIVE_POSITION.TOP_CENTER, inputWrapper);
            }
        }
        return balloon;
    }

    private OobeTourBalloon createOobeSingleChatActionBarTour() {
        // Anchors the balloon to the action bar's first action view; if that view is absent,
        // returns null.
        View view;
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
        String text = mActivity.getString(R.string.oobe_chat_tour_media_share);
        view = actionBar.getActionView(0);
        return (view == null) ? null : new OobeTourBalloon(text, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER, actionBar);
    }

    @Override
    protected void refreshSpecificUIComponents() {
    }

    @Override
    protected void updateEmoticonButtonBackgroundResource() {
        if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
            if (!mSmsMode && ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_sticker",
                    ChatUtils.ShareFilter.modeAsString(getShareFilter()))) {
                mEmoticonGrid.showStickers();
            } else {
                mEmoticonGrid.hideStickers();
            }
            // Alternate Icon
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatKeyboard, tv, true);
        } else {
            // Alternate Icon
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatEmoticonKeyboard, tv, true);
        }
        mEmoticonsButton.setBackgroundResource(tv.resourceId);
    }

    @Override
    public ChatUtils.ShareFilter getShareFilter() {
        return mSmsMode ? ChatUtils.ShareFilter.SHARE_SINGLE_SMS : ChatUtils.ShareFilter.SHARE_SINGLE_CHAT;
    }

    @Override
    public void refreshedCapabilities(final Capabilities... capabilities) {
        if (!isSpamFolder()) {
            super.refreshedCapabilities(capabilities);
            if (mActivity != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateActionBar();
                    }
                });
            }
        }
    }

    @Override
    protected View.OnClickListener createEmoticonsButtonClickListener() {
        return listEmoticonsButtonClickListener();
    }

    @Override
    public void updateLocationState(Location info) {
        ChatAdapter pageAdapter = getPageAdapterFiltered(info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

        if (pageAdapter != null) {
            pageAdapter.updateOrAddLocation(new LocationEntry(info), true);
        }
    }

    @Override
    public void handleIsTyping(boolean typing) {
        mChatController.sendChatIsTyping(typing);
        if (fetchCapabilitiesAfterInactivityTyping) {
            // send new request capabilities request, because last one
            // was canceled due to isTyping active
            CapabilitiesManager.getInstance().fetchCapabilities(mContactUri);
        }
    }

    @Override
    protected void clearCachedInformation() {
        mCachedUsernames = new SparseArray<>();
    }

    /**
     * Does nothing while the chat is already disabled. Otherwise it hides the send and technology
     * controls, clears and locks the input with an unavailable hint, disables emoticons, hides the
     * counter and keyboard, and hides the tablet share icon.
     */
    private void disableChat() {
        if (mChatEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "disableChat");
            mChatEnabled = false;
            mTechSendButton.setVisibility(View.GONE);
            mTechTypeContainer.setVisibility(View.GONE);
            FontEditText editText = ((FontEditText) getView().findViewById(R.id.et_chat_input_message));
            editText.setHint(mActivity.getString(R.string.chat_send_message_unavailable));
            editText.setText("");
            editText.setEnabled(false);
            getView().findViewById(R.id.btn_chat_emoticons_button).setEnabled(false);
            mSmsCharCounter.setVisibility(View.GONE);
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            RelativeLayout tabletCustomBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
            if (tabletCustomBar != null) {
                tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the chat is disabled, so the visibility of the tech container changes only on
     * that transition. Callers pass mIsIntegratedMessageActive, which means the switch is shown
     * only in integrated mode.
     */
    private void enableChat(boolean enableSwitch) {
        if (!mChatEnabled) {
            mChatEnabled = true;
            if (enableSwitch) {
                mTechTypeContainer.setVisibility(View.VISIBLE);
            } else {
                mTechTypeContainer.setVisibility(View.GONE);
            }
            mTechSendButton.setVisibility(View.VISIBLE);
            FontEditText editText = ((FontEditText) getView().findViewById(R.id.et_chat_input_message));
            editText.setHint(mActivity.getString(R.string.chat_send_message_hint));
            // Re-enabling clears any leftover text and puts the normal hint back.
            editText.setText("");
            editText.setEnabled(true);
            getView().findViewById(R.id.btn_chat_emoticons_button).setEnabled(true);
            mSmsCharCounter.setVisibility(View.GONE);
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            RelativeLayout tabletCustomBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
            // The tablet share icon comes back only when SMS is available.
            if (tabletCustomBar != null && ControlManager.getInstance().hasSMS()) {
                tabletCustomBar.findViewById(R.id.iv_chat_share).setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTabletBar() {
        // Runs only on tablets with a known contact and a top bar in the layout. It refreshes the
        // header and wires the call, share, add-participant, add-contact and help icons.
        if (getView() == null) {
            return;
        }
        if (ControlManager.getInstance().isTablet() && mContactUri != null) {
            RelativeLayout mTabletCustomBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
            if (mTabletCustomBar != null) {
                refreshContactInfo();

                mCallActionImageVoice = (ImageView) mTabletCustomBar.findViewById(R.id.iv_chat_call_voice);
                mImageViewShare = (ImageView) mTabletCustomBar.findViewById(R.id.iv_chat_share);
                imageViewAddParticipants = (ImageView) mTabletCustomBar.findViewById(R.id.iv_chat_participants);
                ImageView imageViewAddContact = (ImageView) mTabletCustomBar.findViewById(R.id.iv_chat_add_contact);
                if (mCallActionImageVoice != null) {
                    mCallActionImageVoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallActionVoice.performAction(null);
                        }
                    });
                    // The call icon starts INVISIBLE, so it keeps its space in the bar;
                    // updateTabletCallIcon, called from updateActionBar, handles it afterwards.
                    mCallActionImageVoice.setVisibility(View.INVISIBLE);
                }

                if (mImageViewShare != null) {
                    mImageViewShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mFileTransferController.createShareDialog(getShareFilter());
                        }
                    });
                    // While storage is unavailable the share icon is hidden; onActionMediaMounted
                    // and onActionMediaUnmounted toggle it after that.
                    if (!StorageManager.getInstance().isAvailable()) {
                        mImageViewShare.setVisibility(View.GONE);
                    }
                }

                // The participants icon reacts to taps only when single-chat upgrade is enabled
                // for this contact's numbers; otherwise it is hidden.
                if (imageViewAddParticipants != null && CapabilitiesController.isSingleChatUpgradeEnabled(ChatUtils.toNumbers(mContactUri))) {
                    imageViewAddParticipants.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addParticipants();
                        }
                    });
                } else {
                    imageViewAddParticipants.setVisibility(View.GONE);
                }

                Contact contact = ChatManager.getInstanceInternal().getContactInfo(mContactUri.getUsername());
                // An unknown contact gets a visible add-contact icon; a known contact hides it.
                if (contact == null) {
                    imageViewAddContact.setVisibility(View.VISIBLE);
                    imageViewAddContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startContactAdd();
                        }
                    });
                } else {
                    imageViewAddContact.setVisibility(View.GONE);
                }

                mHelpButton = (ImageView) mTabletCustomBar.findViewById(R.id.iv_chat_help);
                if (mHelpButton != null) {
                    mHelpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHelp();
                        }
                    });
                }
            }
        }
    }

    public void showHelp() {
        // The dialog is created lazily. Its dismiss listener clears the reference, so each new
        // showing rebuilds the tips from the views that are visible at that moment.
        if (mHelpDialog == null) {
            List<HelpTip> balloons = getHelpBallons();
            mHelpDialog = new HelpDialog(getActivity(), balloons);
            mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHelpDialog = null;
                }
            });
        }
        mHelpDialog.show();
    }

    private List<HelpTip> getHelpBallons() {
        // Collects tips in this order: share, call, emoticon, send, technology. A tip whose
        // creator returns null is skipped. The centred options-bar tip at the end is always added,
        // so the list holds between 1 and 6 entries.
        List<HelpTip> balloons = new ArrayList<>();
        // Share
        HelpTip mShareHelp = createHelpShare();
        if (mShareHelp != null) {
            balloons.add(mShareHelp);
        }

        // Call
        HelpTip mCallHelp = createHelpCall();
        if (mCallHelp != null) {
            balloons.add(mCallHelp);
        }

        // Emoticon button
        HelpTip mEmoticonHelp = createHelpEmoticon();
        if (mEmoticonHelp != null) {
            balloons.add(mEmoticonHelp);
        }

        // Send button
        HelpTip mSendHelp = createHelpSend();
        if (mSendHelp != null) {
            balloons.add(mSendHelp);
        }

        // Tech layout
        HelpTip mTechHelp = createHelpTech();
        if (mTechHelp != null) {
            balloons.add(mTechHelp);
        }

        // Top Help
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER_IN_PARENT);
        balloons.add(mBottomTip);
        return balloons;
    }

    private boolean isContainerVisible() {
        // Returns false when the actions container is missing as well as when it is hidden.
        View container = getView().findViewById(R.id.ll_actions_container);
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    private HelpTip createHelpTech() {
        // Besides being visible, the technology view needs the chat to be enabled before it gets a
        // tip.
        View view = getTechView();
        String text = getString(R.string.help_tech_message);
        return (view != null && view.getVisibility() == View.VISIBLE && mChatEnabled) ? new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, view,
                HelpTip.HELP_RELATIVE_POSITION.LEFT, HelpTip.HELP_ALIGNMENT.TOP, R.drawable.onenet_white_arrow_help_bottom_right) : null;
    }

    private HelpTip createHelpSend() {
        // Returns a tip above the send button while it is visible; otherwise returns null.
        View view = getSendButton();
        String text = getString(R.string.help_send_message);
        return (view != null && view.getVisibility() == View.VISIBLE) ? new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.LEFT, view,
                HelpTip.HELP_RELATIVE_POSITION.ABOVE, HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_right) : null;
    }

    private HelpTip createHelpEmoticon() {
        // Returns a tip above the emoticon button while it is visible; otherwise returns null.
        View view = getEmoticonButton();
        String text = getString(R.string.help_emoticon);
        return (view != null && view.getVisibility() == View.VISIBLE) ? new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, view,
                HelpTip.HELP_RELATIVE_POSITION.ABOVE, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_left) : null;
    }

    private HelpTip createHelpCall() {
        // The call tip also requires the actions container to be visible, which updateActionBar
        // hides for tablet spam chats.
        View view = mCallActionImageVoice;
        String text = getString(R.string.help_start_call);
        return (view != null && isContainerVisible() && view.getVisibility() == View.VISIBLE) ? new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.RIGHT, view,
                HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right) : null;
    }

    private HelpTip createHelpShare() {
        // The share tip has the same container requirement, and no tip appears while storage is
        // unmounted, because the icon is hidden then.
        View view = mImageViewShare;
        String text = getString(R.string.help_share_files);
        return (view != null && isContainerVisible() && view.getVisibility() == View.VISIBLE) ? new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM | Gravity.LEFT, view,
                HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect) : null;
    }

    private void refreshContactInfo() {
        // Without a contact URI it logs an error and changes nothing.
        if (mContactUri == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Contact URI not available.. Cannot refresh contact info");
        } else {
            Contact contact = ChatManager.getInstanceInternal().getContactInfo(mContactUri.getUsername());
            // A tablet fills its own top bar. A phone hands the contact to a SingleChatActivity
            // host, and that contact may be null for an unknown number.
            if (ControlManager.getInstance().isTablet()) {
                // set tabletBar
                RelativeLayout mTabletCustomBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
                if (mTabletCustomBar != null) {
                    AvatarImageView.Builder avatarParams = new AvatarImageView.Builder(getActivity(), AvatarImageView.Mode.NORMAL_LETTERS).addParticipant(mContactUri);
                    // contact photo
                    AvatarImageView contactPicture = (AvatarImageView) mTabletCustomBar.findViewById(R.id.iv_chat_contact_picture);
                    contactPicture.applyParams(avatarParams);

                    // contact name
                    TextView firstName = (TextView) mTabletCustomBar.findViewById(R.id.tv_chat_firstname);
                    TextView surname = (TextView) mTabletCustomBar.findViewById(R.id.tv_chat_surname);
                    TextView phoneNumber = (TextView) mTabletCustomBar.findViewById(R.id.tv_chat_phonenumber);
                    String[] segmentedName = ContactUtils.getSegmentedContactName(mContactUri);
                    // When isNumberAFAC matches, the raw username is shown as the first name and
                    // the surname view keeps whatever it already held.
                    if (CallsManager.getInstance().isNumberAFAC(mContactUri.getUsername(false))) {
                        firstName.setText(mContactUri.getUsername(false));
                    } else {
                        CharSequence fstName = segmentedName[0];
                        CharSequence surName = segmentedName[1];
                        // show the name in italics when it is the contact's alias
                        if (mContactUri.getAlias() != null && mContactUri.getAlias().equals(fstName)) {
                            fstName = Utils.setTextStyleItalic(fstName + " ");
                        }
                        firstName.setText(fstName);
                        surname.setText(surName);
                    }

                    // show phone number under contact name if the first name is not a valid number
                    if (phoneNumber != null && !PhoneNumberUtils.isValidNumber(segmentedName[0])) {
                        phoneNumber.setText(mContactUri.getUsername());
                    }

                    // Show the add contact button only for unknown contacts
                    mTabletCustomBar.findViewById(R.id.iv_chat_add_contact).setVisibility((contact != null) ? View.GONE : View.VISIBLE);
                }
            } else if (mActivity instanceof SingleChatActivity) {
                ((SingleChatActivity) mActivity).updateActionBarContactInfo(contact);
            }
        }
    }

    @Override
    public void handleExternalActions(String action, Bundle extras) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions. Action: " + action + "; Extras: " + ((extras != null) ? extras.keySet() : "null"));
        // Starts as xms unless the CHAT_SEND_MESSAGE_TECH_XMS extra is present and false (a spam
        // chat has no input to switch)
        mStartAsXms = extras == null || extras.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", true);
        // Caching TECH_XMS means childReady calls onTechnologyXms once every page is ready, which
        // applies the XMS choice again after the early layout change.
        if (mStartAsXms && !isSpamFolder()) {
            setLayoutXms();
            mCachedControllerTech = ChatMessage.Tech.TECH_XMS;
            mCurrentSelectedTechnology = ChatMessage.Tech.TECH_XMS;
        }

        // The first handler that returns true consumes the action: vCard first, then location,
        // then the base class.
        if (mVcardController.handleExternalAction(action, extras, mSmsMode)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by vcard controller.");

        } else if (mLocationController.handleExternalAction(action, extras, this, mContactUri, mSmsMode)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by location controller.");

        } else {
            // Default behaviour
            super.handleExternalActions(action, extras);
        }
    }

    @Override
    protected void handleForwardNumber(URI number) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleForwardNumber number=" + number);

        if (mLocationController.handleForwardNumber(mActivity, number)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by location controller.");
        }

        super.handleForwardNumber(number);
    }

    @Override
    protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> list, MessageEntry message) {
        mLocationController.handleLongClick(mActivity, this, list, message, mContactUri);
    }

    @Override
    protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage) {
        return new IEmoticonSelectedListener() {
            @Override
            public void onSelectEmo(final Emoticon emo) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "selected:" + emo.toString());
                Editable edit = inputMessage.getText();
                // Insert emoticon at the cursor position
                edit.insert(inputMessage.getSelectionStart(), emo.getExpressions()[0]);
                // Add emoticon on recent emoticons
                EmoticonManager.getInstance(mActivity).addRecent(emo);
            }

            @Override
            public void onSelectSticker(final Emoticon sticker) {
                Intent data = new Intent();
                data.putExtra("pt.vodafone.ephoneonenet.intent.extra.STICKER", sticker.getPath());
                onActivityResult(Values.REQUEST_CODE_PICK_STICKER, Activity.RESULT_OK, data);
            }
        };
    }

    @Override
    protected IInputMessageDeleteListener createInputMessageDeleteListener() {
        return new IInputMessageDeleteListener() {

            @Override
            public void onDelete() {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "inputMessage delete");
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mInputMessage.dispatchKeyEvent(event);
            }

            @Override
            public void onLongPress() {
                mInputMessage.setText("");
            }
        };
    }

    @Override
    protected View.OnClickListener composerEmoticonsButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMessage.setFocusableInTouchMode(true);
                mInputMessage.requestFocus();
                if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
                    hideEmoticonGrid();
                    inputManager.showSoftInput(mInputMessage, 0);
                } else {
                    inputManager.hideSoftInputFromWindow(mInputMessage.getWindowToken(), 0);
                    if (!mKeyboardIsVisible) {
                        mEmoticonGrid.setVisibility(View.VISIBLE);
                    }
                }
                updateEmoticonButtonBackgroundResource();
            }
        };
    }

    @Override
    public void sendAsXms(final ArrayList<Entry> entries) {
        mSmsMode = true;

        HistoryAPI.deleteHistoryEntries(new HistoryAPI.DeleteHistoryCallback() {

            @Override
            public void onDeleteHistory(final boolean result) {
                removeResentMessages(result, entries);
            }
        }, entries);
    }

    /**
     * Does nothing if the activity, the view or an unfinished activity is missing. On failure
     * nothing is resent. Each entry is cast to ChatMessageEntry, so only chat message entries may
     * be passed in.
     */
    private void removeResentMessages(final boolean result, final ArrayList<Entry> entries) {
        mActivity = getActivity();
        if (mActivity != null && getView() != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        for (Entry entry : entries) {
                            String message = ((ChatMessageEntry) entry).getData().getContent();
                            final Entry finalEntry = entry;
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    // Remove message from UI
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Removing message id*" + finalEntry.getId() + " which was sent as SMS.");
                                    ChatAdapter pageAdapter = getPageAdapterFiltered(false);
                                    if (pageAdapter != null) {
                                        pageAdapter.removeEntry(finalEntry);
                                    }
                                }
                            };
                            // Resends the content over XMS. The same Runnable is given for both
                            // callback arguments, so whichever one runs removes the old entry from
                            // the IM adapter.
                            mChatController.sendTextMessage(message, ChatMessage.Tech.TECH_XMS, action, action);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onTechnologyIm() {
        if (isSpamFolder() || (mStartAsXms && ControlManager.getInstance().hasSMS())) {
            // Ignored in the spam folder, or when the conversation was started as SMS
            return;
        }

        if (mReadyChildren < mPages.size()) {
            // Pages are not ready yet; apply the technology once they are
            mCachedControllerTech = ChatMessage.Tech.TECH_IM;
        } else {
            mCachedControllerTech = ChatMessage.Tech.TECH_NONE;
            // Once the pages are ready, a current page is expected here. The switch happens only
            // in integrated mode or on the JOYN-filtered page; otherwise mSmsMode and the layout
            // stay unchanged.
            if (mIsIntegratedMessageActive || getCurrentPageFragment().getFilter() == ChatValues.InboxFilter.JOYN) {
                // mSmsMode is set on the calling thread, while the layout work below is posted to
                // the UI thread.
                mSmsMode = false;

                mActivity = getActivity();
                if (mActivity != null && getView() != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onTechnologyIm, setLayoutJoyn");
                            setLayoutJoyn();
                            processTechChange(ChatMessage.Tech.TECH_IM);
                            mCurrentSelectedTechnology = ChatMessage.Tech.TECH_IM;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onTechnologyXms() {
        if (isSpamFolder()) {
            // Ignored in the spam folder
            return;
        }

        if (mReadyChildren < mPages.size()) {
            // Pages are not ready yet; apply the technology once they are
            mCachedControllerTech = ChatMessage.Tech.TECH_XMS;
        } else {
            mCachedControllerTech = ChatMessage.Tech.TECH_NONE;
            // Disable chat when not integrated and either not on the XMS page or SMS is unavailable
            final boolean disableChat = (!mIsIntegratedMessageActive && (getCurrentPageFragment().getFilter() != ChatValues.InboxFilter.XMS || !ControlManager.getInstance().hasSMS()));

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onTechnologyXms disableChat: " + disableChat);

            mSmsMode = true;
            mActivity = getActivity();
            if (mActivity != null && getView() != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (disableChat) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onTechnologyXms start disable chat");
                            disableChat();
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onTechnologyXms set layout xms");
                            setLayoutXms();
                            processTechChange(ChatMessage.Tech.TECH_XMS);
                            mCurrentSelectedTechnology = ChatMessage.Tech.TECH_XMS;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onNewTimedoutMessages() {
        mActivity = getActivity();
        if (mActivity != null && getView() != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogManager.createDialog(mTechSwitchController.createTechSwitchDialog());
                }
            });
        }
    }

    @Override
    public void allowTechSwitch(final boolean value) {
        mActivity = getActivity();
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        mTechTypeContainer.setEnabled(value && ControlManager.getInstance().hasSMS());
                        mTechTypeContainer.setOnClickListener(value && ControlManager.getInstance().hasSMS() ? techSwitchAction() : null);

                        View ivMessageImage = getView().findViewById(R.id.iv_message_image);
                        if (ivMessageImage != null) {
                            ivMessageImage.setVisibility(value && ControlManager.getInstance().hasSMS() ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    private View.OnClickListener techSwitchAction() {
        // Switches to the other technology, using the current mSmsMode to decide. It first clears
        // mStartAsXms so that later onTechnologyIm calls are no longer ignored, then updates the
        // label, style, layout and selected technology, and finally the action bar.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStartAsXms = false;
                if (mSmsMode) {
                    mTechCurrent.setText(getActivity().getString(R.string.dialog_chat));
                    getActivity().getTheme().resolveAttribute(R.attr.textViewChatSendMessageChat, tv, true);
                    mTechCurrent.setTextAppearance(mActivity, tv.resourceId);
                    setLayoutJoyn();
                    mCurrentSelectedTechnology = ChatMessage.Tech.TECH_IM;
                } else {
                    mTechCurrent.setText(getActivity().getString(R.string.dialog_sms));
                    getActivity().getTheme().resolveAttribute(R.attr.textViewChatSendMessageSms, tv, true);
                    mTechCurrent.setTextAppearance(mActivity, tv.resourceId);
                    setLayoutXms();
                    mCurrentSelectedTechnology = ChatMessage.Tech.TECH_XMS;
                }

                updateActionBar();
            }
        };
    }

    @Override
    protected void setLayoutJoyn() {
        if (mTechSwitchController.isSingleChatAvailable()) {
            enableChat(mIsIntegratedMessageActive);
        }
        super.setLayoutJoyn();
        mTechSwitchController.setCurrentTech(ChatMessage.Tech.TECH_IM);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLayoutJoyn isSingleChatAvailable: " + mTechSwitchController.isSingleChatAvailable());

        if (!mTechSwitchController.isSingleChatAvailable()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mIsIntegratedMessageActive: " + mIsIntegratedMessageActive);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hasSMS: " + ControlManager.getInstance().hasSMS());

            if (mIsIntegratedMessageActive && ControlManager.getInstance().hasSMS()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLayoutJoyn -> setLayoutXms, trying to set layoutJoyn but singleChat is not available");
                setLayoutXms();
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLayoutJoyn disable chat");
                // Disable chat when is standAlone
                disableChat();
            }
        }
    }

    @Override
    protected void setLayoutXms() {
        if (ControlManager.getInstance().hasSMS()) {
            enableChat(mIsIntegratedMessageActive);
        }
        super.setLayoutXms();
        mTechSwitchController.setCurrentTech(ChatMessage.Tech.TECH_XMS);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLayoutXms, hasSMS: " + ControlManager.getInstance().hasSMS());
        if (!ControlManager.getInstance().hasSMS()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setLayoutXms, disableChat");
            // No Xms available; disable Chat view
            disableChat();
        }

        updateActionBar();
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // nothing to implement
    }

    @Override
    public void addChatMessage(ChatMessage message) {
        // Add or update message
        ChatAdapter pageAdapter = getPageAdapterFiltered(message.getTech() == ChatMessage.Tech.TECH_XMS);
        if (pageAdapter != null) {
            pageAdapter.updateOrAddMessage(new ChatMessageEntry(message), true);
        }
    }

    @Override
    public void updateChatMessage(ChatMessage message) {
        // Add or update message
        ChatAdapter pageAdapter = getPageAdapterFiltered(message.getTech() == ChatMessage.Tech.TECH_XMS);
        if (pageAdapter != null) {
            pageAdapter.updateOrAddMessage(new ChatMessageEntry(message), true);
        }
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage message) {
    }

    @Override
    public void updateGroupChatInfo(GroupChatInfo gcInfo) {
    }

    @Override
    public void setupChat(URI uri) {

    }

    @Override
    public void setupGroupChat(GroupChatInfo groupInfo, boolean firstTime) {

    }

    @Override
    public void showTyping(URI uri) {
        showIsTyping(ContactUtils.getContactName(uri), mActivity.getText(R.string.chat_is_typing).toString());
    }

    @Override
    public void hideTyping(URI uri) {
        hideIsTyping();
    }

    @Override
    public void updateParticipant(GroupChatParticipant gcParticipant) {
    }

    @Override
    public void onTextMessageSent(final String text, final ChatController.SendMessageResults result) {
        if (result == ChatController.SendMessageResults.INVALID_NUMBER) {
            return;
        }

        switch (result) {
            case SENT:
                if (!mSmsMode) {
                    if (!ControlManager.getInstance().isRegistered()) {
                        showTopBanner(BaseChatFragment.TopBannerMode.NOT_CONNECTED);
                    }
                }
                break;
            default:
                break;
        }

        mInputMessage.setText("");

        ChatInnerFragment fragment = getCurrentPageFragment();
        if (fragment != null) {
            fragment.scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
        }
        // Reset the typing state after sending
        handleIsTyping(false);
    }

    // ---------------------------------------------------------------------------------------
    // Not implemented callbacks
    // ---------------------------------------------------------------------------------------

    @Override
    public void forceUpdateRcseState() {
    }

    @Override
    public void toggleEmailSelected(long emailId, String emailValue) {
    }

    @Override
    public void removeEmailSelected(long emailId, List<String> emailsValues) {
    }

    @Override
    public boolean isEmailSelected(long emailId, List<String> emailsValues) {
        return false;
    }

    @Override
    public GroupChatInfo getGroupChatInfo() {
        return null;
    }

    @Override
    public boolean isNumberFetchingCaps(String number) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {
    }

    @Override
    public void removeFetchingNumberSelected(String number) {
    }

    @Override
    public void onActionMediaUnmounted() {
        if (mImageViewShare != null) {
            mImageViewShare.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActionMediaMounted() {
        if (mImageViewShare != null) {
            mImageViewShare.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void toggleSelectedContact(long contactId) {
    }

    @Override
    public void removeSelectedContact(long contactId) {
    }

    @Override
    public boolean isContactSelected(long contactId) {
        return false;
    }
}
