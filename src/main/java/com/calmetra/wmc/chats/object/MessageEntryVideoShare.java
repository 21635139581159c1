/*
 * Renders a chat row for a video share history item, using a left-hand layout for incoming shares
 * and a right-hand layout for outgoing ones. getView reads only the first entry of mMessages and
 * casts it to VideoShareEntry. It then either inflates a fresh row or reuses a recycled one
 * through its tag holder. setVideoShareViewComponents fills in the direction icon and label, the
 * video icon, the duration and the time. Selection and long-click behaviour come from the
 * MessageEntry helpers longClickListener, clickListener and setSelected, which receive the
 * fragment handed to the constructor.
 */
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

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.VideoShareEntry;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class MessageEntryVideoShare extends MessageEntry {

    /**
     * Caches the row's child views so recycled rows skip findViewById; incoming records which of
     * the two layouts the row was inflated from.
     */
    private class VideoShareViewHolder {
        TextView contentShareTypeString;
        TextView videoShareDuration;
        TextView videoShareTimestamp;
        ImageView contentShareType;
        ImageView contentShareIcon;
        LinearLayout messageWrapper;
        CheckBox checkMessage;
        boolean incoming;
    }

    /**
     * Set by every constructor: the activity resolves theme attributes and strings, and the
     * fragment receives dialog, long-click and selection calls.
     */
    private Activity mActivity;
    private BaseChatFragment mChatFragment;

    /**
     * getView reads mMessages.get(0), so the list the superclass holds must contain an entry
     * before this row is drawn.
     */
    public MessageEntryVideoShare(Activity activity, BaseChatFragment chatFragment) {
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    public MessageEntryVideoShare(Activity activity, BaseChatFragment chatFragment,
            Entry message) {
        super(message);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    public MessageEntryVideoShare(Activity activity, BaseChatFragment chatFragment,
            List<Entry> messages) {
        super(messages);
        mActivity = activity;
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent, LayoutInflater inflater,
            ChatAdapter adapter) {
        // Only the first entry is shown, and the cast requires it to be a VideoShareEntry; any
        // other type throws ClassCastException.
        final Entry enty = mMessages.get(0);
        final VideoShareViewHolder holder;
        final VideoShare media = ((VideoShareEntry) enty).getData();

        // A recycled row is reused only if it carries a VideoShareViewHolder for the same
        // direction. For example, an outgoing row offered for an incoming share fails the last
        // test, so a left-hand layout is inflated instead.
        if (rowView == null || rowView.getTag() == null
                || !(rowView.getTag() instanceof VideoShareViewHolder)
                || media.getIncoming() != ((VideoShareViewHolder) rowView.getTag()).incoming) {
            if (media.getIncoming()) {
                rowView = inflater.inflate(R.layout.chat_entry_call_left,
                        parent, false);
            } else {
                rowView = inflater.inflate(R.layout.chat_entry_call_right,
                        parent, false);
            }

            holder = new VideoShareViewHolder();
            holder.videoShareTimestamp = (TextView) rowView.findViewById(R.id.tv_call_timestamp);
            holder.contentShareTypeString = (TextView) rowView.findViewById(R.id.tv_call_type);
            holder.videoShareDuration = (TextView) rowView.findViewById(R.id.tv_call_info);
            holder.contentShareType = (ImageView) rowView.findViewById(R.id.iv_call_type);
            holder.contentShareIcon = (ImageView) rowView.findViewById(R.id.iv_call_icon);
            holder.messageWrapper = (LinearLayout) rowView.findViewById(R.id.ll_message_wrapper);
            holder.checkMessage = (CheckBox) rowView.findViewById(R.id.cb_check_message);
            holder.incoming = media.getIncoming();
            rowView.setTag(holder);

            // Set up long click listeners
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatFragment.showBackgroundSelectionDialog();
                    return true;
                }
            });

        } else {
            holder = (VideoShareViewHolder) rowView.getTag();
        }

        setVideoShareViewComponents(holder, media, position);

        // These listeners are set again on every call because a recycled row may now stand for a
        // different position.
        holder.messageWrapper.setOnLongClickListener(longClickListener(mChatFragment,
                position, rowView));

        // Set up selection click listeners

        holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));
        setSelected(mChatFragment, rowView, position, adapter);
        rowView.setSoundEffectsEnabled(false);
        return rowView;

    }

    /**
     * The direction comes from holder.incoming, which getView keeps equal to media.getIncoming().
     * Each drawable is found through a theme attribute, so the icons follow the current theme; one
     * TypedValue is reused for both lookups and overwritten by the second resolveAttribute.
     */
    private void setVideoShareViewComponents(VideoShareViewHolder holder, VideoShare media,
            int count) {

        TypedValue tv = new TypedValue();
        if (holder.incoming) {
            mActivity.getTheme().resolveAttribute(R.attr.iconCallIncoming, tv, true);
            holder.contentShareType.setImageDrawable(mActivity.getResources().getDrawable(
                    tv.resourceId));
            holder.contentShareTypeString.setText(mActivity
                    .getString(R.string.content_share_incoming_video_share));
        }
        else {
            mActivity.getTheme().resolveAttribute(R.attr.iconCallOutgoing, tv, true);
            holder.contentShareType.setImageDrawable(mActivity.getResources().getDrawable(
                    tv.resourceId));
            holder.contentShareTypeString.setText(mActivity
                    .getString(R.string.content_share_outgoing_video_share));
        }

        // Set the correct icons in UI
        mActivity.getTheme().resolveAttribute(R.attr.iconCallMessageEntryVideo, tv, true);

        holder.contentShareIcon.setImageDrawable(mActivity.getResources().getDrawable(
                tv.resourceId));

        // Duration and history timestamp are formatted by the Utils helpers, and the time uses the
        // application context rather than the activity.
        holder.videoShareDuration.setText(Utils.durationToString(media.getDuration()));
        holder.videoShareTimestamp.setText(Utils.getSimpleFormatedTime(WmcApplication.getContext(),
                media.getHistoryTimestamp()));
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing rows report different view types, matching their different
        // layouts.
        return getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VIDEO_SHARE_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VIDEO_SHARE_OUTGOING.ordinal();
    }
}
