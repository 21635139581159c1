/*
 * Runs one group conversation screen, either a group chat or an SMS broadcast, on top of the
 * shared chat fragment. Group chat info arrives through setupGroupChat or updateGroupChatInfo.
 * setGroupChatInformation stores it in mGcInfo, re-subscribes capabilities, and posts the header,
 * input and send-mode updates to the UI thread. updateInputState runs last and sets mSmsMode,
 * which later sends, file transfer events and message updates use to pick their page adapter.
 * Participants who are typing are kept in mTypingUsers and rendered as one indicator line.
 * subscribeEvents and unsubscribeEvents are paired, and the contact and capability subscriptions
 * in them do nothing until mGcInfo exists.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.IConnectivityListener;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.oobe.OobeTourBalloon;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * Besides the chat callbacks, it listens for connectivity changes, which switch the not-connected
 * banner and the share icon, and for storage mount changes, which re-check the tablet share icon.
 */
public class GroupChatFragment extends BaseChatFragment implements IConnectivityListener, IStorageManagerOperationsCallback
{

    /**
     * Null until the first setGroupChatInformation call, and replaced by each later info update.
     * The location and file transfer detail builders read its tech without a null check, so they
     * rely on setup having already happened.
     */
    protected GroupChatInfo mGcInfo; // Current group chat info

    /**
     * Participants that are currently typing.
     */
    private List<URI> mTypingUsers = new ArrayList<>();

    /**
     * The TAG set here is the tag for every log call this fragment makes.
     */
    public GroupChatFragment()
    {
        TAG = "GroupChatFragment";
    }

