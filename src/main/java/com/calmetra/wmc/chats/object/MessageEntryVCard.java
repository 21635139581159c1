/*
 * Renders one chat row for a vCard that was sent or received as a file transfer. getView takes the
 * FileTransferInfo of the first entry and reuses the recycled row only when its holder was built
 * for the same direction. Otherwise it inflates the left (incoming) or right (outgoing) balloon
 * and caches its child views in a VCardShareViewHolder. It then passes the holder to the incoming
 * or outgoing setter, which picks buttons, progress bar, label, photo and status from the transfer
 * state, then from the transport; that second step runs last, so it overrides the first. Accept,
 * reject and cancel send the transfer id to FileTransferAPI, and a finished incoming card opens
 * its file when tapped.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.object.InstantMessageWrapper.InstantMessageWrapperState;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A message entry whose data is a file transfer carrying a vCard; unlike a text entry, its row
 * changes with the transfer state.
 */
public class MessageEntryVCard extends MessageEntry {

	/*---------------------------- Variables Declaration -------------------------------------------------------------------*/

	private static final String TAG = "MessageEntryVCard";

	/**
	 * Used for dimensions, strings and opening the file; openVCardClickListener casts it to
	 * FragmentActivity, so an activity of another kind fails only when a finished card is tapped.
	 */
	protected Activity mActivity;
	/**
	 * Supplies the vCard controller, image fetcher, keyboard hiding, selection handling and the
	 * background dialog used by every row.
	 */
	private BaseChatFragment mChatFragment;

	/*---------------------------- Methods Definition ----------------------------------------------------------------------*/

	public MessageEntryVCard(Activity activity, BaseChatFragment chatFragment) {
		mActivity = activity;
		mChatFragment = chatFragment;
	}

	public MessageEntryVCard(Activity activity, BaseChatFragment chatFragment, Entry messages) {
		super(messages);
		mActivity = activity;
		mChatFragment = chatFragment;
	}

