/*
 * Renders a shared contact card (vCard) file transfer in a group chat as a list row, building on
 * MessageEntryVCard. getView takes the first wrapped FileTransferEntry and passes its
 * FileTransferInfo to getGroupVCardFileTransferView. That method inflates or recycles a left or
 * right balloon and caches its widgets in a GroupVCardShareViewHolder. Incoming cards get an
 * optional colour tint, the sender's avatar and a formatted sender name when no saved contact name
 * exists. Outgoing cards get the parent's outgoing components and then a delivery status that
 * depends on group file-transfer capability, the group chat state and per-participant states.
 * Every step shares the fragment reference for group info, banners, dialogs and selection.
 */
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * File Transfer Share VCard View Object
 *
 * @see MessageEntry
 * @see ChatAdapter
 *
 */

public class MessageEntryGroupVCard extends MessageEntryVCard {

    private static final String TAG = MessageEntryGroupVCard.class.getName();

    /**
     * Adds the sender-name line and sender avatar that only the group incoming layout provides; in
     * other layouts these lookups can return null.
     */
    private class GroupVCardShareViewHolder extends VCardShareViewHolder {
        TextView noContactInfoName;
        AvatarImageView participantPhoto;
    }

    private int mColorFilter;
    private String mFromUsername;
    private URI mContact;
    /**
     * Kept alongside the copy passed to super; it supplies group chat info and capability checks,
     * banners, the background dialog, selection and toast context.
     */
    private BaseChatFragment mChatFragment;

    /**
     * The three constructors differ only in what they hand to the parent (no message, one entry or
     * a list); each keeps the fragment, sender name, tint colour and sender URI.
     */
    public MessageEntryGroupVCard(Activity activity,
                                  BaseChatFragment chatFragment,
                                  String from,
                                  int colorFilter,
                                  URI contact) {

        super(activity, chatFragment);
        mFromUsername = from;
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupVCard(Activity activity,
                                  BaseChatFragment chatFragment,
                                  Entry message,
                                  String from,
                                  int colorFilter,
                                  URI contact) {

        super(activity, chatFragment, message);
        mFromUsername = from;
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupVCard(Activity activity,
                                  BaseChatFragment chatFragment,
                                  List<Entry> messages,
                                  String from,
                                  int colorFilter, URI contact) {

        super(activity, chatFragment, messages);
        mFromUsername = from;
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater vi,
            ChatAdapter chatAdapter) {

        // Only the first wrapped entry is shown, and it must be a FileTransferEntry or the cast
        // throws ClassCastException.
        Entry msg = mMessages.get(0);
        FileTransferInfo data = ((FileTransferEntry) msg).getData();

        return getGroupVCardFileTransferView(position, convertView, parent, vi, chatAdapter, data);
    }

    private View getGroupVCardFileTransferView(int position, View convertView, final ViewGroup parent,
           LayoutInflater vi, ChatAdapter chatAdapter, FileTransferInfo data){

        Entry msg = mMessages.get(0);
        FileTransferInfo vsInfo = ((FileTransferEntry) msg).getData();

        // With no entry info the supplied convertView is returned unchanged, which is null when
        // the adapter had nothing to recycle.
        if (msg == null || vsInfo == null) {
            return convertView;
        }

        GroupVCardShareViewHolder holder;

        // A recycled view is reused only if its tag is this holder type and its direction matches;
        // the left and right layouts differ, so a mismatch forces a new inflate.
        if (convertView == null || convertView.getTag() == null ||
            !(convertView.getTag() instanceof GroupVCardShareViewHolder) ||
            vsInfo.isIncoming() != ((GroupVCardShareViewHolder) convertView.getTag()).incoming) {

            if (vsInfo.isIncoming()) {
                convertView = vi.inflate(R.layout.group_chat_balloon_left_vcard, parent, false);
            }
            else {
                convertView = vi.inflate(R.layout.chat_balloon_right_vcard, parent, false);
            }

            holder = new GroupVCardShareViewHolder();

            // If the view is a new one, store the components for
            // later usage (Avoid the use of findViewById).
            holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
            holder.vCardBalloonWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_balloon_wrapper);
            holder.accept = (FontButton) convertView.findViewById(R.id.bt_vcard_button_accept);
            holder.reject = (FontButton) convertView.findViewById(R.id.bt_vcard_button_reject);
            holder.cancel = (FontButton) convertView.findViewById(R.id.bt_vcard_button_cancel);
            holder.vCardShareProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_vcard_progressbar);
            holder.vCardPhoto = (ImageView) convertView.findViewById(R.id.iv_vcard_photo);
            holder.vsMessageStatusTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.contactName = (TextView) convertView.findViewById(R.id.tv_vcard_contact_name);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.tv_vcard_contact_name);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            holder.participantPhoto = (AvatarImageView) convertView.findViewById(R.id.iv_contact_avatar);
            holder.noContactInfoName = (TextView)convertView.findViewById(R.id.tv_no_contact_info_name);
            // The direction is stored so the recycle check above can compare it on the next bind.
            holder.incoming = vsInfo.isIncoming();

            convertView.setTag(holder);
        }
        else {
            // If the view is not a new one, get the holder from
            // his tag.
            holder = (GroupVCardShareViewHolder) convertView.getTag();
        }

