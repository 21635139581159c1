package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * This class represents a data object that contains a {@link InstantMessageWrapper} object.
 * This class is used as an object to be displayed on the ChatAdapter as a group chat message.
 */
public class MessageEntryGroupChat extends MessageEntryChat {

    private static final String TAG = "MessageEntryGroupChat";

    private int mColorFilter;
    private URI mContact;
    private BaseChatFragment mChatFragment;

    /**
     * Instantiates a new MessageEntryGroupChat.
     *
     * @param activity    the activity
     * @param fragment    the fragment
     * @param color       the color
     * @param contactUri  the uri from the contact which sent the message
     */
    public MessageEntryGroupChat(Activity activity, BaseChatFragment fragment, int color, URI contactUri) {
        super(activity, fragment);
        mColorFilter = color;
        mContact = contactUri;
        mChatFragment = fragment;
    }

    /**
     * Instantiates a new MessageEntryGroupChat with selected objects.
     *
     * @param activity    the activity
     * @param fragment    the fragment
     * @param messages    the messages
     * @param color       the color
     * @param contactUri  the uri from the contact which sent the message
     */
    public MessageEntryGroupChat(Activity activity, BaseChatFragment fragment, List<Entry> messages, int color, URI contactUri) {
        super(activity, fragment, messages);
        mColorFilter = color;
        mContact = contactUri;
        mChatFragment = fragment;
    }

    /**
     * Instantiates a new MessageEntryGroupChat with a single message.
     *
     * @param activity    the activity
     * @param fragment    the fragment
     * @param message     the message
     * @param color       the color
     * @param contactUri  the uri from the contact which sent the message
     */
    public MessageEntryGroupChat(Activity activity, BaseChatFragment fragment, Entry message, int color, URI contactUri) {
        super(activity, fragment, message);
        mColorFilter = color;
        mContact = contactUri;
        mChatFragment = fragment;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater vi, ChatAdapter adapter) {

        // Get the objects
        Entry msgEntry = mMessages.get(0);
        GroupChatMessageEntry messageEntry = (GroupChatMessageEntry) msgEntry;
        GroupChatMessage instantMessage = messageEntry.getData();

        InstantMessageViewHolder holder = null;
        if (convertView == null
                || convertView.getTag() == null
                || !(convertView.getTag() instanceof InstantMessageViewHolder)
                || instantMessage.getIncoming() != ((InstantMessageViewHolder) convertView.getTag()).incoming) {
            // Incoming messages use the group layout, while outgoing messages reuse the plain
            // one-to-one right balloon.
            convertView = inflateBallon(instantMessage.getIncoming(), parent, vi);

            holder = new InstantMessageViewHolder();

            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.messageWrapper = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            holder.incoming = instantMessage.getIncoming();
            convertView.setTag(holder);
        } else {
            holder = (InstantMessageViewHolder) convertView.getTag();
        }

        // Set the group chat balloon color
        if (instantMessage.getIncoming()) {
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                    "group_chat_colored_balloons")) {
                // The color is also stored as the wrapper's tag, next to the tinted background.
                holder.messageWrapper.setTag(mColorFilter);
                // mutate() gives this view its own drawable state, so the MULTIPLY tint does not
                // spread to other balloons that share the same background resource.
                Drawable db = holder.messageWrapper.getBackground().mutate();
                db.setColorFilter(mColorFilter, PorterDuff.Mode.MULTIPLY);
            }

