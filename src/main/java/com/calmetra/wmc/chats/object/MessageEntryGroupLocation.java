/*
 * Renders a shared-location message in a group chat as a list row, using the location balloon
 * helpers of its parent classes. The adapter calls getView, which takes the Location of the first
 * wrapped entry and passes it to getLocationView. That method inflates or recycles a left
 * (incoming) or right (outgoing) balloon, caches its widgets in a LocationViewHolder stored as the
 * view tag, and then fills it. Incoming balloons get an optional colour tint and the sender's
 * avatar. Outgoing balloons get a delivery and read status built from the per-participant states
 * and the group chat's state.
 */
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * File Transfer Share Location View Object
 *
 * @see MessageEntry
 * @see ChatAdapter
 *
 */

public class MessageEntryGroupLocation extends MessageEntryLocation {

    /**
     * Sender of the message; it is the only participant added to the avatar on incoming balloons.
     */
    private URI mContact;

    /**
     * Kept alongside the copy passed to super; it supplies the group chat info, the top banner,
     * the check-box and selection handling, and the toast context.
     */
    private BaseChatFragment mChatFragment;

    /**
     * Colour multiplied onto the incoming balloon background when coloured group balloons are
     * enabled.
     */
    private int mColorFilter;

    /**
     * The three constructors differ only in what they hand to the parent (no message, one entry or
     * a list); each keeps the fragment, tint colour and sender URI used later when binding.
     */
    public MessageEntryGroupLocation(Activity activity,
                                     BaseChatFragment chatFragment,
                                     int colorFilter,
                                     URI contact) {

        super(activity, chatFragment);
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupLocation(Activity activity,
                                     BaseChatFragment chatFragment,
                                     Entry message,
                                     int colorFilter,
                                     URI contact) {

        super(activity, chatFragment, message);
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    public MessageEntryGroupLocation(Activity activity,
                                     BaseChatFragment chatFragment,
                                     List<Entry> messages,
                                     int colorFilter,
                                     URI contact) {

        super(activity, chatFragment, messages);
        mColorFilter = colorFilter;
        mContact = contact;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater vi,
            ChatAdapter chatAdapter) {

        // Only the first wrapped entry is shown, and it must be a LocationEntry, otherwise the
        // cast throws ClassCastException.
        Entry msg = mMessages.get(0);
        Location data = ((LocationEntry) msg).getData();

        return getLocationView(position, convertView, parent, vi, chatAdapter, data);
    }

    private View getLocationView(int position, View convertView, ViewGroup parent,
            LayoutInflater vi, ChatAdapter chatAdapter, Location data) {

        LocationViewHolder holder;

        // A recycled view is reused only if its tag is a LocationViewHolder whose direction
        // matches this message; an incoming row can't reuse an outgoing layout, since the two
        // inflate different resources with different widgets.
        if (convertView == null || convertView.getTag() == null ||
            !(convertView.getTag() instanceof LocationViewHolder) ||
            data.isIncoming() != ((LocationViewHolder) convertView.getTag()).incoming) {

            if (data.isIncoming()) {
                // Incoming messages use the group variant of the left balloon, which carries the
                // avatar view looked up further down.
                convertView = vi.inflate(R.layout.group_chat_balloon_left_location, parent, false);
            }
            else {
                convertView = vi.inflate(R.layout.chat_balloon_right_location, parent, false);
            }

            holder = new LocationViewHolder();

            holder.messageContainer = (LinearLayout)convertView.findViewById(R.id.ll_message_wrapper);
            holder.messageTime = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.mapView = (ImageView) convertView.findViewById(R.id.iv_map);
            holder.locationProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_location_progress);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            holder.contactName = (TextView) convertView.findViewById(R.id.tv_gc_contact_name);
            // The direction is stored so the recycle check above can compare it on the next bind.
            holder.incoming = data.isIncoming();
            convertView.setTag(holder);
        }
        else {

            holder = (LocationViewHolder) convertView.getTag();
        }

        if (data.isIncoming()) {
            if(ModuleManager.getInstance()
                    .isBoolArgumentEnabled("Recent", "group_chat_colored_balloons")) {
                // mutate() is called before tinting so the colour filter stays on this balloon
                // instead of spreading to every drawable loaded from the same resource.
                Drawable db = holder.messageContainer.getBackground();
                db.mutate();
                db.setColorFilter(mColorFilter, PorterDuff.Mode.MULTIPLY);
            }

            AvatarImageView.Builder params = new AvatarImageView.Builder(mActivity,
                    AvatarImageView.Mode.NORMAL_LETTERS)
                    .addParticipant(mContact);

            // The avatar is looked up on each bind rather than cached in the holder, so it is
            // refreshed for whichever sender this row now shows.
            AvatarImageView participantPhoto = (AvatarImageView)convertView.findViewById(R.id.iv_contact_avatar);

            participantPhoto.applyParams(params);
        } else {
            setOutgoingInstantGroupLocation(data, holder);
        }

        // Runs for both directions after the direction-specific work, filling the map, progress
        // and time widgets through the parent's helper.
        setLocationViewComponents(holder, data, position, convertView);

        // The listener is rebuilt on every bind because the row position changes when views are
        // recycled.
        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

        setSelected(mChatFragment, convertView, position, chatAdapter);

        // Disable soundEffects to avoid click sounds while using the view
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }

    /**
     * Sets the status shown next to an outgoing location's time: a no-delivery-notifications
     * marker or banner when no participant state exists yet, then either a displayed mark or a
     * count of participants who have not yet seen it.
     */
    private void setOutgoingInstantGroupLocation (Location data, LocationViewHolder holder) {
        String displayMode = ModuleManager.getInstance()
                .getStringArgument("Recent", "group_chat_no_delivery_notifications_notification_mode");


        // Then we check if this location supports the "Disposition Notification" feature
        final GroupChatInfo.GroupChatState mGCState = getGroupChatState();
        Map<URI, Pair<FileTransferInfo.State, Date>> mPeerStates = data.getParticipantStates();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Location mPeerStates isEmpty: " + mPeerStates.isEmpty());

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mGCState: " + mGCState.toString());
        // Cleared first so a recycled view never keeps the toast listener from a previous message.
        holder.messageTime.setOnLongClickListener(null);
        // The no-delivery-notifications case needs a connected group (GC_STATE_NONE from
        // getGroupChatState fails this), a configured display mode, an empty participant-state
        // map, a fragment, and a transfer that is not XMS.
        if (mGCState == GroupChatInfo.GroupChatState.GC_STATE_CONNECTED && !TextUtils.isEmpty(displayMode) &&
                mPeerStates != null && mPeerStates.isEmpty() && mChatFragment != null &&
                data.getTech() != FileTransferInfo.Tech.FT_TECH_XMS) {

            if(displayMode.equalsIgnoreCase(GroupChatNoDeliveryNotifications.BALLOON_ICON.toString())) {
                holder.messageTime.setOnLongClickListener(null);

                // The no delivery notifications indicator is not shown for SMS groups
                if (mChatFragment.getGroupChatInfo().getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group Location NOT available, placing the question mark indicating that no delivery notifications are available");

                    // The balloon-icon mode marks the time view with the no-delivery-notifications
                    // state; a long press then explains it in a toast.
                    setMessageStatus(holder.messageTime,
                            InstantMessageWrapper.InstantMessageWrapperState.STATE_NO_DELIVERY_NOTIFICATIONS,
                            data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
                    holder.messageTime.setOnLongClickListener(new View.OnLongClickListener() {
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

        }

        Map<URI, Pair<FileTransferInfo.State, Date>> peerStates = data.getParticipantStates();
        // With no participant states nothing more is shown; otherwise only entries in
        // FT_STATE_DISPLAYED are counted as read.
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
            // For example, with three participants of whom one has displayed it, readCount is 1
            // and " (2)" is appended to the text already in the time view; with all three
            // displayed, the displayed status is set instead.
            if (readCount == peerStates.size()) {
                setMessageStatus(holder.messageTime,
                        InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                        data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
            } else {
                String time = holder.messageTime.getText().toString();
                time += " (" + (peerStates.size() - readCount) + ")";
                holder.messageTime.setText(time);
            }
        }
    }

    private GroupChatInfo.GroupChatState getGroupChatState() {
        // Falls back to GC_STATE_NONE when there is no fragment or group info, so callers can
        // compare the state without a null check.
        return mChatFragment != null && mChatFragment.getGroupChatInfo() != null ?
                mChatFragment.getGroupChatInfo().getState() : GroupChatInfo.GroupChatState.GC_STATE_NONE;
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing rows return different type ordinals so the adapter only hands each
        // row a recycled view of the same direction.
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING).ordinal();
    }
}
