/*
 * Renders the single chat-list row that says someone is typing. The constructor seeds a default
 * typing text from string resources. Callers then set the participants text, the generic text and
 * the visibility. getView copies those three values into a new or recycled row each time the list
 * draws it, so changes show on the next bind.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

import pt.vodafone.ephoneonenet.R;

/**
 * Class describing a chat is typing message entry in the {@link android.widget.ListView}
 */
public class MessageEntryIsTyping extends MessageEntry {

    /**
     * Text for the generic typing line. It starts as the localized default and is replaced by
     * setIsTypingMessage.
     */
    private String mIsTyping;
    private String mParticipantsMessage;
    /**
     * Defaults to false, so the row is drawn invisible until setVisible(true) is called.
     */
    private boolean mIsVisible;

    public MessageEntryIsTyping() {
        super();
        mIsTyping = WmcApplication.getContext().getString(R.string.chat_is_typing);
    }

    /**
     * Sets the visibility of the is typing message
     *
     * @param values Values to set
     */
    public void setVisible(boolean values) {
        mIsVisible = values;
    }

    /**
     * Sets the is typing message to show
     *
     * @param participantsMessage Participant's message
     * @param message             Generic message
     */
    public void setIsTypingMessage(String participantsMessage, String message) {
        // Both texts are replaced together; neither is shown until getView runs again for this
        // row.
        mParticipantsMessage = participantsMessage;
        mIsTyping = message;
    }

    @Override
    public boolean isMessage() {
        // Marks this row as not being a chat message.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {

        IsTypingHolder holder;

        // A layout is inflated only when no view is offered for reuse. Its two text views are
        // cached in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_is_typing, parent, false);

            holder = new IsTypingHolder();

            holder.isTypingParticipants = (FontTextView) convertView.findViewById(R.id.tv_chat_is_typing_participants);
            holder.isTypingText = (FontTextView) convertView.findViewById(R.id.tv_chat_is_typing_text);

            convertView.setTag(holder);

        } else {
            holder = (IsTypingHolder) convertView.getTag();
        }

        holder.isTypingParticipants.setText(mParticipantsMessage);
        holder.isTypingText.setText(mIsTyping);
        // INVISIBLE rather than GONE keeps the row's space in the list while the text is hidden.
        convertView.setVisibility(mIsVisible ? View.VISIBLE : View.INVISIBLE);
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_IS_TYPING.ordinal();
    }

    private class IsTypingHolder {
        FontTextView isTypingParticipants;
        FontTextView isTypingText;
    }
}
