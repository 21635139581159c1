/*
 * Renders one group-chat sticker file transfer as a chat list row and wires its touch handling.
 * getView takes the first stored entry, reuses the recycled row when it was built for the same
 * direction, and otherwise inflates the incoming or outgoing sticker layout and caches its views
 * in a holder. Incoming rows get the sender's avatar. Outgoing rows get a delivery or read status
 * worked out from module settings, the group chat's file transfer capability and state, and each
 * participant's state. Every row then gets click, long-click and selection handlers tied to the
 * shared chat fragment.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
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
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.Date;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * MessageEntry class that represents the group file transfer stickers
 */
public class MessageEntryGroupFileTransferSticker extends MessageEntryFileTransferSticker {

    private int mColorFilter;
    /**
     * Participant whose letter avatar is drawn on incoming rows.
     */
    private URI mContact;

    /*
     * Public class constructors
     */
    public MessageEntryGroupFileTransferSticker(Activity activity, BaseChatFragment chatFragment, Entry chatMessage,
                                                int colorFilter, URI contact) {
        super(activity, chatFragment, chatMessage);

        this.mColorFilter = colorFilter;
        mContact = contact;

        // The inherited tag is replaced so the debug log lines written by
        // setOutgoingInstantFileTransfer name this class.
        TAG = "MessageEntryGroupFileTransferSticker";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {

        // Get the file transfer of the chat message
        Entry chatMessage = mMessages.get(0);
        // The cast assumes the first stored entry is a FileTransferEntry; any other entry type
        // throws ClassCastException here.
        FileTransferInfo ft = ((FileTransferEntry) chatMessage).getData();

        FileTransferStickerViewHolder holder;

        // A row is reused only if its holder is a sticker holder with the same direction, because
        // incoming and outgoing rows come from different layouts. An outgoing holder reused for an
        // incoming item would have no avatar view to fill.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof FileTransferStickerViewHolder
                && ft.isIncoming() == ((FileTransferStickerViewHolder) convertView.getTag()).incoming) {
            // Recycle the old view
            holder = (FileTransferStickerViewHolder) convertView.getTag();
        } else {


            // Create new view
            if (ft.isIncoming())
                // Incoming file transfer
                convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer_sticker, parent, false);
            else
                // Outgoing file transfer
                convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer_sticker, parent, false);

            // Create the holder and cache the inflated views
            holder = new FileTransferStickerViewHolder();
            // The views are looked up once and kept in the holder, so recycled rows skip
            // findViewById. The direction is stored so the reuse check above can compare it.
            holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
            holder.imageViewSticker = (GifView) convertView.findViewById(R.id.iv_file_transfer_sticker);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            holder.ftTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.incoming = ft.isIncoming();

