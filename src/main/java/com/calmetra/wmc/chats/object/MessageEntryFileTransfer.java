/*
 * Renders one file-transfer chat entry as a list row, for incoming and outgoing transfers over any
 * transfer tech, including multimedia messages stored as .mms files. getView takes the first
 * wrapped entry's FileTransferInfo, reuses or inflates a balloon layout for its direction, and
 * keeps the row's views in a FileTransferViewHolder stored as the row's tag. A shared preview step
 * sizes the thumbnail area. The incoming or outgoing path then sets the time label, the tech
 * marker and a state branch that toggles buttons, progress and status text. Message bodies come
 * from a parse cache held by the chat fragment.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dortatra.wcl.FileTransferInfo.Tech;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.mms.MmsParserWrapper;
import com.calmetra.wmc.chats.mms.MmsPartGenericFile;
import com.calmetra.wmc.chats.mms.MmsPartImageOrVideo;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.MmsPartText;
import com.calmetra.wmc.chats.mms.MmsPartVCard;
import com.calmetra.wmc.chats.object.InstantMessageWrapper.InstantMessageWrapperState;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduHeaders;

/**
 * Class that handles a file transfer entry
 */
public class MessageEntryFileTransfer extends MessageEntry {

	/**
	 * Host activity: supplies resources, strings and theme-attribute lookups, and is cast to
	 * FragmentActivity when a file or vCard is opened, so it must be one for those taps to work.
	 */
	protected Activity mActivity;

	// the holder for the file transfer view
	protected class FileTransferViewHolder {
		LinearLayout messageContainer;

		/**
		 * messageInflater is the tappable message area: setPreviewLayout sizes it, and the state
		 * branches give it the open-file and selection listeners.
		 */
		LinearLayout messageInflater;

		LinearLayout messageWrapper;

		CheckBox checkMessage;

		TextView ftTime;

		/**
		 * Accept, reject and cancel visibility and listeners are set on each bind, because a
		 * recycled row keeps whatever the previous entry left on them.
		 */
		FontButton accept;

		FontButton reject;

		FontButton cancel;

		ProgressBar fileTransferProgress;

		TextView statusMessage;

		TextView contactName;

		/**
		 * messageFilesize may be absent from a layout, so it is null-checked before it is
		 * dereferenced; messageFilename's visibility also signals whether a preview is shown.
		 */
		TextView messageFilename, messageFilesize;

		/**
		 * The preview view's tag holds a thumbnail path, the string ".mms" or an Integer
		 * placeholder id, and setImageHolder compares it to skip redundant image updates.
		 */
		ImageView fileTransferPreviewView, videoPreviewOverlay;

		/**
		 * Direction of the layout this holder was built from; getFileTransferView reuses a row
		 * only when it matches the entry's direction.
		 */
		boolean incoming;

		/**
		 * mmsWrapper and mmsBody hold a drawn multimedia message; on outgoing rows, the wrapper's
		 * visibility decides whether the file container gets wired.
		 */
		LinearLayout mmsWrapper;

		LinearLayout mmsBody;

		/**
		 * ftContainer holds the ordinary file preview and is hidden once message parts are drawn.
		 */
		RelativeLayout ftContainer;

		TextView mmsSubject;
	}

	// reference to a BaseChatFragment
	private BaseChatFragment mChatFragment;

	/**
	 * Constructor method
	 */
	public MessageEntryFileTransfer(Activity activity,BaseChatFragment baseChatFragment) {
		// Uses the superclass's no-argument constructor; getView still needs a FileTransferEntry
		// at index 0 of mMessages before it runs.
		setParams(activity,baseChatFragment);
	}

	/**
	 * Constructor method
	 * 
	 * @see MessageEntry#MessageEntry(com.dortatra.wcl.Entry)
	 */
	public MessageEntryFileTransfer(Activity activity, BaseChatFragment baseChatFragment, Entry chatMessageEntry) {
		// Wraps a single entry, which getView later casts to FileTransferEntry, so it must be of
		// that type.
		super(chatMessageEntry);
		setParams(activity,baseChatFragment);
	}

	/**
	 * Constructor method
	 * 
	 * @see MessageEntry#MessageEntry(java.util.List)
	 */
	public MessageEntryFileTransfer(Activity activity, BaseChatFragment baseChatFragment, List<Entry> messageList) {
		// From a list, getView renders only the first entry, which must be a FileTransferEntry.
		super(messageList);
		setParams(activity,baseChatFragment);
	}

	/**
	 * Sets parameters to be used
	 */
	private void setParams(Activity activity,BaseChatFragment baseChatFragment) {
		// TAG is the tag used by the debug and error logs written from the button listeners and
		// image handling.
		TAG = "MessageEntryFileTransfer";
		mActivity = activity;
		mChatFragment = baseChatFragment;
	}