	public MessageEntryVCard(Activity activity, BaseChatFragment chatFragment, List<Entry> messages) {
		super(messages);
		mActivity = activity;
		mChatFragment = chatFragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter) {

		// Only the first entry is rendered; it must be a FileTransferEntry, or the cast below
		// throws a ClassCastException.
		Entry chatMessage = mMessages.get(0);

		boolean isIncoming;

		FileTransferInfo vsInfo = ((FileTransferEntry) chatMessage).getData();

		final VCardShareViewHolder vsHolder;

		// A recycled view is reused only if its tag is a vCard holder inflated for the same
		// direction, because the left and right balloons are different layouts; a view built for
		// another entry type or direction is inflated again.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof VCardShareViewHolder && vsInfo.isIncoming() == ((VCardShareViewHolder) convertView.getTag()).incoming) {
			vsHolder = (VCardShareViewHolder) convertView.getTag();
		} else {
			// isIncoming is assigned only on this path, where the new holder records it.
			if (vsInfo.isIncoming()) {
				isIncoming = true;
				convertView = inflater.inflate(R.layout.chat_balloon_left_vcard, parent, false);
			} else {
				isIncoming = false;
				convertView = inflater.inflate(R.layout.chat_balloon_right_vcard, parent, false);
			}
			// creates the holder for the view and add tag.
			vsHolder = new VCardShareViewHolder();
			vsHolder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
			vsHolder.vCardBalloonWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_balloon_wrapper);
			vsHolder.accept = (FontButton) convertView.findViewById(R.id.bt_vcard_button_accept);
			vsHolder.reject = (FontButton) convertView.findViewById(R.id.bt_vcard_button_reject);
			vsHolder.cancel = (FontButton) convertView.findViewById(R.id.bt_vcard_button_cancel);
			vsHolder.vCardShareProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_vcard_progressbar);
			vsHolder.vCardPhoto = (ImageView) convertView.findViewById(R.id.iv_vcard_photo);
			vsHolder.vsMessageStatusTime = (TextView) convertView.findViewById(R.id.tv_message_time);
			vsHolder.contactName = (TextView) convertView.findViewById(R.id.tv_vcard_contact_name);
			vsHolder.contactNumber = (TextView) convertView.findViewById(R.id.tv_vcard_contact_name);

			vsHolder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
			// Stored so that a later call can compare this row's direction with the direction of
			// the entry being bound.
			vsHolder.incoming = isIncoming;

			// The tag is what the reuse check above reads back on the next recycle.
			convertView.setTag(vsHolder);
		}

		// Set the Components of the Holder
		if (vsInfo.isIncoming()) {
			// Both setters rebind every listener and visibility, because a reused holder still
			// holds the state of whatever row it showed last.
			setIncomingVCardShareViewComponents(vsHolder, vsInfo, position, vsHolder.vCardBalloonWrapper);
		} else {
			setOutgoingVCardShareViewComponents(vsHolder, vsInfo, position, vsHolder.vCardBalloonWrapper);
		}

		// A long press anywhere on the row opens the background selection dialog and consumes the
		// event.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mChatFragment.showBackgroundSelectionDialog();
				return true;
			}
		});

		// Bound with the current position each time, so a recycled checkbox never acts on the row
		// it showed before.
		vsHolder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));
		// Applies the selection look for this position through the adapter after all other state
		// is set.
		setSelected(mChatFragment, convertView, position, chatAdapter);
		convertView.setSoundEffectsEnabled(false);

		return convertView;
	}

	/**
	 * Sets the incoming view components.
	 * 
	 * @param holder
	 *            View holder
	 * @param vs
	 *            VCard share data
	 * @param position
	 *            Message position in the list
	 * @param view
	 *            Parent view
	 */
	protected void setIncomingVCardShareViewComponents(VCardShareViewHolder holder, final FileTransferInfo vs, final int position, View view) {

		// Final copy so the anonymous button listeners can capture the holder.
		final VCardShareViewHolder tmpHolder = holder;

		tmpHolder.contactName.setText(vs.getFileName());
		tmpHolder.contactName.setVisibility(View.VISIBLE);

		// Starts from an undefined status; the third argument is true only for the XMS transport.
		// Only the failure branch below replaces it.
		setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_UNDEFINED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

		// Default values
		tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

		// Picks which controls show for each transfer state; each branch also clears or sets the
		// click listeners so a recycled row never keeps an action from an earlier transfer.
		switch (vs.getState()) {
		case FT_STATE_IDLE:
			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);

			// In IDLE the photo is neither reset nor given a placeholder, so it keeps whatever the
			// holder already showed.
			tmpHolder.messageContainer.setOnClickListener(null);
			tmpHolder.vCardPhoto.setOnClickListener(null);
			break;

		case FT_STATE_PENDING_ACCEPT:
			// Shows the placeholder icon until the file is received and can be read.
			setImageHolder(tmpHolder);

			tmpHolder.accept.setVisibility(View.VISIBLE);
			tmpHolder.reject.setVisibility(View.VISIBLE);
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			// Accept button
			tmpHolder.accept.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the buttons and shows the progress bar straight away, so the offer
					// cannot be answered twice while the request is going out.
					tmpHolder.accept.setVisibility(View.GONE);
					tmpHolder.reject.setVisibility(View.GONE);
					tmpHolder.cancel.setVisibility(View.GONE);
					tmpHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "acceptVCardShare id=" + vs.getId() + ";path=" + vs.getFilePath());

					// Accepts the transfer by id and passes the file path to the API as the place
					// to store it.
					FileTransferAPI.acceptFileTransfer(vs.getId(), vs.getFilePath());
				}
			});

			// Reject button
			tmpHolder.reject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rejecting hides everything, including the progress bar, since no data will
					// arrive.
					tmpHolder.accept.setVisibility(View.GONE);
					tmpHolder.reject.setVisibility(View.GONE);
					tmpHolder.cancel.setVisibility(View.GONE);
					tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "rejectVCardShare id=" + vs.getId());

					// Only the id is needed to reject.
					FileTransferAPI.rejectFileTransfer(vs.getId());
				}
			});

			// No tap action yet, because the file does not exist locally before it has been
			// accepted.
			tmpHolder.messageContainer.setOnClickListener(null);
			tmpHolder.vCardPhoto.setOnClickListener(null);
			break;

		// Connecting, in progress and queued all show the cancel button and a progress bar.
		case FT_STATE_CONNECTING:
		case FT_STATE_TRANSFERRING:
		case FT_STATE_TRANSFER_QUEUE:
			setImageHolder(tmpHolder);

			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.VISIBLE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);

			// The long from calculateProgress is truncated to int for the progress bar.
			long progress = FileTransferUtils.calculateProgress(vs);
			tmpHolder.vCardShareProgressBar.setProgress((int) progress);

			// Cancel button
			tmpHolder.cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel leaves the progress bar visible; the row changes only when it is next
					// bound with a new state.
					tmpHolder.accept.setVisibility(View.GONE);
					tmpHolder.reject.setVisibility(View.GONE);
					tmpHolder.cancel.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "terminateVCardSharing id=" + vs.getId());

					FileTransferAPI.terminateFileTransfer(vs.getId());
				}
			});

			tmpHolder.messageContainer.setOnClickListener(null);
			tmpHolder.vCardPhoto.setOnClickListener(null);
			break;

		case FT_STATE_TRANSFERRED:
		case FT_STATE_DISPLAYED: {
			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			// If no vCard can be read from the file, the file name set above stays as the label
			// and the placeholder photo is shown.
			VCard vCard = mChatFragment.getVCardController().getVCard(vs.getFilePath());

			// Check if we have a valid VCard
			if (vCard != null) {
				// When the file parses as a vCard, the contact's name replaces the file name shown
				// above, and the avatar is loaded from the same file path.
				tmpHolder.contactName.setText(VCardUtils.getName(vCard));

				mChatFragment.imageFetcher.loadVCardAvatarImage(vs.getFilePath(), null, null, tmpHolder.vCardPhoto);
			} else {
				setImageHolder(tmpHolder);
			}

			// Only finished transfers make the balloon and photo open the file; the same listener
			// type is attached to both.
			tmpHolder.messageContainer.setOnClickListener(openVCardClickListener(vs));
			tmpHolder.vCardPhoto.setOnClickListener(openVCardClickListener(vs));
			break;
		}

		// All terminal failure states look the same: placeholder photo, no controls, and a failed
		// status.
		case FT_STATE_FAILED:
		case FT_STATE_CANCELLED_LOCALLY:
		case FT_STATE_CANCELLED_REMOTELY:
		case FT_STATE_EXPIRED: {
			setImageHolder(tmpHolder);

			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			// This is the only incoming branch that changes the undefined status set at the top.
			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_FAILED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

			tmpHolder.messageContainer.setOnClickListener(null);
			tmpHolder.vCardPhoto.setOnClickListener(null);
			break;
		}

		// Any other state shows the placeholder with all controls hidden; click listeners are left
		// as they were.
		default:
			setImageHolder(tmpHolder);

			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);
			break;
		}

		// The formatted time is the base of the status text; the transport may add an indicator to
		// it below.
		String vsMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), vs.getTimestamp());

		// Runs after the state switch, so for XMS it hides the buttons and progress bar whatever
		// the state branch chose. Other transports match no case and keep the state's choice.
		switch (vs.getTech()) {
		case FT_TECH_XMS: {
			// The incoming indicator is appended directly, with no separator, unlike the outgoing
			// form.
			vsMessageStatus = vsMessageStatus + mActivity.getString(AbstractFragActivity.getAttributeId(R.attr.mmsTextIndicator));

			tmpHolder.accept.setVisibility(View.GONE);
			tmpHolder.reject.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);
			break;
		}

		}

		/*
		 * Common components
		 */

		tmpHolder.vCardPhoto.setOnLongClickListener(longClickListener(mChatFragment, position, view));

		// Set only after both switches, so the text includes any transport indicator.
		tmpHolder.vsMessageStatusTime.setText(vsMessageStatus);
		// A tap on the balloon wrapper outside the controls only hides the keyboards.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emptySpaceClicked();
			}
		});
		// Long presses on the container and on the photo use the same handler, built for this
		// position and wrapper.
		tmpHolder.messageContainer.setOnLongClickListener(longClickListener(mChatFragment, position, view));
	}

	/**
	 * Sets the outgoing view components.
	 * 
	 * @param holder
	 *            View holder
	 * @param vs
	 *            VCard share data
	 * @param position
	 *            Message position in the list
	 * @param view
	 *            Parent view
	 */
	protected void setOutgoingVCardShareViewComponents(VCardShareViewHolder holder, final FileTransferInfo vs, final int position, View view) {

		final VCardShareViewHolder tmpHolder = holder;

		// Outgoing rows read the vCard first, whatever the state, since the local file already
		// exists.
		VCard vCard = mChatFragment.getVCardController().getVCard(vs.getFilePath());

		// Check if we have a valid VCard
		if (vCard != null) {
			// With a parsed vCard, the contact's name is written into both the name and the number
			// fields.
			tmpHolder.contactName.setVisibility(View.VISIBLE);
			tmpHolder.contactName.setText(VCardUtils.getName(vCard));

			tmpHolder.contactNumber.setVisibility(View.VISIBLE);
			tmpHolder.contactNumber.setText(VCardUtils.getName(vCard));

			mChatFragment.imageFetcher.loadVCardAvatarImage(vs.getFilePath(), null, null, tmpHolder.vCardPhoto);
		} else {
			// Without a parsed vCard the number field is hidden and the file name becomes the
			// label.
			tmpHolder.contactNumber.setVisibility(View.GONE);

			tmpHolder.contactName.setText(vs.getFileName());
			tmpHolder.contactName.setVisibility(View.VISIBLE);
		}

		// The time string gets the XMS indicator only after the state switch.
		String vsMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), vs.getTimestamp());

		// Default status; most state branches below replace it. FT_STATE_IDLE and
		// FT_STATE_TRANSFER_QUEUE keep it.
		setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_UNDEFINED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

		// This switch has no default, so any state not listed keeps the undefined status, and
		// cancel and progress keep the visibility the holder already had.
		switch (vs.getState()) {
		case FT_STATE_IDLE:
		case FT_STATE_TRANSFER_QUEUE: {
			tmpHolder.cancel.setVisibility(View.VISIBLE);
			// INVISIBLE, not GONE, so the bar still takes up its space before progress starts.
			tmpHolder.vCardShareProgressBar.setVisibility(View.INVISIBLE);

			tmpHolder.cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tmpHolder.cancel.setVisibility(View.GONE);
					tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + vs.getId());

					FileTransferAPI.terminateFileTransfer(vs.getId());
				}
			});
			break;
		}

		// Waiting for the receiver: the file counts as sent, and the transfer can still be
		// cancelled.
		case FT_STATE_PENDING_ACCEPT: {
			tmpHolder.cancel.setVisibility(View.VISIBLE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.INVISIBLE);

			// Cancel button
			tmpHolder.cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tmpHolder.cancel.setVisibility(View.GONE);
					tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + vs.getId());

					FileTransferAPI.terminateFileTransfer(vs.getId());
				}
			});

			// The status is reported as sent, not yet delivered.
			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_SENT, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// Connecting shows the progress bar and a sending status, like TRANSFERRING.
		case FT_STATE_CONNECTING: {
			tmpHolder.cancel.setVisibility(View.VISIBLE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);

			long progress = FileTransferUtils.calculateProgress(vs);
			tmpHolder.vCardShareProgressBar.setProgress((int) progress);

			// Cancel button
			tmpHolder.cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tmpHolder.cancel.setVisibility(View.GONE);
					tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + vs.getId());

					FileTransferAPI.terminateFileTransfer(vs.getId());
				}
			});

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_SENDING, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// During the transfer, cancel hides only the button; the progress bar stays until the row
		// is rebound.
		case FT_STATE_TRANSFERRING: {
			tmpHolder.cancel.setVisibility(View.VISIBLE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);

			long progress = FileTransferUtils.calculateProgress(vs);
			tmpHolder.vCardShareProgressBar.setProgress((int) progress);

			// Cancel button
			tmpHolder.cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tmpHolder.cancel.setVisibility(View.GONE);

					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + vs.getId());

					FileTransferAPI.terminateFileTransfer(vs.getId());
				}
			});

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_SENDING, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// Displayed and delivered lead to different status marks; transferred and delivered share
		// the same one.
		case FT_STATE_DISPLAYED: {
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_DISPLAYED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// A finished outgoing transfer is shown as delivered.
		case FT_STATE_TRANSFERRED: {
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_DELIVERED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// All terminal failures hide the controls and mark the message as failed.
		case FT_STATE_FAILED:
		case FT_STATE_CANCELLED_LOCALLY:
		case FT_STATE_CANCELLED_REMOTELY:
		case FT_STATE_EXPIRED: {
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_FAILED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}

		// Delivered hides the controls, the same as the transferred case.
		case FT_STATE_DELIVERED: {
			tmpHolder.cancel.setVisibility(View.GONE);
			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);

			setMessageStatus(tmpHolder.vsMessageStatusTime, InstantMessageWrapperState.STATE_DELIVERED, vs.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
			break;
		}
		}

		// As in the incoming path, XMS overrides the state switch by hiding cancel and progress.
		switch (vs.getTech()) {
		case FT_TECH_XMS:
			// Outgoing rows separate the time from the indicator with " - ".
			vsMessageStatus = vsMessageStatus + " - " + mActivity.getString(AbstractFragActivity.getAttributeId(R.attr.mmsTextIndicator));

			tmpHolder.vCardShareProgressBar.setVisibility(View.GONE);
			tmpHolder.cancel.setVisibility(View.GONE);
			break;
		}

		// Outgoing photos never open the file; clearing the listener drops any action left from a
		// recycled incoming row.
		tmpHolder.vCardPhoto.setOnClickListener(null);
		tmpHolder.vCardPhoto.setOnLongClickListener(longClickListener(mChatFragment, position, view));
		tmpHolder.vsMessageStatusTime.setText(vsMessageStatus);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				emptySpaceClicked();
			}
		});

		// The container gets no tap action on outgoing rows, but its long press works the same as
		// on the photo.
		tmpHolder.messageContainer.setOnClickListener(null);
		tmpHolder.messageContainer.setOnLongClickListener(longClickListener(mChatFragment, position, view));
	}

	/**
	 * Hides the keyboards when the empty space of the balloon is clicked.
	 */
	private void emptySpaceClicked() {
		// Called from the balloon tap handlers in both setters.
		mChatFragment.hideKeyboards();
	}

	/**
	 * Resets the photo to the themed placeholder icon at the fixed vCard size, which undoes any
	 * avatar or size left from a recycled row.
	 */
	private void setImageHolder(VCardShareViewHolder vsh) {
		int[] size = getScaledVCardPhotoSize();

		vsh.vCardPhoto.setVisibility(View.VISIBLE);
		// The layout params are changed in place, so this needs a photo view that is already
		// attached to a layout that gave it params.
		vsh.vCardPhoto.getLayoutParams().width = size[0];
		vsh.vCardPhoto.getLayoutParams().height = size[1];
		// The icon is a theme attribute, so it follows the active theme.
		int resId = AbstractFragActivity.getAttributeId(R.attr.imageViewVCardShareBallonIcon);
		vsh.vCardPhoto.setImageResource(resId);
	}

	/**
	 * Returns {width, height} in pixels from the dimension resources.
	 */
	private int[] getScaledVCardPhotoSize() {
		// getDimension returns a float in pixels; the cast truncates it, so for example 72.75
		// becomes 72.
		int width = (int) mActivity.getResources().getDimension(R.dimen.chat_vcard_width);
		int height = (int) mActivity.getResources().getDimension(R.dimen.chat_vcard_height);
		int[] size = { width, height };
		return size;
	}

	private OnClickListener openVCardClickListener(final FileTransferInfo vs) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the stored vCard file by path and name through the chat fragment; it is
				// attached only to finished incoming transfers.
				Utils.openFile((FragmentActivity)mActivity, mChatFragment, vs.getFilePath(), vs.getFileName());
			}
		};
	}

	@Override
	public int getViewType() {
		// Gives incoming and outgoing vCard rows different type numbers, the ordinals of the two
		// enum values, chosen by getIncoming().
		return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_OUTGOING).ordinal();
	}

	/**
	 * View holder used to optimize the getView call instead of always search
	 * for the Components into the layout
	 */
	protected class VCardShareViewHolder {
		/**
		 * Holds the child views found once at inflation, so rebinding a recycled row needs no new
		 * findViewById lookups.
		 */
		LinearLayout messageContainer;
		RelativeLayout vCardBalloonWrapper;
		FontButton accept;
		FontButton reject;
		FontButton cancel;
		ProgressBar vCardShareProgressBar;
		ImageView vCardPhoto;
		TextView vsMessageStatusTime;
		TextView contactName;
		TextView contactNumber;
		CheckBox checkMessage;

		/**
		 * True when the left (incoming) layout was inflated; getView compares it with the entry's
		 * direction before reusing the row.
		 */
		boolean incoming;
	}
}
