package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * MessageEntry class that represents the Group file transfers
 */
public class MessageEntryGroupFileTransfer extends MessageEntryFileTransfer {
    /**
     * Calling class tag
     */
    private static final String TAG = "MessageEntryGroupFileTransfer";
    /**
     * Message sender username
     */
    private String mFromUsername;

    /**
     * Color filter
     */
    private int mColorFilter;

    /**
     * Avatar source for incoming balloons; outgoing balloons never read it.
     */
    private URI mContact;
    private BaseChatFragment mChatFragment;

    /*
     * Public class constructors
     */
    public MessageEntryGroupFileTransfer(Activity activity, BaseChatFragment chatFragment, String fromUsername, int colorFilter, URI contact) {
        // mChatFragment is kept here as well as passed to super, because the delivery-status and
        // selection code below reads it directly.
        super(activity, chatFragment);
        this.mFromUsername = fromUsername;
        this.mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupFileTransfer(Activity activity, BaseChatFragment chatFragment, Entry chatMessage,
                                         String fromUsername, int colorFilter, URI contact) {
        super(activity, chatFragment, chatMessage);
        this.mFromUsername = fromUsername;
        this.mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupFileTransfer(Activity activity, BaseChatFragment chatFragment, List<Entry> chatMessages,
                                         String fromUsername, int colorFilter, URI contact) {
        super(activity, chatFragment, chatMessages);
        this.mFromUsername = fromUsername;
        this.mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {

        // Get the file transfer of the chat message
        Entry chatMessage = mMessages.get(0);
        // Only the first entry is shown. It must be a FileTransferEntry, or the cast throws
        // ClassCastException; an empty list throws on get(0).
        FileTransferInfo ft = ((FileTransferEntry) chatMessage).getData();

        return getGroupFileTransferView(position, convertView, parent, inflater, adapter, ft);
    }

    /**
     * Inflates the file transfer layout view.
     *
     * @param position    The item position
     * @param convertView The view for this item
     * @param parent      The view's parent
     * @param inflater    The layout inflater
     * @param ft          The file transfer object
     */
    private View getGroupFileTransferView(int position, View convertView, ViewGroup parent,
                                          LayoutInflater inflater, ChatAdapter adapter, final FileTransferInfo ft) {
        FileTransferViewHolder holder;

        // A recycled row is reused only when its holder has the same direction, because incoming
        // and outgoing use different layouts.
        if (convertView != null && convertView.getTag() != null
                && convertView.getTag() instanceof FileTransferViewHolder
                && ft.isIncoming() == ((FileTransferViewHolder) convertView.getTag()).incoming) {
            // Recycle the old view
            holder = (FileTransferViewHolder) convertView.getTag();
        } else {
            // Create new view
            if (ft.isIncoming()) {
                convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer, parent, false);
            } else
                convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer, parent, false);
            // The recycle check compares holder.incoming with ft.isIncoming(), so this holder must
            // carry the direction of the layout just inflated.
            holder = getFileTransferViewHolder(convertView, ft);
            convertView.setTag(holder);
        }

        if (ft.isIncoming()) {
            // change background color
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "group_chat_colored_balloons")) {
                Drawable db = holder.messageInflater.getBackground();
                // mutate() gives this row its own drawable state. Without it, the tint could
                // spread to every balloon sharing the same background resource.
                db.mutate();
                db.setColorFilter(mColorFilter, PorterDuff.Mode.MULTIPLY);
            }
            // load the participant picture
            AvatarImageView.Builder params = new AvatarImageView.Builder(mActivity, AvatarImageView.Mode.NORMAL_LETTERS)
                    .addParticipant(mContact);

            AvatarImageView participantPhoto = (AvatarImageView) convertView.findViewById(R.id.iv_contact_avatar);
            participantPhoto.applyParams(params);
            // Configure incoming file transfer
            setIncomingFileTransferViewComponents(holder, ft, position, convertView, inflater);
            // Runs only for incoming rows, after the shared incoming setup.
            setContactName(holder, ft, position, convertView, inflater);

        } else {
            // Configure outgoing file transfer
            setOutgoingFileTransferViewComponents(holder, ft, position, convertView, inflater);
            // Must run after the outgoing setup, because it appends to the time text already in
            // holder.ftTime.
            setOutgoingInstantFileTransfer(ft, holder);
        }

        // add click listener to checkbox to manage multiple selection
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

        //manage the items clicks
        setSelected(mChatFragment, convertView, position, adapter);

        // Stops the system click sound on row taps.
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    /**
     * Sets the from contact name
     *
     * @param holder      The view holder
     * @param ft          The file transfer object
     * @param convertView Holder with the view
     * @param inflater    The layout inflater
     */
    private void setContactName(FileTransferViewHolder holder, FileTransferInfo ft,
                                int position, View convertView, LayoutInflater inflater) {
        // The sender label shows only when there is no contact name or the name is itself a phone
        // number. Otherwise it is hidden.
        URI mFromURI = ft.getFrom();
        // Get the name to display
        String name = ContactUtils.getContactDisplayName(mFromURI);
        // If there's no name, show the phone number/email in the name field
        if (TextUtils.isEmpty(name) || PhoneNumberUtils.isValidNumber(name)) {
            // A colour resource read as a string has the form "#aarrggbb", so substring(3) keeps
            // "rrggbb" for the font tag. For example, "#ff9e9e9e" becomes "9e9e9e".
            CharSequence formatedContactNumber = Html.fromHtml("<font color=#"
                    + mActivity.getResources().getString(R.color.grey_group_chat_name).substring(3) + ">" + getGroupChatFormattedContactName(mFromURI) + "</font>" + "<br> ");
            if (!TextUtils.isEmpty(formatedContactNumber)) {
                holder.contactName.setVisibility(View.VISIBLE);
                holder.contactName.setText(formatedContactNumber);
                // Makes a number or email in the label tappable.
                Linkify.addLinks(holder.contactName, Linkify.ALL);
            }
        } else {
            holder.contactName.setVisibility(View.GONE);
        }
    }