	/**
	 * Method used to get the file transfer view, depending on if it's outgoing or incoming
	 * 
	 * @param position
	 *            position of the view in the list
	 * @param convertView
	 * @param parent
	 * @param inflater
	 * @param chatAdapter
	 * @return
	 * @see MessageEntry#getView(int, View, ViewGroup, LayoutInflater, ChatAdapter)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
			ChatAdapter chatAdapter) {
		// Only the first message is shown: an empty list fails on get(0), and an entry of another
		// type fails the cast.
		FileTransferInfo ft = ((FileTransferEntry) mMessages.get(0)).getData();
		// The info object is read once here and passed to every helper of this bind.
		return getFileTransferView(position, convertView, parent, inflater, chatAdapter, ft);
	}

	/**
	 * Method used to get the file transfer view
	 * 
	 * @param position
	 *            position of the view in the list
	 * @param convertView
	 * @param parent
	 * @param inflater
	 * @param chatAdapter
	 * @param ft
	 *            the file transfer info to be used
	 * @return
	 */
	private View getFileTransferView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater,
									 ChatAdapter chatAdapter, FileTransferInfo ft) {
		// A convertView is reused only when its tag is a FileTransferViewHolder of the same
		// direction, because incoming and outgoing rows use different balloon layouts; any other
		// view is replaced by a fresh inflation.
		FileTransferViewHolder holder;
		// Check if we can use the given convertView
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof FileTransferViewHolder
				&& ft.isIncoming() == ((FileTransferViewHolder) convertView.getTag()).incoming) {
			holder = (FileTransferViewHolder) convertView.getTag();
			// Clears a background resource the previous entry may have left on the recycled
			// preview.
			holder.fileTransferPreviewView.setBackgroundResource(0);
		} else {
			// The convertView does not represent a file transfer in the same direction, so we must inflate a new one
			if (ft.isIncoming()) {
				convertView = inflater.inflate(R.layout.chat_balloon_left_file_transfer, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer, parent, false);
			}
			// Storing the holder as the tag lets the next recycle of this view skip the
			// findViewById lookups.
			holder = getFileTransferViewHolder(convertView, ft);
			convertView.setTag(holder);
		}

		// size[0] is the preview width and size[1] its height, in pixels from getDimension;
		// setPreviewLayout only reads them.
		int[] size = new int[2];
		// set default width and height
		size[0] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_width);
		size[1] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_height);

		// verifies if it has a preview (thumbnail or mms)
		boolean hasPreview = new File(ft.getThumbnailPath()).exists() || ft.getFileName().endsWith(".mms");

		// adjusts layout
		setPreviewLayout(holder, ft, hasPreview, size);

		// hasPreview counts an .mms name as previewed even without a thumbnail file, and the
		// thumbnail path must be non-null because the File constructor rejects null;
		// setImageHolder may later redo the layout from the decoded bitmap.
		if (ft.isIncoming()) {
			setIncomingFileTransferViewComponents(holder, ft, position, convertView, inflater);
		} else {
			setOutgoingFileTransferViewComponents(holder, ft, position, convertView, inflater);
		}

		// Selection wiring runs after the direction branch so it applies whichever state was
		// drawn; position is handed to the fragment's listener.
		holder.checkMessage.setOnClickListener(clickListener(mChatFragment, position));

		setSelected(mChatFragment, convertView, position, chatAdapter);

		convertView.setSoundEffectsEnabled(false);

		return convertView;
	}

	/**
	 * Adjusts view layout
	 * 
	 * @param holder
	 *            the holder for the file transfer view
	 * @param ft
	 *            the file transfer info to be used
	 * @param hasPreview
	 *            boolean that indicates if the file transfer has preview
	 * @param size
	 *            array with the view size
	 */
	private void setPreviewLayout(FileTransferViewHolder holder, FileTransferInfo ft, boolean hasPreview, int[] size) {
		// Both branches set the message area to wrap content; only the preview size and the name
		// and size labels differ.
		ViewGroup.LayoutParams params = holder.messageInflater.getLayoutParams();
		ViewGroup.LayoutParams paramsPreview = holder.fileTransferPreviewView.getLayoutParams();

		if (hasPreview) {
			// width and height: wrap content
			params.width =  ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// With a preview the thumbnail takes the given size and both labels are hidden; hiding
			// messageFilename makes showVideoPreviewOverlay return true, so any video name then
			// gets the play overlay.
			paramsPreview.width = size[0];
			paramsPreview.height = size[1];

			if(holder.messageFilesize != null)
				holder.messageFilesize.setVisibility(View.GONE);
			holder.messageFilename.setVisibility(View.GONE);

			// if it's a video, shows the video play button (if applicable)
			if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
				holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
			else
				holder.videoPreviewOverlay.setVisibility(View.GONE);

		} else {
			// width and height: wrap content
			params.width =  ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			// Without a preview the placeholder icon gets the fixed no-preview dimensions, and the
			// size and file-name labels are filled and shown instead.
			paramsPreview.width = (int) mActivity.getResources().getDimension(
					R.dimen.chat_default_image_no_preview_width);
			paramsPreview.height = (int) mActivity.getResources().getDimension(
					R.dimen.chat_default_image_no_preview_height);

			// set text with file size
			if(holder.messageFilesize != null){
				holder.messageFilesize.setText(Utils.getFileSizeLabel(ft.getFileSize()));
				holder.messageFilesize.setVisibility(View.VISIBLE);
			}

			// set text with file name
			holder.messageFilename.setText(Utils.getFileName(ft.getFileName()));
			holder.messageFilename.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the File Transfer ViewHolder
	 * 
	 * @param convertView
	 * @param ft
	 *            the file transfer info to be used
	 * @return FileTransferViewHolder
	 */
	protected FileTransferViewHolder getFileTransferViewHolder(View convertView, FileTransferInfo ft) {
		// Looks each view up once per inflation; findViewById returns null for a view the layout
		// lacks, which is why some fields are checked before use.
		FileTransferViewHolder holder = new FileTransferViewHolder();
		holder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
		holder.messageWrapper = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
		holder.messageInflater = (LinearLayout) convertView.findViewById(R.id.ll_message_inflate);
		holder.ftContainer = (RelativeLayout) convertView.findViewById(R.id.rl_ft_container);
		holder.checkMessage = (CheckBox) convertView.findViewById(R.id.cb_check_message);
		holder.ftTime = (TextView) convertView.findViewById(R.id.tv_message_time);
		holder.accept = (FontButton) convertView.findViewById(R.id.bt_file_transfer_accept);
		holder.reject = (FontButton) convertView.findViewById(R.id.bt_file_transfer_reject);
		holder.cancel = (FontButton) convertView.findViewById(R.id.bt_file_transfer_cancel);
		holder.fileTransferProgress = (ProgressBar) convertView.findViewById(R.id.pb_file_transfer_progressbar);
		holder.statusMessage = (TextView) convertView.findViewById(R.id.tv_file_transfer_message);
		holder.contactName = (TextView) convertView.findViewById(R.id.tv_gc_contact_name);
		holder.fileTransferPreviewView = (ImageView) convertView.findViewById(R.id.iv_file_transfer_preview);
		holder.videoPreviewOverlay = (ImageView) convertView.findViewById(R.id.iv_file_transfer_video_preview_overlay);
		holder.messageFilesize = (TextView) convertView.findViewById(R.id.tv_filesize);
		holder.messageFilename = (TextView) convertView.findViewById(R.id.tv_filename);
		holder.mmsWrapper = (LinearLayout) convertView.findViewById(R.id.ll_mms_wrapper);
		holder.mmsBody = (LinearLayout) convertView.findViewById(R.id.ll_mms_body);
		holder.mmsSubject = (TextView) convertView.findViewById(R.id.tv_mms_subject);
		// Records the inflated direction for the reuse check in getFileTransferView.
		holder.incoming = ft.isIncoming();

		return holder;
	}

	/**
	 * Method to be used when the file transfer is incoming
	 *
	 * @param holder
	 *            the holder for the file transfer view
	 * @param ft
	 *            the file transfer info to be used
	 * @param position
	 *            position of the view in the list
	 * @param convertView
	 * @param inflater
	 */
	protected void setIncomingFileTransferViewComponents(FileTransferViewHolder holder, FileTransferInfo ft,
															   int position, View convertView, LayoutInflater inflater) {
		// Starts from the formatted timestamp; the XMS branch below may append a marker before the
		// label is set.
		String ftMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), ft.getTimestamp());
		// Resets the status indicator first so a recycled row does not keep the previous entry's
		// state; the failed branch sets it again.
		setMessageStatus(holder.ftTime, InstantMessageWrapperState.STATE_UNDEFINED,
				ft.getTech() == Tech.FT_TECH_XMS);

		// file transfer technology
		switch (ft.getTech()) {
		case FT_TECH_XMS:
			// Example: a time label T becomes T followed by " - " and the themed indicator string.
			ftMessageStatus += " - " + mActivity.getString(AbstractFragActivity.getAttributeId(R.attr.mmsTextIndicator));
			// hide progress bar and VideoPreviewOverlay
			holder.fileTransferProgress.setVisibility(View.GONE);
			holder.videoPreviewOverlay.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		// set click listeners
		View view = setFtClickListeners(convertView);

		// view is the row itself, returned by setFtClickListeners after wiring its click and long
		// click, and is passed to each long-click listener made in this bind.
		holder.ftTime.setText(ftMessageStatus);
		holder.messageInflater.setOnLongClickListener(longClickListener(mChatFragment, position, view));

		// Incoming rows start with the message body hidden and the file container shown;
		// handleIncomingMms may show the body again.
		holder.mmsWrapper.setVisibility(View.GONE);
		holder.ftContainer.setVisibility(View.VISIBLE);

		// The overlay is hidden here and shown again only by state branches that check for a
		// video.
		holder.videoPreviewOverlay.setVisibility(View.GONE);

		if (ft.getFileName().endsWith(".mms")) {
			// The generic buttons are hidden before handleIncomingMms, which shows its own accept
			// control for some message states.
			holder.accept.setVisibility(View.GONE);
			holder.reject.setVisibility(View.GONE);
			holder.cancel.setVisibility(View.GONE);
			handleIncomingMms(holder, ft, position, inflater, view);

			// For XMS, handleIncomingMms alone decides the message's look and the state switch is
			// skipped; for other techs the switch still runs afterwards and can overwrite the
			// buttons and listeners it set.
			if (ft.getTech() == Tech.FT_TECH_XMS)
				return;
		}


		// Displayed, delivered and transferred share the finished branch; pending resume, failure,
		// both cancellations and expiry share the failed branch.
		switch (ft.getState()) {
		case FT_STATE_IDLE:
			setFtStateIncomingIdle(holder,ft);
			break;
		case FT_STATE_PENDING_ACCEPT:
			setFtStateIncomingPendingAccept(holder,ft);
			break;
		case FT_STATE_TRANSFER_QUEUE:
			setFtStateIncomingTransferQueue(holder,ft);
			break;
		case FT_STATE_CONNECTING:
			setFtStateIncomingConnecting(holder,ft);
			break;
		case FT_STATE_TRANSFERRING:
			setFtStateIncomingTransfering(holder,ft);
			break;
		case FT_STATE_DISPLAYED:
		case FT_STATE_DELIVERED:
		case FT_STATE_TRANSFERRED:
			setFtStateIncomingTransfered(holder,ft,position,view);
			break;
		case FT_STATE_PENDING_RESUME:
		case FT_STATE_FAILED:
		case FT_STATE_CANCELLED_LOCALLY:
		case FT_STATE_CANCELLED_REMOTELY:
		case FT_STATE_EXPIRED:
			setFtStateIncomingFailed(holder,ft,position,view);
			break;
		}

	}

	/**
	 * Method to be used when the file transfer is outgoing
	 *
	 * @param holder
	 *            the holder for the file transfer view
	 * @param ft
	 *            the file transfer info to be used
	 * @param position
	 *            position of the view in the list
	 * @param convertView
	 * @param inflater
	 */
	protected void setOutgoingFileTransferViewComponents(final FileTransferViewHolder holder, final FileTransferInfo ft,
															   final int position, View convertView, LayoutInflater inflater) {

		// set click listeners
		View view = setFtClickListeners(convertView);

		// The click listeners are wired first so the returned row view can be used as the
		// long-click anchor below.
		String ftMessageStatus = Utils.getSimpleFormatedTime(WmcApplication.getContext(), ft.getTimestamp());

		// This status reset runs before the tech switch and the state switch, which may set
		// the final status.
		setMessageStatus(holder.ftTime, InstantMessageWrapperState.STATE_UNDEFINED,
				ft.getTech() == Tech.FT_TECH_XMS);

		// Only XMS sets the delivery indicator from the state here, via setFtMessageStatus; other
		// techs keep the undefined reset until a state branch changes it.
		switch (ft.getTech()) {
		case FT_TECH_XMS:
			// adjusts and sets message's delivery status
			setFtMessageStatus(holder,ft);

			ftMessageStatus += " - " + mActivity.getString(AbstractFragActivity.getAttributeId(R.attr.mmsTextIndicator));

			// hide progress bar and VideoPreviewOverlay
			holder.fileTransferProgress.setVisibility(View.GONE);
			holder.videoPreviewOverlay.setVisibility(View.GONE);
			// Hidden here for XMS; for an XMS file that is not .mms, the state branch below may
			// still show cancel again.
			holder.statusMessage.setVisibility(View.GONE);
			holder.cancel.setVisibility(View.GONE);

			break;

		default:
			break;
		}

        holder.ftTime.setText(ftMessageStatus);
        // The overlay is hidden for every outgoing row; only the later video checks can show it.
        holder.videoPreviewOverlay.setVisibility(View.GONE);

        // Unlike the incoming path, this .mms check looks at the file path rather than the file
        // name.
        if (ft.getFilePath().endsWith(".mms")) {
            holder.mmsWrapper.setVisibility(View.VISIBLE);
            holder.cancel.setVisibility(View.GONE);
            // Cancel is hidden and the body drawn from the fragment's parse cache; drawMmsBody
            // also tags the preview with ".mms".
            drawMmsBody(holder, ft, position, inflater, view);

            // XMS MMS returns before the file container, listeners and state switch below.
            if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
                return;
            }
        } else if (MimeTypeUtils.isImageMediaType(ft.getFileName())) {
            // loads the file preview image (if applicable)
            holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
            // loadLocalImage gets the sent file's path rather than the thumbnail path, plus the
            // open-file and long-click listeners and the two views to update.
            mChatFragment
                    .imageFetcher
                    .loadLocalImage(ft.getFilePath(), false, openFileClickListener(ft), longClickListener(mChatFragment, position, view), true,
                            new View[]{holder.messageInflater, holder.fileTransferPreviewView});
            holder.videoPreviewOverlay.setVisibility(View.GONE);
            holder.mmsWrapper.setVisibility(View.GONE);
        } else if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
            // shows the video play button (if applicable)
            holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
            // The overlay appears only if the file name label is hidden, which setPreviewLayout
            // does when it takes the preview branch.
            if (showVideoPreviewOverlay(holder))
                holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
            holder.mmsWrapper.setVisibility(View.GONE);
        } else if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
            // sets an audio icon
            holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
            holder.videoPreviewOverlay.setVisibility(View.GONE);
            holder.mmsWrapper.setVisibility(View.GONE);
        } else {
            // any other file
            holder.mmsWrapper.setVisibility(View.GONE);
        }

        // In every case except a drawn message body, the file container is shown and tapping the
        // message area opens the file.
        if (holder.mmsWrapper.getVisibility() != View.VISIBLE) {
            holder.ftContainer.setVisibility(View.VISIBLE);

            // set image preview
            setImageHolder(holder, ft);

            // setImageHolder runs first and may set a thumbnail; the background is then cleared so
            // no leftover drawable shows behind it.
            holder.fileTransferPreviewView.setBackgroundDrawable(null);
            holder.messageInflater.setOnClickListener(openFileClickListener(ft));
            holder.messageInflater.setOnLongClickListener(longClickListener(mChatFragment, position, view));
        }

        // Idle and queued outgoing transfers share the idle branch; a state with no case keeps the
        // settings made above.
        switch (ft.getState()) {
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
                setFtStateOutgoingIdle(holder,ft);
                break;
            case FT_STATE_PENDING_ACCEPT:
                setFtStateOutgoingPendingAccept(holder,ft);
                break;
            case FT_STATE_CONNECTING:
                setFtStateOutgoingConnecting(holder,ft);
                break;
            case FT_STATE_TRANSFERRING:
                setFtStateOutgoingTransfering(holder,ft);
                break;
            case FT_STATE_DISPLAYED:
                setFtStateOutgoingDisplayed(holder,ft);
                break;
            case FT_STATE_DELIVERED:
                setFtStateOutgoingDelivered(holder,ft);
                break;
            case FT_STATE_TRANSFERRED:
                setFtStateOutgoingTransfered(holder,ft);
                break;
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                setFtStateOutgoingFailed(holder,ft);
                break;
        }

	}

	/**
	 * An idle incoming transfer shows only its preview, with no accept, reject or cancel button.
	 */
	private void setFtStateIncomingIdle(FileTransferViewHolder holder,FileTransferInfo ft){
		// hide buttons
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);

		// hide cancel button
		holder.cancel.setVisibility(View.GONE);

		// set image preview
		setImageHolder(holder, ft);
	}

	private void setFtStateIncomingPendingAccept(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// set image preview
		setImageHolder(holder, ft);

		// add VideoPreviewOverlay if applicable
		if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
			holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
		else
			holder.videoPreviewOverlay.setVisibility(View.GONE);

		// hide progress bar
		holder.fileTransferProgress.setVisibility(View.GONE);
		// Progress is zeroed so a recycled bar cannot show a stale value when it is later made
		// visible.
		holder.fileTransferProgress.setProgress(0);

		// show accept and reject buttons
		holder.accept.setText(mActivity.getString(R.string.chat_file_transfer_accept)
				+ (TextUtils.isEmpty(ft.getThumbnailPath()) ? "" : " (" + Utils.getFileSizeLabel(ft.getFileSize())
				+ ")"));
		// The accept label carries the size in parentheses only when a thumbnail path is set: the
		// accept text, then " (", the size label and ")".
		holder.accept.setVisibility(View.VISIBLE);
		holder.reject.setVisibility(View.VISIBLE);

		// hide cancel button
		holder.cancel.setVisibility(View.GONE);

		// Only FILE_IS_BIG adds a warning. Any other result leaves statusMessage hidden.
		holder.statusMessage.setVisibility(View.GONE);
		// The FILE_IS_BIG decision comes from Utils.checkFileSize; ConfigurationCache's warn size
		// is used only to fill the warning text.
		Values.FileSize size = Utils.checkFileSize(ft.getFileSize(), false);
		switch (size) {
		case FILE_IS_BIG:
			// Example: a text "max [] got []" with labels 5 MB and 12 MB becomes "max 5 MB got 12
			// MB", because the first marker takes the maximum and the second the file's size.
			String bigMessage = mActivity.getString(R.string.chat_file_transfer_receive_size_alert);
			String fileSize = Utils.getFileSizeLabel(ft.getFileSize());
			String maxFileSize = Utils.getFileSizeLabel(ConfigurationCache.INSTANCE.getFileTransferWarnSize());

			/*
			 * Support both formats of this resource:
			 * {fileSize} AND {maxFileSize}
			 * OR
			 * [] AND []
			 */
			if (bigMessage.contains("[]")) {
				// replace the first occurrence with the max file size
				bigMessage = bigMessage.replaceFirst("\\[\\]", maxFileSize);
				// now replace the second occurrence with file size
				bigMessage = bigMessage.replaceFirst("\\[\\]", fileSize);
			} else {
				// replaceAll changes every occurrence of each named marker, so a text may repeat
				// them or put them in any order.
				bigMessage = bigMessage.replaceAll("\\{fileSize\\}", fileSize);
				bigMessage = bigMessage.replaceAll("\\{maxFileSize\\}", maxFileSize);
			}

			holder.statusMessage.setText(bigMessage);
			holder.statusMessage.setVisibility(View.VISIBLE);
			break;
		}

		// Listeners are set on each bind because the holder's buttons may still carry listeners
		// from another entry.
		setupAcceptClickListener(holder, ft);
		setupRejectClickListener(holder, ft);
	}

	/**
	 * A queued incoming transfer already shows the progress bar and a cancel button.
	 */
	private void setFtStateIncomingTransferQueue(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// set image preview
		setImageHolder(holder, ft);

		// show progress bar
		holder.fileTransferProgress.setVisibility(View.VISIBLE);

		// hide buttons
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);

		// show cancel button
		holder.cancel.setVisibility(View.VISIBLE);

		// The manager's progress is narrowed to int for the ProgressBar, whose range comes from
		// its layout or the default maximum of 100.
		long progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
		holder.fileTransferProgress.setProgress((int) progress);

		setupCancelClickListener(holder, ft);

		if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
			holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
		else
			holder.videoPreviewOverlay.setVisibility(View.GONE);
	}

	private void setFtStateIncomingConnecting(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// set image preview
		setImageHolder(holder, ft);

		// hide buttons
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);

		// show cancel button
		holder.cancel.setVisibility(View.VISIBLE);
		holder.statusMessage.setVisibility(View.GONE);

		// show progress bar
		holder.fileTransferProgress.setVisibility(View.VISIBLE);
		// Only HTTP transfers show computed progress while connecting; any other tech shows an
		// empty bar.
		if (ft.getTech() == Tech.FT_TECH_HTTP) {
			long progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
			holder.fileTransferProgress.setProgress((int) progress);
		} else{
			holder.fileTransferProgress.setProgress(0);
		}

		setupCancelClickListener(holder, ft);
	}

	private void setFtStateIncomingTransfering(final FileTransferViewHolder holder, final FileTransferInfo ft) {
		// set image preview
		setImageHolder(holder, ft);

		// show progress bar
		holder.fileTransferProgress.setVisibility(View.VISIBLE);
		// Progress is computed only when the row binds, so the bar moves only when the list
		// redraws this row.
		long progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
		holder.fileTransferProgress.setProgress((int) progress);

		// hide buttons
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);

		// show cancel button
		holder.cancel.setVisibility(View.VISIBLE);

		setupCancelClickListener(holder, ft);
	}

	/**
	 * Finished incoming files load the real file into the preview: images and videos use different
	 * fetcher calls, and other types keep the placeholder from setImageHolder.
	 */
	private void setFtStateIncomingTransfered(final FileTransferViewHolder holder, final FileTransferInfo ft, int position,
											  View convertView){
		// set image preview
		setImageHolder(holder, ft);

		// hide progress bar
		holder.fileTransferProgress.setVisibility(View.GONE);

		// hide buttons
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);
		holder.cancel.setVisibility(View.GONE);

		// hide VideoPreviewOverlay
		holder.videoPreviewOverlay.setVisibility(View.GONE);

		if (MimeTypeUtils.isImageMediaType(ft.getFileName())) {
			mChatFragment
					.imageFetcher
					.loadLocalImage(ft.getFilePath(), false, openFileClickListener(ft),
							longClickListener(mChatFragment, position, convertView), true,
							new View[]{holder.messageInflater, holder.fileTransferPreviewView, holder.messageFilesize, holder.messageFilename});
		} else if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
			// The video loader also receives both labels and the overlay view, alongside the
			// listeners and preview.
			mChatFragment
					.imageFetcher
					.loadLocalVideoImage(ft.getFilePath(), openFileClickListener(ft),
							longClickListener(mChatFragment, position, convertView),
							holder.messageInflater, holder.fileTransferPreviewView,
							holder.messageFilesize, holder.messageFilename, holder.videoPreviewOverlay);
		}

		// Listeners go on the preview as well as the message area: a tap opens the file and a long
		// tap goes to the selection listener.
		holder.fileTransferPreviewView.setOnClickListener(openFileClickListener(ft));
		holder.fileTransferPreviewView.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
		holder.fileTransferPreviewView.setBackgroundDrawable(null);
		holder.statusMessage.setVisibility(View.GONE);

	}

	private void setFtStateIncomingFailed(FileTransferViewHolder holder, FileTransferInfo ft, int position,
			View convertView) {
		// set image preview
		setImageHolder(holder, ft);

		// adjust delivery status message
		setMessageStatus(holder.ftTime, InstantMessageWrapperState.STATE_FAILED,
				ft.getTech() == Tech.FT_TECH_XMS);

		if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
			holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
		else
			holder.videoPreviewOverlay.setVisibility(View.GONE);

		holder.fileTransferProgress.setVisibility(View.GONE);
		// A failed, cancelled, expired or pending-resume incoming row cannot be opened: its click
		// listeners are cleared, while long taps still reach selection.
		holder.messageInflater.setOnClickListener(null);
		holder.messageInflater.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
		holder.fileTransferPreviewView.setOnClickListener(null);
		holder.fileTransferPreviewView.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
		holder.statusMessage.setVisibility(View.GONE);
		holder.accept.setVisibility(View.GONE);
		holder.reject.setVisibility(View.GONE);
		holder.cancel.setVisibility(View.GONE);
	}

	/**
	 * An idle or queued outgoing transfer can still be cancelled, and shows no progress or status
	 * text yet.
	 */
	private void setFtStateOutgoingIdle(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// show cancel button
		holder.cancel.setVisibility(View.VISIBLE);
		holder.fileTransferProgress.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);
		setupCancelClickListener(holder, ft);
	}

	private void setFtStateOutgoingPendingAccept(final FileTransferViewHolder holder, final FileTransferInfo ft){
		holder.cancel.setVisibility(View.VISIBLE);
		holder.fileTransferProgress.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.VISIBLE);
		// While the other side has not accepted, the waiting text is shown and cancel stays
		// available.
		holder.statusMessage.setText(mActivity.getString(R.string.chat_file_transfer_waiting));
		setupCancelClickListener(holder, ft);
	}

	private void setFtStateOutgoingConnecting(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// set progress
		holder.statusMessage.setVisibility(View.GONE);
		holder.fileTransferProgress.setVisibility(View.VISIBLE);
		// Connecting and transferring outgoing rows share this method, so the bar shows
		// FileTransferManager's progress for any tech.
		holder.fileTransferProgress.setProgress(FileTransferManager.getInstance().calculateFileTransferProgress(ft));
		holder.cancel.setVisibility(View.VISIBLE);

		setupCancelClickListener(holder, ft);
	}

	private void setFtStateOutgoingTransfering(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// Reuses the connecting setup, so the two states render identically.
		setFtStateOutgoingConnecting(holder,ft);
	}

	private void setFtStateOutgoingTransfered(final FileTransferViewHolder holder, final FileTransferInfo ft){

		holder.cancel.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);
		holder.fileTransferProgress.setVisibility(View.GONE);

		// The indicator changes only when the Recent module flag is on and the row is not a group
		// transfer; otherwise it keeps the undefined reset or the XMS state from
		// setFtMessageStatus.
		if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "msrp_show_delivery_status_notification")
				&& !(this instanceof MessageEntryGroupFileTransfer)) {
			InstantMessageWrapperState state;
			// file transferred
			if (ft.getTech() == Tech.FT_TECH_HTTP) {
				// it has been sent
				state = InstantMessageWrapperState.STATE_SENT;
			} else {
				// it has been delivered to the contact
				state = InstantMessageWrapperState.STATE_DELIVERED;
			}

			setMessageStatus(holder.ftTime, state, ft.getTech() == Tech.FT_TECH_XMS);
		}

		// add VideoPreviewOverlay if applicable
		if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
			holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
		else
			holder.videoPreviewOverlay.setVisibility(View.GONE);
	}

	/**
	 * Delivered uses the same flag and group check as transferred, but shows delivered whatever
	 * the tech.
	 */
	private void setFtStateOutgoingDelivered(final FileTransferViewHolder holder, final FileTransferInfo ft){
		holder.cancel.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);
		holder.fileTransferProgress.setVisibility(View.GONE);

		if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "msrp_show_delivery_status_notification")
				&& !(this instanceof MessageEntryGroupFileTransfer)) {
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_DELIVERED, ft.getTech() == Tech.FT_TECH_XMS);
		}

		// add VideoPreviewOverlay if applicable
		if (MimeTypeUtils.isVideoMediaType(ft.getFileName()) && showVideoPreviewOverlay(holder))
			holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
		else
			holder.videoPreviewOverlay.setVisibility(View.GONE);
	}

	private void setFtStateOutgoingDisplayed(final FileTransferViewHolder holder, final FileTransferInfo ft){
		holder.cancel.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);
		holder.fileTransferProgress.setVisibility(View.GONE);

		// Unlike transferred and delivered, the displayed indicator has no group check, so group
		// transfers show it too when the flag is on.
		if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "msrp_show_delivery_status_notification")) {
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_DISPLAYED, ft.getTech() == Tech.FT_TECH_XMS);
		}
	}

	private void setFtStateOutgoingFailed(final FileTransferViewHolder holder, final FileTransferInfo ft){
		holder.cancel.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);
		holder.fileTransferProgress.setVisibility(View.GONE);
		holder.statusMessage.setVisibility(View.GONE);

		// Failed, cancelled and expired outgoing rows show the failed indicator whatever the
		// module flag says.
		setMessageStatus(holder.ftTime,
				InstantMessageWrapperState.STATE_FAILED, ft.getTech() == Tech.FT_TECH_XMS);
	}

	/**
	 * Returns false when the layout has no file name view; otherwise it returns true only while
	 * the name label is hidden. The callers' conditions unbox the Boolean result.
	 */
	private Boolean showVideoPreviewOverlay(FileTransferViewHolder holder) {
		if(holder.messageFilename == null)
			return false;
		return holder.messageFilename.getVisibility() != View.VISIBLE;
	}

	/**
	 * A tap on empty row space hides the keyboards through the fragment; a long tap opens its
	 * background selection dialog and consumes the event. Returns the same view so callers can use
	 * it as the long-click anchor.
	 */
	private View setFtClickListeners(View convertView){
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emptySpaceClicked();
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mChatFragment.showBackgroundSelectionDialog();
				return true;
			}
		});
		return convertView;
	}

	private void setupAcceptClickListener(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// add click listener to the accept button
		holder.accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The buttons are hidden and the bar shown before the API call, so the row changes
				// at once rather than waiting for a new state.
				holder.accept.setVisibility(View.GONE);
				holder.reject.setVisibility(View.GONE);
				holder.fileTransferProgress.setVisibility(View.VISIBLE);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "acceptFileTransfer id=" + ft.getId()
						+ ";path=" + ft.getFilePath());
				// After accepting, the first-time auto-accept dialog is offered only when that
				// dialog is enabled, the user's auto-accept preference is off and configuration
				// allows auto accept.
				FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());

				// If auto accept is disabled but allowed, show the first time auto accept dialog
				if (FileTransferUtils.isFirstTimeFileTransferDialogEnabled() && !Preferences.getFtAutoAcceptCfg()
						&& ConfigurationCache.INSTANCE.fileTransferAutoAcceptAllowed()) {
					FileTransferUtils.createFirstFileTransferAutoAcceptDisabled(mActivity);
				}
			}
		});
	}

	private void setupRejectClickListener(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// add click listener to the reject button
		holder.reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reject hides both choice buttons and the bar before the API call.
				holder.accept.setVisibility(View.GONE);
				holder.reject.setVisibility(View.GONE);
				holder.fileTransferProgress.setVisibility(View.GONE);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "rejectFileTransfer id=" + ft.getId());
				FileTransferAPI.rejectFileTransfer(ft.getId());
			}
		});
	}

	private void setupCancelClickListener(final FileTransferViewHolder holder, final FileTransferInfo ft){
		// add click listener to the cancel button
		holder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the bar is hidden; the cancel button stays visible until a later bind
				// reflects the terminated state.
				holder.fileTransferProgress.setVisibility(View.GONE);
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateFileTransfer id=" +ft.getId());
				FileTransferAPI.terminateFileTransfer(ft.getId());
			}
		});
    }

	/**
	 * Called only for XMS outgoing rows: pending accept maps to sent, connecting and transferring
	 * to sending, displayed to displayed, transferred to delivered and failed to failed, and other
	 * states keep the undefined reset.
	 */
	private void setFtMessageStatus(FileTransferViewHolder holder,FileTransferInfo ft){
		switch (ft.getState()) {
		case FT_STATE_PENDING_ACCEPT:
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_SENT, ft.getTech() == Tech.FT_TECH_XMS);
			break;
		case FT_STATE_CONNECTING:
		case FT_STATE_TRANSFERRING:
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_SENDING, ft.getTech() == Tech.FT_TECH_XMS);
			break;
		case FT_STATE_DISPLAYED:
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_DISPLAYED, ft.getTech() == Tech.FT_TECH_XMS);
			break;
		case FT_STATE_TRANSFERRED:
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_DELIVERED, ft.getTech() == Tech.FT_TECH_XMS);
			break;
		case FT_STATE_FAILED:
			setMessageStatus(holder.ftTime,
					InstantMessageWrapperState.STATE_FAILED, ft.getTech() == Tech.FT_TECH_XMS);
			break;
		default:
			break;
		}
	}

	private void setImageHolder(FileTransferViewHolder holder, FileTransferInfo ft){
		// tagPreview holds the preview's tag as text: a thumbnail path, ".mms" or a placeholder id
		// in digits. It stays empty for an untagged view.
		String tagPreview = "";

		if (holder.fileTransferPreviewView.getTag() != null)
			tagPreview = holder.fileTransferPreviewView.getTag().toString();

		// Like getFileTransferView, this needs a non-null thumbnail path, since the File
		// constructor rejects null.
		File fileThumb = new File(ft.getThumbnailPath());
		int id = 0;
		int[] size = new int[2];

		// Every type gets the same default preview size; only the theme placeholder drawable
		// differs.
		if (MimeTypeUtils.isImageMediaType(ft.getFileName())) {
			size[0] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_width);
			size[1] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_height);
			id = AbstractFragActivity.getAttributeId(R.attr.imageSample);
		} else if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
			size[0] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_width);
			size[1] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_height);
			id = AbstractFragActivity.getAttributeId(R.attr.imageVideoSample);
		} else if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
			size[0] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_width);
			size[1] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_height);
			id = AbstractFragActivity.getAttributeId(R.attr.imageViewAudioIcon);
		} else {
			size[0] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_width);
			size[1] = (int) mActivity.getResources().getDimension(R.dimen.chat_default_image_preview_height);
			id = AbstractFragActivity.getAttributeId(R.attr.imageViewFileDefaultIcon);
		}

		// tag is read back from the view only if the view's tag is non-null and its text is empty;
		// otherwise it stays 0. The refresh below runs whenever tag differs from the chosen
		// placeholder id.
		int tag = 0;

		if (holder.fileTransferPreviewView.getTag() != null && TextUtils.isEmpty(tagPreview))
			tag = (Integer) holder.fileTransferPreviewView.getTag();

		if (tag != id) {
			Bitmap thumb = null;

			if (fileThumb.exists()) {
				// decode the thumbnail from file
				thumb = ImageResizer.decodeSampledBitmapFromFile(ft.getThumbnailPath(), size[0], size[1]);
				// A landscape thumbnail swaps the box: with size {120, 160}, a 300x200 bitmap
				// turns it into {160, 120}, so the preview is wider than tall.
				if (thumb != null && thumb.getWidth() > thumb.getHeight()){
					int temp = size[0];
					size[0] = size[1];
					size[1] = temp;
				}
			}

			// The decoded thumbnail goes into the fetcher's cache under the file path, not the
			// thumbnail path.
			if (thumb != null)
				mChatFragment.imageFetcher.getImageCache().addBitmapToCache(ft.getFilePath(), thumb);

			holder.messageWrapper.setVisibility(View.VISIBLE);
			holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
			// The layout is recomputed from the decode result, so a thumbnail file that exists but
			// fails to decode gets the no-preview size and visible labels.
			setPreviewLayout(holder, ft, fileThumb.exists() && (thumb != null), size);

			// The image is replaced only when the view has no tag, the thumbnail path is empty, or
			// the tag differs from that path; a row already showing this thumbnail keeps it.
			if (TextUtils.isEmpty(tagPreview) || TextUtils.isEmpty(ft.getThumbnailPath())
					|| !tagPreview.equals(ft.getThumbnailPath())) {
				try {
					if (fileThumb.exists() && thumb != null) {
						holder.fileTransferPreviewView.setImageResource(0);
						holder.fileTransferPreviewView.setImageBitmap(thumb);
						// The tag's type records what is shown: a String path for a thumbnail, an
						// Integer id for a placeholder.
						holder.fileTransferPreviewView.setTag(ft.getThumbnailPath());
					} else {
						holder.fileTransferPreviewView.setImageBitmap(null);
						holder.fileTransferPreviewView.setImageResource(id);
						holder.fileTransferPreviewView.setTag(id);
					}
				} catch (OutOfMemoryError e) {
					// The error is logged and not rethrown, so the rest of the row still binds.
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
							"Could not load placeholder | Device on low memory");
				}
			}
		}
	}

	private void emptySpaceClicked() {
			mChatFragment.hideKeyboards();
	}

	/**
	 * Handles the incoming MMS
	 * 
	 * @param holder
	 * @param ft
	 * @param position
	 */
	private void handleIncomingMms(final FileTransferViewHolder holder, final FileTransferInfo ft, final int position,
			LayoutInflater inflater, View convertView) {

		// The parse for this transfer id comes from the fragment's cache; without it, or without a
		// PDU, only the thumbnail or placeholder is set.
		MmsParserWrapper mmsParserWrapper = mChatFragment.getMmsCache(ft.getId());

		if (mmsParserWrapper == null || mmsParserWrapper.getPdu() == null) {
			setImageHolder(holder, ft);
		} else {

			GenericPdu pdu = mmsParserWrapper.getPdu();

			// Body and subject start hidden, and each state shows only what it needs.
			holder.mmsBody.setVisibility(View.GONE);
			holder.mmsSubject.setVisibility(View.GONE);

			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "incoming MMS State: " + ft.getState().toString());
			switch (ft.getState()) {
			case FT_STATE_PENDING_ACCEPT:
				holder.reject.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				setImageHolder(holder, ft);

				// For a notification PDU, the subject is shown if present and only accept is
				// offered; its listener calls acceptFileTransfer directly, with none of the
				// logging or first-time dialog of setupAcceptClickListener.
				if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {

					NotificationInd notification = (NotificationInd) pdu;

					if (notification != null && notification.getSubject() != null) {
						holder.mmsSubject.setText(notification.getSubject().getString());
						holder.mmsSubject.setVisibility(View.VISIBLE);
					}

					holder.reject.setVisibility(View.GONE);
					holder.accept.setVisibility(View.VISIBLE);

					holder.accept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
						}
					});
				}

				break;
			case FT_STATE_TRANSFER_QUEUE:
			case FT_STATE_CONNECTING:
			case FT_STATE_TRANSFERRING:
				holder.reject.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				// While queued, connecting or transferring, the downloading text replaces the
				// body.
				holder.statusMessage.setVisibility(View.VISIBLE);
				holder.statusMessage.setText(mActivity.getString(R.string.dialog_downloading_image));
				holder.mmsWrapper.setVisibility(View.GONE);
				setImageHolder(holder, ft);

				if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {

				}

				break;
			case FT_STATE_DISPLAYED:
			case FT_STATE_TRANSFERRED:
				holder.reject.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);
				holder.statusMessage.setVisibility(View.GONE);
				holder.fileTransferProgress.setVisibility(View.GONE);

				// A displayed or transferred entry whose PDU is still a notification shows the
				// subject and an accept button instead of a body; any other PDU type draws the
				// full body.
				if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {

					NotificationInd notification = null;

					setImageHolder(holder, ft);

					if (pdu instanceof NotificationInd) {
						notification = (NotificationInd) pdu;
					}

					if (notification != null && notification.getSubject() != null) {
						holder.mmsSubject.setText(notification.getSubject().getString());
						holder.mmsSubject.setVisibility(View.VISIBLE);
					}

					holder.reject.setVisibility(View.GONE);
					holder.accept.setVisibility(View.VISIBLE);

					holder.accept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
						}
					});

				} else {
					// Both containers are made visible before drawMmsBody clears and refills the
					// body.
					holder.mmsWrapper.setVisibility(View.VISIBLE);
					holder.mmsBody.setVisibility(View.VISIBLE);
					drawMmsBody(holder, ft, position, inflater, convertView);
				}

				break;
			case FT_STATE_FAILED:
			case FT_STATE_EXPIRED:

				holder.reject.setVisibility(View.GONE);
				holder.accept.setVisibility(View.GONE);

				// Failed or expired messages show the failed indicator and the default file icon;
				// other states leave body and subject hidden.
				setMessageStatus(holder.ftTime,
                        InstantMessageWrapperState.STATE_FAILED, ft.getTech() == Tech.FT_TECH_XMS);
				holder.statusMessage.setVisibility(View.GONE);

				int resID = AbstractFragActivity.getAttributeId(R.attr.imageViewFileDefaultIcon);

				holder.fileTransferPreviewView.setImageResource(resID);
			}
		}
	}

	/**
	 * Method that returns the View to display for each MMS incoming or outgoing
	 * 
	 * @param holder
	 * @param ft
	 * @param position
	 * @param inflater
	 * @param convertView
	 */
	
	private void drawMmsBody(final FileTransferViewHolder holder, final FileTransferInfo ft, int position, LayoutInflater inflater,
			View convertView) {
		MmsParserWrapper mmsParserWrapper = mChatFragment.getMmsCache(ft.getId());
		// use the fileTransferPreviewView for mms files
		holder.fileTransferPreviewView.setTag(".mms");
		// The ".mms" tag set just above differs from a thumbnail path, so setImageHolder replaces
		// the image on a later bind; old part views are removed so a recycled body starts empty.
		holder.mmsBody.removeAllViews();

		if (mmsParserWrapper == null || mmsParserWrapper.getPdu() == null) {
			holder.mmsSubject.setVisibility(View.GONE);
			
			// Without a parse, one default file icon in the direction's layout is shown in the
			// body.
			ImageView iv = (ImageView) inflater.inflate((ft.isIncoming()) ? (R.layout.chat_mms_image_left)
					: (R.layout.chat_mms_image_right), holder.mmsBody, false);

			iv.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.imageViewFileDefaultIcon));

			holder.mmsBody.addView(iv);

		} else {
			MmsPartParser mmsPartParser = mmsParserWrapper.getMmsPartParser();

			// A wrapper without a part parser is shown as failed, with the default icon on the
			// preview.
			if (mmsPartParser == null) {
				setMessageStatus(holder.ftTime,
                    InstantMessageWrapperState.STATE_FAILED, ft.getTech() == Tech.FT_TECH_XMS);
				holder.statusMessage.setVisibility(View.GONE);

				int resID = AbstractFragActivity.getAttributeId(R.attr.imageViewFileDefaultIcon);

				holder.fileTransferPreviewView.setImageResource(resID);

			}else if (mmsPartParser.getStatus() == MmsPartParser.ParserStatus.FAILED){
				// A failed parse shows a single failure icon with no tap action.
				ImageView iv = (ImageView) inflater.inflate(R.layout.chat_mms_image, holder.mmsBody, false);
				iv.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.iconChatTransferFailed));
				iv.setOnClickListener(null);
				
				holder.mmsBody.addView(iv);
			} else {
				
				String subject = mmsPartParser.getSubject();
				// A subject made only of whitespace counts as empty and is hidden.
				if (subject != null && subject.trim().length() != 0) {
					holder.mmsSubject.setVisibility(View.VISIBLE);
					holder.mmsSubject.setText(subject);
				} else {
					holder.mmsSubject.setVisibility(View.GONE);
				}
				
				List<Object> mmsParts = mmsPartParser.getParts();

				boolean isOnlyVcard = true;

				holder.mmsBody.removeAllViews();
				// Parts replace the file container; with more than one part, the message area
				// wraps its content.
				holder.ftContainer.setVisibility(View.GONE);
				if(mmsParts.size() > 1) {
					holder.messageInflater.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.messageInflater.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}

				// Each part inflates its own view. Image, video, file and vCard views get the
				// multiple-images padding as a top margin when the body already has a child; text
				// views do not.
				for (Object part : mmsParts) {

					if (part instanceof MmsPartText) {
						MmsPartText partText = (MmsPartText) part;

						TextView tv = (TextView) inflater.inflate(R.layout.chat_mms_text, holder.mmsBody, false);

						// Text parts have emoticons replaced by images at balloon size, and every
						// link type Linkify knows is made clickable.
						SpannableString ss = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(mActivity, partText.getText(), R.dimen.emoticon_chat_balloon);

						tv.setText(ss);
						Linkify.addLinks(tv, Linkify.ALL);

						holder.mmsBody.addView(tv);
						isOnlyVcard = false;

						if (holder.incoming) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
							params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
						}
					} else if (part instanceof MmsPartImageOrVideo) {
						MmsPartImageOrVideo partImageOrVideo = (MmsPartImageOrVideo) part;
						// Any image or video part hides the subject, even one set above.
						holder.mmsSubject.setVisibility(View.GONE);
						if (partImageOrVideo.isImage()) {
							
							ImageView iv = (ImageView) inflater.inflate((ft.isIncoming()) ? (R.layout.chat_mms_image_left)
									: (R.layout.chat_mms_image_right), holder.mmsBody, false);

							// Example: for a message of two images, the first is added with no
							// margin and the second gets the padding on top.
							if (holder.mmsBody.getChildCount() > 0) {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
								params.setMargins(0, (int) mActivity.getResources().getDimension(R.dimen.chat_default_multiple_images_padding), 0, 0);
							}

							holder.mmsBody.addView(iv);
							// loadMMSImage receives both the part's path and its data, and a tap
							// opens the part's file by path.
							mChatFragment
									.imageFetcher
									.loadMMSImage(partImageOrVideo.getFilePath(), partImageOrVideo.getData(), openFileClickListener(partImageOrVideo.getFilePath()),
											longClickListener(mChatFragment, position, convertView), iv, holder.messageInflater);
						} else {
							// A video part is centred when a margin is applied, and its preview
							// comes from the local video loader into the layout's preview image.
							RelativeLayout rv = (RelativeLayout) inflater.inflate(R.layout.chat_mms_video, holder.mmsBody, false);

							if (holder.mmsBody.getChildCount() > 0) {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rv.getLayoutParams();
								params.setMargins(0, (int) mActivity.getResources().getDimension(R.dimen.chat_default_multiple_images_padding), 0, 0);
								params.gravity = Gravity.CENTER_HORIZONTAL;
							}

							holder.mmsBody.addView(rv);

							mChatFragment
									.imageFetcher
									.loadLocalVideo(partImageOrVideo.getFilePath(), openFileClickListener(partImageOrVideo.getFilePath()),
											longClickListener(mChatFragment, position, convertView),
											rv.findViewById(R.id.iv_mms_video_preview), holder.messageInflater);
						}

						isOnlyVcard = false;
					} else if (part instanceof MmsPartGenericFile) {
						
						MmsPartGenericFile partFile = (MmsPartGenericFile) part;
						
						RelativeLayout audioLayout = (RelativeLayout) inflater.inflate((ft.isIncoming()) ? (R.layout.chat_mms_audio_left)
								: (R.layout.chat_mms_audio_right), holder.mmsBody, false);
								ImageView iv = (ImageView) audioLayout.findViewById(R.id.iv_mms_image);
								// A generic part shows the audio icon when isAudio is true and the
								// default file icon otherwise; a tap opens it by path.
								iv.setImageResource(AbstractFragActivity.getAttributeId(partFile.isAudio() ? R.attr.imageViewAudioIcon : R.attr.imageViewFileDefaultIcon));
								iv.setOnClickListener(openFileClickListener(partFile.getFilePath()));
								iv.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
								
								TextView fileName = (TextView) audioLayout.findViewById(R.id.tv_filename);
								fileName.setVisibility(View.VISIBLE);
								// The label is the text after the last '/', so "dir/clip.amr"
								// shows "clip.amr" and a path with no '/' is shown whole.
								fileName.setText(partFile.getFilePath().substring(partFile.getFilePath().lastIndexOf("/") + 1));
						
						
						if (holder.mmsBody.getChildCount() > 0) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) audioLayout.getLayoutParams();
							params.setMargins(0, (int) mActivity.getResources().getDimension(R.dimen.chat_default_multiple_images_padding), 0, 0);
						}
						
						holder.mmsBody.addView(audioLayout);
				   	    isOnlyVcard = false;
					}else if (part instanceof MmsPartVCard) {
						
						MmsPartVCard partVcard = (MmsPartVCard) part;
						// A vCard part gives the message area new wrap-content LinearLayout
						// parameters, replacing the object it had.
						holder.messageInflater.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						
						// Each contact in the file gets its own view; a null or empty list adds
						// nothing for this part.
						List<VCard> vCards = mChatFragment.getVCardController().getVCardList(partVcard.getFilePath());
						if(vCards != null && !vCards.isEmpty()){
							
							String hash;
							for(int i = 0 ; i < vCards.size(); i++){
								VCard vCard = vCards.get(i);
								
								LinearLayout vcardLayout = (LinearLayout) inflater.inflate((ft.isIncoming()) ? (R.layout.chat_mms_vcard_left)
										: (R.layout.chat_mms_vcard_right), holder.mmsBody, false);
										ImageView iv = (ImageView) vcardLayout
												.findViewById(R.id.iv_mms_contact_photo);
										
										if(vCard != null){
											// The avatar key joins name, number text and index:
											// name "A", number "5" and index 2 give "A52". A null
											// card uses the file path instead.
											hash = VCardUtils.getName(vCard) + VCardUtils.getNumber(vCard).toString() + i;
											hash = (TextUtils.isEmpty(hash))?( partVcard.getFilePath()):(hash);
									    }else{
									    	hash = partVcard.getFilePath();
									    }
								
								// The index tells the avatar loader which contact in the file to
								// use.
								mChatFragment
										.imageFetcher
										.loadVCardAvatarImage(
												partVcard.getFilePath(),
												hash,
												i,
												null,
												null, iv);
								// Tapping opens the vCard file at this card's index.
								iv.setOnClickListener(openVCardFileClickListener(partVcard.getFilePath(), i));
								iv.setOnLongClickListener(longClickListener(mChatFragment, position, convertView));
								// A null card still gets a view, labelled with the empty-vCard
								// string.
								if(vCard != null){
									((TextView) vcardLayout
											.findViewById(R.id.tv_contact_name))
											.setText(VCardUtils
													.getName(vCard));
								}else{
									((TextView) vcardLayout
											.findViewById(R.id.tv_contact_name))
											.setText(mActivity.getString(R.string.empty_vcard));
								}

								if (holder.mmsBody.getChildCount() > 0) {
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vcardLayout
											.getLayoutParams();
									params.setMargins(
											0,
											(int) mActivity.getResources()
													.getDimension(
															R.dimen.chat_default_multiple_images_padding),
											0, 0);
								}

								holder.mmsBody.addView(vcardLayout);
							}
						}
					}
				}

				// isOnlyVcard stays true when no text, image, video or file part was added,
				// including an empty part list, and then the subject is hidden.
				if (isOnlyVcard) {
					holder.mmsSubject.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Listener to be used when the content is clicked
	 * in order to open the file with an external viewer
	 * 
	 * @param ft
	 *            the file transfer info to be used
	 * @return
	 */
	private View.OnClickListener openFileClickListener(final FileTransferInfo ft) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The path and name are read from ft when the view is tapped, not when the
				// listener is made.
				Utils.openFile((FragmentActivity) mActivity, mChatFragment, ft.getFilePath(), ft.getFileName());
			}
		};
	}
	
	/**
	 * Listener to be used when the content is clicked
	 * in order to open the file with an external viewer
	 * 
	 * @param filePath
	 * @return
	 */
	private View.OnClickListener openFileClickListener(final String filePath) {
		
		// The name is cut when the listener is made: the text after the last '/', or the whole
		// path when there is none, since lastIndexOf returns -1.
		int separatorPosition = filePath.lastIndexOf("/") ;
		final String name = filePath.substring(separatorPosition + 1, filePath.length());
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Utils.openFile((FragmentActivity) mActivity, mChatFragment, filePath, name);
			}
		};
	}
	
	/**
	 * Listener to be used when the vCard is clicked
	 * in order to open the vCard at the given index
	 * 
	 * @param filePath
	 * @param index
	 * @return
	 */
	private View.OnClickListener openVCardFileClickListener(final String filePath, int index) {
		
		int separatorPosition = filePath.lastIndexOf("/") ;
		final String name = filePath.substring(separatorPosition + 1, filePath.length());
		// The index picks which contact of a multi-contact file is opened.
		final int finalIndex = index;
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Utils.openVCardFile((FragmentActivity) mActivity, mChatFragment, filePath, name, finalIndex);
			}
		};
	}

	/**
	 * Method used to get the view type: incoming or outgoing file transfer
	 * 
	 * @see MessageEntry#getViewType()
	 */
	@Override
	public int getViewType() {
		// Returns the enum ordinal, so reordering MESSAGE_ENTRY_TYPE changes the returned numbers;
		// direction comes from getIncoming, not from the FileTransferInfo.
		MESSAGE_ENTRY_TYPE messageType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING;
		if (getIncoming()) {
			messageType = MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING;
		}

		return messageType.ordinal();
	}

}
