package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A balloon of text messages (one, or several stacked) in a chat.
 */
public abstract class MessageEntryChat extends MessageEntry {

    protected Activity mActivity;
    protected BaseChatFragment mFragment;

    public MessageEntryChat(Activity activity, BaseChatFragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    public MessageEntryChat(Activity activity, BaseChatFragment fragment, List<Entry> messages) {
        super(messages);
        mActivity = activity;
        mFragment = fragment;
    }

    public MessageEntryChat(Activity activity, BaseChatFragment fragment, Entry message) {
        super(message);
        mActivity = activity;
        mFragment = fragment;
    }

    /**
     * Builds the balloon view.
     */
    public abstract View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater vi, ChatAdapter adapter);

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        return getChatView(position, convertView, parent, inflater, chatAdapter);
    }

    /**
     * Fills an incoming balloon: the sender (in a group), the texts and the time.
     */
    protected void setIncomingInstantMessageViewComponents(View convertView, InstantMessageViewHolder holder, LayoutInflater vi,
                                                           InstantMessageWrapper instantMessage, int position, URI contact) {
        TextView name = (TextView) convertView.findViewById(R.id.tv_gc_contact_name);
        if (name != null && contact != null) {
            name.setText(mFragment.getUsername(contact));
        }
        AvatarImageView avatar = (AvatarImageView) convertView.findViewById(R.id.iv_contact_avatar);
        if (avatar != null && contact != null) {
            avatar.applyParams(new AvatarImageView.Builder(mActivity, AvatarImageView.Mode.NORMAL_LETTERS).addParticipant(contact));
        }
        setMessages(convertView, holder, position);
        holder.time.setText(getIncomingMessageStatus(instantMessage));
    }

    /**
     * Fills an outgoing balloon: the texts, the time and the delivery state of the newest message.
     */
    protected void setOutgoingInstantMessageViewComponents(View convertView, InstantMessageViewHolder holder, LayoutInflater vi,
                                                           InstantMessageWrapper instantMessage, int position) {
        setMessages(convertView, holder, position);
        holder.time.setText(Utils.getSimpleFormatedTime(mActivity, instantMessage.getTimestamp()));
        setMessageStatus(holder.time, instantMessage.getState(),
                instantMessage.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS);
    }

    /**
     * The time shown under an incoming balloon.
     */
    protected String getIncomingMessageStatus(InstantMessageWrapper instantMessage) {
        return "" + Utils.getSimpleFormatedTime(mActivity, instantMessage.getTimestamp());
    }

    /**
     * One text per stacked message, the oldest on top; a long click on one offers its options.
     */
    private void setMessages(View convertView, InstantMessageViewHolder holder, int position) {
        holder.messageWrapper.removeAllViews();
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Entry entry = mMessages.get(i);
            InstantMessageWrapper message = entry instanceof GroupChatMessageEntry
                    ? new InstantMessageWrapper(((GroupChatMessageEntry) entry).getData())
                    : new InstantMessageWrapper(((ChatMessageEntry) entry).getData());
            TextView text = new TextView(mActivity);
            text.setText(EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(mActivity,
                    message.getText(), R.dimen.emoticon_chat_balloon));
            text.setOnLongClickListener(longClickListener(mFragment, position, i, convertView));
            text.setOnClickListener(clickListener(mFragment, position));
            holder.messageWrapper.addView(text);
        }
    }
}
