/*
 * Shows one video-share entry in the recent-conversations list. The constructor and updateEntry
 * copy the peer, timestamps, optional unread count and direction label from the entry and cache
 * the draft; getView then fills a recycled or new row from those cached fields, preferring the
 * draft over the direction label, before handing the row to RecentEntry.getView. getViewType
 * reports a distinct type for this entry kind.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.VideoShareEntry;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.utils.ViewHolder;

import pt.vodafone.ephoneonenet.R;

public class RecentEntryVideoShare extends RecentEntry {

    /**
     * Held so callStateToDrawable can pick the icon by direction; replaced on every updateEntry.
     */
    private VideoShareEntry mVideoShareEntry;
    private String mLastTimeText;
    /**
     * Draft text for this peer or null; when non-null the row shows it instead of the direction
     * label.
     */
    private SpannableString mDraft;

    public RecentEntryVideoShare(Context context, Entry entry) {
        super(context);
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // The cast throws ClassCastException for any other Entry subtype, so only video-share
        // entries may be passed.
        mVideoShareEntry = (VideoShareEntry) entry;
        mNumber = entry.getPeer();
        mLastMessageTimestamp = entry.getTimestamp();
        mLastMessageServerTimestamp = entry.getHistoryTimestamp();
        // With false the unread count already held is left unchanged.
        if (updateUnreadCount) {
            mUnreadMessagesCount = entry.getUnreadCount();
        }
        if (mVideoShareEntry.isIncoming()) {
            mLastTimeText = mContext.getResources().getString(R.string.content_share_incoming_video_share);
        } else {
            mLastTimeText = mContext.getResources().getString(
                    R.string.content_share_outgoing_video_share);
        }
        // Re-read on each update so a draft saved or cleared since the last one shows up.
        mDraft = getDraftMessage();
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup,
            Activity activity, ChatListFragment chatListFragment, int position) {
        // reuse views if needed
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_content_share_list_item,
                                           parentViewGroup,
                                           false);
        }

        setContactDetails(convertView, activity);
        TextView lastTime = (TextView) ViewHolder.get(convertView, R.id.tv_last_message);
        // Draft mode shows the draft with the chat-message icon; otherwise the row shows the
        // direction label with the incoming or outgoing call icon.
        if (mDraft != null) {
            lastTime.setText(mDraft);
            lastTime.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources()
                                                                     .getDrawable(AbstractFragActivity.getAttributeId(
                                                                             R.attr.iconChatMessage)),
                                                             null,
                                                             null,
                                                             null);
        } else {
            lastTime.setText(mLastTimeText);
            lastTime.setCompoundDrawablesWithIntrinsicBounds(callStateToDrawable(), null, null, null);
        }

        // Spam-folder rows skip the unread badge update.
        if(!chatListFragment.isSpamFolder()){
            setUnreadCount(convertView);
        }
        // Runs in both cases so a recycled row's draft indicator is turned on or off to match this
        // entry.
        setDraftMessageNotificationLayout(convertView, mDraft != null);
        return super.getView(convertView,
                             inflater,
                             parentViewGroup,
                             activity,
                             chatListFragment,
                             position);
    }

    @Override
    public int getViewType() {
        return RECENT_ENTRY_TYPE.RECENT_VIDEO_SHARE.ordinal();
    }

    /**
     * Get the correct call icon according the call state: incoming or outgoing.
     */
    private Drawable callStateToDrawable() {
        return mVideoShareEntry.isIncoming() ? mContext.getResources()
                                                       .getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallIncoming))
                                             : mContext.getResources()
                                                       .getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallOutgoing));
    }


}
