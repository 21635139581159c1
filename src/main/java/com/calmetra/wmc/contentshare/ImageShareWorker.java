package com.calmetra.wmc.contentshare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.FileTransferInfo.State;
import com.dortatra.wcl.ImageShareAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareDirection;
import com.calmetra.wmc.contentshare.ContentShareUtils.ContentShareType;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import pt.vodafone.ephoneonenet.R;

/**
 * The ImageSharesWorker module is responsible to handle all Image Shares operations that can occur on a call and delegate to the Application
 * Layer through internal callbacks
 */
public class ImageShareWorker implements ImageShareAPI.EventImageShareProgressCallback, ImageShareAPI.EventImageShareStateChangedCallback
{
    /**
     * Log tag
     */
    private final String TAG;

    /**
     * Reference to the current content share manager that handles Content shares stuff
     */
    private ContentShareManagerImpl mContentShareManager;

    /**
     * Sub-tag for logging purposes
     */
    private String mSubTag = "[UNKNOWN]";

    /**
     * Defines if the image download must be canceled
     */
    private volatile boolean mCancelDownload = false;

    /**
     * Stores the last outgoing image share path
     */
    private String mLastOutgoingImageSharePath = null;

    /**
     * stores the last incoming image share path
     */
    private String mLastIncomingImageSharePath = null;

    /**
     * Stores the last incoming image share thumbnail path
     */
    private String mLastIncomingImageShareThumbnailPath = null;

    /**
     * The id of the current ongoing outgoing image share
     */
    private int mImageShareOutgoingId = -1;
    /**
     * The id of the current ongoing incoming image share
     */
    private int mImageShareIncomingId = -1;

    /**
     * Stores the state of the last outgoing image share
     */
    private State mImageShareOutgoingState = State.FT_STATE_IDLE;

    /**
     * Stores the state of the last incoming image share
     */
    private State mImageShareIncomingState = State.FT_STATE_IDLE;

    /**
     * Constructor for the image shares Worker
     *
     * @param manager the content share manager
     * @param subTag the sub-tag for logging purposes
     */
    public ImageShareWorker(ContentShareManagerImpl manager, String subTag)
    {
        // TAG and mSubTag are set before subscribing because the event handlers log through them.
        mContentShareManager = manager;
        mSubTag = subTag;
        TAG = "ImageShareWorker";
        printToLog(LogLevel.LL_TRACE, "Subscribing ImageShareStateChangedEvent");
        ImageShareAPI.subscribeImageShareStateChangedEvent(this);
        ImageShareAPI.subscribeImageShareProgressEvent(this);
    }

    @Override
    public void onEventImageShareStateChanged(FileTransferInfo imageShare)
    {
        // Shares that fail the id check are dropped after a warning. Valid ones are routed by
        // direction.
        if (isImageShareValid(imageShare))
        {
            if (imageShare.isIncoming())
            {
                processIncomingImageShare(imageShare);
            }
            else
            {
                processOutgoingImageShare(imageShare);
            }
        }
    }

    /**
     * Handle image share events
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the intent
     * @param currentActivity the current activity
     * @param csCallUri the current call uri
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity currentActivity, URI csCallUri)
    {
        // Code 1 ignores data and takes the captured file from Values.outputFileUri, which must be
        // set before the request is launched. Code 2 reads the picture URI from the CAMERA_PICTURE
        // extra. Code 5 needs non-null data and goes to handleGalleryFile. Other codes and non-OK
        // results are ignored.
        switch (requestCode)
        {
            case Values.REQUEST_CODE_CAMERA_PICTURE:
                if (resultCode == Activity.RESULT_OK)
                {
                    initiateOutgoingImageShare(Values.outputFileUri.getPath(), csCallUri, currentActivity);
                }
                break;
            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri imageUri = (Uri) data.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE");
                    initiateOutgoingImageShare(Utils.getFilePath(WmcApplication.getContext(), imageUri), csCallUri, currentActivity);
                }
                break;
            case Values.REQUEST_CODE_SELECT_FILE:
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    handleGalleryFile(data, currentActivity, csCallUri);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventImageShareProgress(int id, long currentSize, long maxSize)
    {
        // An unmatched id, including -1, is logged and dropped. The direction is INCOMING only
        // when the id equals the tracked incoming id; the tracked outgoing id is reported as
        // OUTGOING.
        if (id == -1 || (id != mImageShareIncomingId && id != mImageShareOutgoingId))
        {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Unexpected ImageShare progress update! Ignoring...");
            return;
        }

        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onEventImageShareProgress(id, maxSize, currentSize,
                    id == mImageShareIncomingId ? WmcCall.Direction.INCOMING : WmcCall.Direction.OUTGOING);
        }
    }

    /**
     * Checks if the supplied image share is valid or not
     *
     * @param imageShare the received image share
     * @return <code>true</code> if the image share is valid or <code>false</code> otherwise
     */
    private boolean isImageShareValid(FileTransferInfo imageShare)
    {
        // isIncoming() decides which tracked id the share is compared against. Incoming and
        // outgoing ids are tracked separately.
        return imageShare.isIncoming() ? isIncomingImageShareValid(imageShare.getId()) : isOutgoingImageShareValid(imageShare.getId());
    }