    /**
     * Create a new instance of GroupChatFragment for the given group chat.
     *
     * @param contactUri The contact URI which identifies the group chat
     * @return the group chat fragment
     */
    public static GroupChatFragment newInstance(URI contactUri)
    {
        // The URI is stored as a Serializable argument, so it is kept with the fragment arguments
        // when the fragment is recreated.
        GroupChatFragment fragment = new GroupChatFragment();

        // Supply phonenumber input as an argument.
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER", contactUri);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Argument packing for an action plus extras is left to the two-argument setArguments overload
     * that this class inherits.
     */
    public static GroupChatFragment newInstance(String action, Bundle extras)
    {
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(action, extras);

        return fragment;
    }

    /**
     * The input field and its length limit are set only when the fragment is attached to an
     * activity. mSmsMode here is only a starting value, and the first info update overwrites it
     * through updateInputState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null)
        {
            mInputMessage = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
            // The array has exactly one element, so setFilters replaces any filters the field had
            // before with this single length filter, which uses the group chat size limit from the
            // configuration cache.
            InputFilter[] filters = new InputFilter[1];
            int groupChatMaxMessageSize = ConfigurationCache.INSTANCE.getGroupChatMessageMaxSize();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "groupChatMaxMessageSize=" + groupChatMaxMessageSize);
            filters[0] = new InteractiveLengthFilter(groupChatMaxMessageSize, mInputMessage, getLengthFilterCallback());
            mInputMessage.setFilters(filters);

            // The tour starts if the feature is enabled and at least one of the two tour flags is
            // still false. showOobeTour then checks each flag again and builds only the balloons
            // still missing.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "display_oobe_tour"))
            {
                if (!Preferences.getBoolean(getActivity(), "oobe_groupchat_tour", false)
                        ||
                        !Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false))
                {
                    setOobeTour();
                }
            }
            // Bundle.getBoolean returns false when the key is absent, so a fragment opened without
            // this extra starts in chat mode rather than SMS mode.
            mSmsMode = getArguments().getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
        }
    }

    /**
     * Returns false in one case only: on a phone in SMS mode when the app is not the default SMS
     * app, after the info bar has been shown. In every other case it returns true, even when data
     * is empty and nothing is sent. The pending-message code in setGroupChatInformation depends on
     * that return value.
     */
    @Override
    public boolean sendMessage(String data)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sending group chat message to " + mContactUri + " | type=" + mSmsMode);
        // If not using tablet
        if (!ControlManager.getInstance().isTablet())
        {
            // On tablets this default-SMS-app check is skipped entirely, so sending continues
            // whatever mSmsMode holds.
            if (mSmsMode) // sending as SMS requires being the default sms app
            {
                if (!KitKatHelper.isDefaultSmsApp(getActivity()))
                {
                    showKitKatSmsInfoBarRollout(null);
                    return false;
                }
                else
                {
                    // Hiding the bar once the app is the default SMS app removes the prompt left
                    // by an earlier failed attempt.
                    hideKitKatSmsInfoBarRollout(null);
                }
            }
        }
        // Null or empty text sends nothing, does not clear typing state and does not scroll, but
        // the method still returns true.
        if (!TextUtils.isEmpty(data))
        {
            ChatController.SendMessageResults result = mChatController.sendGroupTextMessage(data);
            // The not-connected banner is raised only for chat messages that the controller
            // reports as SENT while the client is not registered. SMS sends and failed sends never
            // show it.
            if (!mSmsMode)
            {
                if (result == ChatController.SendMessageResults.SENT)
                {
                    if (!ControlManager.getInstance().isRegistered())
                    {
                        showTopBanner(TopBannerMode.NOT_CONNECTED);
                    }
                }
            }
            // Tells the other participants that typing has stopped, because the composed text has
            // just been sent.
            mChatController.sendGroupChatIsTyping(false);

            // The conversation scrolls to the bottom after every non-empty send attempt, whatever
            // result the controller returned.
            getCurrentPageFragment().scrollConversation(ChatInnerFragment.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
        }
        return true;
    }

    @Override
    protected void sendFileTransfer()
    {
        // A new empty HashSet is passed on each call, so no recipients are chosen at this level.
        mFileTransferController.sendFileTransfer(new HashSet<>());
    }

    @Override
    protected void subscribeEvents()
    {
        // Each resume below has a matching pause in unsubscribeEvents, and the two methods list
        // them in the same order. The contact and capability steps do nothing while mGcInfo is
        // null; setupGroupChat subscribes contacts again once info arrives, and
        // setGroupChatInformation resets capabilities.
        mChatController.resumeGroup();
        mFileTransferController.resume(mContactUri);
        mLocationController.resume(mContactUri);
        subscribeContactEvents();
        subscribeCapabilitiesEvents();
        ControlManager.getInstance().subscribeConnectivityChanges(this);
        StorageManager.getInstance().subscribeStorageOperations(this);
    }

    @Override
    protected void unsubscribeEvents()
    {
        // Undoes every subscription made in subscribeEvents. This includes this fragment's
        // registration with the connectivity and storage managers, so callbacks stop while it is
        // paused.
        mChatController.pauseGroup();
        mFileTransferController.pause(mContactUri);
        mLocationController.pause(mContactUri);
        unsubscribeContactEvents();
        unsubscribeCapabilitiesEvents();
        ControlManager.getInstance().unsubscribeConnectivityChanges(this);
        StorageManager.getInstance().unsubscribeStorageOperations(this);
    }

    @Override
    protected void subscribeContactEvents()
    {
        // Participant numbers come from the current mGcInfo, so the subscription follows the
        // participant list known at the time of the call.
        if (mGcInfo != null)
        {
            mContactsController.resume(ChatUtils.getParticipantNumbers(mGcInfo));
        }
    }

    private void subscribeCapabilitiesEvents()
    {
        if (mGcInfo != null)
        {
            // Capabilities for the participants' phone numbers are subscribed without any other
            // resume action. Nothing happens until group info exists.
            mCapabilitiesController.resume(ChatUtils.getParticipantPhoneNumbers(mGcInfo),
                                           CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
        }
    }

    private void unsubscribeCapabilitiesEvents()
    {
        mCapabilitiesController.pause();
    }

    private void resetCapabilitiesEvents()
    {
        // Pausing before resuming drops the subscriptions for the old participant list before the
        // current one is subscribed. setGroupChatInformation calls this on every info update.
        unsubscribeCapabilitiesEvents();
        subscribeCapabilitiesEvents();
    }

    @Override
    protected void initControllers()
    {
        // The base controllers must exist first. The capabilities controller takes the share
        // filter in force at this moment, which is decided by mSmsMode.
        super.initControllers();
        // Prepare the controller
        mCapabilitiesController = new CapabilitiesController(this, getShareFilter());
    }

    @Override
    protected void initPages()
    {
        // Starts with no pages and a hidden pager. The single conversation page is added later by
        // initPagesAfterSetupGroupChat.
        mPages = new ArrayList<>();
        View pager = getView().findViewById(R.id.pts_chat_pager);
        pager.setVisibility(View.GONE);
    }

    protected void initPagesAfterSetupGroupChat()
    {
        // The page list is changed on the UI thread because the pager adapter reads it there.
        mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The size check makes the method idempotent: repeated
                                        // refreshing setups add the ALL page once and never
                                        // duplicate it.
                                        if (mPages.size() == 0)
                                        {
                                            mPages.add(ChatUtils.newChatListPage(ChatValues.InboxFilter.ALL));

                                            // The adapter is notified only if the pager and its
                                            // adapter exist. Otherwise the new page is picked up
                                            // when the adapter is attached.
                                            if (mViewPager != null && mViewPager.getAdapter() != null)
                                            {
                                                mViewPager.getAdapter().notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                               );
    }

    @Override
    protected void setSpecificUIComponents()
    {
        // On tablets hide the phone-only chat controls and show the overflow action
        if (ControlManager.getInstance().isTablet())
        {
            View topBar = getView().findViewById(R.id.rl_chat_top_bar);
            topBar.setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_call_voice).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_share).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_add_contact).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_switch_divider).setVisibility(View.GONE);
            getView().findViewById(R.id.fl_message_type).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_participants).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_chat_overflow_action).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void refreshSpecificUIComponents()
    {
        //Make sure that group chat top bar is not visible
        View topBar = getView().findViewById(R.id.rl_chat_top_bar);
        // The top bar is hidden before the reload so that a stale header is not left showing.
        // setGroupChatInformation decides whether to show it again.
        topBar.setVisibility(View.GONE);
        mChatController.loadGroupChatInfo(true);
    }

    @Override
    public void handleIsTyping(boolean sendEvent)
    {
        // Typing notifications always go through the group chat channel, whatever the current send
        // mode.
        mChatController.sendGroupChatIsTyping(sendEvent);
    }

    @Override
    protected void clearCachedInformation()
    {
        // A new SparseArray discards every cached username, so names are looked up again after
        // contacts change.
        mCachedUsernames = new SparseArray<>();
        mTypingUsers.clear();
    }

    @Override
    protected View.OnClickListener createEmoticonsButtonClickListener()
    {
        // The group screen uses the list-style emoticon button listener, not the composer listener
        // defined further down.
        return listEmoticonsButtonClickListener();
    }

    /**
     * Stores the group chat info and updates the UI with it.
     *
     * @param gcInfo the group chat info
     */
    private void setGroupChatInformation(final GroupChatInfo gcInfo)
    {
        // Does nothing when the fragment is detached. mGcInfo and the capability subscription are
        // updated on the calling thread before any UI work is posted, so code that reads mGcInfo
        // afterwards sees the new info at once.
        if (getActivity() != null)
        {
            // Set the most recent group chat
            this.mGcInfo = gcInfo;
            // Subscribe services availability
            resetCapabilitiesEvents();

            // Counts participants in the connected, disconnected and invited states. Left
            // participants and any other states are not counted. Example: two connected, one
            // invited and one left gives 3.
            int tempTotalParticipants = 0;
            for (GroupChatParticipant participant : gcInfo.getParticipants())
            {
                switch (participant.getState())
                {
                    case GCP_STATE_CONNECTED:
                        tempTotalParticipants++;
                        break;
                    case GCP_STATE_DISCONNECTED:
                        tempTotalParticipants++;
                        break;
                    case GCP_STATE_INVITED:
                        tempTotalParticipants++;
                        break;
                    case GCP_STATE_LEFT:
                        break;
                    default:
                        break;
                }
            }

            // A final copy is needed because the anonymous Runnable below can capture only
            // effectively final locals.
            final int finalTotalParticipants = tempTotalParticipants;
            // All view changes happen in this Runnable on the UI thread, because info updates may
            // arrive on other threads.
            getActivity().runOnUiThread(new Runnable()
                                        {
                                           @Override
                                           public void run()
                                           {
                                                   // Get the view
                                                   final View view = getView();
                                                   // getView can be null if the view was destroyed
                                                   // before the Runnable ran. In that case the whole UI
                                                   // update, including updateInputState, is skipped.
                                                   if (view != null)
                                                   {
                                                       //Update group chat info
                                                       ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GroupChatEntry", "Group chat with subject=" + gcInfo.getSubject() + ";tech=" + gcInfo.getTech() + ";state=" + gcInfo.getState());

                                                       // Get correct subject
                                                       String gcSubject = ChatManager.getInstanceInternal().getGroupChatSubject(gcInfo.getSubject());
                                                       // The subject is resolved through the chat manager
                                                       // first, then emoticon codes in it are turned into
                                                       // images at the default emoticon size.
                                                       CharSequence subjectTextWithEmoticons = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(mActivity, gcSubject, R.dimen.emoticon_default);
                                                       //Group chat main text (gc name or number of participants)
                                                       CharSequence string;
                                                       // The string chosen here is the main header text:
                                                       // the broadcast label for SMS techs and the generic
                                                       // group chat label for every other tech.
                                                       switch (gcInfo.getTech())
                                                       {
                                                           case GC_TECH_SMS:
                                                               String broadcast = mActivity.getString(R.string.recent_start_sms_broadcast);
                                                               // Send the pending message the fragment was opened with
                                                               if (!TextUtils.isEmpty(mMessageToSend)) {
                                                                   // The message the fragment was opened with is sent
                                                                   // on the first info update whose tech is SMS. It is
                                                                   // emptied once sent so later updates do not send it
                                                                   // again. sendMessage reads mSmsMode, which
                                                                   // updateInputState sets to true only at the end of
                                                                   // this runnable. On the first pass, mSmsMode still
                                                                   // holds the value from the arguments or from the
                                                                   // previous update.
                                                                   if (sendMessage(mMessageToSend)) {
                                                                       mMessageToSend = "";
                                                                   }
                                                               }
                                                               // string is the broadcast label only in this branch.
                                                               // The subject text is used for chat headers.
                                                               string = broadcast;
                                                               break;
                                                           default:
                                                               string = mActivity.getString(R.string.recent_start_group_chat);
                                                               break;
                                                       }

                                                       // A null tablet bar means the phone layout. The
                                                       // activity is cast to GroupChatActivity on that
                                                       // path, so a phone host of another type would fail
                                                       // here.
                                                       RelativeLayout tabletBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
                                                       if (tabletBar == null)
                                                       {
                                                           // When the list-style action bar is enabled, the
                                                           // in-fragment top bar is hidden. SMS broadcasts pass
                                                           // the raw count; chats pass one more. Example: 3
                                                           // counted participants gives 4 for a chat and 3 for
                                                           // a broadcast.
                                                           if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "group_chat_action_bar_list"))
                                                           {
                                                               view.findViewById(R.id.rl_chat_top_bar).setVisibility(View.GONE);
                                                               if (gcInfo.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS)
                                                               {
                                                                   ((GroupChatActivity) mActivity).updateActionBarList(string, ChatManager.getInstanceInternal().getParticipantsList(gcInfo), finalTotalParticipants);
                                                               }
                                                               else
                                                               {
                                                                   ((GroupChatActivity) mActivity).updateActionBarList(subjectTextWithEmoticons, ChatManager.getInstanceInternal().getParticipantsList(gcInfo), finalTotalParticipants + 1);//+1 is the extra participant that's not a participant at receiver side (user itself)
                                                                   ((GroupChatActivity) mActivity).updateShareAction(gcInfo.getState());
                                                               }
                                                           }
                                                           else
                                                           {
                                                               // Without the list-style action bar, the subject is
                                                               // shown in the fragment's own top bar and the tech
                                                               // label goes to the action bar title.
                                                               view.findViewById(R.id.rl_chat_top_bar).setVisibility(View.VISIBLE);
                                                               TextView group_chat_title = (TextView) view.findViewById(R.id.tv_group_chat_title);
                                                               group_chat_title.setText(subjectTextWithEmoticons);
                                                               ((GroupChatActivity) mActivity).updateActionBarTitle(string);
                                                           }

                                                           ((GroupChatActivity) mActivity).createAndShowParticipantsList(gcInfo);
                                                           ((GroupChatActivity) mActivity).createAndShowParticipantsPictures(gcInfo);
                                                           // The share action depends on the chat state only
                                                           // for chats. SMS broadcasts have it removed
                                                           // entirely.
                                                           if (gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS)
                                                           {
                                                               ((GroupChatActivity) mActivity).updateShareAction(gcInfo.getState());
                                                           }
                                                           else
                                                           {
                                                               ((GroupChatActivity) mActivity).removeShareAction();
                                                           }
                                                       }
                                                       else
                                                       {
                                                           // The tablet header avatar is a letter grid built
                                                           // from the participant URIs. The placeholder
                                                           // attribute is chosen by tech: the XMS one for SMS,
                                                           // the IM one otherwise.
                                                           AvatarImageView group_picture = (AvatarImageView) tabletBar.findViewById(R.id.iv_chat_contact_picture);
                                                           AvatarImageView.Builder params = new AvatarImageView.Builder(getActivity(), AvatarImageView.Mode.GRID_LETTERS)
                                                                   .addParticipants(ChatUtils.createVirtualGroupChat(ChatUtils.getParticipantUris(gcInfo, true)))
                                                                   .setGroupPlaceholder(AbstractFragActivity.getAttributeId(gcInfo.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS ? R.attr.groupChatXMSAvatar : R.attr.groupChatIMAvatar));
                                                           group_picture.applyParams(params);
                                                           group_picture.setVisibility(View.VISIBLE);

                                                           TextView group_chat_title = (TextView) tabletBar.findViewById(R.id.tv_chat_firstname);
                                                           // Chats show their subject and SMS broadcasts show
                                                           // the broadcast label, the same choice the phone
                                                           // path makes.
                                                           CharSequence gcTitle = gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS ? subjectTextWithEmoticons : string;
                                                           group_chat_title.setText(gcTitle);

                                                           TextView participants = (TextView) tabletBar.findViewById(R.id.tv_chat_phonenumber);
                                                           // SPANNABLE keeps any spans in the participants text
                                                           // returned by the chat manager.
                                                           participants.setText(ChatManager.getInstanceInternal().getParticipantsList(gcInfo), TextView.BufferType.SPANNABLE);

                                                           ImageView managePanel = (ImageView) view.findViewById(R.id.iv_chat_participants);
                                                           // The click listeners are set again on every info
                                                           // update. Each one only reads fields when clicked,
                                                           // so replacing them has no effect beyond the
                                                           // reassignment.
                                                           managePanel.setOnClickListener(new View.OnClickListener()
                                                                                          {
                                                                                              @Override
                                                                                              public void onClick(View v)
                                                                                              {
                                                                                                  startActivity(IntentCreator.Chat.openParticipants(getActivity(), mContactUri));
                                                                                              }
                                                                                          }
                                                                                         );

                                                           ImageView imageViewShare = (ImageView) view.findViewById(R.id.iv_chat_share);
                                                           imageViewShare.setOnClickListener(new View.OnClickListener()
                                                                                             {
                                                                                                 @Override
                                                                                                 public void onClick(View v)
                                                                                                 {
                                                                                                     // The share dialog uses the share filter in force at
                                                                                                     // click time, so a tech change after this update is
                                                                                                     // still respected.
                                                                                                     mFileTransferController.createShareDialog(getShareFilter());
                                                                                                 }
                                                                                             }
                                                                                            );
                                                           // Enables or disables the share icon by file
                                                           // transfer availability and storage. The code below
                                                           // decides only whether the icon is visible.
                                                           updateShareAction();

                                                           // In the tablet layout, the participants and share
                                                           // icons are hidden only in portrait on displays
                                                           // narrower than SMALL_TABLET_SIZE dp.
                                                           // updateActionBarActions applies the same rule.
                                                           if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                                                   &&
                                                                   Utils.getDeviceDisplayDp(mActivity) < SMALL_TABLET_SIZE
                                                                   )
                                                           {
                                                               managePanel.setVisibility(View.GONE);
                                                               imageViewShare.setVisibility(View.GONE);
                                                           }
                                                           else
                                                           {
                                                               managePanel.setVisibility(View.VISIBLE);
                                                               imageViewShare.setVisibility(View.VISIBLE);
                                                           }
                                                       }

                                                       // These views are looked up again from the current
                                                       // view instead of using cached fields, so they match
                                                       // the layout that is showing now.
                                                       FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);
                                                       FontButton emoticonsButton = (FontButton) view.findViewById(R.id.btn_chat_emoticons_button);
                                                       FontButton sendButton =  (FontButton) view.findViewById(R.id.btn_chat_send_button);

                                                       // The group chat state is better defined so we can use it to disable the chat user input
                                                       switch (gcInfo.getState())
                                                       {
                                                           // A closed chat blocks all input, including focus
                                                           // through touch, and hides the typing line because
                                                           // no further typing events are useful.
                                                           case GC_STATE_CLOSED:
                                                               inputMessage.setEnabled(false);
                                                               inputMessage.setFocusable(false);
                                                               inputMessage.setFocusableInTouchMode(false);
                                                               emoticonsButton.setEnabled(false);
                                                               sendButton.setEnabled(false);
                                                               hideIsTyping();
                                                               break;
                                                           case GC_STATE_DISCONNECTED:
                                                           // All non-closed states enable input again, so a
                                                           // chat that reopens after being closed becomes
                                                           // usable. States not listed leave the controls as
                                                           // they are.
                                                           case GC_STATE_CONNECTED:
                                                           case GC_STATE_CONNECTING:
                                                           case GC_STATE_INVITED:
                                                           case GC_STATE_INVITING:
                                                           case GC_STATE_NONE:
                                                               inputMessage.setEnabled(true);
                                                               inputMessage.setFocusable(true);
                                                               inputMessage.setFocusableInTouchMode(true);
                                                               emoticonsButton.setEnabled(true);
                                                               sendButton.setEnabled(true);
                                                               break;
                                                           default:
                                                               break;
                                                       }

                                                       // The voice action is wired but kept INVISIBLE, so
                                                       // it still takes layout space. refreshedCapabilities
                                                       // sets it to GONE later.
                                                       if (mCallActionImageVoice != null)
                                                       {
                                                           mCallActionImageVoice.setOnClickListener(new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   mCallActionVoice.performAction(null);
                                                               }
                                                           });

                                                           mCallActionImageVoice.setVisibility(View.INVISIBLE);
                                                       }
                                                       // This runs last and sets mSmsMode from the tech.
                                                       // That is why a pending send earlier in this
                                                       // Runnable still sees the mode from before this
                                                       // update.
                                                       updateInputState(gcInfo);
                                                   }
                                           }
                                       }
                                      );
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // A rotation can move the anchors for the tour balloons, so the tour is checked again with
        // the same rule used in onActivityCreated.
        super.onConfigurationChanged(newConfig);
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "display_oobe_tour"))
        {
            if (!Preferences.getBoolean(getActivity(), "oobe_groupchat_tour", false)
                    ||
                    !Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false))
            {
                setOobeTour();
            }
        }

        if (ControlManager.getInstance().isTablet())
        {
            // On tablets, the participants and share icons are shown or hidden again, because the
            // portrait narrow-display rule depends on orientation.
            updateActionBarActions();
        }
    }

    private void updateActionBarActions()
    {

        // Does nothing on the phone layout, where the tablet bar does not exist. Both icons are
        // looked up inside the tablet bar.
        RelativeLayout tabletBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
        if (tabletBar != null)
        {
            ImageView managePanel = (ImageView) tabletBar.findViewById(R.id.iv_chat_participants);
            ImageView imageViewShare = (ImageView) tabletBar.findViewById(R.id.iv_chat_share);

            // In the tablet bar, portrait hides both icons only on displays narrower than
            // SMALL_TABLET_SIZE dp.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    &&
                    Utils.getDeviceDisplayDp(mActivity) < SMALL_TABLET_SIZE)
            {
                managePanel.setVisibility(View.GONE);
                imageViewShare.setVisibility(View.GONE);
            }
            else
            {
                managePanel.setVisibility(View.VISIBLE);
                imageViewShare.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void showOobeTour()
    {
        // The two lists are index-aligned: each balloon added is followed by the preference id
        // that marks it as seen. showOobeDialog receives them as a pair.
        List<OobeTourBalloon> balloonArray = new ArrayList<>();
        List<String> prefIdArray = new ArrayList<>();

        if (!Preferences.getBoolean(getActivity(), "oobe_groupchat_tour", false))
        {
            // The group chat balloon needs loaded info for a non-SMS chat that is not closed.
            // Before the first info update, only the bubble balloon can be offered.
            if (mGcInfo != null &&
                    mGcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS &&
                    mGcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                OobeTourBalloon balloon = createOobeGroupChatActionBarTour();
                if (balloon != null)
                {
                    balloonArray.add(balloon);
                    prefIdArray.add("oobe_groupchat_tour");
                }
            }
        }
        if (!Preferences.getBoolean(getActivity(), "oobe_chat_bubble_tour", false))
        {
            ListView list = getCurrentPageListView();
            // The bubble tour needs more than four rows in the current page list. Example: 5 rows
            // qualify, 4 do not.
            if (list != null && list.getCount() > 4)
            {
                OobeTourBalloon balloon = createOobeConversationListTour();
                if (balloon != null)
                {
                    balloonArray.add(balloon);
                    prefIdArray.add("oobe_chat_bubble_tour");
                }
            }
        }

        // No dialog is shown when neither balloon qualified, so both preferences stay false and a
        // later trigger can try again.
        if (balloonArray.size() > 0)
        {
            showOobeDialog(balloonArray, prefIdArray);
        }
    }

    /**
     * Builds the tour balloon pointing at the group chat action of the action bar.
     *
     * @return The balloon, or null if the action view is not available.
     */
    private OobeTourBalloon createOobeGroupChatActionBarTour()
    {
        // The balloon is anchored to the left action view at index 1. If that view is not
        // available yet, null is returned and showOobeTour leaves this balloon out.
        ActionBar actionBar = (ActionBar) getActivity().findViewById(R.id.ab_actionbar);
        String text = mActivity.getString(R.string.oobe_groupchat_tour_online);
        View view = actionBar.getActionViewLeft(1);
        if (view == null)
        {
            return null;
        }
        else
        {
            return new OobeTourBalloon(text, view, OobeTourBalloon.BALLOON_RELATIVE_POSITION.BOTTOM_CENTER, actionBar);
        }
    }

    @Override
    protected void updateEmoticonButtonBackgroundResource()
    {
        // Resolve correct resource
        if (mEmoticonGrid.getVisibility() == View.VISIBLE)
        {
            //Only show stickers when conversation is chat
            if (!mSmsMode &&
                    ModuleManager.getInstance().isStringArgumentEnabled(
                            "Recent", "share_sticker",
                            ChatUtils.ShareFilter.modeAsString(getShareFilter())) &&
                    ChatUtils.isServiceAvailableOnGroup(mGcInfo, CapabilityService.FILE_TRANSFER))
            {
                mEmoticonGrid.showStickers();
            }
            else
            {
                mEmoticonGrid.hideStickers();
            }
            // Add keyboard icon
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatKeyboard, tv, true);
        }
        else
        {
            // When the grid is hidden, the button shows the emoticon icon instead. The shared tv
            // value then holds the chosen drawable.
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatEmoticonKeyboard, tv, true);
        }
        mEmoticonsButton.setBackgroundResource(tv.resourceId);
    }

    @Override
    public ChatUtils.ShareFilter getShareFilter()
    {
        // Decided only by mSmsMode. Before the first info update this is the value from the
        // arguments or from the last external action.
        return mSmsMode ? ChatUtils.ShareFilter.SHARE_GROUP_SMS : ChatUtils.ShareFilter.SHARE_GROUP_CHAT;
    }

    /**
     * @param gcInfo the group chat info with information about the current state (used to determine the sending method (CPM or XMS)
     */
    private void updateInputState(GroupChatInfo gcInfo)
    {
        // Does nothing when there is no view. The view and activity are read once, at the start.
        View view = getView();
        Activity activity = getActivity();
        if (view != null)
        {
            Button button_send = (Button) view.findViewById(R.id.btn_chat_send_button);
            FontEditText inputMessageField = (FontEditText) view.findViewById(R.id.et_chat_input_message);
            // Set correct chat mode
            switch (gcInfo.getTech())
            {
                case GC_TECH_SMS:
                    // Set SMS mode
                    mSmsMode = true;
                    // Set correct send button background
                    activity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageSms, tv, true);
                    button_send.setBackgroundResource(tv.resourceId);
                    // Set correct send button color
                    activity.getTheme().resolveAttribute(R.attr.textViewChatSendMessageSms, tv, true);
                    button_send.setTextAppearance(getActivity(), tv.resourceId);
                    // The SMS character counter is refreshed from the text already typed, so it is
                    // correct immediately after switching to SMS.
                    mTextChangeObserver.updateCharCounter(mInputMessage.getText().toString());
                    inputMessageField.setHint(mActivity.getString(R.string.chat_send_message_hint_sms));
                    // The typing indicator is hidden because SMS broadcasts do not deliver typing
                    // events.
                    hideIsTyping();
                    break;
                // Every non-SMS tech counts as chat mode. The SMS counter is hidden, because it is
                // used only for SMS.
                default:
                    // Set SMS mode
                    mSmsMode = false;
                    // Set correct send button background
                    activity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageChat, tv, true);
                    button_send.setBackgroundResource(tv.resourceId);
                    // Set correct send button color
                    activity.getTheme().resolveAttribute(R.attr.textViewChatSendMessageChat, tv, true);
                    button_send.setTextAppearance(getActivity(), tv.resourceId);
                    mSmsCharCounter.setVisibility(View.GONE);
                    inputMessageField.setHint(mActivity.getString(R.string.chat_send_message_hint_group));
                    break;
            }
            // The message type switch and its divider are always hidden for group conversations,
            // whatever the tech.
            ImageView switchDivider = (ImageView) view.findViewById(R.id.iv_chat_switch_divider);
            switchDivider.setVisibility(View.GONE);
            FrameLayout flMessageType = (FrameLayout) view.findViewById(R.id.fl_message_type);
            flMessageType.setVisibility(View.GONE);
            // The label is set only when the button already has text, so a button without text
            // stays without it.
            if (!TextUtils.isEmpty(button_send.getText().toString()))
            {
                button_send.setText(R.string.chat_send_message_button);
            }

            // This runs after the tech-specific hint, so a closed conversation always shows the
            // closed hint.
            if (gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                inputMessageField.setHint(R.string.group_chat_group_closed);
            }
        }
    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> DIALOG_ITEMS, MessageEntry entry)
    {
        // The long-press dialog gets only its location-related items here, from the location
        // controller, with this conversation's URI.
        mLocationController.handleLongClick(mActivity, this, DIALOG_ITEMS, entry, mContactUri);
    }

    @Override
    protected void addGroupMessageDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> DIALOG_ITEMS, final Entry entry)
    {
        // Adds a notifications item only when the configuration profile check passes. Unlike the
        // location and file transfer versions, this one does not check the SMS tech.
        if (ConfigurationCache.INSTANCE.isRCSBlackbirdProfile())
        {
            DIALOG_ITEMS.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // Notifications
                    DialogParams.Builder params2 = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Group chat message details")
                            .title(getActivity().getString(R.string.chat_dialog_notifications));

                    // The cast assumes the caller passes a GroupChatMessageEntry. The dialog has
                    // one row per participant, each with that participant's delivery state.
                    GroupChatMessage gim = ((GroupChatMessageEntry) entry).getData();
                    for (Map.Entry<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> state : gim.getParticipantStates().entrySet())
                    {
                        URI uri = state.getKey();
                        Pair<GroupChatMessage.GroupChatMessageState, Date> pair = state.getValue();
                        String participant = ContactUtils.getContactName(uri);
                        // Each known state maps to a status string and icon. Any other state gets
                        // the undelivered label with an icon id of -1.
                        switch (pair.first)
                        {

                            case GCM_STATE_DISPLAYED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_seen_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatReadIcon), null);
                                break;
                            case GCM_STATE_DELIVERED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_delivered_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatDeliveredIcon), null);
                                break;
                            case GCM_STATE_SENT:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_sent_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatSentIcon), null);
                                break;
                            case GCM_STATE_FAILED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_failed_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatErrorIcon), null);
                                break;
                            default:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_undelivered_status), -1, null);
                                break;
                        }
                    }

                    // With no participant states at all, one "none" row is added, so the list
                    // dialog is never empty.
                    if (gim.getParticipantStates().isEmpty())
                    {
                        params2.addItem(getActivity().getString(R.string.chat_dialog_notifications_none), null);
                    }

                    DialogManager.createDialog(params2.build());
                }
            }));
        }
    }

    @Override
    protected void addGroupLocationDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> DIALOG_ITEMS, final Entry entry)
    {
        // Location delivery details are offered only for non-SMS conversations and only when the
        // configuration profile check passes. mGcInfo must already be set.
        if (mGcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS &&
                ConfigurationCache.INSTANCE.isRCSBlackbirdProfile())
        {
            DIALOG_ITEMS.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
            {
                @Override
                public void onSelection(final DialogFragment dialog)
                {
                    // Notifications
                    DialogParams.Builder params2 = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Group chat message details")
                            .title(getActivity().getString(R.string.chat_dialog_notifications));

                    // Location entries use the file transfer state enum for each participant, so
                    // the mapping below matches the file transfer dialog.
                    Location loc = ((LocationEntry) entry).getData();
                    for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : loc.getParticipantStates().entrySet())
                    {
                        URI uri = state.getKey();
                        Pair<FileTransferInfo.State, Date> pair = state.getValue();
                        String participant = ContactUtils.getContactName(uri);
                        switch (pair.first)
                        {
                            case FT_STATE_DISPLAYED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_seen_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatReadIcon), null);
                                break;
                            case FT_STATE_DELIVERED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_delivered_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatDeliveredIcon), null);
                                break;
                            // A transferred state is shown with the sent label and sent icon.
                            case FT_STATE_TRANSFERRED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_sent_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatSentIcon), null);
                                break;
                            case FT_STATE_FAILED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_failed_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatErrorIcon), null);
                                break;
                            default:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_undelivered_status), -1, null);
                                break;
                        }
                    }

                    if (loc.getParticipantStates().isEmpty())
                    {
                        params2.addItem(getActivity().getString(R.string.chat_dialog_notifications_none), null);
                    }

                    DialogManager.createDialog(params2.build());
                }
            }));
        }
    }

    @Override
    protected void addGroupFileTransferDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> DIALOG_ITEMS, final Entry entry)
    {
        // Same rules as the location version: non-SMS only, with the configuration profile check,
        // and mGcInfo must already be set.
        if (mGcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS &&
                ConfigurationCache.INSTANCE.isRCSBlackbirdProfile())
        {
            DIALOG_ITEMS.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
            {
                @Override
                public void onSelection(final DialogFragment dialog)
                {
                    // Notifications
                    DialogParams.Builder params2 = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Group chat message details")
                            .title(getActivity().getString(R.string.chat_dialog_notifications));

                    // The cast assumes a FileTransferEntry. Its participant state map supplies the
                    // rows, and an empty map gives the single "none" row.
                    FileTransferInfo gft = ((FileTransferEntry) entry).getData();
                    for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : gft.getParticipantStates().entrySet())
                    {
                        URI uri = state.getKey();
                        Pair<FileTransferInfo.State, Date> pair = state.getValue();
                        String participant = ContactUtils.getContactName(uri);
                        switch (pair.first)
                        {
                            case FT_STATE_DISPLAYED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_seen_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatReadIcon), null);
                                break;
                            case FT_STATE_DELIVERED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_delivered_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatDeliveredIcon), null);
                                break;
                            case FT_STATE_TRANSFERRED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_sent_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatSentIcon), null);
                                break;
                            case FT_STATE_FAILED:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_failed_status), AbstractFragActivity.getAttributeId(R.attr.imageViewChatErrorIcon), null);
                                break;
                            default:
                                params2.addItem(participant, GroupChatFragment.this.getString(R.string.chat_message_undelivered_status), -1, null);
                                break;
                        }
                    }

                    if (gft.getParticipantStates().isEmpty())
                    {
                        params2.addItem(getActivity().getString(R.string.chat_dialog_notifications_none), null);
                    }

                    DialogManager.createDialog(params2.build());
                }
            }));
        }
    }

    @Override
    protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage)
    {
        return new IEmoticonSelectedListener()
        {
            @Override
            public void onSelectEmo(Emoticon emoticon)
            {
                // Inserts the emoticon's first expression at the cursor and records the emoticon
                // as recently used.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "selected:" + emoticon.toString());
                Editable oldText = inputMessage.getText();
                oldText.insert(inputMessage.getSelectionStart(), emoticon.getExpressions()[0]);
                EmoticonManager.getInstance(mActivity).addRecent(emoticon);
            }

            @Override
            public void onSelectSticker(Emoticon emoticon)
            {
                // A sticker goes through onActivityResult with the sticker request code and
                // RESULT_OK, the same path a sticker picked elsewhere would take.
                Intent result = new Intent();
                result.putExtra("pt.vodafone.ephoneonenet.intent.extra.STICKER", emoticon.getPath());
                onActivityResult(Values.REQUEST_CODE_PICK_STICKER, Activity.RESULT_OK, result);
            }
        };
    }

    @Override
    protected IInputMessageDeleteListener createInputMessageDeleteListener()
    {
        return new IInputMessageDeleteListener()
        {
            @Override
            public void onDelete()
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "inputMessage delete");
                // A synthetic DEL key-down event marked as coming from the soft keyboard lets the
                // field delete exactly as it would for a real key press.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mInputMessage.dispatchKeyEvent(event);
            }

            @Override
            public void onLongPress()
            {
                // A long press on delete clears the whole message at once.
                mInputMessage.setText("");
            }
        };
    }

    @Override
    protected View.OnClickListener composerEmoticonsButtonClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus is requested before the keyboard is toggled so that showSoftInput targets
                // the message field.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputMessage.setFocusableInTouchMode(true);
                mInputMessage.requestFocus();
                // With the grid visible, the grid is hidden and the keyboard brought back.
                // Otherwise the keyboard is hidden.
                if (mEmoticonGrid.getVisibility() == View.VISIBLE)
                {
                    hideEmoticonGrid();
                    imm.showSoftInput(mInputMessage, 0);
                }
                else
                {
                    imm.hideSoftInputFromWindow(mInputMessage.getWindowToken(), 0);
                    // The grid opens only if mKeyboardIsVisible is already false. While that flag
                    // still says the keyboard is visible, this click only hides the keyboard.
                    if (!mKeyboardIsVisible)
                    {
                        mEmoticonGrid.setVisibility(View.VISIBLE);
                    }
                }
                // The button icon is refreshed after every toggle, so it shows the input method
                // that the next click would switch to.
                updateEmoticonButtonBackgroundResource();
            }
        };
    }

    @Override
    public void updateLocationState(Location info)
    {
        // Unlike the message and file transfer handlers, the adapter is chosen from the location's
        // own tech (XMS or not), not from mSmsMode.
        ChatAdapter adapter = getPageAdapterFiltered(info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
        if (adapter != null)
        {
            LocationEntry locationEntry = new LocationEntry(info);
            adapter.updateOrAddLocation(locationEntry, true);
        }
    }

    @Override
    public void refreshedCapabilities(Capabilities... caps)
    {
        // After the base class applies the capabilities, the voice call button is always removed
        // with GONE, so it never shows on group screens.
        super.refreshedCapabilities(caps);
        // Hide call button
        if (mCallActionImageVoice != null)
        {
            mCallActionImageVoice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage)
    {
        // File transfer updates go to the adapter for the current send mode, and nothing happens
        // if that page has no adapter.
        ChatAdapter adapter = getPageAdapterFiltered(mSmsMode);
        if (adapter != null)
        {
            adapter.updateOrAddFileTransfer(new FileTransferEntry(ftMessage), true);
        }
    }

    @Override
    public void onEventFileTransferProgress(final int id, long total, long transferred)
    {
        // Progress is routed by mSmsMode like state changes, so an update that arrives just after
        // a mode switch goes to the current mode's adapter.
        ChatAdapter adapter = getPageAdapterFiltered(mSmsMode);
        if (adapter != null)
        {
            adapter.updateFileTransferProgress(id, Long.MAX_VALUE, total, transferred);
        }
    }

    @Override
    public void onContactDeleted()
    {
    }

    @Override
    public void setContactPhotos(long photoId)
    {
    }

    @Override
    public void refreshContact(long oldContactId, Contact contact)
    {
        //Subscribe to the contact identifier returned
        unsubscribeContactEvents();
        subscribeContactEvents();
        refreshSpecificUIComponents();
    }

    @Override
    public void addChatMessage(ChatMessage chatMessage)
    {
    }

    @Override
    public void updateChatMessage(ChatMessage chatMessage)
    {
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage)
    {
        // The message is added or updated in the current mode's adapter. Messages arriving before
        // any adapter exists are not shown.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateGroupChatMessage uri=" + gcMessage.getFrom() + ";message=" + gcMessage);
        ChatAdapter adapter = getPageAdapterFiltered(mSmsMode);
        if (adapter != null)
        {
            adapter.updateOrAddGroupChatMessage(new GroupChatMessageEntry(gcMessage), true);
        }
    }

    @Override
    public void updateGroupChatInfo(final GroupChatInfo gcInfo)
    {
        //Show group information
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventGroupChatUpdated gcInfo=" + gcInfo + ";subject=" + gcInfo.getSubject() + ";state=" + gcInfo.getState() + ";participants=" + gcInfo.getParticipants());
        setGroupChatInformation(gcInfo);
    }

    @Override
    public void setupChat(URI contactNumber)
    {
    }

    @Override
    public void setupGroupChat(GroupChatInfo groupChatInfo, boolean refresh)
    {
        // With refresh set, the single page is posted to the UI thread before the info update is
        // posted, so both tasks run in that order.
        if (refresh)
        {
            initPagesAfterSetupGroupChat();
        }
        // Update data
        setGroupChatInformation(groupChatInfo);

        //Subscribe to the contacts in the group chat
        unsubscribeContactEvents();
        subscribeContactEvents();
    }

    @Override
    public void showTyping(URI participantUri)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showTyping participantUri=" + participantUri);

        // The contains check stops duplicate entries, so repeated typing events from one
        // participant do not repeat the name.
        if (!mTypingUsers.contains(participantUri))
        {
            mTypingUsers.add(participantUri);
        }

        setupTyping();
    }

    @Override
    public void hideTyping(URI participantUri)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hideTyping participantUri=" + participantUri);
        //Remove the participant from the list
        mTypingUsers.remove(participantUri);
        if (mTypingUsers.size() == 0)
        {
            hideIsTyping();
        }
        else
        {
            setupTyping();
        }
    }

    private void setupTyping()
    {
        //Only one contact is typing, use the simple representation
        if (mTypingUsers.size() == 1)
        {
            showIsTyping(ContactUtils.getContactName(mTypingUsers.get(0)), getString(R.string.chat_is_typing));
        }
        //Multiple is typing events
        else
        {
            StringBuilder builder = new StringBuilder();
            // Names are joined with commas, " and " before the last name, and a trailing space.
            // Example with A, B, C: "A, " then "B and " then "C ", giving "A, B and C ".
            for (int i = 0; i < mTypingUsers.size(); i++)
            {
                builder.append(ContactUtils.getContactName(mTypingUsers.get(i)));
                if (i == mTypingUsers.size() - 1)
                {
                    builder.append(" ");
                }
                else if (i == mTypingUsers.size() - 2)
                {
                    builder.append(" and ");
                }
                else
                {
                    builder.append(", ");
                }
            }
            showIsTyping(builder.toString(), getString(R.string.chat_are_typing));
        }
    }

    @Override
    public void updateParticipant(GroupChatParticipant gcParticipant)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateParticipant participantUri=" + gcParticipant.getUri() + ";state=" + gcParticipant.getState());
        // Every participant change reloads the group info, whatever its state, so the header and
        // counts stay current.
        mChatController.loadGroupChatInfo(false);

        // Inline participant events are added only outside SMS broadcasts, and only for the
        // INVITED and LEFT states. Connected and disconnected changes only reload the info. Before
        // mGcInfo is set, no inline event is added.
        if (mGcInfo != null && mGcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS &&
                (gcParticipant.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED ||
                        gcParticipant.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT))
        {
            ChatAdapter adapter = getPageAdapterFiltered(mSmsMode);
            if (adapter != null)
            {
                // The state is stored as its ordinal, so changing the order of the participant
                // state enum would change how stored events are read.
                ParticipantsEntry entry = new ParticipantsEntry(gcParticipant.getUri(), gcParticipant.getState().ordinal(), Utils.getCurrentDate());
                MessageEntry lastEntryGroupChat = adapter.getLastEntryGroupChat();
                if (lastEntryGroupChat != null)
                {
                    // The event takes the history order of the last group's first message and a
                    // timestamp 1 ms later. Example: 1000 ms becomes 1001 ms, which sorts the
                    // event after it.
                    Entry lastEntry = lastEntryGroupChat.getMessages().get(0);//Get last message of last group (not participants)
                    entry.setHistoryOrder(lastEntry.getHistoryOrder());
                    entry.setHistoryTimestamp(new Date(lastEntry.getHistoryTimestamp().getTime() + 1));//+1 to force to go at the end
                }
                else
                {
                    // With no earlier group entry, the event gets history order 0 and keeps the
                    // current date from its constructor.
                    entry.setHistoryOrder(0);
                }
                adapter.addGroupChatParticipantEvent(entry);
                // A participant who was invited or left cannot still be typing, so they are
                // removed from the typing indicator.
                hideTyping(gcParticipant.getUri());
            }
        }
    }

    @Override
    public void childReady()
    { // Empty for the moment.
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting)
    {
        // Removing "not connected" topbar when needed
        if (connected)
        {
            hideTopBanner(TopBannerMode.NOT_CONNECTED);
            if (!ControlManager.getInstance().isTablet())
            {
                // Before info has loaded there is no state to check, so the phone share action
                // stays as it was until an info update sets it.
                if (mActivity != null && mGcInfo != null)
                {
                    ((GroupChatActivity) mActivity).updateShareAction(mGcInfo.getState());
                }
            }
            if (ControlManager.getInstance().isTablet())
            {
                updateShareAction();
            }
        }

        // Showing "not connected" topbar when disconnected
        else
        {
            // When disconnected, the banner is shown and sharing disabled on whichever layout is
            // active. A reconnect enables it again.
            showTopBanner(TopBannerMode.NOT_CONNECTED);
            if (!ControlManager.getInstance().isTablet())
            {
                if (mActivity != null)
                {
                    ((GroupChatActivity) mActivity).disableShareAction();
                }
            }
            if (ControlManager.getInstance().isTablet())
            {
                disableShareAction();
            }
        }
    }

    private void updateShareAction()
    {
        // Works only in the tablet bar. The icon is enabled only when file transfer is available
        // on the group and storage is available.
        RelativeLayout tabletBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
        if (tabletBar != null)
        {
            ImageView imageViewShare = (ImageView) tabletBar.findViewById(R.id.iv_chat_share);
            if (imageViewShare != null)
            {
                if (ChatUtils.isServiceAvailableOnGroup(mGcInfo, CapabilityService.FILE_TRANSFER) && StorageManager.getInstance().isAvailable())
                {
                    imageViewShare.setEnabled(true);
                }
                else
                {
                    imageViewShare.setEnabled(false);
                }
            }
        }
    }

    private void disableShareAction()
    {
        // Disables the tablet share icon with no conditions. It is called only when connectivity
        // is lost.
        RelativeLayout tabletBar = (RelativeLayout) getView().findViewById(R.id.rl_top_bar);
        if (tabletBar != null)
        {
            ImageView imageViewShare = (ImageView) tabletBar.findViewById(R.id.iv_chat_share);
            if (imageViewShare != null)
            {
                imageViewShare.setEnabled(false);
            }
        }
    }

    @Override
    public void handleExternalActions(String action, Bundle bundle)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions. Action: " + action + "; Extras: " + (bundle != null ? bundle.keySet() : "null"));
        // The mode is reset from the incoming extras on every external action. A null bundle or a
        // missing key means chat mode.
        mSmsMode = bundle != null && bundle.getBoolean("pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS");
        // The location controller gets the first chance at the action. The base class handles it
        // only when the location controller declines.
        if (mLocationController.handleExternalAction(action, bundle, this, mContactUri, mSmsMode))
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by location controller.");
        }
        else
        {
            super.handleExternalActions(action, bundle);
        }
    }

    @Override
    protected void handleForwardNumber(URI phoneNumber)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleForwardNumber number=" + phoneNumber);
        // Unlike handleExternalActions, the base class handles the number even after the location
        // controller has handled it.
        if (mLocationController.handleForwardNumber(mActivity, phoneNumber))
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by location controller.");
        }
        super.handleForwardNumber(phoneNumber);
    }

    @Override
    public void toggleEmailSelected(long contactId, String emailAddress)
    {
        //Nothing to do here
    }

    @Override
    public void removeEmailSelected(long contactId, List<String> emails)
    {
        //Nothing to do here
    }

    @Override
    public boolean isEmailSelected(long contactId, List<String> addresses)
    {
        //Nothing to do here
        return false;
    }

    @Override
    public GroupChatInfo getGroupChatInfo()
    {
        // Returns null before the first info update.
        return mGcInfo;
    }

    @Override
    public boolean isNumberFetchingCaps(String number)
    {
        // Nothing to do here...
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number)
    {
        // Nothing to do here...
    }

    @Override
    public void removeFetchingNumberSelected(String number)
    {
        // Nothing to do here...
    }

    @Override
    public void onActionMediaUnmounted()
    {
        // When media is removed or inserted, the tablet share icon is checked again, because
        // storage availability is part of its rule.
        updateShareAction();
    }

    @Override
    public void onActionMediaMounted()
    {
        updateShareAction();
    }

    @Override
    public boolean sendMessage(String data, boolean sendAsSMS)
    {
        // This two-argument overload always returns false and sends nothing. Sending goes through
        // sendMessage(String).
        return false;
    }

    @Override
    public void toggleSelectedContact(long contactId) {}

    @Override
    public void removeSelectedContact(long contactId) {}

    @Override
    public boolean isContactSelected(long id) {
        // This screen has no contact selection, so no contact is ever reported as selected.
        return false;
    }
}