            setIncomingInstantMessageViewComponents(
                    convertView, holder, vi, new InstantMessageWrapper(instantMessage), position, mContact);
        } else {
            setOutgoingInstantMessageViewComponents(
                    convertView, holder, vi, new InstantMessageWrapper(instantMessage), position);
            // This must run after the outgoing components are set, because it reads and appends to
            // the time text they wrote.
            setOutgoingInstantGroupChatMessage(instantMessage, holder);
        }

        // Click on the check box
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));
        setSelected(mChatFragment, convertView, position, adapter);
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }


    /**
     * Place the question mark on the message indicating that the box does not support delivery notifications
     *
     * @param instantMessage the instantMessage
     * @param holder         the holder
     */
    private void setOutgoingInstantGroupChatMessage(final GroupChatMessage instantMessage,
                                                    InstantMessageViewHolder holder) {

        // Detect if the chat is group chat and if so if it has the capability to receive notifications, if not show the red question mark
        String displayMode = ModuleManager.getInstance().
                getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");

        boolean mGCHasFT = hasFTavailableOnGC();
        GroupChatInfo.GroupChatState mGCState = getGroupChatState();
        Map<URI, Pair<GroupChatMessage.GroupChatMessageState,
                Date>> mPeerStates = instantMessage.getParticipantStates();

        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "FileTransfer available mGCHasFT: " + mGCHasFT);
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "FileTransfer mPeerStates isEmpty: " + mPeerStates.isEmpty());
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "mGCState: " + mGCState.toString());

        // Check the state of group chat
        // Set the question mark on the message mode
        holder.time.setOnLongClickListener(null);
        if (mGCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED && !TextUtils.isEmpty(displayMode)
                && !mGCHasFT && mPeerStates != null && mPeerStates.isEmpty() && mChatFragment != null
                && instantMessage.getTech() != GroupChatMessage.Tech.TECH_XMS) {
            // The balloon question mark is skipped for SMS-tech groups even when the balloon icon
            // mode is configured.
            if (displayMode.equalsIgnoreCase(GroupChatNoDeliveryNotifications.BALLOON_ICON.toString())) {
                // Any earlier long-click listener on the time view is cleared before the toast
                // listener is attached, so a recycled row never keeps a stale toast.
                holder.time.setOnLongClickListener(null);

                if (mChatFragment.getGroupChatInfo()
                        .getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                    ReportManagerAPI.log(
                            ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "FileTransfer NOT available, placing the question mark indicating that no delivery "
                                    + "notifications are available");

                    setMessageStatus(holder.time,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_NO_DELIVERY_NOTIFICATIONS,
                            instantMessage.getTech() == GroupChatMessage.Tech.TECH_XMS);

                    holder.time.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Toast.makeText(mChatFragment.getActivity(),
                                    mChatFragment.getString(R.string.chat_dialog_no_delivery_notifications),
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                }
            } else if (displayMode
                    .equalsIgnoreCase(GroupChatNoDeliveryNotifications.NOTIFICATION_BAR.toString())) {
                // In notification bar mode the whole chat gets a top banner instead of a
                // per-message icon.
                mChatFragment.showTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }
        } else if (mGCHasFT) {

            // Once file transfer is available in the group, the banner is hidden again.
            mChatFragment.hideTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
        }

        // Get the number of participants that read the group chat message and send feedback to the user
        Map<URI, Pair<GroupChatMessage.GroupChatMessageState,
                Date>> peerStates = instantMessage.getParticipantStates();
        // With no participant reports there is nothing to count, so the time text is left
        // unchanged.
        if (peerStates.size() == 0) {
            return;
        }

        // Iterate over all participants and place the correct string indicating the number of participants that
        // did not read the message yet
        int readCount = 0;
        for (Pair<GroupChatMessage.GroupChatMessageState, Date> pair : peerStates.values()) {
            switch (pair.first) {
                case GCM_STATE_DISPLAYED:
                    ++readCount;
                    break;
                default:
                    break;
            }
        }
        // If every reported participant is GCM_STATE_DISPLAYED, the message is shown as displayed.
        // Other states count as unread.
        if (readCount == peerStates.size()) {
            // Message was displayed by all the participants
            setMessageStatus(holder.time,
                    InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                    instantMessage.getTech() == GroupChatMessage.Tech.TECH_XMS);
        } else {
            // Else the message was not displayed by all the participants, show the number of participants that did not read the message
            String time = holder.time.getText().toString();
            // The unread count is appended in parentheses. For example, 5 reports with 3 displayed
            // turns "10:42" into "10:42 (2)".
            time += " (" + (peerStates.size() - readCount) + ")";
            holder.time.setText(time);
        }
    }


    /**
     * Inflate the correct layout based on the message direction
     *
     * @param incoming indicate if the message is incoming or outgoing
     * @return View
     */
    private View inflateBallon(boolean incoming, ViewGroup parent, LayoutInflater vi) {

        return incoming ? vi.inflate(R.layout.group_chat_balloon_message_left, parent, false)
                : vi.inflate(R.layout.chat_balloon_right_message, parent, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getIncomingMessageStatus(InstantMessageWrapper instantMessage) {
        GroupChatMessage groupMessage = instantMessage.getGroupChatMessage();
        // A wrapper without a group chat message yields an empty status string.
        if (groupMessage == null) {
            return "";
        } else {
            Date timestamp = groupMessage.getTimestamp();
            return "" + Utils.getSimpleFormatedTime(WmcApplication.getContext(), timestamp);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getViewType() {
        if (getIncoming()) {
            return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_INCOMING.ordinal();
        } else {
            return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_OUTGOING.ordinal();
        }
    }

    /**
     * Ask if any ft service is available on GC
     *
     * @return true if supported
     */
    private boolean hasFTavailableOnGC() {
        if (mChatFragment != null) {
            GroupChatInfo mGCInfo = mChatFragment.getGroupChatInfo();
            // SMS-tech groups never count as having file transfer, even if the service check
            // passes.
            return mGCInfo != null
                    && ChatUtils.isServiceAvailableOnGroup(mGCInfo, CapabilityService.FILE_TRANSFER)
                    && mGCInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS;
        }

        return false;
    }

    /**
     * Get the group chat state
     *
     * @return GroupChatState
     */
    private GroupChatInfo.GroupChatState getGroupChatState() {

        // The fallback to GC_STATE_NONE when the fragment or its info is null means the
        // connected-state check above fails.
        return mChatFragment != null && mChatFragment.getGroupChatInfo()
                != null ? mChatFragment.getGroupChatInfo().getState() : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }
}
