/*
 * Builds a recent-list row for an image share. updateEntry casts the entry to FileTransferEntry
 * and caches the peer, timestamps, unread count, a fixed incoming or outgoing text and any draft.
 * getView shows the draft with a chat icon when one exists, and otherwise the direction text with
 * an incoming or outgoing call icon.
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
import com.dortatra.wcl.FileTransferEntry;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.utils.ViewHolder;

import pt.vodafone.ephoneonenet.R;

/**
 * Recent entry representing a content share image.
 */
public class RecentEntryImageShare extends RecentEntry {

    private FileTransferEntry mImageShareEntry;
    private String mLastTimeText;
    /**
     * Draft captured at update time; getView does not re-read it, so draft changes appear only
     * after the next update.
     */
    private SpannableString mDraft;

    public RecentEntryImageShare(Context context, Entry entry) {
        super(context);
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // The entry must be a FileTransferEntry; the cast throws ClassCastException for any other
        // kind.
        mImageShareEntry = (FileTransferEntry) entry;
        mNumber = entry.getPeer();
        mLastMessageTimestamp = entry.getTimestamp();
        mLastMessageServerTimestamp = entry.getHistoryTimestamp();
        // Callers pass false to refresh the row while keeping the unread count already tracked.
        if (updateUnreadCount) {
            mUnreadMessagesCount = entry.getUnreadCount();
        }
        // Holds a fixed text for the share direction, not a time value.
        if (mImageShareEntry.isIncoming()) {
            mLastTimeText = mContext.getResources().getString(R.string.content_share_incoming_image_share);
        } else {
            mLastTimeText = mContext.getResources().getString(R.string.content_share_outgoing_image_share);
        }
        mDraft = getDraftMessage();
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parentViewGroup, Activity activity, ChatListFragment fragment, int position) {
        if (view == null)
            view = inflater.inflate(R.layout.recent_content_share_list_item, parentViewGroup, false);

        setContactDetails(view, activity);

        TextView lastTime = ViewHolder.get(view, R.id.tv_last_message);
        // A pending draft replaces the direction text and its icon.
        if (mDraft != null) {
            lastTime.setText(mDraft);
            lastTime.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);
        } else {
            lastTime.setText(mLastTimeText);
            lastTime.setCompoundDrawablesWithIntrinsicBounds(callStateToDrawable(), null, null, null);
        }

        // The unread badge is not set for rows in the spam folder.
        if (!fragment.isSpamFolder())
            setUnreadCount(view);

        // The draft notification layout is shown exactly when a draft was captured.
        setDraftMessageNotificationLayout(view, mDraft == null ? false : true);

        return super.getView(view, inflater, parentViewGroup, activity, fragment, position);
    }

    @Override
    public int getViewType() {
        return RECENT_ENTRY_TYPE.RECENT_IMAGE_SHARE.ordinal();
    }

    /**
     * Resolves the incoming or outgoing call icon through a theme attribute, so the drawable
     * follows the active theme.
     */
    private Drawable callStateToDrawable() {
        if (mImageShareEntry.isIncoming()) {
            return mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallIncoming));
        } else {
            return mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallOutgoing));
        }
    }
}
