package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A balloon of text messages in a one-to-one chat (IM or SMS).
 */
public class MessageEntryChatSingle extends MessageEntryChat {

    public MessageEntryChatSingle(Activity activity, BaseChatFragment fragment, Entry message) {
        super(activity, fragment, message);
    }

    public MessageEntryChatSingle(Activity activity, BaseChatFragment fragment, List<Entry> messages) {
        super(activity, fragment, messages);
    }

    @Override
    public View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater vi, ChatAdapter adapter) {
        ChatMessage instantMessage = ((ChatMessageEntry) mMessages.get(0)).getData();

        InstantMessageViewHolder holder;
        if (convertView == null
                || !(convertView.getTag() instanceof InstantMessageViewHolder)
                || instantMessage.getIncoming() != ((InstantMessageViewHolder) convertView.getTag()).incoming) {
            convertView = vi.inflate(instantMessage.getIncoming() ? R.layout.chat_balloon_left_message
                    : R.layout.chat_balloon_right_message, parent, false);
            holder = new InstantMessageViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.messageWrapper = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
            holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
            holder.incoming = instantMessage.getIncoming();
            convertView.setTag(holder);
        } else {
            holder = (InstantMessageViewHolder) convertView.getTag();
        }

        if (instantMessage.getIncoming()) {
            setIncomingInstantMessageViewComponents(convertView, holder, vi, new InstantMessageWrapper(instantMessage), position, null);
        } else {
            setOutgoingInstantMessageViewComponents(convertView, holder, vi, new InstantMessageWrapper(instantMessage), position);
        }

        holder.checkMessage.setOnClickListener(clickListener(mFragment, position));
        setSelected(mFragment, convertView, position, adapter);
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    @Override
    public int getViewType() {
        return getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING.ordinal();
    }
}