        if (vsInfo.isIncoming()) {
            if(ModuleManager.getInstance()
                    .isBoolArgumentEnabled("Recent", "group_chat_colored_balloons")) {
                // mutate() is called before tinting so the colour filter stays on this balloon and
                // not on other drawables loaded from the same resource.
                Drawable db = holder.messageContainer.getBackground();
                db.mutate();
                db.setColorFilter(mColorFilter, PorterDuff.Mode.MULTIPLY);
            }

            // Guarded because the avatar view exists only if the inflated layout contains it.
            if(holder.participantPhoto != null) {
                AvatarImageView.Builder params = new AvatarImageView.Builder(mActivity,
                        AvatarImageView.Mode.NORMAL_LETTERS)
                        .addParticipant(mContact);
                holder.participantPhoto.applyParams(params);
            }
            // The parent's incoming setup runs before the sender name, so the name line is handled
            // after the rest of the card is filled.
            setIncomingVCardShareViewComponents(holder, vsInfo, position, holder.vCardBalloonWrapper);

            setContactName(holder, data, position, convertView, vi);

        } else {
            // Outgoing components are filled before the status so the read count is appended to
            // the time text set by this call.
            setOutgoingVCardShareViewComponents(holder, vsInfo, position, holder.vCardBalloonWrapper);
            setOutgoingInstantFileTransfer(data, holder);
        }

        // A long press anywhere on the balloon opens the fragment's background selection dialog.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        // The listener is rebuilt on every bind because the row position changes when views are
        // recycled.
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

        setSelected(mChatFragment, convertView, position, chatAdapter);