            convertView.setTag(holder);
        }

        if (ft.isIncoming()) {

            // The avatar is rebuilt on every bind because a recycled incoming row may still show
            // an earlier sender.
            AvatarImageView.Builder params = new AvatarImageView.Builder(mActivity, AvatarImageView.Mode.NORMAL_LETTERS)
                    .addParticipant(mContact);

            AvatarImageView participantPhoto = (AvatarImageView) convertView.findViewById(R.id.iv_contact_avatar);
            participantPhoto.applyParams(params);
            // Configure incoming file transfer
            setIncomingFileTransferViewComponents(holder, ft, position, convertView, inflater);

        } else {
            // Configure outgoing file transfer
            setOutgoingFileTransferViewComponents(holder, ft, position, convertView, inflater);
            setOutgoingInstantFileTransfer(ft, holder);
        }

        // Long-pressing the sticker goes to the shared selection handling for this position.
        holder.imageViewSticker.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
        holder.messageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the bubble's empty area is treated the same as a tap on the row
                // background.
                emptySpaceClicked();
            }
        });
        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the row's own long-click listener
                // below does not also open the dialog.
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // add click listener to checkbox to manage multiple selection
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

        //manage the items clicks
        setSelected(mChatFragment, convertView, position, adapter);

        // Clicks and long clicks are handled by listeners, so the default click sound is turned
        // off for the row.
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    /**
     * Sets the outgoing status in two stages. First it decides whether to show the
     * no-delivery-notification cue or top banner. Then it overwrites the time view with a
     * displayed status or a pending-reader count, based on the participant state map.
     */
    private void setOutgoingInstantFileTransfer(FileTransferInfo ft, FileTransferStickerViewHolder holder) {

        // check whether the no delivery notifications indication must be shown for the group chat
        String displayMode = ModuleManager.getInstance()
                .getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");
        boolean mGCHasFT = hasFTavailableOnGC();
        GroupChatInfo.GroupChatState mGCState = getGroupChatState();
        Map<URI, Pair<FileTransferInfo.State, Date>> mPeerStates = ft.getParticipantStates();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer available mGCHasFT: " + mGCHasFT);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer mPeerStates isEmpty: " + mPeerStates.isEmpty());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mGCState: " + mGCState.toString());

        // The long-press toast is cleared first so a recycled row does not keep one attached for
        // an earlier message.
        holder.ftTime.setOnLongClickListener(null);
        // The cue applies only when every condition holds. If the group is connected, lacks file
        // transfer capability and no participant states exist yet, it is shown. If the group state
        // falls back to GC_STATE_NONE, nothing is shown.
        if (mGCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED &&
                !TextUtils.isEmpty(displayMode) &&
                !mGCHasFT &&
                mPeerStates != null &&
                mPeerStates.isEmpty() &&
                mChatFragment != null &&
                // not for XMS file transfers
                ft.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
            // The configured mode is matched to the enum names without regard to case. Any other
            // non-empty value shows nothing.
            if (displayMode.equalsIgnoreCase(
                    MessageEntry.GroupChatNoDeliveryNotifications.BALLOON_ICON.toString())) {

                holder.ftTime.setOnLongClickListener(null);

                // Do not set question mark in balloons of SMS group chats.
                if (mChatFragment.getGroupChatInfo().getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer NOT available, placing the question mark indicating that no delivery notifications are available");
                    // The XMS flag passed here is always false, since XMS transfers were excluded
                    // by the enclosing condition.
                    setMessageStatus(holder.ftTime,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_NO_DELIVERY_NOTIFICATIONS,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                    holder.ftTime.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Toast.makeText(mChatFragment.getActivity(),
                                    mChatFragment.getString(R.string.chat_dialog_no_delivery_notifications),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        }
                    });
                }
            } else if (displayMode.equalsIgnoreCase(
                    MessageEntry.GroupChatNoDeliveryNotifications.NOTIFICATION_BAR.toString())) {
                // The NOTIFICATION_BAR mode puts the notice in the fragment banner rather than on
                // the balloon.
                mChatFragment.showTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }
        } else {
            if (mGCHasFT) {
                // The banner is hidden only once the group reports file transfer capability. In
                // other cases the banner is left as it was.
                mChatFragment.hideTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }
        }

        /*
         * The message is shown as displayed only when
         * every participant has displayed it
         */
        Map<URI, Pair<FileTransferInfo.State, Date>> peerStates = ft.getParticipantStates();
        // With no participant states, the time text is left unchanged.
        if (peerStates.size() != 0) {

            /*
             * From the peer states map
             * Get total items read
             */
            int readCount = 0;
            // Only FT_STATE_DISPLAYED counts as read; every other state leaves the count
            // unchanged.
            for (Pair<FileTransferInfo.State, Date> peerState : peerStates.values()) {
                switch (peerState.first) {
                    case FT_STATE_DISPLAYED:
                        readCount++;
                        break;
                }
            }

            // Example: with three participants and three displayed, the status becomes displayed.
            // With one displayed, " (2)" is appended to the time, counting the participants who
            // have not yet displayed the file.
            if (readCount == peerStates.size()) {
                /*
                 * The message was read by all the participants
                 */
                setMessageStatus(holder.ftTime,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                        ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
            } else {
                /*
                 * Update the read counter
                 */
                String time = holder.ftTime.getText().toString();
                // The count is appended to the current text, so it depends on the time text being
                // set just before this call.
                time += " (" + (peerStates.size() - readCount) + ")";
                holder.ftTime.setText(time);
            }
        }
    }

    /**
     * Returns false when the fragment or its group chat info is null, so a missing group chat
     * counts as lacking file transfer.
     */
    private boolean hasFTavailableOnGC() {
        if (mChatFragment != null) {
            GroupChatInfo mGCInfo = mChatFragment.getGroupChatInfo();
            if (mGCInfo != null) {
                return ChatUtils.isServiceAvailableOnGroup(mGCInfo, CapabilityService.FILE_TRANSFER);
            }
        }
        return false;
    }

    private GroupChatInfo.GroupChatState getGroupChatState() {
        // Returns GC_STATE_NONE when the group info is missing, which never equals connected. The
        // no-delivery cue is therefore skipped.
        return (mChatFragment != null && mChatFragment.getGroupChatInfo() != null)
                ? mChatFragment.getGroupChatInfo().getState()
                : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }

    @Override
    protected void setOutgoingFileTransferViewComponents(
            FileTransferStickerViewHolder holder, FileTransferInfo ft, int position,
            View convertView, LayoutInflater inflater) {
        // The override adds nothing and delegates fully to the sticker base class.
        super.setOutgoingFileTransferViewComponents(holder, ft, position, convertView, inflater);
    }

}