    /**
     * Checks if the supplied incoming image share id is valid
     *
     * @param id the received ID
     * @return <code>true</code> if the ID is a valid incoming image share or <code>false</code> otherwise
     */
    private boolean isIncomingImageShareValid(int id)
    {
        boolean valid = false;
        // Ids are compared by order. Anything below the tracked incoming id counts as an earlier,
        // finished share, while the tracked id itself and any higher id pass. With nothing tracked
        // (-1), every non-negative id passes, and -1 itself is never accepted.
        if (id == -1)
        {
            printToLog(LogLevel.LL_WARN, "Incoming image share is not valid | Reason: Retrieved invalid id (-1)");
        }
        else if (id < mImageShareIncomingId)
        {
            printToLog(LogLevel.LL_WARN, "Incoming image share is not valid | Reason: The image share has already finished (" + id + ")");
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    /**
     * Checks if the supplied outgoing image share id is valid
     *
     * @param id the received ID
     * @return <code>true</code> if the ID is a valid outgoing image share or <code>false</code> otherwise
     */
    private boolean isOutgoingImageShareValid(int id)
    {
        boolean valid = false;
        // Same ordering rule as the incoming check, applied against mImageShareOutgoingId.
        if (id == -1)
        {
            printToLog(LogLevel.LL_WARN, "Outgoing image share is not valid | Reason: Retrieved invalid id (-1)");
        }
        else if (id < mImageShareOutgoingId)
        {
            printToLog(LogLevel.LL_WARN, "Outgoing image share is not valid | Reason: The image share has already finished (" + id + ")");
        }
        else
        {
            valid = true;
        }
        return valid;
    }

    //*****************************************************
    // Incoming ImageShares
    //*****************************************************

    /**
     * Processes an incoming image share
     *
     * @param imageShare the received image share
     */
    private void processIncomingImageShare(FileTransferInfo imageShare)
    {
        // The id is stored before the state check, so even a dropped state makes this id the
        // tracked one. That raises the floor used by isIncomingImageShareValid.
        mImageShareIncomingId = imageShare.getId();

        State nextState = imageShare.getState();
        // Transitions are judged against the last accepted state. A rejected state leaves
        // mImageShareIncomingState unchanged and fires no callbacks.
        if (!ContentShareUtils.ImageShareUtils.isNextImageShareStateValid(mImageShareIncomingState, nextState))
        {
            printToLog(LogLevel.LL_WARN, "Incoming ImageShare State Dropped | Reason: Received state is not valid" + " (Current State: "
                    + mImageShareIncomingState + " | Received State: " + nextState + ")");
            return;
        }

        printToLog(LogLevel.LL_INFO, "Incoming ImageShare State Changed ->" + nextState + " | ID -> " + imageShare.getId());
        mImageShareIncomingState = nextState;

        // Finished, failed, cancelled and expired all reset the id and state to -1 and IDLE
        // through incomingImageShareCleanUp, so the next share is checked from IDLE.
        switch (nextState)
        {
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
                onImageShareIncomingFinished(imageShare);
                break;
            case FT_STATE_CONNECTING:
                onImageShareIncomingConnecting();
                break;
            case FT_STATE_PENDING_ACCEPT:
                onImageShareIncomingWaitingAccept(imageShare);
                break;
            case FT_STATE_FAILED:
                onImageShareIncomingFailed();
                break;
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
                onImageShareIncomingCanceled();
                break;
            case FT_STATE_EXPIRED:
                onImageShareIncomingCanceled();
                mImageShareIncomingId = -1;
                break;
            // IDLE clears only the id; the state is already IDLE.
            case FT_STATE_IDLE:
                mImageShareIncomingId = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Incoming Connecting
     */
    private void onImageShareIncomingConnecting()
    {
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareIncomingConnecting();
        }
    }

    /**
     * Incoming Waiting Accept
     *
     * @param share the image share
     */
    private void onImageShareIncomingWaitingAccept(FileTransferInfo share)
    {
        // Saves the thumbnail
        mLastIncomingImageShareThumbnailPath = share.getThumbnailPath();

        // If its on a call, notify the user of the new content share request
        if (CallUtils.CsCalls.isOnCsCall())
        {
            // New-request callbacks fire only while a CS call is active, and they carry that
            // call's URI. The image-share callbacks below fire either way. The thumbnail path is
            // stored first so that createImageShareAcceptDialog can show it.
            for (INewContentShareRequestCallback callback : mContentShareManager.getNewContentShareRequestsCallbacks())
            {
                callback.onNewContentShareRequest(share.getId(), ContentShareUtils.ContentShareType.IMAGE,
                        CallUtils.CsCalls.getCurrentActiveCsCallUri());
            }
        }

        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            // Callbacks receive the tracked incoming id, which processIncomingImageShare set to
            // this share's id before dispatching.
            callback.onImageShareIncomingWaitingAccept(mImageShareIncomingId);
        }
    }

    /**
     * Incoming Failed
     */
    private void onImageShareIncomingFailed()
    {
        // The id is reset before the dialog closes, so a late click on the accept dialog sees -1
        // and calls nothing on ImageShareAPI.
        incomingImageShareCleanUp();
        dismissImageShareAcceptDialog();
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareIncomingFailed();
        }
    }

    /**
     * Incoming Canceled
     */
    private void onImageShareIncomingCanceled()
    {
        incomingImageShareCleanUp();
        dismissImageShareAcceptDialog();
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareIncomingCanceled();
        }
    }

