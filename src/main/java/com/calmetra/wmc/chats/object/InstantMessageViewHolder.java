package com.calmetra.wmc.chats.object;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of a text message balloon, kept as the row's tag.
 */
public class InstantMessageViewHolder {
    TextView time;
    LinearLayout messageWrapper;
    CheckBox checkMessage;
    boolean incoming;
}
