/*
 * Renders a group chat notice that a participant joined or left. It reuses the chat separator
 * layout: the separator text is hidden and the participant wrapper is shown in its place. The
 * first wrapped entry is read as a ParticipantsEntry. Its integer state selects a notification
 * string, and the peer's contact name is inserted in bold and rendered from HTML. The entry's full
 * timestamp is shown under the notice.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ParticipantsEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Class describing a group chat participant joined/left entry in the {@link android.widget.ListView}
 */
public class MessageEntryParticipant extends MessageEntry {
    /**
     * The chat fragment formats the notification string, and the activity is the context for the
     * timestamp format.
     */
    private BaseChatFragment mChatFragment;
    private Activity mActivity;

    /**
     * Instantiates a new Message entry participant.
     */
    public MessageEntryParticipant(Activity activity, BaseChatFragment chatFragment, Entry message) {
        super(message);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    /**
     * Instantiates a new Message entry participant.
     */
    public MessageEntryParticipant(Activity activity, BaseChatFragment chatFragment, List<Entry> messages) {
        super(messages);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    /**
     * returns the {@link ParticipantsEntry}
     *
     * @return a {@link ParticipantsEntry}
     */
    public ParticipantsEntry getParticipantEntry() {
        // Only the first wrapped entry is used. It must be a ParticipantsEntry, or the cast throws
        // ClassCastException.
        Entry chatMessage = mMessages.get(0);
        ParticipantsEntry participant = (ParticipantsEntry) chatMessage;
        return participant;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        Entry chatMessage = mMessages.get(0);
        ParticipantsEntry participant = (ParticipantsEntry) chatMessage;

        ParticipantHolder holder;

        if (convertView == null) {
            // The separator layout is inflated only when no view is offered for reuse. Its four
            // views are cached in the tag for later binds.
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);

            holder = new ParticipantHolder();

            holder.isTypingText = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);
            holder.participantWrapper = (LinearLayout) convertView.findViewById(R.id.ll_chat_participant_wrapper);
            holder.participantMessage = (FontTextView) convertView.findViewById(R.id.tv_participant_message);
            holder.participantTimestamp = (FontTextView) convertView.findViewById(R.id.tv_participant_timestamp);
            convertView.setTag(holder);

        } else {
            holder = (ParticipantHolder) convertView.getTag();
        }

        // The shared layout's separator text is hidden on every bind, and the participant wrapper
        // is made visible.
        holder.isTypingText.setVisibility(View.GONE);

        holder.participantWrapper.setVisibility(View.VISIBLE);
        int state = participant.getState();
        // The state is an int compared with enum ordinals. The invited state picks the joined
        // string and the left state picks the left string.
        int resId = -1;

        if (state == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED.ordinal()) {
            // Joined the chat participant
            resId = R.string.group_chat_notification_joined;
        } else if (state == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT.ordinal()) {
            // Left the chat participant
            resId = R.string.group_chat_notification_left;
        }
        // The contact name is wrapped in bold tags, which Html.fromHtml renders, for example
        // "<b>Name</b>".
        final String nickName = "<b>" + ContactUtils.getContactName(participant.getPeer()) + "</b>";
        // The bold name is substituted as the format argument of the chosen string.
        String finalString = mChatFragment.getString(resId, nickName);
        holder.participantMessage.setText(Html.fromHtml(finalString));

        // The participant entry's timestamp is shown in full format, formatted with the activity.
        holder.participantTimestamp.setText(Utils.getFullFormatedTime(mActivity, participant.getTimestamp()));

        convertView.setVisibility(View.VISIBLE);
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    @Override
    public boolean isMessage() {
        // Marks this notice as not being a chat message.
        return false;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_PARTICIPANT.ordinal();
    }

    private class ParticipantHolder {
        FontTextView isTypingText;
        LinearLayout participantWrapper;
        FontTextView participantMessage;
        FontTextView participantTimestamp;
    }
}