    /**
     * Incoming Finished
     *
     * @param share the image share
     */
    private void onImageShareIncomingFinished(FileTransferInfo share)
    {
        // Saves the image path
        mLastIncomingImageSharePath = share.getFilePath();
        // The file path is stored before the callbacks so they can read it through
        // getLastIncomingImageSharePath. The id and state are reset only after the callbacks
        // return. Unlike the failed and cancelled paths, the accept dialog is not dismissed here.
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareIncomingFinished();
        }
        incomingImageShareCleanUp();
    }

    //*****************************************************
    // Outgoing ImageShares
    //*****************************************************

    /**
     * Processes an outgoing image share
     *
     * @param imageShare the received image share
     */
    private void processOutgoingImageShare(FileTransferInfo imageShare)
    {
        // As on the incoming side, the id is taken before the transition check, so a dropped state
        // still updates the tracked outgoing id.
        mImageShareOutgoingId = imageShare.getId();

        State nextState = imageShare.getState();
        if (!ContentShareUtils.ImageShareUtils.isNextImageShareStateValid(mImageShareOutgoingState, nextState))
        {
            printToLog(LogLevel.LL_WARN, "Outgoing ImageShare State Dropped | Reason: Received state is not valid" + " (Current State: "
                    + mImageShareOutgoingState + " | Received State: " + nextState + ")");
            return;
        }

        printToLog(LogLevel.LL_INFO, "Outgoing ImageShare State Changed ->" + nextState + " | ID -> " + imageShare.getId());
        mImageShareOutgoingState = nextState;

        // Finished, cancelled and failed reset through outgoingImageShareCleanUp and close the
        // waiting dialog.
        switch (nextState)
        {
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DISPLAYED:
            case FT_STATE_DELIVERED:
                onImageShareOutgoingFinished();
                break;
            case FT_STATE_CONNECTING:
                onImageShareOutgoingConnecting();
                break;
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_CANCELLED_LOCALLY:
                onImageShareOutgoingCanceled();
                break;
            // EXPIRED and IDLE only clear the id. No callback fires, the waiting dialog is not
            // dismissed, and the stored state stays as received.
            case FT_STATE_EXPIRED:
            case FT_STATE_IDLE:
                mImageShareOutgoingId = -1;
                break;
            case FT_STATE_PENDING_ACCEPT:
                onImageShareOutgoingWaitingAccept();
                break;
            case FT_STATE_FAILED:
                onImageShareOutgoingFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Outgoing Finished
     */
    private void onImageShareOutgoingFinished()
    {
        // The reset runs before the callbacks, so the next outgoing share is checked from IDLE.
        outgoingImageShareCleanUp();
        dismissImageShareWaitingDialog();
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareOutgoingFinished();
        }

    }

    /**
     * Outgoing Connecting
     */
    private void onImageShareOutgoingConnecting()
    {
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareOutgoingConnecting();
        }
    }

    /**
     * Outgoing Waiting Accept
     */
    private void onImageShareOutgoingWaitingAccept()
    {
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareOutgoingWaitingAccept();
        }
    }

    /**
     * Outgoing Canceled
     */
    private void onImageShareOutgoingCanceled()
    {
        outgoingImageShareCleanUp();
        dismissImageShareWaitingDialog();
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareOutgoingCanceled();
        }
    }

    /**
     * Outgoing Failed
     */
    private void onImageShareOutgoingFailed()
    {
        outgoingImageShareCleanUp();
        dismissImageShareWaitingDialog();
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.onImageShareOutgoingFailed();
        }
    }

    //*****************************************************
    // Methods
    //*****************************************************

    /**
     * Requests the Image Share to Terminate
     *
     * @param dir the direction of the image share (incoming or outgoing)
     * @return <code>true</code> if it was possible to process the request or <code>false</code> otherwise
     */
    public boolean terminateImageShare(ContentShareUtils.ContentShareDirection dir)
    {
        // Returns true only when an id is tracked for that direction and the terminate request has
        // been sent. This method does not change the tracked id or state.
        boolean terminated = true;
        switch (dir)
        {
            case INCOMING:
                if (mImageShareIncomingId != -1)
                {
                    printToLog(LogLevel.LL_DEBUG, "Terminating incoming image share (" + mImageShareIncomingId + ")");
                    ImageShareAPI.terminateImageShare(mImageShareIncomingId);
                    return terminated;
                }
                break;
            case OUTGOING:
                if (mImageShareOutgoingId != -1)
                {
                    printToLog(LogLevel.LL_DEBUG, "Terminating outgoing image share (" + mImageShareOutgoingId + ")");
                    ImageShareAPI.terminateImageShare(mImageShareOutgoingId);
                    return terminated;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Creates a new ImageShare
     *
     * @param filePath path of the file to be sent
     * @param csCallUri uri of the cs call
     * @param currentActivity the current fragment activity
     */
    public void initiateOutgoingImageShare(String filePath, URI csCallUri, FragmentActivity currentActivity)
    {
        // The size check runs on the original file, before resizing. A rejected file shows a
        // dialog and nothing is sent. The resized copy's path is stored and used both as the file
        // to send and as the thumbnail source. csCallUri must not be null.
        if (fileSizeIsAllowed(filePath, currentActivity))
        {
            // Resizes the image before sending it
            mLastOutgoingImageSharePath = StorageManager.getInstance().resizeImageShare(filePath);
            printToLog(LogLevel.LL_DEBUG, "Starting Outgoing ImageShare to " + csCallUri.getUsername());
            ImageShareAPI.startImageShare(csCallUri, mLastOutgoingImageSharePath,
                    ContentShareUtils.ImageShareUtils.createImageThumbnail(currentActivity, mLastOutgoingImageSharePath));
        }
    }

    /**
     * Resets the incoming image share id and state
     */
    private void incomingImageShareCleanUp()
    {
        mImageShareIncomingId = -1;
        mImageShareIncomingState = FileTransferInfo.State.FT_STATE_IDLE;
    }

    /**
     * Resets the outgoing image share id and state
     */
    private void outgoingImageShareCleanUp()
    {
        mImageShareOutgoingId = -1;
        mImageShareOutgoingState = FileTransferInfo.State.FT_STATE_IDLE;
    }

    //*****************************************************
    // Dialogs creation
    //*****************************************************

    /**
     * Creates a popup asking if the user wants to accept the Image Share offer
     *
     * @param activity the current activity
     */
    public DialogParams createImageShareAcceptDialog(final Activity activity)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        printToLog(LogLevel.LL_TRACE, "Creating ImageShareAcceptDialog");
        // This dialogId must match the key in dismissImageShareAcceptDialog, which closes the
        // dialog on accept, reject, failure and cancellation.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Accept incoming image share");

        // if there is available thumbnail, display it
        if (!TextUtils.isEmpty(mLastIncomingImageShareThumbnailPath))
        {
            // Load custom view
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.call_content_share_thumbnail_layout, null, false);
            // The thumbnail layout is used only when the waiting-accept step stored a thumbnail
            // path; otherwise the plain message branch below is built.
            if (layout != null)
            {
                // Set text
                FontTextView tvInfo = (FontTextView) layout.findViewById(R.id.tv_incoming_text);
                if (tvInfo != null)
                    tvInfo.setText(activity.getString(R.string.call_image_share_incoming));

                // Set image
                ImageView ivImage = (ImageView) layout.findViewById(R.id.iv_thumbnail);
                if (ivImage != null)
                    ivImage.setImageBitmap(ContentShareUtils.ImageShareUtils.getThumbnailBitmap(mLastIncomingImageShareThumbnailPath));

                builder.externalView(layout);
            }
            builder.title(activity.getString(R.string.call_image_share))
                   .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                   .viewType(DialogParams.ViewType.CUSTOM);

        }
        else
        {
            builder.title(activity.getString(R.string.call_image_share))
                   .message(activity.getString(R.string.call_image_share_incoming))
                   .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon));
        }

        builder.persistent(true).addButton(activity.getString(R.string.dialog_accept), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                // The id is read at click time, not when the dialog was built. If the share has
                // ended in the meantime, the id is -1 and nothing is accepted, but the dialog
                // still closes.
                if (mImageShareIncomingId != -1)
                {
                    ImageShareAPI.acceptImageShare(mImageShareIncomingId);
                    printToLog(LogLevel.LL_DEBUG, "Accepting Incoming ImageShare (" + mImageShareIncomingId + ")");
                }
                // Accepting also asks the callbacks to end incoming location and video shares;
                // rejecting does not.
                terminateContentShare(ContentShareType.LOCATION, ContentShareDirection.INCOMING);
                terminateContentShare(ContentShareType.VIDEO, ContentShareDirection.INCOMING);
                dismissImageShareAcceptDialog();
            }
        }).addButton(activity.getString(R.string.dialog_reject), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                if (mImageShareIncomingId != -1)
                {
                    ImageShareAPI.rejectImageShare(mImageShareIncomingId);
                    printToLog(LogLevel.LL_DEBUG, "Rejecting Incoming ImageShare (" + mImageShareIncomingId + ")");
                }
                dismissImageShareAcceptDialog();
            }
        });

        return builder.build();
    }

    /**
     * Creates a popup with the Image Share options for the user to select
     *
     * @param activity the current activity
     */
    public DialogParams createImageShareDialog(final FragmentActivity activity)
    {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Image Share options")
                .title(activity.getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon));

        // Add Photo Share
        builder.addItem(activity.getString(R.string.chat_share_photo), null, AbstractFragActivity.getAttributeId(R.attr.customDialogSharePhoto),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
                        {
                            callback.startCameraPhoto();
                        }
                    }
                });

        // Add image file
        builder.addItem(activity.getString(R.string.chat_share_image_file), null, AbstractFragActivity.getAttributeId(R.attr.customDialogShareGallery),
                new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        shareFromGalery();
                    }
                });

        return builder.build();
    }

    /**
     * Shows a popup indicating that the image is being downloaded
     *
     * @param activity the current activity
     */
    private void showDownloadingImageDialog(final FragmentActivity activity)
    {
        // "Image share in progress" is the key used by hideDownloadingImageDialog. It differs from
        // "Image share progress", which is the key of the download-choice dialog.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Image share in progress")
                .title(activity.getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(activity.getString(R.string.dialog_downloading_image))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Setting the flag stops getFile after its current chunk and keeps the
                        // download thread from sharing the file.
                        mCancelDownload = true;
                        hideDownloadingImageDialog();
                    }
                }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Creates a popup indicating that the Image Share is being waited for remote destination approval
     *
     * @param activity the current activity
     */
    public DialogParams createImageShareWaitingDialog(final Activity activity)
    {
        // The id "Cancel current image share" must match dismissImageShareWaitingDialog, which
        // also closes this dialog when the outgoing share finishes, fails or is cancelled.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Cancel current image share")
                .title(activity.getString(R.string.call_image_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(activity.getString(R.string.call_image_share_outgoing))
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Cancel sends a terminate only while an outgoing id is tracked; the
                        // dialog closes either way.
                        if (mImageShareOutgoingId != -1)
                        {
                            ImageShareAPI.terminateImageShare(mImageShareOutgoingId); // to cancel
                            printToLog(LogLevel.LL_DEBUG, "ImageShare " + mImageShareOutgoingId + " canceled.");
                        }
                        dismissImageShareWaitingDialog();
                    }
                }).build();
        return params;
    }

    /**
     * Creates a popup asking if the user wants to save the received image share
     *
     * @param activity the current activity
     */
    public DialogParams createSaveImageDialog(final FragmentActivity activity)
    {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Save received image")
                .title(activity.getString(R.string.content_share_save_image_title))
                .icon(-1)
                .message(activity.getString(R.string.content_share_save_image_text))
                .addButton(activity.getString(R.string.dialog_save), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        // The fragment is also removed with commitAllowingStateLoss, so the
                        // removal does not throw if the activity has already saved its state.
                        activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                        // Nothing happens until an incoming image has finished. A non-empty result
                        // from copyFileToReceivedDir is appended to the success text; an empty one
                        // is reported as an error.
                        if (mLastIncomingImageSharePath != null)
                        {
                            String fileName = ContentShareUtils.ImageShareUtils.extractFilename(mLastIncomingImageSharePath);

                            if (fileName != null)
                            {
                                String result = StorageManager.getInstance().copyFileToReceivedDir(mLastIncomingImageSharePath, fileName);
                                if (TextUtils.isEmpty(result))
                                {
                                    CallUtils.GeneralUtils.showMessage(activity, activity.getString(R.string.imageshare_save_image_error),
                                            Toast.LENGTH_SHORT);
                                }
                                else
                                {
                                    CallUtils.GeneralUtils.showMessage(activity, activity.getString(R.string.imageshare_save_image_success) + " "
                                            + result, Toast.LENGTH_SHORT);
                                }
                            }
                            else
                            {
                                CallUtils.GeneralUtils.showMessage(activity, activity.getString(R.string.imageshare_save_image_error), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }).addButton(activity.getString(R.string.call_button_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                activity.getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                            }
                        }).build();
        return params;
    }

    /**
     * Shows a popup asking if the user wants to download and share the selected image
     *
     * @param fileName the file name
     * @param uri the uri of the file
     * @param activity the current activity
     * @param csCallUri the Uri of the call
     */
    private void showDownloadImageDialog(final String fileName, final Uri uri, final FragmentActivity activity, final URI csCallUri)
    {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Image share progress")
                .title(activity.getString(R.string.tab_share))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(activity.getString(R.string.dialog_download_image))
                .persistent(true)
                .addButton(activity.getString(R.string.chat_file_transfer_download), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // The download runs on a separate thread. mCancelDownload is its only link
                        // to the Cancel button. When the flag is set, the Cancel handler has
                        // already hidden the progress dialog, so the dialog is hidden here only on
                        // the uncancelled path.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showDownloadingImageDialog(activity);
                                File item = getFile(fileName, uri, activity);
                                if (!mCancelDownload && item != null)
                                {
                                    handleDeviceFile(Uri.fromFile(item), csCallUri, activity);
                                }
                                if (!mCancelDownload)
                                {
                                    hideDownloadingImageDialog();
                                }

                            }
                        }).start();
                        // The choice dialog is dismissed as soon as the thread starts; it does not
                        // wait for the download.
                        DialogManager.dismissDialog(dialog);
                    }
                }).addButton(activity.getString(R.string.chat_file_transfer_decline), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    //*****************************************************
    // Dialogs dismiss
    //*****************************************************

    /**
     * Dismisses the current displaying downloading image dialog
     */
    private void hideDownloadingImageDialog()
    {
        DialogManager.dismissDialog("Image share in progress");
    }

    /**
     * Dismisses the current displaying Image Share Accept dialog
     */
    private void dismissImageShareAcceptDialog()
    {
        DialogManager.dismissDialog("Accept incoming image share");
    }

    /**
     * Dismisses the current displaying Image Share Waiting dialog
     */
    private void dismissImageShareWaitingDialog()
    {
        DialogManager.dismissDialog("Cancel current image share");
    }

    //*****************************************************
    //  Handle files
    //*****************************************************

    /**
     * Handles the file to be shared after getting it from the gallery
     *
     * @param data the intent
     * @param currentActivity the current activity
     * @param csCallUri the uri of the call
     */
    public void handleGalleryFile(Intent data, FragmentActivity currentActivity, URI csCallUri)
    {
        // Get the Image from data
        Uri selectedImage = data.getData();
        // The cursor is queried with the URI as received. The gallery3d authority rewrite below
        // affects only the URI later used for the download or the temporary copy.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor imageCursor = currentActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
        {
            // Rewrite the gallery provider authority
            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }
        if (imageCursor != null)
        {
            imageCursor.moveToFirst();
            int columnIndex = imageCursor.getColumnIndex(filePathColumn[0]);
            if (FileTransferManager.getInstance().startsWithContent(selectedImage))
            {
                columnIndex = imageCursor.getColumnIndex(filePathColumn[1]);

                if (columnIndex != -1)
                {
                    String fileName = imageCursor.getString(columnIndex);
                    if (fileName == null || fileName.trim().length() == 0)
                    {
                        // A blank display name falls back to "photo" plus the current time in
                        // milliseconds plus ".jpg", for example "photo123.jpg" at 123 ms.
                        fileName = "photo" + String.valueOf(System.currentTimeMillis() + ".jpg");
                    }

                    mCancelDownload = false;
                    // Show dialog asking user if he really wants to share the image file
                    showDownloadImageDialog(fileName, selectedImage, currentActivity, csCallUri);
                }
            }
            else
            {
                String selectedFilePath = imageCursor.getString(columnIndex);

                final int fileNameColumn;
                String imagePath = selectedFilePath;

                // When the DATA column is empty, the size is checked on the URI string and the
                // stream is then copied to a temporary file named after the display name. If the
                // copy throws, the URI string is used as the path. If the copy returns an empty
                // path, the intent's data URI string is used instead.
                if (TextUtils.isEmpty(selectedFilePath))
                {
                    // No file path available: copy the image to a temporary file and use that copy
                    fileNameColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    final String displayName = imageCursor.getString(fileNameColumn);

                    imagePath = !TextUtils.isEmpty(selectedFilePath) ? selectedFilePath : selectedImage.toString();

                    // Verifies that file is not bigger than the specified maximum size
                    if (!fileSizeIsAllowed(imagePath, currentActivity))
                    {
                        imageCursor.close();
                        return;
                    }

                    String path = imagePath;
                    try
                    {
                        path = Utils.storeTemporaryFile(currentActivity, selectedImage, displayName, true);
                    }
                    catch (IOException e)
                    {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Unable to save temporary image: " + e);
                    }
                    if (!TextUtils.isEmpty(path))
                    {
                        selectedFilePath = path;
                    }
                }

                if (TextUtils.isEmpty(selectedFilePath))
                {
                    selectedFilePath = data.getData().toString();
                }
                // handleDeviceFile resolves the path through Utils.getFilePath and shares only
                // when that result is non-null.
                handleDeviceFile(Uri.parse(selectedFilePath), csCallUri, currentActivity);
            }
            imageCursor.close();
        }
        else if (selectedImage != null && selectedImage.toString().length() > 0)
        {
            // With no cursor, any non-empty URI goes to the download dialog under a generated
            // name.
            final String fileName = "photo" + String.valueOf(System.currentTimeMillis() + ".jpg");

            mCancelDownload = false;
            // Show dialog asking user if he really wants to share the image file
            showDownloadImageDialog(fileName, selectedImage, currentActivity, csCallUri);
        }
    }

    /**
     * Handles the file of the device gallery or camera
     *
     * @param selectedFileUri the uri of the selected file
     * @param csCallUri the csCall Uri
     * @param currentActivity the current fragment activity
     */
    private void handleDeviceFile(Uri selectedFileUri, URI csCallUri, FragmentActivity currentActivity)
    {
        String selectedFilePath = Utils.getFilePath(WmcApplication.getContext().getApplicationContext(), selectedFileUri);

        if (selectedFilePath != null)
        {
            initiateOutgoingImageShare(selectedFilePath, csCallUri, currentActivity);
        }
    }

    /**
     * Verifies if the selected file size is allowed according to the configured maximum file size for Image Shares
     *
     * @param filePath the file path
     * @param activity the current activity
     * @return <code>boolean</code> indicating if file size is allowed
     */
    private boolean fileSizeIsAllowed(String filePath, final FragmentActivity activity)
    {
        // The size comes from the File when the path exists. Otherwise the path is parsed as a URI
        // and opened through the ContentResolver, where the stream is read to its end to count the
        // size and the name comes from the URI. Any failure there leaves the size at 0.
        long size = 0;
        File transferedFile = new File(filePath);
        size = transferedFile.length();
        String originName = Utils.getFileName(filePath);
        if (transferedFile.exists())
        {
            size = transferedFile.length();
        }
        else
        {
            try
            {
                ContentResolver cr = activity.getContentResolver();
                InputStream is = cr.openInputStream(Uri.parse(filePath));
                byte[] buffer = new byte[1024];
                int len;
                size = 0;
                while ((len = is.read(buffer)) != -1)
                {
                    size += len;
                }
                is.close();
                originName = Utils.getFileNameFromUri(activity, Uri.parse(filePath));
            }
            catch (Exception e)
            {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Unable to calculate file size: " + e);
                size = 0;
            }
        }

        // Check if file is empty or out of limits
        boolean allowed = false;
        // FILE_IS_EMPTY and FILE_IS_TOO_BIG each show a dialog and return false; every other
        // result allows the file. Both dialogs share the id "File size allowed".
        switch (Utils.checkFileSize(size, true))
        {
            case FILE_IS_EMPTY:
            {
                String message = activity.getString(R.string.chat_file_transfer_empty_file);
                DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("File size allowed")
                        .title(activity.getString(R.string.chat_file_size))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(message)
                        .persistent(true)
                        .addButton(activity.getString(R.string.dialog_pick_another), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                // From the empty-file dialog, "pick another" reopens the share
                                // options. From the too-big dialog, it goes straight to the
                                // gallery.
                                DialogManager.createDialog(createImageShareDialog(activity));
                            }
                        }).addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();
                DialogManager.createDialog(params);
                break;
            }
            case FILE_IS_TOO_BIG:
            {
                // The limit shown is the image share maximum from ConfigurationCache, formatted by
                // Utils.getFileSizeLabel.
                String fileSize = Utils.getFileSizeLabel(ConfigurationCache.INSTANCE.getImageShareMaxSize());

                // The first "[]" in the title string is replaced by the file name. For example,
                // "[] too big" with "a.jpg" gives "a.jpg too big".
                String title = activity.getString(R.string.chat_file_size_with_name).replaceFirst("\\[\\]", originName);
                String message = activity.getString(R.string.imageshare_max_size_alert, fileSize);

                DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("File size allowed")
                        .title(title)
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(message)
                        .persistent(true)
                        .addButton(activity.getString(R.string.dialog_pick_another), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                shareFromGalery();
                            }
                        }).addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();
                DialogManager.createDialog(params);
                break;
            }
            default:
            {
                allowed = true;
            }
        }

        return allowed;
    }

    /**
     * Gets the file from a uri
     *
     * @param filename the file name
     * @param url the file uri
     * @param activity the current activity
     */
    private File getFile(String filename, Uri url, FragmentActivity activity)
    {
        // The download goes to the temporary files path when external storage is mounted, and to
        // the activity cache dir otherwise. Either directory is created if missing. This method
        // returns null on a rejected name, on cancellation or on any exception.
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cacheDir = new File(StorageManager.getInstance().getTemporaryFilesPath());
        }
        else
        {
            cacheDir = activity.getCacheDir();
        }
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        File f = new File(cacheDir, filename);

        try
        {
            // The canonical-path check keeps the written file inside cacheDir. A name such as
            // "../x.jpg" resolves to the parent directory and is refused with null. The trailing
            // separator stops a sibling directory like "cache2" from matching a base of "cache".
            String basePath = cacheDir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(basePath))
            {
                printToLog(LogLevel.LL_WARN, "Invalid file name: " + filename);
                return null;
            }

            InputStream is = null;
            if (FileTransferManager.getInstance().startsWithContent(url))
            {
                is = activity.getContentResolver().openInputStream(url);
            }
            else
            {
                URL u = new URL(url.toString());
                is = u.openStream();
            }

            OutputStream os = null;
            try
            {
                os = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, len);
                    // Cancellation is checked only after each chunk of up to 1024 bytes has been
                    // written, so a blocked read delays it. A cancelled download returns null.
                    if (mCancelDownload)
                    {
                        os.close();
                        return null;
                    }
                }
                os.close();
            }
            finally
            {
                is.close();
                if (os != null)
                {
                    os.close();
                }
            }
        }
        catch (Exception ex)
        {
            printToLog(LogLevel.LL_DEBUG, ex.getMessage());
            ex.printStackTrace();
            return null;
        }
        return f;
    }

    /**
     * Shares a file to the remote destination
     */
    public void shareFromGalery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.shareFromGalery(Intent.createChooser(intent, "Select file"));
        }
    }

    /**
     * Gets the last outgoing image share file path
     *
     * @return last outgoing image share file path
     */
    public String getLastOutgoingImageSharePath()
    {
        return mLastOutgoingImageSharePath;
    }

    /**
     * Gets the last incoming image share file path
     *
     * @return last incoming image share file path
     */
    public String getLastIncomingImageSharePath()
    {
        return mLastIncomingImageSharePath;
    }

    /**
     * Sets the incoming image share id
     *
     * @param incomingShareId the incoming id to set
     */
    public void setImageShareIncomingId(int incomingShareId)
    {
        // Only the id is set and the state is untouched. The new id becomes the floor for
        // isIncomingImageShareValid.
        mImageShareIncomingId = incomingShareId;

    }

    /**
     * Cancels the content share
     */
    public void cancelContentShare()
    {
        // Resets all the fields
        mCancelDownload = false;
        // This is a local reset only. Nothing is sent through ImageShareAPI, so a share still
        // running is not terminated by this call. It also clears any pending download
        // cancellation.
        mLastOutgoingImageSharePath = null;
        mLastIncomingImageSharePath = null;
        mLastIncomingImageShareThumbnailPath = null;
        mImageShareOutgoingId = -1;
        mImageShareIncomingId = -1;
        mImageShareOutgoingState = State.FT_STATE_IDLE;
        mImageShareIncomingState = State.FT_STATE_IDLE;
    }

    /**
     * Cancel a content Share or Image Share request
     *
     * @param terminateStatus
     *         represents the action that will be taken
     * @param terminateDirection
     *         represents the direction of the action that will be taken
     */
    protected void terminateContentShare(ContentShareUtils.ContentShareType terminateStatus, ContentShareUtils.ContentShareDirection terminateDirection)
    {
        // This only forwards to the callbacks; the worker does not end the other share itself.
        ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Sending terminate request to " + terminateDirection + " " + terminateStatus);
        for (IImageShareCallback callback : mContentShareManager.getImageShareCallbacks())
        {
            callback.terminateContentShare(terminateStatus, terminateDirection);
        }
    }

    /**
     * Prints the supplied string to the Logcat on the supplied Log Level with the sub-tag appended
     *
     * @param level the log level
     * @param message the message to print
     */
    private void printToLog(LogLevel level, String message)
    {
        // The sub-tag is prepended with no separator, so it must carry its own spacing.
        ReportManagerAPI.log(level, TAG, mSubTag + message);
    }
}