    /**
     * Method that will format the contact name in group chat. Implemented to show bold texts
     *
     * @param number The contact number
     * @return The formatted contact name
     */
    private String getGroupChatFormattedContactName(URI number) {
        // Builds HTML markup, not styled spans. For names {"Ana", "Silva"} the result is
        // "<b>Ana</b> Silva". When the alias equals "Ana", it is "<b><i>Ana</i></b>".
        // getSegmentedContactName must return at least two elements.
        SpannableStringBuilder toProcess = new SpannableStringBuilder("<b>");

        final String[] names = ContactUtils.getSegmentedContactName(number);
        // If the first name is the alias, so it should appear in italic
        if (!TextUtils.isEmpty(names[0]) && !TextUtils.isEmpty(number.getAlias()) &&
                number.getAlias().equals(names[0])) {
            toProcess.append("<i>");
            toProcess.append(names[0]);
            toProcess.append("</i>");
            toProcess.append("</b> ");
        } else {
            // If the first name is not empty
            if (!TextUtils.isEmpty(names[0])) {
                toProcess.append(names[0]);
                toProcess.append("</b> ");
            }
            // If the second name is not empty
            if (!TextUtils.isEmpty(names[1])) {
                toProcess.append(names[1]);
            }
        }

        // trim() drops the trailing space left after "</b> " when there is no second name.
        return toProcess.toString().trim();
    }

    /**
     * Outgoing only. Decides whether to show the no-delivery-notification indicator, then shows
     * either the displayed state or the count of participants who have not displayed it yet.
     */
    private void setOutgoingInstantFileTransfer(FileTransferInfo ft, FileTransferViewHolder holder) {

        // check whether the no delivery notifications indication must be shown for the group chat
        String displayMode = ModuleManager.getInstance()
                .getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");
        boolean mGCHasFT = hasFTavailableOnGC();
        GroupChatInfo.GroupChatState mGCState = getGroupChatState();
        Map<URI, Pair<FileTransferInfo.State, Date>> mPeerStates = ft.getParticipantStates();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer available mGCHasFT: " + mGCHasFT);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer mPeerStates isEmpty: " + mPeerStates.isEmpty());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mGCState: " + mGCState.toString());

        // The indicator applies only when the chat is connected, a display mode is configured, the
        // group lacks file transfer, no participant has reported a state yet, and the transfer is
        // not XMS.
        holder.ftTime.setOnLongClickListener(null);
        if (mGCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED &&
                !TextUtils.isEmpty(displayMode) &&
                !mGCHasFT &&
                mPeerStates != null &&
                mPeerStates.isEmpty() &&
                mChatFragment != null &&
                // not for XMS file transfers
                ft.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
            if (displayMode.equalsIgnoreCase(
                    MessageEntry.GroupChatNoDeliveryNotifications.BALLOON_ICON.toString())) {

                // Recycled rows may carry an earlier listener, so it is cleared before it is set
                // again for non-SMS chats.
                holder.ftTime.setOnLongClickListener(null);

                // Do not set question mark in balloons of SMS group chats.
                if (mChatFragment.getGroupChatInfo().getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer NOT available, placing the question mark indicating that no delivery notifications are available");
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
                mChatFragment.showTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }
        } else {
            // Once the group supports file transfer, the banner is removed.
            if (mGCHasFT) {
                mChatFragment.hideTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }
        }

        /*
         * The message is shown as displayed only when
         * every participant has displayed it
         */
        Map<URI, Pair<FileTransferInfo.State, Date>> peerStates = ft.getParticipantStates();
        // With no participant states, the time text is left as it is.
        if (peerStates.size() != 0) {

            /*
             * From the peer states map
             * Get total items read
             */
            int readCount = 0;
            for (Pair<FileTransferInfo.State, Date> peerState : peerStates.values()) {
                // Only FT_STATE_DISPLAYED counts as read. Every other state counts as pending.
                switch (peerState.first) {
                    case FT_STATE_DISPLAYED:
                        readCount++;
                        break;
                }
            }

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
                // For 5 participants with 2 displayed, "12:30" becomes "12:30 (3)".
                time += " (" + (peerStates.size() - readCount) + ")";
                holder.ftTime.setText(time);
            }
        }
    }

    @Override
    public int getViewType() {
        // Each direction gets its own view type, so the adapter only hands back rows with the
        // matching layout.
        return getIncoming() ?
                MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING.ordinal();
    }

    /**
     * Returns false when there is no fragment or group info.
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

    /**
     * GC_STATE_NONE as a fallback keeps the indicator branch from running when there is no group
     * info.
     */
    private GroupChatInfo.GroupChatState getGroupChatState() {
        return (mChatFragment != null && mChatFragment.getGroupChatInfo() != null)
                ? mChatFragment.getGroupChatInfo().getState()
                : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }
}
