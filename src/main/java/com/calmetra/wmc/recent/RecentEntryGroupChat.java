/*
 * Builds and renders one recent-list row for a group conversation, whether it is a multi-user chat
 * or an SMS broadcast. Both constructors fill the cached fields: one from any of four history
 * list-entry kinds, the other from group session info. Participant data goes through
 * updateParticipants, which sorts it and rebuilds a comma-separated HTML name string. Subject and
 * preview text go through helpers that turn emoticons into images or put a pending draft first.
 * getView later reads only these cached fields to pick a layout, labels and a last-message icon.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatInfoParticipantsEntry;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatMessageListEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupFileTransferListEntry;
import com.dortatra.wcl.GroupLocationListEntry;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.object.BaseChatParticipantComparator;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Recent entry representing a group chat conversation.
 */
public class RecentEntryGroupChat extends RecentEntry {

    private static final String TAG = "RecentEntryGroupChat";

    /**
     * Last shared location, set only from GroupLocationListEntry data and read by
     * getLocationDescription to build the preview text.
     */
    private Location mLocation;
    /**
     * Text shown under the subject; when mHasDraft is true it holds the saved draft instead of the
     * latest message preview.
     */
    private SpannableString mLastMessage;
    /**
     * Decides the layout, the view type and whether leaving is allowed; SMS selects the broadcast
     * layout.
     */
    private GroupChatInfo.GroupChatTech mTech;
    /**
     * Stays GC_STATE_NONE until an update supplies a state; the participants-only entry branch
     * never changes it.
     */
    private GroupChatInfo.GroupChatState mState = GroupChatInfo.GroupChatState.GC_STATE_NONE;

    /**
     * Sorted participant URIs, replaced as a whole by updateParticipants; remains null if no
     * update has supplied participants, which the log line in getView allows for.
     */
    private List<URI> mParticipants;
    /**
     * Entry type code from the latest update; getView switches on it to choose the last-message
     * icon.
     */
    private int mType;
    /**
     * Whether preview text gets emoticon images; only text chat entries set it to true, so file
     * and location previews stay literal.
     */
    private boolean mCanReplaceWithEmoticons = true;
    /**
     * Last-message view from the most recent getView, also handed to reverse geocoding as the
     * target for its result.
     */
    private FontTextView mTextLastMessage;
    private int mParticipantsCount = 0;
    /**
     * Reused across updates by clearing its length; may contain <i> tags, so the chat layout
     * parses it as HTML.
     */
    private StringBuilder mParticipantsString = new StringBuilder();
    private SpannableString mSubject;
    private boolean mHasDraft = false;

    public RecentEntryGroupChat(Context context, Entry entry) {
        super(context);
        updateEntry(entry, true);
    }