        // Disable soundEffects to avoid click sounds while using the view
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }

    /**
     * Sets the status next to an outgoing card's time. The no-delivery-notifications marker or
     * banner appears only when the group lacks file transfer and no participant state exists yet.
     * If file transfer is available on the group, the banner is hidden. The status then becomes
     * either a displayed mark or a count of participants who have not yet seen the card.
     */
    private void setOutgoingInstantFileTransfer (FileTransferInfo data, GroupVCardShareViewHolder holder) {
        String displayMode = ModuleManager.getInstance()
                .getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");


        // Then we check if this file transfer supports the "Disposition Notifications" feature
        final boolean mGCHasFT = hasFTavailableOnGC();
        final GroupChatInfo.GroupChatState mGCState = getGroupChatState();
        Map<URI, Pair<FileTransferInfo.State, Date>> mPeerStates = data.getParticipantStates();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer available mGCHasFT: " + mGCHasFT);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer mPeerStates isEmpty: " + mPeerStates.isEmpty());

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mGCState: " + mGCState.toString());
        // Cleared first so a recycled view never keeps the toast listener from a previous message.
        holder.vsMessageStatusTime.setOnLongClickListener(null);
        // Same conditions as for group locations, plus the group must lack the file-transfer
        // capability; a failed state lookup yields GC_STATE_NONE and skips this branch.
        if (mGCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED && !TextUtils.isEmpty(displayMode) &&
                !mGCHasFT && mPeerStates != null && mPeerStates.isEmpty() && mChatFragment != null &&
                data.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {
            if(displayMode.equalsIgnoreCase(GroupChatNoDeliveryNotifications.BALLOON_ICON.toString())) {
                holder.vsMessageStatusTime.setOnLongClickListener(null);

                // The no delivery notifications indicator is not shown for SMS groups
                if (mChatFragment.getGroupChatInfo().getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FileTransfer NOT available, placing the question mark indicating that no delivery notifications are available");

                    // The balloon-icon mode marks the time view with the no-delivery-notifications
                    // state, and a long press explains it in a toast.
                    setMessageStatus(holder.vsMessageStatusTime,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_NO_DELIVERY_NOTIFICATIONS,
                            data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                    holder.vsMessageStatusTime.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Toast.makeText(mChatFragment.getActivity(),
                                    mChatFragment.getString(R.string.chat_dialog_no_delivery_notifications),
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    });
                }
            } else if (displayMode.equalsIgnoreCase(GroupChatNoDeliveryNotifications.NOTIFICATION_BAR.toString())) {
                // The notification-bar mode shows a banner on the fragment instead of marking the
                // balloon.
                mChatFragment.showTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
            }

        } else if (mGCHasFT) {
            mChatFragment.hideTopBanner(BaseChatFragment.TopBannerMode.NO_DISPLAY_NOTIFICATIONS);
        }

        Map<URI, Pair<FileTransferInfo.State, Date>> peerStates = data.getParticipantStates();
        // With no participant states nothing more is shown; otherwise only entries in
        // FT_STATE_DISPLAYED count as read.
        if (peerStates.size() != 0) {
            int readCount = 0;
            for (Pair<FileTransferInfo.State, Date> pair : peerStates.values()) {
                switch (pair.first) {
                    case FT_STATE_DISPLAYED: {
                        readCount++;
                    }
                    break;

                    default:
                        break; // Do nothing
                }
            }
            // For example, with four participants of whom three have displayed the card, readCount
            // is 3 and " (1)" is appended to the current time text; with all four displayed, the
            // displayed status is set instead.
            if (readCount == peerStates.size()) {
                setMessageStatus(holder.vsMessageStatusTime,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                        data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
            } else {
                String time = holder.vsMessageStatusTime.getText().toString();
                time += " (" + (peerStates.size() - readCount) + ")";
                holder.vsMessageStatusTime.setText(time);
            }
        }
    }

    /**
     * Returns false when there is no fragment or no group info; otherwise asks ChatUtils whether
     * FILE_TRANSFER is available on the group.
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
        // Falls back to GC_STATE_NONE when there is no fragment or group info, so callers can
        // compare the state without a null check.
        return mChatFragment != null && mChatFragment.getGroupChatInfo() != null ?
                mChatFragment.getGroupChatInfo().getState() : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }

    /**
     * Shows the sender's name line on incoming cards only when no saved contact name resolves for
     * the sender URI.
     */
    private void setContactName(GroupVCardShareViewHolder holder, FileTransferInfo data, int position, View convertView, LayoutInflater vi){
        URI mFromURI= data.getFrom();

        String displayName = ContactUtils.getContactDisplayName(mFromURI);

        // A non-empty display name that is not itself a valid phone number means a contact name is
        // known, so the extra line is hidden. An empty name, or one that is only a number, falls
        // through to the formatted version.
        if(!TextUtils.isEmpty(displayName) && !PhoneNumberUtils.isValidNumber(displayName)) {
            holder.noContactInfoName.setVisibility(View.GONE);
        } else {
            // substring(3) drops the first three characters of the colour's string form, so
            // "#ff808080" becomes "808080", leaving six hex digits for the font tag. The markup
            // from getGroupChatFormattedContactName is wrapped in this colour and followed by a
            // line break.
            CharSequence formatedContactNumber = Html.fromHtml(
                    "<font color=#" +
                            mActivity.getResources().getString(R.color.grey_group_chat_name).substring(3) +
                            ">" +
                            getGroupChatFormattedContactName(mFromURI) + "</font><br> ");

            if(!TextUtils.isEmpty(formatedContactNumber)) {
                holder.noContactInfoName.setVisibility(View.VISIBLE);
                holder.noContactInfoName.setText(formatedContactNumber);
                // Linkify.ALL turns any phone numbers, e-mail addresses or web links in the name
                // line into clickable links.
                Linkify.addLinks(holder.noContactInfoName, Linkify.ALL);
            }
        }
    }

    /**
     * Builds an HTML fragment, not styled text; the builder only concatenates. It expects
     * getSegmentedContactName to return at least two entries.
     */
    private String getGroupChatFormattedContactName(URI number){
        SpannableStringBuilder toProcess = new SpannableStringBuilder("<b>");
        String[] names = ContactUtils.getSegmentedContactName(number);

        // When the first name segment equals the URI's alias, the alias is rendered bold and
        // italic: alias "Ana" gives "<b><i>Ana</i></b>".
        if (!TextUtils.isEmpty(names[0]) && !TextUtils.isEmpty(number.getAlias()) && number.getAlias().equals(names[0])) {
            toProcess.append("<i>");
            toProcess.append(names[0]);
            toProcess.append("</i>");
            toProcess.append("</b>"+ " ");

        } else {
            // Otherwise the first segment is bold and the second plain: segments "Ana" and "Silva"
            // give "<b>Ana</b> Silva".
            if (!TextUtils.isEmpty(names[0])) {
                toProcess.append(names[0]);
                toProcess.append("</b>"+ " ");
            }

            if (!TextUtils.isEmpty(names[1])) {
                toProcess.append(names[1]);
            }
        }

        // trim() removes the trailing space left when there is no second segment.
        return toProcess.toString().trim();
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing rows return different type ordinals so the adapter only recycles
        // views of the same direction.
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_OUTGOING).ordinal();
    }


}
