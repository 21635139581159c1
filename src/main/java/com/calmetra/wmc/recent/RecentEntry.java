package com.calmetra.wmc.recent;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.database.dao.DraftsDatabaseAdapter;
import com.calmetra.wmc.database.entities.Draft;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ViewHolder;

import java.util.Date;

import pt.vodafone.ephoneonenet.R;

/**
 * A row of the recent list (conversations and calls), built from a history entry. The newest
 * conversation sorts first.
 */
public abstract class RecentEntry implements Comparable<RecentEntry> {

    /**
     * The view types of the rows; the ordinal is the adapter's view type.
     */
    public enum RECENT_ENTRY_TYPE {
        RECENT_CHAT,
        RECENT_GROUP_CHAT,
        RECENT_SMS_BROADCAST,
        RECENT_CALL,
        RECENT_IMAGE_SHARE,
        RECENT_VIDEO_SHARE,
        RECENT_LOAD_MORE,
        RECENT_UNKNOWN
    }

    protected Context mContext;
    protected URI mNumber;
    protected Date mLastMessageTimestamp;
    protected Date mLastMessageServerTimestamp;
    protected long mUnreadMessagesCount;

    public RecentEntry(Context context) {
        mContext = context;
    }

    public URI getPeer() {
        return mNumber;
    }

    public abstract void updateEntry(Entry entry, boolean updateUnreadCount);

    public abstract int getViewType();

    /**
     * Binds what every row shows: the time of the last message, and in the recent list's delete
     * mode the box that hands the row's conversation, on the page shown, to the recent fragment.
     */
    public View getView(View view, LayoutInflater inflater, ViewGroup parentViewGroup, Activity activity,
                        final ChatListFragment fragment, int position) {
        TextView time = ViewHolder.get(view, R.id.tv_last_message_time);
        if (time != null && mLastMessageTimestamp != null) {
            time.setText(DateUtils.formatSameDayTime(mLastMessageTimestamp.getTime(), System.currentTimeMillis(),
                    java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
        }
        CheckBox delete = ViewHolder.get(view, R.id.cb_delete);
        if (delete != null) {
            final RecentFragment recent = fragment == null ? null : fragment.getRecentFragment();
            boolean active = recent != null && recent.isDeleteMultipleActive();
            delete.setVisibility(active ? View.VISIBLE : View.GONE);
            if (active) {
                delete.setChecked(fragment.isUriSelected(mNumber, fragment.getCurrentPageFragment().getFilter()));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recent.toggleElements(mNumber, fragment.getCurrentPageFragment().getFilter());
                    }
                });
            }
        }
        return view;
    }

    /**
     * An entry newer than (or as new as) the one shown replaces it.
     */
    public boolean shouldUpdateRecentEntry(Entry entry) {
        return mLastMessageServerTimestamp == null || entry.getHistoryTimestamp() == null
                || !entry.getHistoryTimestamp().before(mLastMessageServerTimestamp);
    }

    /**
     * Opens the conversation with this row's peer (from the spam folder, which has no recent
     * fragment, as a spam chat).
     */
    public void onItemAction(FragmentActivity activity, RecentFragment fragment, boolean xms, boolean spamFolder) {
        if (spamFolder) {
            activity.startActivity(IntentCreator.Blacklist.openSpamChat(activity, mNumber));
        } else if (!fragment.isDeleteMultipleActive()) {
            fragment.setChatFragment(mNumber, xms);
        }
    }

    public void setUnreadRecentCount(long count) {
        mUnreadMessagesCount = count;
    }

    public long getUnreadCount() {
        return mUnreadMessagesCount;
    }

    public Date getLastMessageServerTimestamp() {
        return mLastMessageServerTimestamp;
    }

    @Override
    public int compareTo(RecentEntry another) {
        Date mine = getLastMessageServerTimestamp();
        Date other = another.getLastMessageServerTimestamp();
        if (mine == null || other == null) {
            return mine == other ? 0 : (mine == null ? 1 : -1);
        }
        return other.compareTo(mine);
    }

    /**
     * The draft kept for this peer, as the text to show in place of the last message, or null.
     */
    protected SpannableString getDraftMessage() {
        if (mContext == null || mNumber == null) {
            return null;
        }
        Draft draft = (Draft) DraftsDatabaseAdapter.getInstance(mContext).read(mNumber.getUsername());
        if (draft == null) {
            return null;
        }
        return new SpannableString(draft.getmMessage() == null ? "" : draft.getmMessage());
    }

    /**
     * Shows the peer's avatar and name.
     */
    protected void setContactDetails(View view, Activity activity) {
        AvatarImageView avatar = ViewHolder.get(view, R.id.iv_contact_picture);
        if (avatar != null) {
            avatar.applyParams(new AvatarImageView.Builder(activity, AvatarImageView.Mode.NORMAL_LETTERS).addParticipant(mNumber));
        }
        TextView name = ViewHolder.get(view, R.id.tv_contact_name);
        if (name != null) {
            name.setText(mNumber == null ? "" : ContactUtils.getContactName(mNumber));
        }
    }

    /**
     * Shows the unread count, or hides it when there is none.
     */
    protected void setUnreadCount(View view) {
        TextView unread = ViewHolder.get(view, R.id.tv_unread_count);
        if (unread != null) {
            unread.setText(String.valueOf(mUnreadMessagesCount));
            unread.setVisibility(mUnreadMessagesCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the "draft" mark when the last message shown is a draft.
     */
    protected void setDraftMessageNotificationLayout(View view, boolean hasDraft) {
        View draft = ViewHolder.get(view, R.id.tv_draft);
        if (draft != null) {
            draft.setVisibility(hasDraft ? View.VISIBLE : View.GONE);
        }
    }
}
