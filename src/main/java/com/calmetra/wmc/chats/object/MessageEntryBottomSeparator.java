/*
 * Supplies a blank row that ends the chat list, reusing the recycled view when one is given and
 * otherwise inflating the empty layout.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.chats.ui.ChatAdapter;

import pt.vodafone.ephoneonenet.R;

/**
 * Invisible message entry used as a bottom separator.
 */
public class MessageEntryBottomSeparator extends MessageEntry {

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.empty_layout, parent, false);
        }
        // Click sounds are turned off so a tap on this blank row stays silent.
        convertView.setSoundEffectsEnabled(false);

        return convertView;
    }

    @Override
    public int getViewType() {
        // The separator ordinal keeps recycled views of this row apart from message rows.
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal();
    }
}
