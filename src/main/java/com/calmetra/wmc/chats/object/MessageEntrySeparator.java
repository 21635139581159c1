/*
 * Renders a divider row between chat messages that shows a ready-made timestamp string. The
 * matching Date is stored only for callers through getDateTimestamp; getView does not use it. Each
 * bind inflates or reuses the separator layout and rewrites the text.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontTextView;

import java.util.Date;

import pt.vodafone.ephoneonenet.R;

/**
 * Class describing a time separator between messages in the {@link android.widget.ListView}
 */
public class MessageEntrySeparator extends MessageEntry {
    private String mTimestamp;
    private Date mDateTimestamp;

    /**
     * Creates a separator with the given display text and date
     */
    public MessageEntrySeparator(String today, Date date) {
        // Both values are stored as given, and no formatting happens here.
        super();
        mTimestamp = today;
        mDateTimestamp = date;
    }

    /**
     * Returns the timestamp for this separator
     *
     * @return Separator's timestamp
     */
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the datetime timestamp for this separator
     *
     * @return Separator's datetime timestamp
     */
    public Date getDateTimestamp() {
        return mDateTimestamp;
    }

    @Override
    public boolean isMessage() {
        // Marks this divider as not being a chat message.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        SeparatorHolder holder;

        // The layout is inflated only when no view is offered for reuse. Its container and text
        // view are cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);

            holder = new SeparatorHolder();

            holder.messageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_chat_separator_container);
            holder.messageSeparator = (FontTextView) convertView.findViewById(R.id.tv_chat_separator);

            convertView.setTag(holder);

        } else {
            holder = (SeparatorHolder) convertView.getTag();
        }

        // A trailing space is appended to the text, so "Today" is shown as "Today ".
        holder.messageSeparator.setText(mTimestamp + " ");

        // The container is made visible on every bind, whatever visibility a recycled row had.
        holder.messageContainer.setVisibility(View.VISIBLE);
        convertView.setSoundEffectsEnabled(false);
        return convertView;
    }

    @Override
    public int getViewType() {
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal();
    }

    private class SeparatorHolder {
        FontTextView messageSeparator;
        RelativeLayout messageContainer;

    }
}
