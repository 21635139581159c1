package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A call with the peer shown among the chat messages.
 */
public class MessageEntryCall extends MessageEntry {

    private class CallViewHolder {
        TextView callTypeString;
        TextView callInfo;
        TextView callTimestamp;
        ImageView callType;
        ImageView callIcon;
        LinearLayout messageWrapper;
        CheckBox checkMessage;
        boolean incoming;
    }

    private Activity mActivity;
    private BaseChatFragment mChatFragment;

    public MessageEntryCall(Activity activity, BaseChatFragment chatFragment, Entry message) {
        super(message);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    public MessageEntryCall(Activity activity, BaseChatFragment chatFragment, List<Entry> messages) {
        super(messages);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        CallEntry entry = (CallEntry) mMessages.get(0);
        Call call = entry.getData();
        CallViewHolder holder;

        if (rowView == null || !(rowView.getTag() instanceof CallViewHolder)
                || entry.isIncoming() != ((CallViewHolder) rowView.getTag()).incoming) {
            rowView = inflater.inflate(entry.isIncoming() ? R.layout.chat_entry_call_left : R.layout.chat_entry_call_right,
                    parent, false);
            holder = new CallViewHolder();
            holder.callTimestamp = (TextView) rowView.findViewById(R.id.tv_call_timestamp);
            holder.callTypeString = (TextView) rowView.findViewById(R.id.tv_call_type);
            holder.callInfo = (TextView) rowView.findViewById(R.id.tv_call_info);
            holder.callType = (ImageView) rowView.findViewById(R.id.iv_call_type);
            holder.callIcon = (ImageView) rowView.findViewById(R.id.iv_call_icon);
            holder.messageWrapper = (LinearLayout) rowView.findViewById(R.id.ll_message_wrapper);
            holder.checkMessage = (CheckBox) rowView.findViewById(R.id.cb_check_message);
            holder.incoming = entry.isIncoming();
            rowView.setTag(holder);
        } else {
            holder = (CallViewHolder) rowView.getTag();
        }
        holder.messageWrapper.setOnLongClickListener(longClickListener(mChatFragment, position, rowView));

        TypedValue tv = new TypedValue();
        int typeText;
        int typeIcon;
        if (entry.isMissed()) {
            typeText = call.getHasVideo() ? R.string.call_missed_call_video : R.string.call_missed_call_voice;
            typeIcon = R.attr.iconCallMissedMessage;
        } else if (entry.isIncoming()) {
            typeText = call.getHasVideo() ? R.string.call_incoming_call_video : R.string.call_incoming_call_voice;
            typeIcon = R.attr.iconCallIncoming;
        } else {
            typeText = call.getHasVideo() ? R.string.call_outgoing_call_video : R.string.call_outgoing_call_voice;
            typeIcon = R.attr.iconCallOutgoing;
        }
        holder.callTypeString.setText(mActivity.getString(typeText));
        mActivity.getTheme().resolveAttribute(typeIcon, tv, true);
        holder.callType.setImageResource(tv.resourceId);
        if (call.getHasVideo()) {
            mActivity.getTheme().resolveAttribute(R.attr.iconCallMessageEntryVideo, tv, true);
            holder.callIcon.setImageResource(tv.resourceId);
            holder.callIcon.setVisibility(View.VISIBLE);
        } else {
            holder.callIcon.setVisibility(View.GONE);
        }
        holder.callInfo.setText(entry.isMissed() ? "" : Utils.durationToString(call.getDuration()));
        holder.callTimestamp.setText(Utils.getSimpleFormatedTime(WmcApplication.getContext(), entry.getHistoryTimestamp()));

        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));
        setSelected(mChatFragment, rowView, position, adapter);
        rowView.setSoundEffectsEnabled(false);
        return rowView;
    }

    @Override
    public int getViewType() {
        return getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CALL_OUTGOING.ordinal();
    }
}
