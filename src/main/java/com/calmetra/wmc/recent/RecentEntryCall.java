package com.calmetra.wmc.recent;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import pt.vodafone.ephoneonenet.R;

/**
 * 
 * Internal representation of a call 
 * 
 */
public class RecentEntryCall extends RecentEntry {

	private String mLastTimeText;
	private CallEntry mCallEntry;
	/**
	 * Null means no draft. When set, the draft replaces the call text in the row.
	 */
	private SpannableString mDraft;
	
	/**
	 * The constructor always loads the unread count from the entry.
	 */
	public RecentEntryCall(Context context, Entry entry) {
		super(context);
		updateEntry(entry, true);
	}
	
	@Override
	public void updateEntry(Entry entry, boolean updateUnreadCount) {
		// The entry must be a CallEntry, or this cast throws ClassCastException.
		this.mCallEntry = (CallEntry) entry;
		this.mNumber = entry.getPeer();
		this.mLastMessageTimestamp = entry.getTimestamp();
		this.mLastMessageServerTimestamp = entry.getHistoryTimestamp();

		// Only refresh the unread count when requested
		if (updateUnreadCount) {
			this.mUnreadMessagesCount = entry.getUnreadCount();
		}
		
		// Computed for every call but only used in the non-missed fallback texts.
		String callDuration = Utils.durationToString(mCallEntry.getData().getDuration());
		
		// Missed call
		if (isMissed()) {
			// Video Call
			if (hasVideo()) {
				// Prefer the full text when it is defined
				if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_missed_call_video_full))) {
					mLastTimeText = mContext.getResources().getString(R.string.call_missed_call_video_full);
				} else {
					// Missed calls never show a duration. The fallback is label, a space, then the
					// capability summary.
					mLastTimeText = mContext.getResources().getString(R.string.call_missed_call_video) + " " + CapabilityService.IP_VIDEO_CALL.getSummaryText(true);
				}
			// Voice call	
			} else {
				// Prefer the full text when it is defined
				if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_missed_call_voice_full))) {
					mLastTimeText = mContext.getResources().getString(R.string.call_missed_call_voice_full);
				} else {
					mLastTimeText = mContext.getResources().getString(R.string.call_missed_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true);
				}
			}
		} else {
			// Incoming call
			if (mCallEntry.isIncoming()) {
				// Video Call
				if (hasVideo()) {
					// Prefer the full text when it is defined
					if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_incoming_call_video_full))) {
						mLastTimeText = mContext.getResources().getString(R.string.call_incoming_call_video_full);
					} else {
						// Answered calls append " - " and the duration to the fallback text, but
						// never to a non-empty full string.
						mLastTimeText = mContext.getResources().getString(R.string.call_incoming_call_video) + " " + CapabilityService.IP_VIDEO_CALL.getSummaryText(true) + " - " + callDuration;
					}
				// Voice call		
				} else {
					// Prefer the full text when it is defined
					if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_incoming_call_voice_full))) {
						mLastTimeText = mContext.getResources().getString(R.string.call_incoming_call_voice_full);
					} else {
						mLastTimeText = mContext.getResources().getString(R.string.call_incoming_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true) + " - " + callDuration;
					}
				}
			// Outgoing call	
			} else {
				// Video call
				if (hasVideo()) {
					// Prefer the full text when it is defined
					if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_outgoing_call_video_full))) {
						mLastTimeText = mContext.getResources().getString(R.string.call_outgoing_call_video_full);
					} else {
						mLastTimeText = mContext.getResources().getString(R.string.call_outgoing_call_video) + " " + CapabilityService.IP_VIDEO_CALL.getSummaryText(true) + " - " + callDuration;
					}
				// Voice call
				} else {
					// Prefer the full text when it is defined
					if (!TextUtils.isEmpty(mContext.getResources().getString(R.string.call_outgoing_call_voice_full))) {
						mLastTimeText = mContext.getResources().getString(R.string.call_outgoing_call_voice_full);
					} else {
						mLastTimeText = mContext.getResources().getString(R.string.call_outgoing_call_voice) + " " + CapabilityService.IP_VOICE_CALL.getSummaryText(true) + " - " + callDuration;
					}
				}
			}
		}

		// Check if its necessary to draw a draft.
		mDraft = getDraftMessage();
	}
	
	@Override
	public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, Activity activity, ChatListFragment fragment, int position) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_call_list_item, parent, false);
		}
		setContactDetails(convertView, activity);

		TextView tvLastTime = (TextView) ViewHolder.get(convertView, R.id.tv_last_message);
		// Check if its necessary to draw a draft.
		if (mDraft != null) {
			// A draft takes priority over the call summary and uses the chat message icon instead
			// of a call-state icon.
			tvLastTime.setText(mDraft);
			tvLastTime.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);
		} else {
			tvLastTime.setText(mLastTimeText);
			tvLastTime.setCompoundDrawablesWithIntrinsicBounds(callStateToId(), null, null, null);	
		}
		// The fragment may be null here. The unread badge is skipped for a null fragment and in
		// the spam folder.
		if (fragment != null && !fragment.isSpamFolder()) {
			setUnreadCount(convertView);
		}
		setDraftMessageNotificationLayout(convertView, (mDraft != null));
		
		// Runs after this class has bound its own views.
		return super.getView(convertView, inflater, parent, activity, fragment, position);
	}
	
	/**
	 * Returns call view type.
	 *
	 * @return Call view type.
	 */
	@Override
	public int getViewType() {
		// The enum ordinal is the view type, so reordering RECENT_ENTRY_TYPE changes this value.
		return RECENT_ENTRY_TYPE.RECENT_CALL.ordinal();
	}

	/**
	 * Checks if call was missed.
	 * 
	 * @return true if call was missed and false if not.
	 */
	public boolean isMissed() {
		return mCallEntry.isMissed();
	}

	/**
	 * Checks if is a video call.
	 * 
	 * @return true if is a video call and false if not.
	 */
	public boolean hasVideo() {
		return mCallEntry.getData().getHasVideo();
	}
	
	/**
	 * Provides a drawable resource associated to a specific call entry's state.
	 * 
	 * @return Drawable resource associated to call entry's state.
	 */
	private Drawable callStateToId() {
		// Missed is checked before direction, so a missed incoming call gets the missed icon. This
		// matches the text order in updateEntry.
		if (isMissed()) {
			return mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallMissedMessage));
		}
		if (mCallEntry.isIncoming()) {
			return mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallIncomingMessage));
		}
		return mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconCallOutgoingMessage));
	}
	
	/**
	 * Checks if this recent entry call has a draft message associated.
	 * 
	 * @return a boolean indicating if it has a draft.
	 */
	public boolean hasDraft() {
		// Both null and empty count as no draft here.
		return !TextUtils.isEmpty(mDraft);
	}
	
	/**
	 * Sets a draft message associated to this recent entry call.
	 * 
	 * @param draft draft message.
	 */
	public void setDraft(SpannableString draft) {
		// Not rendered until the next getView, and overwritten by the next updateEntry.
		mDraft = draft;
	}
	
	/**
	 * Returns the call entry of this recent entry.
	 * 
	 * @return Call entry.
	 */
	public CallEntry getCallEntry() {
		return mCallEntry;
	}
}