    public RecentEntryGroupChat(Context context, GroupChatInfo gcInfo) {
        super(context);
        updateEntry(gcInfo);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // Timestamps are overwritten unconditionally here, unlike the GroupChatInfo path, which
        // only fills missing ones.
        mLastMessageServerTimestamp = entry.getHistoryTimestamp();
        mLastMessageTimestamp = entry.getTimestamp();
        // Callers pass false to refresh the row while keeping the unread count that is already
        // tracked.
        if (updateUnreadCount) {
            mUnreadMessagesCount = entry.getUnreadCount();
        }

        // Only these four kinds carry the group peer URI; any other entry leaves mNumber
        // unchanged.
        if (entry instanceof GroupChatMessageListEntry
                || entry instanceof GroupFileTransferListEntry
                || entry instanceof GroupLocationListEntry
                || entry instanceof GroupChatInfoParticipantsEntry) {
            mNumber = entry.getPeer();
        }
        if (entry instanceof GroupLocationListEntry) {
            mLocation = ((GroupLocationListEntry) entry).getData();
        }

        // Stays null for entry kinds outside the four branches, so the previous subject is kept
        // rather than cleared.
        String subject = null;
        mType = entry.getType();

        if (entry instanceof GroupChatMessageListEntry) {
            GroupChatMessageListEntry gcEntry = (GroupChatMessageListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group chat with subject=" + gcEntry.getSubject() + ";tech=" + gcEntry.getTech() + ";state=" + gcEntry.getState());
            subject = gcEntry.getSubject();
            mTech = gcEntry.getTech();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = true;
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupFileTransferListEntry) {
            GroupFileTransferListEntry gcEntry = (GroupFileTransferListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group chat with subject=" + gcEntry.getSubject() + ";tech=" + gcEntry.getTech() + ";state=" + gcEntry.getState());
            subject = gcEntry.getSubject();
            mTech = gcEntry.getTech();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = false;
            updateParticipants(gcEntry.getParticipants());
        } else if (entry instanceof GroupLocationListEntry) {
            GroupLocationListEntry gcEntry = (GroupLocationListEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group chat with subject=" + gcEntry.getSubject() + ";tech=" + gcEntry.getTech() + ";state=" + gcEntry.getState());
            subject = gcEntry.getSubject();
            mTech = gcEntry.getTech();
            mState = gcEntry.getState();
            mCanReplaceWithEmoticons = false;
            updateParticipants(gcEntry.getParticipants());

        } else if (entry instanceof GroupChatInfoParticipantsEntry) {
            GroupChatInfoParticipantsEntry gcEntry = (GroupChatInfoParticipantsEntry) entry;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group chat with subject=" + gcEntry.getTextPreview());
            subject = gcEntry.getTextPreview();
            // Tech is forced to NONE, which makes canLeave return false and selects the regular
            // group layout; the state is left as it was.
            mTech = GroupChatInfo.GroupChatTech.GC_TECH_NONE;
            mCanReplaceWithEmoticons = false;
            updateParticipants(gcEntry.getParticipants());

        }

        if (subject != null) {
            updateGroupChatSubject(subject);
        }

        // Location entries carry no usable text preview, so their preview is built from the stored
        // label or coordinates.
        if (entry instanceof GroupChatMessageListEntry
                || entry instanceof GroupFileTransferListEntry
                || entry instanceof GroupChatInfoParticipantsEntry) {
            updateGroupChatLastMessage(entry.getTextPreview());
        } else if (entry instanceof GroupLocationListEntry) {
            updateGroupChatLastMessage(getLocationDescription());
        }
    }

    /**
     * Session info has no message times, so the current date only fills timestamps that are still
     * null; this keeps the row sortable without overwriting real history times. The preview text
     * and mType are not touched here.
     */
    public void updateEntry(GroupChatInfo gcInfo) {
        mNumber = gcInfo.getUri();
        mTech = gcInfo.getTech();

        if (mLastMessageServerTimestamp == null)
            mLastMessageServerTimestamp = Utils.getCurrentDate();

        if (mLastMessageTimestamp == null)
            mLastMessageTimestamp = Utils.getCurrentDate();

        mState = gcInfo.getState();

        updateParticipants(gcInfo.getParticipants());

        updateGroupChatSubject(gcInfo.getSubject());
    }

    /**
     * Refreshes only preview-related fields (type, timestamps and text); participants, subject,
     * tech, state and the unread count stay as they were. Emoticon replacement is keyed on
     * GroupChatMessageEntry here.
     */
    public void updateTextEntry(Entry entry) {
        mType = entry.getType();
        mLastMessageServerTimestamp = entry.getHistoryTimestamp();
        mLastMessageTimestamp = entry.getTimestamp();

        if (entry instanceof GroupChatMessageEntry) {
            mCanReplaceWithEmoticons = true;
        } else {
            mCanReplaceWithEmoticons = false;
        }

        if (entry instanceof GroupChatMessageListEntry
                || entry instanceof GroupFileTransferListEntry
                || entry instanceof GroupChatInfoParticipantsEntry) {
            updateGroupChatLastMessage(entry.getTextPreview());
        } else if (entry instanceof GroupLocationListEntry) {
            // The location is stored first because getLocationDescription reads mLocation rather
            // than taking a parameter.
            mLocation = ((GroupLocationListEntry) entry).getData();
            updateGroupChatLastMessage(getLocationDescription());
        }
    }

    /**
     * A saved draft always takes precedence over the incoming preview. With no draft and an empty
     * or null lastMessage, mHasDraft turns false but mLastMessage keeps whatever it held before.
     */
    private void updateGroupChatLastMessage(String lastMessage) {
        EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
        SpannableString draft = getDraftMessage();

        if (draft != null) {
            mLastMessage = draft;
            mHasDraft = true;
        } else {
            mHasDraft = false;
            if (!TextUtils.isEmpty(lastMessage)) {
                if (mCanReplaceWithEmoticons) {
                    mLastMessage = emoticonManager.replaceEmoticonsWithImages(mContext, lastMessage, R.dimen.emoticon_default);
                } else {
                    mLastMessage = new SpannableString(lastMessage);
                }
            }
        }
    }

    private void updateGroupChatSubject(String subject) {
        EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
        // The raw subject is first resolved through ChatManager; emoticons are always replaced in
        // subjects, whatever the entry kind.
        subject = ChatManager.getInstanceInternal().getGroupChatSubject(subject);
        mSubject = emoticonManager.replaceEmoticonsWithImages(mContext, subject, R.dimen.emoticon_default);
    }

    /**
     * True only for MSRP chats that are not closed; an SMS broadcast or a participants-only entry
     * (tech NONE) returns false.
     */
    public boolean canLeave() {
        return (mTech == GroupChatInfo.GroupChatTech.GC_TECH_MSRP)
                && mState != GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parentViewGroup, Activity activity, ChatListFragment fragment, int position) {
        // A recycled view is used as given, and the layout is chosen by tech only when inflating.
        // getViewType returns different types for SMS and other technologies, which keeps a reused
        // layout matching mTech.
        if (view == null) {
            if (mTech == GroupChatInfo.GroupChatTech.GC_TECH_SMS)
                view = inflater.inflate(R.layout.recent_sms_broadcast_list_item, parentViewGroup, false);
            else
                view = inflater.inflate(R.layout.recent_group_chat_list_item, parentViewGroup, false);
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Group chat with subject=" + mSubject + ";tech=" + mTech + "; nParticipants=" + (mParticipants == null ? 0 : mParticipants.size()));

        AvatarImageView avatar = ViewHolder.get(view, R.id.iv_group_picture);
        // The avatar draws a letter grid from a virtual group built out of the participant list.
        AvatarImageView.Builder params = new AvatarImageView.Builder(activity, AvatarImageView.Mode.GRID_LETTERS).addParticipants(ChatUtils.createVirtualGroupChat(mParticipants));
        avatar.applyParams(params);

        switch (mTech) {
            case GC_TECH_SMS:
                TextView tvSmsParticipants = ViewHolder.get(view, R.id.tv_sms_participants);
                tvSmsParticipants.setText(mParticipantsString);
                break;
            default:
                TextView tvSubject = ViewHolder.get(view, R.id.tv_subject);
                if (!TextUtils.isEmpty(mSubject)) {
                    tvSubject.setText(mSubject);
                } else {
                    tvSubject.setText(R.string.recent_start_group_chat);
                }

                TextView tvParticipants = ViewHolder.get(view, R.id.tv_participants);
                // On phones the names string is parsed as HTML so aliased names show in italics;
                // on tablets the participant count is formatted instead, giving for 4 participants
                // the resource text wrapped in parentheses.
                tvParticipants.setText(Html.fromHtml("(" + (!ControlManager.getInstance().isTablet() ? mParticipantsString :
                        mContext.getString(R.string.group_chat_participants_number, mParticipantsCount)) + ")"));
        }


        mTextLastMessage = ViewHolder.get(view, R.id.tv_last_message);
        // Location types overwrite this text again in the switch below.
        mTextLastMessage.setText(mLastMessage);

        // The unread badge is not set for rows in the spam folder.
        if (!fragment.isSpamFolder())
            setUnreadCount(view);

        setDraftMessageNotificationLayout(view, mHasDraft);

        // With a draft, the chat-message icon is used whatever the entry type; in every branch the
        // icon is dropped when the text is empty.
        if (mHasDraft) {
            mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null
                    : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);
        } else {
            switch (mType) {
                case Entry.ENTRY_GROUP_CHAT:
                    mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null
                            : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);
                    break;

                case Entry.ENTRY_GROUP_FT:
                    mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null
                            : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconFileTransfer)), null, null, null);
                    break;

                case Entry.ENTRY_LOCATION:
                case Entry.ENTRY_GROUP_LOCATION:
                    // Location rows ignore mLastMessage and rebuild the text from mLocation,
                    // always with the location icon.
                    mTextLastMessage.setText(getLocationDescription());
                    mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconLocationShare)), null, null, null);
                    break;
                // Clearing the drawable keeps a recycled view from showing a stale icon for other
                // entry types.
                default:
                    mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // The base class finishes the row setup shared by all recent entries on the same view.
        return super.getView(view, inflater, parentViewGroup, activity, fragment, position);
    }

    @Override
    public int getViewType() {
        return (mTech == GroupChatInfo.GroupChatTech.GC_TECH_SMS ? RECENT_ENTRY_TYPE.RECENT_SMS_BROADCAST : RECENT_ENTRY_TYPE.RECENT_GROUP_CHAT).ordinal();
    }

    @Override
    public void onItemAction(FragmentActivity activity, RecentFragment fragment, boolean xms, boolean spamFolder) {
        // While multi-delete is active, a tap does not open the conversation.
        if (!fragment.isDeleteMultipleActive()) {
            fragment.setChatFragment(mNumber, xms);
        }
    }

    /**
     * The iteration order of the set does not matter because the resulting list is sorted next.
     */
    private void updateParticipants(Set<GroupChatParticipant> participants) {
        List<URI> participantsUri = new ArrayList<URI>();
        for (GroupChatParticipant participant : participants) {
            participantsUri.add(participant.getUri());
        }
        updateParticipants(participantsUri);
    }

    /**
     * The list is kept by reference and sorted in place, so the caller's list is reordered.
     */
    private void updateParticipants(List<URI> participants) {
        mParticipants = participants;
        mParticipantsString.setLength(0);
        mParticipantsCount = mParticipants.size();

        if (!mParticipants.isEmpty()) {
            // The comparator is built from the first participant, and the empty check avoids
            // calling get(0) on an empty list.
            Collections.sort(mParticipants, BaseChatParticipantComparator.getComparator(mParticipants.get(0)));
        }

        for (URI uri : mParticipants) {
            // A separator goes before every name but the first, so three participants give "A, B,
            // C".
            if (mParticipantsString.length() > 0) {
                mParticipantsString.append(", ");
            }

            // Only the first name segment is used for display.
            String[] names = ContactUtils.getSegmentedContactName(uri);

            // if there is no name matching the display name, writes the segment name with italic
            if (uri.getAlias() == null || !uri.getAlias().equals(names[0]))
                mParticipantsString.append(names[0]);
            else {
                // Italics are applied when the URI alias equals that first segment; otherwise the
                // name is appended plain.
                mParticipantsString.append("<i>");
                mParticipantsString.append(names[0]);
                mParticipantsString.append("</i>");
            }
        }
    }

    /**
     * Three cases: no location gives an empty string, a label gives the label, and otherwise the
     * coordinates, e.g. latitude 38.7 and longitude -9.1 give "(38.7,-9.1)". That string is
     * returned even when reverse geocoding has been started.
     */
    private String getLocationDescription() {
        String descriptionText;
        if (mLocation == null) {
            descriptionText = "";
        } else if (!TextUtils.isEmpty(mLocation.getLocationLabel())) {
            descriptionText = mLocation.getLocationLabel();
        } else {
            // Reverse geocoding runs only when the Recent module flag coordinates_to_location is
            // enabled.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "coordinates_to_location")) {
                translateCoordinatesToLocation(mLocation);
            }
            descriptionText = "(" + mLocation.getLatitude() + "," + mLocation.getLongitude() + ")";
        }
        return descriptionText;
    }

    private void translateCoordinatesToLocation(Location location) {
        // Only latitude and longitude are copied into a platform Location with an empty provider
        // name.
        android.location.Location newLocation = new android.location.Location("");
        newLocation.setLatitude(location.getLatitude());
        newLocation.setLongitude(location.getLongitude());

        LocationController locationController = new LocationController();
        // A new controller is created for each call, and any geocoding result is routed to the
        // cached last-message view.
        locationController.reverseGeocodingLocation(mContext, newLocation, mTextLastMessage);
    }

}
