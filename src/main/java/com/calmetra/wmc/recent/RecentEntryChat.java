/*
 * Turns a chat, file transfer or shared-location history entry into a recent-list row. updateEntry
 * stores the peer, timestamps, optional unread count and a preview text: a pending draft if there
 * is one, else the message with emoticons as images for non-transfers, a sticker label for sticker
 * transfers, or the raw preview. getView then fills or reuses the row, writes that preview and
 * picks a leading icon from draft state and entry type. For a location with an empty preview,
 * getView substitutes the label or the coordinates, and may start reverse geocoding into the row's
 * text view.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ViewHolder;

import pt.vodafone.ephoneonenet.R;

/**
 * 
 * Internal representation of a chat
 * 
 */
public class RecentEntryChat extends RecentEntry {

	private int mType;
	private String mMessage;
	private SpannableString mLastMessage;
	private boolean mCanEmoticizeString = false;
	private boolean mHasDraft = false;
	private boolean mIsFileTransfer;
	private boolean mIsVCard = false;
	private Location mLocation;
	/**
	 * Set on each getView call before the location branch runs; translateCoordinatesToLocation
	 * passes it to the geocoder as the target view, so it must already be bound.
	 */
	private FontTextView mTextLastMessage;
	
	public RecentEntryChat(Context context, Entry entry) {
		super(context);
		// Passing true makes the first build take the unread count from the entry; later updates
		// may keep the current count.
		updateEntry(entry, true);
	}
	
	@Override
	public void updateEntry(Entry entry, boolean updateUnreadCount) {
		this.mNumber = entry.getPeer();
		this.mLastMessageTimestamp = entry.getTimestamp();
		this.mLastMessageServerTimestamp = entry.getHistoryTimestamp();

		// Only refresh the unread count when requested
		if (updateUnreadCount) {
			this.mUnreadMessagesCount = entry.getUnreadCount();
		}
		
		mMessage = entry.getTextPreview();
		mType = entry.getType();
		// Entry type 2 is a file transfer
		mIsFileTransfer = entry.getType() == Entry.ENTRY_FILE_TRANSFER;
		if (mIsFileTransfer) {
			FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();
			mIsVCard = MimeTypeUtils.isVCardType(fileTransferInfo.getFilePath());
		}
		// Only file transfers skip emoticon replacement; plain chats and locations both go through
		// EmoticonManager.
		mCanEmoticizeString = !mIsFileTransfer;
		// Entry type 16 is a shared location
		if (entry.getType() == Entry.ENTRY_LOCATION) {
			mLocation = ((LocationEntry) entry).getData();
		}
		
		// Check if its necessary to draw a draft.
		SpannableString draftMessage = getDraftMessage();
		// A draft replaces the message preview entirely, and mHasDraft later decides both the
		// draft notification layout and the chat icon in getView.
		if (draftMessage != null) {
			mLastMessage = draftMessage;
			mHasDraft = true;
		} else {
			mHasDraft = false;
			if (mCanEmoticizeString) {
				EmoticonManager emoticonManager = EmoticonManager.getInstance(mContext);
				mLastMessage = emoticonManager.replaceEmoticonsWithImages(mContext, mMessage, R.dimen.emoticon_default);
			} else {
				boolean isSticker = false;
				// Stickers are recognised by the transferred file's type, while vCards above are
				// recognised by its file path.
				if(mIsFileTransfer){
					FileTransferEntry fileTransferEntry = (FileTransferEntry) entry;
					isSticker = MimeTypeUtils.isStickerType(fileTransferEntry.getData().getFileType());
				}
				if(isSticker) {
					mLastMessage = new SpannableString(mContext.getResources().getString(R.string.chat_sticker));
				} else {
					mLastMessage = new SpannableString(mMessage);
				}
			}
		}
		
	}
	
	@Override
	public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, Activity activity, ChatListFragment fragment, int position) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_chat_list_item, parent, false);
		}
		setContactDetails(convertView, activity);
		
		mTextLastMessage = (FontTextView) ViewHolder.get(convertView, R.id.tv_last_message);
		mTextLastMessage.setText(mLastMessage);
		// Rows shown in the spam folder never get an unread badge.
		if (!fragment.isSpamFolder()) {
			setUnreadCount(convertView);
		}
		setDraftMessageNotificationLayout(convertView, mHasDraft);

		// Check if its necessary to draw a draft.
		if (mHasDraft) {
			// With an empty preview no icon is drawn, so a blank draft leaves the row without a
			// leading image.
			mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);	
		} else {
			switch (mType) {
				case Entry.ENTRY_CHAT:
					mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconChatMessage)), null, null, null);
					break;

				case Entry.ENTRY_FILE_TRANSFER:
					if (mIsVCard) {
						mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconVcardShare)), null, null, null);
					} else {
						mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(TextUtils.isEmpty(mLastMessage) ? null : mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconFileTransfer)), null, null, null);
					}
					break;

				case Entry.ENTRY_LOCATION:
					// The stored preview stays empty, so this substitution runs again on every
					// bind; unlike the other branches, the location icon is drawn even when the
					// text was empty.
					if (TextUtils.isEmpty(mLastMessage)) {
						mMessage = getLocationDescription();
						mTextLastMessage.setText(mMessage);
					}
					mTextLastMessage.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(AbstractFragActivity.getAttributeId(R.attr.iconLocationShare)), null, null, null);
					break;
			}
		}
		
		return super.getView(convertView, inflater, parent, activity, fragment, position);
	}
	
	/**
	 * Returns chat view type.
	 *
	 * @return Chat view type.
	 */
	@Override
	public int getViewType() {
		// The enum ordinal is the adapter view type, keeping chat rows separate from call rows,
		// which use RECENT_CALL.
		return RECENT_ENTRY_TYPE.RECENT_CHAT.ordinal();
	}
	
	/**
	 * Returns the location label or, when it is empty, the coordinates.
	 * 
	 */
	private String getLocationDescription() {
		String text;
		if (!TextUtils.isEmpty(mLocation.getLocationLabel())) {
			text = mLocation.getLocationLabel();
		} else {
			// The geocoding request is only started here; the coordinates string is still returned
			// and getView sets it right after this call.
			if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "coordinates_to_location")) {
				translateCoordinatesToLocation(mLocation);
			}
			// For example, latitude 38.7 and longitude -9.1 give "(38.7,-9.1)".
			text = "(" + mLocation.getLatitude() + "," + mLocation.getLongitude() + ")";
		}
		return text;
	}
	
	/**
	 * Resolves the coordinates into an address shown in the last message view.
	 * 
	 */
	private void translateCoordinatesToLocation(Location location) {
		// Only latitude and longitude are copied into the platform Location; its provider name is
		// left empty.
		android.location.Location ll = new android.location.Location("");
		ll.setLatitude(location.getLatitude());
		ll.setLongitude(location.getLongitude());
		
		LocationController locationController = new LocationController();
		locationController.reverseGeocodingLocation(mContext, ll, mTextLastMessage);
	}
}
