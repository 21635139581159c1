/*
 * Turns a user's share choices into outgoing file transfers and relays transfer events to the chat
 * view. Files arrive from camera, recorder, gallery, file browser, external intents and
 * share-dialog actions. Batches are queued in mPendingFileTransfers, and each file goes through
 * handleFileTransfer, which checks MMS support, blacklisting and size limits. Images may then be
 * resized on background threads before FileTransferManager sends them to mContactUri, to the
 * intent-supplied mContactNumbers or to a group chat URI passed along as gcUri. Most finished,
 * refused or cancelled paths call startNextFileTransfer, which pulls the next queued file or
 * closes the composer once the queue is empty. The library event callbacks flow back to the view
 * through mView, and resume/pause must be called in matching pairs so that subscriptions are
 * released.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.FileTransferInfo.State;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatAPI.GroupChatInfoCallback;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals.VCardVersion;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues.ImageSize;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter.ChatOptionChooserItem;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.VideoResult;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.utils.Values.FileSize;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * File Transfer Controller
 */
public class FileTransferController implements FileTransferAPI.EventFileTransferStateChangedCallback, FileTransferAPI.EventFileTransferProgressCallback, FileTransferAPI.EventFileTransferIncomingCallback {

    /**
     *  Class tag
     */
    private static final String TAG = "FileTransferController";

    /**
     * Default MIME type
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * Controller View
     */
    private FileTransferControllerCallback mView;

    /**
     * Contact number URI
     */
    private URI mContactUri;

    /**
     * Set of contact urls
     */
    private Set<URI> mContactNumbers = null;

    /**
     * Pending File transfers list
     */
    private List<Uri> mPendingFileTransfers = new ArrayList<>();

    /**
     * Image resize thread
     */
    private ProcessingImageThread mResizeThread;

    /**
     * When true, a file that is ready to go is handed to mView.addFilePreview for the composer
     * instead of being sent at once; the value is read once, in the constructor, from the module
     * argument "input_filetransfers_composer" of "Recent".
     */
    private boolean mFtComposer = false;
    /**
     * Set to true by sendFileTransfer when more than one recipient is chosen;
     * startNextFileTransfer reads it to decide whether to reopen a single chat before finishing
     * the composer activity.
     */
    private boolean mMultipleContacts = false;

    /**
     * Replayed through mView.startShare by the "pick another" buttons of the size dialogs; when it
     * is null those buttons fall back to createShareDialog with mShareFilter.
     */
    private BaseChatFragment.ShareAction mLastShareAction;
    /**
     * Share filter of the last share dialog
     */
    private ChatUtils.ShareFilter mShareFilter;

    /**
     * Pending share action consumed by sendFileTransfer, which branches on it and then always
     * resets it to NONE, so each action is acted on at most once per call.
     */
    private BaseChatFragment.ShareAction mShareAction = BaseChatFragment.ShareAction.NONE;

    /**
     * Must contain the final location to be sent
     */
    private Location mLocation;

    /**
     * Place sent by the LOCATION branch of sendFileTransfer and set to null right after the loop.
     */
    private Place mPlace;

    /**
     * vCard written to a temporary file by the VCARD branch of sendFileTransfer and set to null
     * afterwards.
     */
    private VCard mVCard;

    /**
     * Path used by the IMAGE_FILE, VIDEO_FILE, AUDIO_FILE and FILE branches of sendFileTransfer;
     * the VCARD branch overwrites it with each freshly saved vCard path.
     */
    private String mFilePath;

    /**
     * Shared between the UI thread and the download thread: reset to false before a download
     * dialog is shown and set to true by the progress dialog's cancel button, after which the
     * finished download is neither routed nor does it hide the dialog.
     */
    private boolean mCancelDownload;

    /**
     * Constructor
     *
     * @param view Controller View
     * @param contact Contact URI
     */
    public FileTransferController(FileTransferControllerCallback view, URI contact) {
        // The callback supplies the activity, fragment, SMS mode and UI hooks used throughout;
        // almost every path dereferences it.
        mView = view;
        mContactUri = contact;
        // Read once here, so later configuration changes only take effect on a new controller.
        mFtComposer =  ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "input_filetransfers_composer");
    }

    /**
     * @return Max preview size for outgoing file transfers
     */
    private int getMaxPreviewSize() {
        // Thumbnail limit for outgoing transfers, looked up on each call through the application
        // context of the view's activity, so the activity must still be attached.
        return FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
    }

    /**
     * Resume controller
     */
    public void resume() {
        // Unfiltered subscription to state changes and incoming transfers; progress events are not
        // subscribed here, only in resume(URI).
        FileTransferAPI.subscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.subscribeIncomingFileTransferEvent(this);
    }

    /**
     * Pause controller
     */
    public void pause() {
        // Must mirror resume() so the callbacks stop reaching a paused view.
        FileTransferAPI.unsubscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeIncomingFileTransferEvent(this);
    }

    /**
     * @param contact Contact URI to filter
     */
    public void resume(URI contact) {
        // Contact-filtered variant: it also subscribes to progress events, which is the only way
        // onEventFileTransferProgress is reached.
        FileTransferAPI.subscribeFileTransferProgressEvent(this);
        FileTransferAPI.subscribeFilteredFileTransferStateChangedEvent(this, contact);
        FileTransferAPI.subscribeFilteredIncomingFileTransferEvent(this, contact);
    }

    /**
     * @param contact Contact URI to filter
     */
    public void pause(URI contact) {
        // The filtered unsubscribe calls take only the callback, not the contact, so they undo
        // whatever filter resume(URI) registered.
        FileTransferAPI.unsubscribeFileTransferProgressEvent(this);
        FileTransferAPI.unsubscribeFilteredFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeFilteredIncomingFileTransferEvent(this);
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "File transfer received from " + ftMessage.getPeer() + " tech: " + ftMessage.getTech().toString() + " ID: " + ftMessage.getId());
        // Every state change is forwarded to the view before the cancellation check below.
        mView.onEventFileTransferStateChanged(ftMessage);
        // A cancelled transfer closes the dialog with id "No space available" if one is showing.
        if (FileTransferUtils.isCancelled(ftMessage)) {
            DialogManager.dismissDialog("No space available");
        }
    }

    @Override
    public void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo, int additionalStatusCode) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "onEventIncomingFileTransfer | File transfer received from " + fileTransferInfo.getPeer() + " tech: " + fileTransferInfo.getTech().toString() + " ID: " + fileTransferInfo.getId());
        // Incoming transfers flagged FT_NOT_ENOUGH_SPACE_AVAILABLE are logged but not shown in the
        // view; every other status code is forwarded as a state change.
        if (additionalStatusCode != FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()) {
            mView.onEventFileTransferStateChanged(fileTransferInfo);
        }
    }

    @Override
    public void onEventFileTransferProgress(int id, long transferred, long total) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onEventFileTransferProgress | id=" + id);
        // The view's method takes total before transferred, so the two values are passed in the
        // reverse order of this callback's parameters.
        mView.onEventFileTransferProgress(id, total, transferred);
    }

    /**
     * Handle intent actions
     *
     * @param action Action name
     * @param extras Action extras
     * @return <code>true</code> if handled action
     */
    public boolean handleExternalActions(String action, Bundle extras, boolean techIsXms) {
        // Returns true for both recognised actions even when nothing is sent (no files, no storage
        // or no number); any other action returns false.
        boolean handled = false;

        if ("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI".equals(action)) {
            URI gcUri = null;
            handled = true;

            // Get files
            List<Uri> data = extras.getParcelableArrayList("pt.vodafone.ephoneonenet.intent.extra.FILE_URI");
            // An empty or missing file list ends here, still counted as handled.
            if (data == null || data.isEmpty()) {
                return handled;
            }

            // Check if storage is available
            if (!StorageManager.getInstance().isAvailable()) {
                // Without storage only a warning dialog is shown and no file is queued.
                DialogManager.createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity(), null));
                return handled;
            }

            // Get numbers
            mContactNumbers = (HashSet<URI>)extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            if (mContactNumbers == null || mContactNumbers.isEmpty()) {
                // Fallback to the single PHONE_NUMBER extra, which is wrapped in a one-element
                // set; a missing number aborts without queuing anything.
                URI number = (URI)extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
                if (number == null) {
                    return handled;
                }
                mContactNumbers = new HashSet<>();
                mContactNumbers.add(number);

                // A single group chat URI becomes gcUri, so later steps send one group transfer
                // instead of one per contact.
                if(GroupChatUtils.isGroupChatURI(number)){
                    gcUri = number;
                }
            }

            // All URIs are queued and the first one is started; the rest follow one at a time
            // through startNextFileTransfer.
            handleDeviceFile(data, techIsXms, gcUri);

        } else if ("pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER".equals(action)) {
            handled = true;
            // For the chat list the number is read but nothing else happens; other views open the
            // share dialog only when their filter is not SHARE_NONE.
            if(mView instanceof ChatListFragment){
                URI number = (URI) extras.getSerializable("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
            }else{
                if (mView.getShareFilter() != ChatUtils.ShareFilter.SHARE_NONE) {
                    createShareDialog(mView.getShareFilter());
                }
            }
        }

        return handled;
    }

    /**
     * Handle activity result
     *
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data
     * @param techIsXms flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group Chat Uri
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, boolean techIsXms, URI gcUri) {

        // Dispatches the result of each activity launched by this controller; request codes not
        // listed here are ignored.
        switch (requestCode) {
            case Values.REQUEST_CODE_CAMERA_PICTURE: { // Camera picture capture
                if (resultCode == Activity.RESULT_OK) {
                    // The built-in camera returns no path in the intent, so the path comes from
                    // the shared static Values.outputFileUri.
                    handleFileTransfer(Values.outputFileUri.getPath(), null, techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM: { // Custom camera picture
                if (resultCode == Activity.RESULT_OK) {
                    // The custom camera returns its picture as a Uri extra, which is resolved to a
                    // path by handleDeviceFile.
                    handleDeviceFile((Uri) data.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE"), techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_CAMERA_VIDEO: // Camera video capture
                if (resultCode == Activity.RESULT_OK) {
                    // The storage manager extracts the recorded video's location from the result
                    // intent and reports one of three statuses.
                    VideoResult tempResult = StorageManager.getInstance().getVideoPath(mView.getActivity(), data);
                    switch (tempResult.getReturnStatus()) {
                        case RESULT_ERROR:
                            // Failed to record video
                            if (mView.getActivity() != null)
                                Toast.makeText(mView.getActivity(), mView.getActivity().getString(R.string.storage_manager_video_error),
                                        Toast.LENGTH_SHORT).show();
                            break;
                        case RESULT_MISSING_STORAGE:
                            // Failed to extract video path from result
                            if (mView.getActivity() != null)
                                Toast.makeText(mView.getActivity(),
                                        mView.getActivity().getString(R.string.storage_manager_video_error_storage), Toast.LENGTH_SHORT)
                                        .show();
                            break;
                        case RESULT_OK:
                            // The recorded video's path is stored in the shared static field
                            // before sending, the same field the photo path uses.
                            Values.outputFileUri = tempResult.getVideoPath();
                            handleFileTransfer(Values.outputFileUri.getPath(), null, techIsXms, gcUri);
                            break;
                    }
                }
                break;

            case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM: { // Custom camera video
                if (resultCode == Activity.RESULT_OK) {
                    handleDeviceFile((Uri) data.getParcelableExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO"), techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_SELECT_FILE: // File browser or gallery
                // A null intent or a cancelled picker does nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> paths = data
                            .getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
                    // The in-app file browser returns paths in an extra; other pickers such as a
                    // gallery only provide a data Uri.
                    if (paths == null || paths.isEmpty()) {
                        // Could not get paths from file browser, try getting
                        // Uri directly
                        Uri fileUri = data.getData();
                        // A Uri that can be mapped to a file path is sent directly; otherwise it
                        // is resolved through the content resolver in handleGalleryFile.
                        String filePath = Utils.getFilePathFromGalleryUri(fileUri);
                        if (filePath == null) {
                            handleGalleryFile(fileUri, techIsXms, requestCode, gcUri);
                        } else {
                            handleFileTransfer(filePath, null, techIsXms, gcUri);
                        }
                    } else {
                        // Could get paths from file browser, convert them to uri
                        ArrayList<Uri> uriList = new ArrayList<>();
                        // Paths that cannot be turned into a Uri are dropped silently.
                        for (String path : paths) {
                            Uri fileUri = Utils.getFileUriFromPath(path);
                            if (fileUri != null)
                                uriList.add(fileUri);
                        }

                        // The selection is wrapped into a start-transfer intent and fed back
                        // through handleExternalActions, so multi-file picks reuse its storage
                        // check, recipient set and queue; the recipient is the group chat when
                        // gcUri is set, otherwise the current contact.
                        if (gcUri == null) {
                            Intent intent = IntentCreator.FileTransfer
                                    .startFileTransfer(mView.getActivity(), uriList, techIsXms, new URI[]{mContactUri});
                            Bundle bundle = intent.getExtras();
                            String action = intent.getAction();
                            handleExternalActions(action, bundle, techIsXms);
                        } else {
                            Intent intent = IntentCreator.FileTransfer
                                    .startFileTransfer(mView.getActivity(), uriList, techIsXms, new URI[]{gcUri});
                            Bundle bundle = intent.getExtras();
                            String action = intent.getAction();
                            handleExternalActions(action, bundle, techIsXms);
                        }
                    }
                }
                break;

            case Values.REQUEST_CODE_AUDIO_RECORDER: { // Audio recorder
                if (resultCode == Activity.RESULT_OK) {
                    // The recorder returns its file as a Uri string, which is parsed before path
                    // resolution.
                    handleDeviceFile(Uri.parse(data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI")), techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_EDIT_PICTURE: { // Sketch
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The sketch editor returns a plain path, sent with no explicit media type.
                    String path = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH");
                    handleFileTransfer(path, null, techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_PICK_STICKER: { // Stickers
                // Stickers are only sent over IM; in SMS/MMS mode the result is ignored.
                if (resultCode == Activity.RESULT_OK && !techIsXms) {
                    String stickerPath = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.STICKER");
                    // The content type is the sticker major type followed by the file extension,
                    // e.g. a path ending in "smile.png" gives "<major>/png"; a path with no dot
                    // uses the whole path as the subtype.
                    MediaType contentType = new MediaType(MimeTypeUtils.STICKERS_MEDIA_TYPE.getMajortype() + "/" + stickerPath.substring(stickerPath.lastIndexOf('.') + 1));
                    handleFileTransfer(stickerPath, contentType, techIsXms, gcUri);
                }
                break;
            }

            case Values.REQUEST_CODE_SELECT_FILE_SKETCH: { // Image to sketch on
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> paths = data
                            .getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
                    Uri fileUri;
                    // Only the first path is used, since one image is sketched on at a time.
                    if (paths != null && !paths.isEmpty()) {
                        fileUri = Utils.getFileUriFromPath(paths.get(0));
                    } else {
                        fileUri = data.getData();
                    }
                    String filePath = Utils.getFilePathFromGalleryUri(fileUri);
                    // Without a file path the image is first copied or downloaded by
                    // handleGalleryFile, which then opens the sketch editor for this request code.
                    if (filePath == null) {
                        handleGalleryFile(fileUri, techIsXms, Values.REQUEST_CODE_SELECT_FILE_SKETCH, gcUri);
                    } else {
                        startSketch(filePath);
                    }
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Handle forward file numbers response
     *
     * @param number Selected number
     * @param entry File Entry
     */
    public void handleForwardFileNumber(final URI number, final Entry entry) {
        // Forwarding always sends exactly one file, parsed from the entry's stored path.
        ArrayList<Uri> files = new ArrayList<>();
        // The entry must be a TemplatedEntry holding a FileTransferInfo, or the casts throw.
        files.add(Uri.parse(((FileTransferInfo) ((TemplatedEntry) entry).getData()).getFilePath()));

        boolean isVcard = false;
        if( entry instanceof FileTransferEntry ){
            FileTransferEntry ft = (FileTransferEntry) entry;
            // Whether the file is a vCard is judged from its path, and a vCard is forwarded
            // through the vCard share screen instead of as a plain file.
            isVcard = MimeTypeUtils.isVCardType(ft.getData().getFilePath());
        }

        if( isVcard ){
            startActivity(IntentCreator.VCardShare.startVCardShare(mView.getActivity(), files, number));
        }else{
            startActivity(IntentCreator.FileTransfer.startFileTransfer(mView.getActivity(), files, new URI[]{number}));
        }
    }

    /**
     * Starts sending a new file transfer
     *
     * @param filePath Path of the file to upload
     * @param mediaType MIME Type of the file
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void handleFileTransfer(final String filePath, final MediaType mediaType, final boolean techIsXms, final URI gcUri) {

        // In SMS mode an unsupported file shows a dialog and is skipped, and the queue moves on to
        // the next pending file.
        if (showFileNotSupportedDialogIfNeeded(filePath, techIsXms)) {
            startNextFileTransfer(techIsXms, -1, gcUri);
            return;
        }
        // The File is used for the name check and as the input to MMS building and resizing.
        final File file = new File(filePath);

        // Check if blacklist is enabled for file transfer service
        if (mContactUri != null && BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.FILE_TRANSFER)) {
            BlackListUtils.showBlockedServiceDialog(mView.getActivity(), mContactUri, new Runnable() {
                @Override
                public void run() {
                    // Confirming the blocked-service dialog reruns the whole method, so a
                    // still-blocked contact shows the dialog again.
                    handleFileTransfer(filePath, mediaType, techIsXms, gcUri);
                }
            });
        } else if (file.getName().endsWith(".mms")) {
            // Since the file is an MMS build a new one from it
            final String newFilePath = createMmsFileFromOtherMms(filePath);
            // If rebuilding fails nothing is sent and the queue is not advanced.
            if (newFilePath != null) {
                FileTransferManager.getInstance().sendFileTransfer(mContactUri, newFilePath, null, mediaType,
                        techIsXms ? Tech.TECH_XMS : Tech.TECH_IM);
            }
        } else if (techIsXms) {
            String mmsFilePath;
            if (MimeTypeUtils.isImageMediaType(filePath)) {

                // If MMS, resize the image
                mmsFilePath = buildMmsFile(new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize())));
            } else {

                // Other file, build the MMS directly
                mmsFilePath = buildMmsFile(file);
            }
            // A failed MMS build stops here without advancing the queue.
            if (mmsFilePath == null) return;

            // Validate if file can be sent
            if (mContactUri != null && fileSizeIsAllowed(mmsFilePath, mediaType, techIsXms, gcUri)) {
                if (mFtComposer) {
                    // In composer mode the original file is previewed, not the MMS file, and the
                    // queue is not advanced from this branch.
                    mView.addFilePreview(filePath);
                }else {
                    // Create thumbnail
                    String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                    FileTransferManager.getInstance().sendFileTransfer(mContactUri, mmsFilePath, thumbnailPath, mediaType, Tech.TECH_XMS);
                    startNextFileTransfer(techIsXms, -1, gcUri);
                }

            }
        } else {

            // Validate if file can be sent
            if (fileSizeIsAllowed(filePath, mediaType, techIsXms, gcUri)) {
                // IM sends only continue after the size check passes; the resizer dialog then
                // computes resize options on a background thread.
                createResizerDialog(file, filePath, mediaType, techIsXms, gcUri);
            }
        }
    }

    /**
     * Creates the image resizer dialog
     *
     * @param file File to process
     * @param filePath File path
     * @param mediaType File MimeType
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void createResizerDialog(final File file, final String filePath, final MediaType mediaType, final boolean techIsXms, final URI gcUri) {

        // Get views
        final Activity activity = mView.getActivity();

        // If activity is available, create dialog
        if (activity != null) {
            // The dialog id includes the file path, so several files can each have their own
            // processing dialog, and the worker thread dismisses exactly this one.
            DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer in progress_" + filePath)
                .title(activity.getString(R.string.chat_file_transfer_processing_image))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                .viewType(ViewType.PROGRESS)
                .persistent(true)
                .addButton(activity.getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Cancelling only sets a flag, so the worker still finishes computing
                        // resize options but skips the send step; the queue is not advanced here.
                        mResizeThread.cancel();
                    }
                })
                .build();
            DialogManager.createDialog(params);

            // Start resize thread
            mResizeThread = new ProcessingImageThread(
                    params.getDialogId(),
                    file, filePath, mediaType, techIsXms, gcUri);
            // The worker posts back to the UI thread once the resize options are ready.
            mResizeThread.start();
        }
    }

    /**
     * Method handling resend file
     *
     * @param ft File Transfer Info
     */
    private void handleResendFile(final FileTransferInfo ft) {
        // Resend picks its technology from the view's current SMS mode rather than from the
        // original transfer.
        final String filePath = ft.getFilePath();

        // An existing MMS file is resent unchanged.
        if (filePath.endsWith(".mms")) {
            FileTransferManager.getInstance().sendFileTransfer(mContactUri, filePath, null, ft.getFileType(),
                    mView.getSmsMode() ? Tech.TECH_XMS : Tech.TECH_IM);
        } else {
            if (mView.getSmsMode()) {
                String mmsFilePath;
                // Resent images are shrunk to the MMS limit without a size dialog; only non-image
                // files go through fileSizeIsAllowed below.
                if (MimeTypeUtils.isImageMediaType(filePath)) {
                    // If MMS, resize the image
                    File file = new File(filePath);
                    mmsFilePath = buildMmsFile(new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize())));
                } else {
                    // Validate if file can be sent
                    if (!fileSizeIsAllowed(filePath, ft.getFileType(), true, null)) {
                        return;
                    }
                    // Other file, build the MMS directly
                    File file = new File(filePath);
                    mmsFilePath = buildMmsFile(file);
                }
                // A failed MMS build makes the resend do nothing.
                if (mmsFilePath != null) {
                    String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                    FileTransferManager.getInstance().sendFileTransfer(mContactUri, mmsFilePath, thumbnailPath, ft.getFileType(), Tech.TECH_XMS);
                }
            } else if (MimeTypeUtils.isVCardType(filePath)) {
                // Only the first vCard in the file is resent, after being saved again to a
                // temporary file.
                List<VCard> vCards = VCard.loadFromFile(filePath);
                if (!vCards.isEmpty() && !vCards.isEmpty()) {
                    VCard vCard = vCards.get(0);
                    // The schema conversion is applied to a new URI built from mContactUri rather
                    // than to mContactUri itself; this branch runs only after getSmsMode()
                    // returned false above, so the TEL schema is chosen unless that value changes
                    // in between.
                    URI tempURI = new URI(mContactUri);
                    URIUtils.convertURI(tempURI, mView.getSmsMode() ? URIUtils.Schema.SCHEMA_MMS : URIUtils.Schema.SCHEMA_TEL);
                    FileTransferAPI.startFileTransfer(tempURI, saveVCardToFile(vCard), null);
                }
            } else {
                // Other IM files are previewed in composer mode or sent directly with a thumbnail,
                // without a new size check.
                if (mFtComposer) {
                    mView.addFilePreview(filePath);
                }else {
                    String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                    FileTransferManager.getInstance().sendFileTransfer(mContactUri, filePath, thumbnailPath, ft.getFileType(), Tech.TECH_IM);
                }
            }
        }
    }

    /**
     * The method for Options menu ->Details
     *
     * @param entry Selected entry
     */
    private void showDetailsDialog(final Entry entry) {
        // Create dialog
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer details")
                .title(mView.getActivity().getString(R.string.chat_dialog_details))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .addButton(mView.getActivity().getString(R.string.dialog_close), ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                });

        // Add information
        DialogParams params = addInformationToDialog(builder, entry);

        // Show dialog
        DialogManager.createDialog(params);
    }

    /**
     * Adds information to the details dialog
     *
     * @param builder Dialog builder
     * @param entry Selected entry
     * @return Dialog parameters
     */
    private DialogParams addInformationToDialog(DialogParams.Builder builder, Entry entry) {

        // If entry is null, return no dialog parameters
        if (entry == null) {
            return null;
        }

        // Add extra information for file transfer entries
        if (entry.getType() == Entry.ENTRY_FILE_TRANSFER) {
            FileTransferInfo ft = ((FileTransferEntry) entry).getData();
            builder.addInfoRow(mView.getActivity().getString(R.string.dialog_info_file_name), ft.getFileName());
            builder.addInfoRow(mView.getActivity().getString(R.string.dialog_info_file_size), Utils.getFileSizeLabel(ft.getFileSize()));
        }
        return builder.build();
    }

    /**
     * Checks if the file size is allowed
     *
     * @param selectedFilePath File path
     * @param mediaType File MimeType
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     * @return <code>true</code> if File size is allowed, <code>false</code>
     *         otherwise
     */
    private boolean fileSizeIsAllowed(final String selectedFilePath, final MediaType mediaType, final boolean techIsXms, final URI gcUri) {

        // The path may be a real file or a content Uri string; both are sized so the dialogs can
        // report it.
        final File file = new File(selectedFilePath);
        String fileName = Utils.getFileName(selectedFilePath);
        long fileSize;
        if (file.exists()) {
            fileSize = file.length();
        } else {
            // For a content Uri the size is found by reading the whole stream in 8 KB chunks, e.g.
            // 20000 bytes reads as 8192 + 8192 + 3616; any failure is logged and treated as size
            // 0.
            try {
                InputStream inputStream = mView.getActivity().getContentResolver()
                        .openInputStream(Uri.parse(selectedFilePath));
                fileSize = 0;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileSize += read;
                }
                inputStream.close();
                // For content Uris the display name comes from the resolver so the dialog title is
                // readable.
                fileName = Utils.getFileNameFromUri(mView.getActivity(),
                        Uri.parse(selectedFilePath));
            } catch (Exception e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                        "Unable to calculate file size: " + e);
                fileSize = 0;
            }
        }

        FileSize fs;
        // MMS and IM each have their own limits; the MMS check takes the length of the File
        // object, the IM check the size computed above.
        if (techIsXms) {
            fs = Utils.checkMmsFileSize(file.length());
        } else {
            fs = Utils.checkFileSize(fileSize, false);
        }

        // Only the default case returns true; each warning case shows a persistent dialog and
        // returns false, so the caller stops and the dialog's buttons decide what continues.
        switch (fs) {
            case FILE_IS_EMPTY: {
                // Create empty file dialog
                DialogParams.Builder paramsEmpty = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                        PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed_" + selectedFilePath)
                        .title(mView.getActivity().getString(R.string.chat_file_size_with_name)
                                .replaceFirst("\\[\\]", fileName))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(mView.getActivity().getString(R.string.chat_file_transfer_empty_file))
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        // Cancel skips this file and moves on to the next queued
                                        // one.
                                        startNextFileTransfer(techIsXms, -1, gcUri);
                                    }
                                });

                // "Pick another" appears only when no recipient set came from an intent, i.e. when
                // the user started from a chat's own share flow.
                if (mContactNumbers == null) {
                    paramsEmpty.addButton(mView.getActivity().getString(R.string.dialog_pick_another),
                            ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (mLastShareAction != null) {
                                mView.startShare(mLastShareAction);
                            } else {
                                createShareDialog(mShareFilter);
                            }
                        }
                    });
                }
                DialogManager.createDialog(paramsEmpty.build());
                break;
            }
            case FILE_IS_TOO_BIG:{
                String fileSizeLabel = Utils.getFileSizeLabel(fileSize);
                String tooBigMessage;
                String maxFileSizeLabel;
                if (techIsXms) {
                    tooBigMessage = mView.getActivity().getString(R.string.chat_mms_max_size_alert);
                    maxFileSizeLabel = Utils.getFileSizeLabel(Preferences.getMaxMmsSize());
                } else {
                    tooBigMessage = mView.getActivity().getString(R.string.chat_file_transfer_send_max_size_alert);
                    maxFileSizeLabel = Utils.getFileSizeLabel(ConfigurationCache.INSTANCE.getFileTransferMaxSize());
                }
                // Strings use either positional "[]" markers, filled with the file size then the
                // limit, or named placeholders; e.g. "[] exceeds []" becomes "12 MB exceeds 10
                // MB".
                if (tooBigMessage.contains("[]")) {
                    tooBigMessage = tooBigMessage.replaceFirst("\\[\\]", fileSizeLabel);
                    tooBigMessage = tooBigMessage.replaceFirst("\\[\\]", maxFileSizeLabel);
                } else {
                    tooBigMessage = tooBigMessage.replaceAll("\\{fileSize\\}", fileSizeLabel);
                    tooBigMessage = tooBigMessage.replaceAll("\\{maxFileSize\\}", maxFileSizeLabel);
                }
                // Create too big file dialog
                DialogParams.Builder paramsTooBig = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                        PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed_" + selectedFilePath)
                        .title(mView.getActivity().getString(R.string.chat_file_size_with_name)
                                .replaceFirst("\\[\\]", fileName))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(tooBigMessage)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        startNextFileTransfer(techIsXms, -1, gcUri);
                                    }
                                });

                if (mContactNumbers == null) {
                    paramsTooBig.addButton(mView.getActivity().getString(R.string.dialog_pick_another),
                            ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (mLastShareAction != null) {
                                // Before replaying the last share action, the view is put back
                                // into the SMS mode this check ran in.
                                mView.setSmsMode(techIsXms);
                                mView.startShare(mLastShareAction);
                            } else {
                                createShareDialog(mShareFilter);
                            }
                        }
                    });
                }
                DialogManager.createDialog(paramsTooBig.build());
                break;
            }

            case FILE_IS_BIG: {
                // Unlike the too-big case, the big-file warning can still be accepted, and the
                // limit shown is the warning size, not the maximum.
                String bigMessage = mView.getActivity().getString(R.string.chat_file_transfer_send_size_alert);
                String fileSizeLabel = Utils.getFileSizeLabel(fileSize);
                String maxFileSizeLabel = Utils.getFileSizeLabel(
                      ConfigurationCache.INSTANCE.getFileTransferWarnSize());
                // Here the first "[]" gets the warning limit and the second the file size, the
                // reverse of the too-big message.
                if (bigMessage.contains("[]")) {
                    bigMessage = bigMessage.replaceFirst("\\[\\]", maxFileSizeLabel);
                    bigMessage = bigMessage.replaceFirst("\\[\\]", fileSizeLabel);
                } else {
                    bigMessage = bigMessage.replaceAll("\\{fileSize\\}", fileSizeLabel);
                    bigMessage = bigMessage.replaceAll("\\{maxFileSize\\}", maxFileSizeLabel);
                }

                // Create big file dialog
                DialogParams.Builder paramsBig = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS,
                        PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed")
                        .title(mView.getActivity().getString(R.string.chat_file_size_with_name)
                                .replaceFirst("\\[\\]", fileName))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(bigMessage)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE,
                                new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        String newFilePath = selectedFilePath;
                                        // A content Uri is copied to a temporary file so the
                                        // transfer manager gets a real path; if copying fails, the
                                        // original Uri string is sent.
                                        if (!file.exists()) {
                                            try {
                                                String filename = Utils
                                                        .getFileNameFromUri(
                                                                mView.getActivity(),
                                                                Uri.parse(selectedFilePath));
                                                newFilePath = Utils
                                                        .storeTemporaryFile(mView.getActivity(),
                                                                Uri.parse(selectedFilePath),
                                                                filename, true);
                                            } catch (IOException e) {
                                                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                                                        "Unable to save temporary image: " + e);
                                            }
                                        }

                                        // Check if Group or Single
                                        if (mContactNumbers == null || mContactNumbers.isEmpty()) {
                                            if (mFtComposer) {
                                                mView.addFilePreview(newFilePath);
                                            } else {
                                                // Handle FT for single contact
                                                int thumbnailMaxSize = FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
                                                String thumbnailPath = BitmapUtilities.createThumbnail(newFilePath,
                                                        StorageManager.getInstance().getTemporaryFilesPath(), thumbnailMaxSize);
                                                FileTransferManager.getInstance().sendFileTransfer(mContactUri, newFilePath, thumbnailPath, mediaType, Tech.TECH_IM);
                                            }
                                        } else if (mContactNumbers.size() == 1 && gcUri == null) {
                                            if (mFtComposer) {
                                                mView.addFilePreview(newFilePath);
                                            } else {
                                                int thumbnailMaxSize = FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
                                                String thumbnailPath = BitmapUtilities.createThumbnail(newFilePath, StorageManager.getInstance().getTemporaryFilesPath(), thumbnailMaxSize);
                                                FileTransferManager.getInstance().sendFileTransfer(mContactNumbers.iterator().next(), newFilePath, thumbnailPath, mediaType, Tech.TECH_IM);
                                            }
                                        } else {
                                            startMultipleContactsFileTransfer(Tech.TECH_IM, newFilePath, mediaType, gcUri);
                                        }
                                        // Starting next file transfer
                                        startNextFileTransfer(techIsXms, -1, gcUri);
                                    }
                                });

                if (mContactNumbers == null) {
                    paramsBig.addButton(mView.getActivity().getString(R.string.dialog_pick_another),
                            ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (mLastShareAction != null) {
                                mView.startShare(mLastShareAction);
                            } else {
                                createShareDialog(mShareFilter);
                            }
                        }
                    });
                }
                // Cancel is added last so it sits after continue and the optional pick-another
                // button.
                paramsBig.addButton(mView.getActivity().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                startNextFileTransfer(techIsXms, -1, gcUri);
                            }
                        });
                DialogManager.createDialog(paramsBig.build());
                break;
            }
            default: {
                // If code gets here then the file size is fine
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the share menu; each option is offered only if the module config enables it for this
     * filter and someone can receive it.
     */
    private void showShareDialog(ChatUtils.ShareFilter filter, List<PhoneNumber> contactNumbers, GroupChatInfo gcInfo) {
        FragmentActivity activity = mView.getActivity();
        if (activity == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "showShareDialog activity is null...");
            return;
        }
        // Group filters need file transfer to be available on the group itself, checked from the
        // fetched group info.
        boolean isGroup = filter == ChatUtils.ShareFilter.SHARE_GROUP_SMS ||
                filter == ChatUtils.ShareFilter.SHARE_GROUP_CHAT;
        boolean groupFtAvailable = isGroup && ChatUtils.isServiceAvailableOnGroup(gcInfo, CapabilityService.FILE_TRANSFER);

        // SMS filters offer options regardless of capabilities, since those shares go as MMS.
        boolean mSmsMode = filter == ChatUtils.ShareFilter.SHARE_SINGLE_SMS ||
                filter == ChatUtils.ShareFilter.SHARE_GROUP_SMS;

        String shareTitle = activity.getString(R.string.chat_share);

        if(mSmsMode){
            shareTitle +=" " + activity.getString(R.string.chat_share_by_mms);
        }

        // The dialog id is fixed, so only one share menu is tracked at a time.
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_SHARE, PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer options")
                .setDialogOnBotton(true)
                .title(shareTitle)
                .setDialogFitWidth(true);

        // Create "cancel" action
        builder.setCancelAction(new ICustomDialogAction() {
            // Cancel closes the dialog directly, without going through DialogManager.
            @Override
            public void onSelection(DialogFragment dialog) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        // Builds Share MenuItems by Order
        if (isServiceEnabled("share_photo", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            // An item is offered if the group supports file transfer, if at least one number has
            // the capability, or in SMS mode; the same rule repeats for most options below, each
            // looking up capabilities again.
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_photo, R.attr.onenetCustomDialogSharePhoto, BaseChatFragment.ShareAction.PHOTO));
            }
        }

        if (isServiceEnabled("share_video", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_video, R.attr.onenetCustomDialogShareVideoRec, BaseChatFragment.ShareAction.VIDEO));
            }
        }

        if (isServiceEnabled("share_from_gallery", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_gallery, R.attr.onenetCustomDialogShareGallery, BaseChatFragment.ShareAction.GALLERY));
            }
        }

        if (isServiceEnabled("share_image_file", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_image_file, R.attr.onenetCustomDialogShareGallery, BaseChatFragment.ShareAction.IMAGE_FILE));
            }
        }

        if (isServiceEnabled("share_video_file", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_video_file, R.attr.onenetCustomDialogShareVideo, BaseChatFragment.ShareAction.VIDEO_FILE));
            }
        }

        if (isServiceEnabled("share_file", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty())) || mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_file, R.attr.onenetCustomDialogShareFile, BaseChatFragment.ShareAction.FILE));
            }
        }

        if (isServiceEnabled("share_vcard", filter)) {
            // vCard sharing uses its own capability list, which also depends on the filter.
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithVCardShare(contactNumbers, filter);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty())) || mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_vcard, R.attr.onenetCustomDialogShareVCard, BaseChatFragment.ShareAction.VCARD));
            }
        }

        if (isServiceEnabled("share_audio_file", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty())) || mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_audio_file, R.attr.onenetCustomDialogShareAudio, BaseChatFragment.ShareAction.AUDIO_FILE));
            }
        }

        if (isServiceEnabled("share_audio", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty())) || mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_audio, R.attr.onenetCustomDialogShareAudio, BaseChatFragment.ShareAction.AUDIO));
            }
        }

        if (isServiceEnabled("share_location", filter)) {
            // Location sharing checks location-push capability instead of file transfer, yet a
            // group still qualifies through its file-transfer availability.
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithLocationPush(contactNumbers, filter);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_location, R.attr.onenetCustomDialogShareLocation, BaseChatFragment.ShareAction.LOCATION));
            }
        }

        // Current location is never offered in SMS mode, and for groups it needs no group
        // capability at all.
        if (!mSmsMode && isServiceEnabled("share_current_location", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithLocationPush(contactNumbers, filter);
            if (isGroup || ((numbersAvailable != null && !numbersAvailable.isEmpty()))) {
                builder.addItem(getItem(R.string.chat_share_current_location, R.attr.onenetCustomDialogShareLocation, BaseChatFragment.ShareAction.CURRENT_LOCATION));
            }
        }

        if (isServiceEnabled("share_sketch", filter)) {
            List<PhoneNumber> numbersAvailable = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
            if ((isGroup && groupFtAvailable) || ((numbersAvailable != null && !numbersAvailable.isEmpty()))|| mSmsMode) {
                builder.addItem(getItem(R.string.chat_share_sketch, R.attr.onenetCustomDialogShareSketch, BaseChatFragment.ShareAction.SKETCH));
            }
        }

        // With nothing to offer, a single item saying so is shown; choosing it just closes the
        // dialog.
        if (builder.getItemsCount() == 0) {
            builder.addItem(mView.getActivity().getString(R.string.chat_dialog_no_options), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });
        }

        // On tablets the menu is placed at the top right below the view's separator, without a
        // title or cancel action.
        if (ControlManager.getInstance().isTablet()) {
            builder.setOffsetTop((int) mView.getSeparatorPosition()).setDialogFitWidth(false).setDialogOnBotton(false)
                    .setDialogOnRight(true).title(null).setCancelAction(null)
                    .setWidth(mView.getActivity().getResources().getDimension(R.dimen.onenet_white_share_dialog_width))
                    .fadingScreenOff(true).setDialogOnTop(true);
        }

        DialogManager.createDialog(builder.build());
    }

    /**
     * An option is enabled when the "Recent" module's string argument for it matches the filter's
     * mode string.
     */
    private static boolean isServiceEnabled(String option, ChatUtils.ShareFilter filter) {
        return ModuleManager.getInstance().isStringArgumentEnabled("Recent", option,
                ChatUtils.ShareFilter.modeAsString(filter));
    }

    /**
     * Create an MenuItem to Share Dialog by Icon and String
     *
     * @param text text of MenuItem
     * @param icon image of MenuItem
     * @param action of MenuItem
     * @return CustomMenuItem
     */
    private CustomDialogMenuItem getItem(final int text, final int icon, final BaseChatFragment.ShareAction action) {

        // Each item closes the dialog and then asks the view to start the chosen share action.
        return new CustomDialogMenuItem(
                                mView.getActivity().getString(text)
                                , null
                                , AbstractFragActivity.getAttributeId(icon)
                                , new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment dialog) {
                                        DialogManager.dismissDialog(dialog);
                                        mView.startShare(action);
                                    }
                                });
    }

    /**
     * Returns the numbers able to receive at least one enabled share type, as the union of the
     * file-transfer, vCard and location-push capable numbers whose options are enabled for the
     * filter.
     */
    public static List<PhoneNumber> getNumbersWithShare(List<PhoneNumber> contactNumbers, ChatUtils.ShareFilter filter, boolean smsMode) {
        List<PhoneNumber> ftNumbers = CapabilitiesController.getNumbersWithFileTransfer(contactNumbers);
        List<PhoneNumber> vCardNumbers = CapabilitiesController.getNumbersWithVCardShare(contactNumbers, filter);
        List<PhoneNumber> lpNumbers = CapabilitiesController.getNumbersWithLocationPush(contactNumbers, filter);

        // Null only when all three capability lookups return null; otherwise a list, possibly
        // empty, with duplicates removed by the set.
        if (ftNumbers != null || vCardNumbers != null || lpNumbers != null) {
            Set<PhoneNumber> numbers = new HashSet<>();
            if (ftNumbers != null && (
                    isServiceEnabled("share_audio_file", filter) ||
                            isServiceEnabled("share_audio", filter) ||
                            isServiceEnabled("share_photo", filter) ||
                            isServiceEnabled("share_video", filter) ||
                            isServiceEnabled("share_from_gallery", filter) ||
                            isServiceEnabled("share_image_file", filter) ||
                            isServiceEnabled("share_video_file", filter) ||
                            isServiceEnabled("share_file", filter))
                    ) {
                numbers.addAll(ftNumbers);
            }
            if (vCardNumbers != null && isServiceEnabled("share_vcard", filter)) {
                numbers.addAll(vCardNumbers);
            }
            // Location numbers count if either location option is enabled, but current location
            // only outside SMS mode, as in the share menu.
            if (lpNumbers != null && (isServiceEnabled("share_location", filter) || (!smsMode && isServiceEnabled("share_current_location", filter)))) {
                numbers.addAll(lpNumbers);
            }
            return new ArrayList<>(numbers);
        }

        return null;
    }


    /**
     * Method for start next file transfer
     *
     * @param techIsXms flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param requestCode original code to be used in case of failure
     * @param gcUri Group chat URI (null for normal send)
     */
    private void startNextFileTransfer(boolean techIsXms, int requestCode, URI gcUri) {
        // Check for pending File Transfers
        if (mPendingFileTransfers.size() > 0) {
            // Files are taken in the order they were queued.
            Uri fileUri = mPendingFileTransfers.remove(0);
            String filePath = Utils.getFilePathFromGalleryUri(fileUri);

            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "startNextFileTransfer file=" + fileUri + ";path=" + filePath);
            // Files without a mapped path are resolved or downloaded through handleGalleryFile
            // first.
            if (filePath == null) {
                handleGalleryFile(fileUri, techIsXms, requestCode, gcUri);
            } else {
                handleFileTransfer(filePath, null, techIsXms, gcUri);
            }
        } else if (mView.getActivity() instanceof MessageComposerActivity) {
            if (!mMultipleContacts) {
                startActivity(IntentCreator.Chat.openChat(mView.getActivity(), mContactUri));
            }
            mView.getActivity().finish();
        }
    }

    /**
     * Handle Image from Gallery
     *
     * @param uri the image to handle form gallery
     * @param techIsXms flag to determine if the MessageEntry is an SMS/MMS or
     *            not
     * @param requestCode original code to be used in case of failure
     * @param gcUri Group chat URI (null for normal send)
     */
    public void handleGalleryFile(Uri uri, boolean techIsXms, int requestCode, URI gcUri) {
        Uri selectedImage = uri;
        // Both the file path column and the display name are requested, since content providers
        // may lack a real path.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cursor = mView.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        // For this gallery provider prefix the authority is rewritten to the alternative one in
        // the string; the cursor above was already queried with the original Uri.
        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }
        if (cursor != null) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Content Uris are never read by path here; the file is fetched after the user
            // confirms the download dialog.
            if (FileTransferManager.getInstance().startsWithContent(selectedImage)) {
                columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                // Without a display name column nothing happens for this Uri.
                if (columnIndex != -1) {
                    String fileName;
                    String name = cursor.getString(columnIndex);
                    // A blank name falls back to "photo" plus the current milliseconds plus
                    // ".jpg", e.g. "photo12345.jpg".
                    if (name != null && name.trim().length() != 0) {
                        fileName = name;
                    } else {
                        fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    }
                    final String finalFileName = fileName;

                    final Uri uriurl = selectedImage;
                    mCancelDownload = false;
                    showDownloadImageDialog(finalFileName, uriurl, techIsXms, requestCode, gcUri);
                }
            } else {
                // For other Uris the data column gives the path; when it is empty the Uri string
                // is size-checked and then copied to a temporary file.
                String filePath = cursor.getString(columnIndex);
                if (TextUtils.isEmpty(filePath)) {
                    int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    String displayName = cursor.getString(nameIndex);
                    if (TextUtils.isEmpty(filePath)) {
                        filePath = uri.toString();
                    }

                    // Validate if file can be sent
                    if (!fileSizeIsAllowed(filePath, null, false, null)) {
                        cursor.close();
                        return;
                    }

                    try {
                        // If copying fails the Uri string stays as the path and routing still goes
                        // on.
                        filePath = Utils.storeTemporaryFile(mView.getActivity(), uri, displayName, true);
                    } catch (IOException e) {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Unable to save temporary image: " + e);
                    }
                }

                // The same resolved path serves three callers: chat background, sketch editor, or
                // a normal send.
                switch (requestCode){
                    case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK: // Chat background
                        mView.handleSelectedChatBackground(filePath);
                        break;
                    case Values.REQUEST_CODE_SELECT_FILE_SKETCH: // Image to sketch on
                        startSketch(filePath);
                        break;
                    default:
                        handleDeviceFile(Uri.parse(filePath), techIsXms, gcUri);
                        break;
                }


            }
            // The cursor is closed here on the normal path; the early return above closes it
            // itself.
            cursor.close();
        } else if (selectedImage != null && selectedImage.toString().length() > 0) {
            final Uri uriurl = selectedImage;
            String fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mCancelDownload = false;
            showDownloadImageDialog(fileName, uriurl, techIsXms, requestCode, gcUri);

        } else {
            // A null or empty Uri only shows a toast, posted to the UI thread.
            mView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mView.getActivity(), R.string.download_later, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Show the Download image Dialog
     *
     * @param finalFileName image name
     * @param uriurl link of image
     * @param techIsXms flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param requestCode original code to be used in case of failure
     * @param gcUri Group chat URI (null for normal send)
     */
    private void showDownloadImageDialog(final String finalFileName, final Uri uriurl, final boolean techIsXms, final int requestCode, final URI gcUri) {
        // Creates dialog without adding extra information
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                        .dialogId("Image progress")
                        .title(mView.getActivity().getString(R.string.tab_share))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(mView.getActivity().getString(R.string.dialog_download_image))
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.chat_file_transfer_download), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog1) {
                                // The progress dialog is shown before the download thread starts
                                // so its cancel button can stop it.
                                showDownloadingImageDialog();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs off the UI thread; the storage manager fetches the
                                        // Uri into a local file with the given name.
                                        File file = StorageManager.getInstance().getFile(finalFileName, uriurl, mView.getActivity());
                                        // A download cancelled by the user is dropped even if it
                                        // finished.
                                        if (!mCancelDownload) {
                                            if (file == null) {
                                                mView.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(mView.getActivity(),
                                                                R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                // Routing matches handleGalleryFile, but runs on
                                                // this background thread.
                                                switch (requestCode){
                                                    case Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK: // Chat background
                                                        mView.handleSelectedChatBackground(file.getAbsolutePath());
                                                        break;
                                                    case Values.REQUEST_CODE_SELECT_FILE_SKETCH: // Image to sketch on
                                                        startSketch(file.getAbsolutePath());
                                                        break;
                                                    default:
                                                        handleDeviceFile(Uri.fromFile(file), techIsXms, gcUri);
                                                        break;
                                                }

                                            }
                                        }
                                        mView.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // When cancelled, the cancel button has already
                                                // hidden the dialog.
                                                if (!mCancelDownload) {
                                                    hideDownloadingImageDialog();
                                                }
                                            }
                                        });
                                    }
                                }).start();
                                // Close dialog
                                DialogManager.dismissDialog(dialog1);
                            }
                        })
                        .addButton(mView.getActivity().getString(R.string.chat_file_transfer_decline), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);                            }
                        })
                        .build();
        DialogManager.createDialog(params);
    }

    /**
     * Show the Downloading Image Dialog
     */
    private void showDownloadingImageDialog() {
        DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                        .dialogId("Image in progress")
                        .title(mView.getActivity().getString(R.string.tab_share))
                        .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(mView.getActivity().getString(R.string.dialog_downloading_image))
                        .viewType(ViewType.PROGRESS)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // The flag is set before the storage call is cancelled so the
                                // download thread drops any result.
                                mCancelDownload = true;
                                StorageManager.getInstance().cancelGetFile();
                                FileTransferController.this.hideDownloadingImageDialog();
                            }
                        })
                        .build();
        DialogManager.createDialog(params);
    }

    /**
     * Hide the Downloading Image Dialog
     */
    private void hideDownloadingImageDialog() {
        // Closes by the fixed id used in showDownloadingImageDialog.
        DialogManager.dismissDialog("Image in progress");
    }

    /**
     * Create a new MMS file from another one - This must be done because the
     * original file does not have From and To headers
     *
     * @param originalFile Original MMS file path
     * @return The new file path
     */
    private String createMmsFileFromOtherMms(String originalFile) {
        // Read the original file to a PDU
        MultimediaMessagePdu mms = (MultimediaMessagePdu) MmsConverter.fileToPdu(
                mView.getActivity(), originalFile);

        // Create a new PDU
        SendReq sendReq = new SendReq();
        // Subject and body are copied; the recipient is set to the current chat contact as a
        // string.
        if (mms.getSubject() != null)
            sendReq.setSubject(mms.getSubject());
        sendReq.setTo(new EncodedStringValue[]{
                new EncodedStringValue((mContactUri.toString()))});
        sendReq.setBody(mms.getBody());
        // The new name keeps the original name without its extension and adds "_" plus the
        // milliseconds, e.g. "/tmp/msg.mms" becomes "/tmp/msg_12345.mms"; callers only pass names
        // ending in ".mms", so a dot is always present.
        StringBuilder builder = new StringBuilder(originalFile.substring(0,
                originalFile.lastIndexOf('.')));
        builder.append("_");
        builder.append(System.currentTimeMillis());
        builder.append(".mms");
        String newFilePath = builder.toString();

        // Write it to a file
        boolean success = MmsConverter.pduToFile(mView.getActivity(), sendReq,
                newFilePath);
        // A failed write returns null, which callers treat as nothing to send.
        if (!success)
            newFilePath = null;

        return newFilePath;
    }

    /**
     * Generate an MMS file from our supported file formats in MMS
     *
     * @param file File to include
     * @return MMS file path, or null on failure
     */

    private String buildMmsFile(File file) {

        // Need to calculate MIME type from file
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension is the text after the last dot, lowercased, e.g. "Photo.JPG" gives "jpg";
        // with no dot the whole name is used.
        String extension = file
                .getName()
                .substring(file.getName().lastIndexOf(".") + 1)
                .toLowerCase();
        String mime = mimeTypeMap.getMimeTypeFromExtension(extension);
        // Unknown extensions fall back to the generic binary type, so the split below always finds
        // a slash.
        if (mime == null)
            mime = DEFAULT_MIME_TYPE;

        // Get media type
        MediaType mediaType = new MediaType();
        // The MIME string is split at its first slash, e.g. "image/jpeg" into major "image" and
        // minor "jpeg".
        int position = mime.indexOf("/");
        mediaType.setMajortype(mime.substring(0, position));
        mediaType.setMinortype(mime.substring(position + 1));

        // Generate MMS PDU
        SendReq req = com.dortatra.wcl.sdk.mms.util.Utils.generateRequest(
                mView.getActivity(), file.getPath(), mediaType, file.getPath());

        // Build the MMS file path in the temporary directory
        String fileName = file.getName();
        // The ".mms" extension replaces the last one only when a dot appears after the first
        // character: "photo.jpg" gives "photo.mms", while ".hidden" and "noext" keep their name
        // plus ".mms".
        String fileNameWithMmsExtension = fileName + ".mms";

        // Replace the original extension with the MMS one
        if (fileName.indexOf('.') > 0) {
            fileNameWithMmsExtension = fileName.substring(0,
                    fileName.lastIndexOf('.')) + ".mms";
        }
        // The name is appended directly to the temporary files path.
        String mmsFilePath = StorageManager.getInstance().getTemporaryFilesPath() + fileNameWithMmsExtension;

        boolean success = MmsConverter.pduToFile(mView.getActivity(), req,
                mmsFilePath);
        if (!success)
            mmsFilePath = null;
        return mmsFilePath;
    }

    /**
     * Handles the file transfer according to the resize options resized
     *
     * @param resizes Resize options
     * @param filePath File path
     * @param mediaType File MimeType
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void handleResizeFileTransfer(Map<ImageSize, String> resizes, final String filePath, final MediaType mediaType, final boolean techIsXms, final URI gcUri) {
        // A media type whose major type equals "sticker+xml" (ignoring case) marks a sticker. A
        // null media type is never a sticker.
        Boolean isSticker = ((mediaType == null) ? false : (mediaType.getMajortype().equalsIgnoreCase("sticker+xml")));
        // Nothing to choose from, or a sticker: the file is sent as is and the queue advances.
        if (resizes == null || resizes.size() <= 0 || isSticker) {
            if (mContactNumbers != null && !mContactNumbers.isEmpty()) {
                // One recipient and no group sends to that recipient; several recipients or a
                // group go through startMultipleContactsFileTransfer.
                if (mContactNumbers.size() == 1 && gcUri == null) {
                    if (mFtComposer) {
                        mView.addFilePreview(filePath);
                    }else {
                        int thumbnailMaxSize = FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
                        String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), thumbnailMaxSize);
                        FileTransferManager.getInstance().sendFileTransfer(mContactNumbers.iterator().next(), filePath, thumbnailPath, mediaType, Tech.TECH_IM);
                    }
                } else {
                    startMultipleContactsFileTransfer(Tech.TECH_IM, filePath, mediaType, gcUri);
                }
            }else if(isSticker){
                // Stickers to the current contact are sent with an empty thumbnail path.
                FileTransferManager.getInstance().sendFileTransfer(mContactUri, filePath, "", mediaType, Tech.TECH_IM);
            }else{
                if (mFtComposer) {
                    mView.addFilePreview(filePath);
                }else {
                    String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                    FileTransferManager.getInstance().sendFileTransfer(mContactUri, filePath, thumbnailPath, mediaType, Tech.TECH_IM);
                }
            }
            // Start next file transfer
            startNextFileTransfer(techIsXms, -1, gcUri);
        } else if (Preferences.isResizeDialogEnabled()) {
            createResizeDialog(resizes, filePath, mediaType, techIsXms, gcUri);
        } else {
            ImageSize dimen = Preferences.getImageResize();
            handleResizeSelection(filePath, dimen, mediaType, techIsXms, gcUri);
        }
    }

    /**
     * Start a file transfer for multiple selected contacts
     *
     * @param tech Transfer tech
     * @param filePath File to transfer
     * @param mediaType File MimeType
     * @param gcUri Group chat URI (null for normal send)
     */
    private void startMultipleContactsFileTransfer(Tech tech, String filePath, MediaType mediaType, URI gcUri) {
        // One thumbnail is made and shared by every recipient.
        int thumbnailMaxSize = FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
        String thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance().getTemporaryFilesPath(), thumbnailMaxSize);

        if(gcUri != null){
            // A group gets a single group transfer using the given tech.
            FileTransferManager.getInstance().sendGroupFileTransfer(gcUri, filePath, mediaType,thumbnailPath, tech);
        }else{
            // Without a group, each contact gets its own transfer: IM if it supports single chat,
            // otherwise SMS/MMS, regardless of the tech argument.
            URI[] contactsNumbersArray = mContactNumbers.toArray(new URI[mContactNumbers.size()]);
            for (int i = 0; i < contactsNumbersArray.length; i++) {
                URI contactNumber = contactsNumbersArray[i];
                if (CapabilitiesUtils.hasSingleChat(contactsNumbersArray[i])) {
                    FileTransferManager.getInstance().sendFileTransfer(contactNumber, filePath, thumbnailPath, mediaType, Tech.TECH_IM);
                } else {
                    FileTransferManager.getInstance().sendFileTransfer(contactNumber, filePath, thumbnailPath, mediaType, Tech.TECH_XMS);
                }
            }
        }
    }

    /**
     * Creates the image resize dialog
     *
     * @param resizes Resizes available
     * @param filePath File path
     * @param mediaType File MimeType
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void createResizeDialog(final Map<ImageSize, String> resizes, final String filePath, final MediaType mediaType, final boolean techIsXms, final URI gcUri) {
        // Creates dialog with a checkbox
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_SHARE_RESIZE, PriorityLevel.PRIORITY_LOW)
                .dialogId("File size allowed")
                .setDialogOnBotton(true)
                .setDialogFitWidth(true)
                .showNotAskAgain(true)
                .filePath(filePath);

        // Adds all available options
        String[] labels = mView.getActivity().getResources().getStringArray(R.array.chat_resize_image_sizes);
        // One item per available size; the label is looked up by the size's ordinal, so the label
        // array must follow the enum order.
        for (Map.Entry<ImageSize, String> imageResize : resizes.entrySet()) {
            final ImageSize size = imageResize.getKey();
            builder.addItem(labels[size.ordinal()], imageResize.getValue(),
                    -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            handleResizeSelection(filePath, size, mediaType,
                                    techIsXms, gcUri);
                        }

                    });
        }

        // The title shows the original size text when that option exists, otherwise an empty
        // string.
        builder.title(mView
                .getActivity()
                .getString(
                        R.string.chat_resize_image_dialog_title,
                        resizes.containsKey(ImageSize.ORIGINAL) ? resizes
                                .get(ImageSize.ORIGINAL) : ""));

        // Add not ask again
        View footerView = mView.getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_submenu_checkbox, null);
        final CheckBox footer = (CheckBox) footerView.findViewById(R.id.cb_selection);
        footer.setText(mView.getActivity().getString(R.string.chat_dialog_not_ask_again));
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking "not ask again" turns the dialog off for next time, and unchecking
                // turns it back on.
                Preferences.setResizeDialogEnabled(!footer.isChecked());
            }
        });
        builder.externalView(footerView);

        // On tablets the dialog is offset by the separator and neither bottom-anchored nor
        // full-width.
        if (ControlManager.getInstance().isTablet()) {
            builder.setOffsetRight((int) mView.getSeparatorPosition());
            builder.setDialogOnBotton(false);
            builder.setDialogFitWidth(false);
        }

        // Show dialog
        DialogManager.createDialog(builder.build());
    }

    /**
     * Process file resize selection
     *
     * @param filePath File path
     * @param imageSize Image size
     * @param mediaType File MimeType
     * @param techIsXms Flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void handleResizeSelection(final String filePath,
                                       final ImageSize imageSize, final MediaType mediaType,
                                       final boolean techIsXms, final URI gcUri) {
        // Resize the image and handle the file transfer
        // Create a thread to resize the image
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Resize the image
                String newFilePath = StorageManager.getInstance().resizeImage(filePath, imageSize.size());
                boolean sizeDialogShown = false;

                // Check if a new file was created. If so, continue the
                // FileTransfer
                if (newFilePath != null && newFilePath.length() > 0) {
                    File f = new File(newFilePath);
                    if (f.exists()) {
                        // Validate if file can be sent
                        sizeDialogShown = !fileSizeIsAllowed(f.getAbsolutePath(), mediaType,
                                techIsXms, gcUri);
                        if (!sizeDialogShown) {
                            if (mContactNumbers != null
                                    && !mContactNumbers.isEmpty()) {
                                // Routing matches the other send paths, here using the view's mode
                                // to pick XMS or IM.
                                if (mContactNumbers.size() == 1 && gcUri == null) {
                                    if (mFtComposer) {
                                        mView.addFilePreview(f.getPath());
                                    }else {
                                        // Handle FT for single contact
                                        int thumbnailMaxSize = FileTransferManager
                                                .getInstance()
                                                .getFileTransferThumbnailSize(
                                                        mView.getActivity()
                                                                .getApplicationContext());
                                        String thumbnailPath = BitmapUtilities
                                                .createThumbnail(
                                                        f.getPath(),
                                                        StorageManager
                                                                .getInstance()
                                                                .getTemporaryFilesPath(),
                                                        thumbnailMaxSize);
                                        FileTransferManager
                                                .getInstance()
                                                .sendFileTransfer(
                                                        mContactNumbers
                                                                .iterator()
                                                                .next(),
                                                        f.getPath(),
                                                        thumbnailPath,
                                                        mediaType,
                                                        techIsXms ? Tech.TECH_XMS
                                                                : Tech.TECH_IM);
                                    }
                                } else {
                                    startMultipleContactsFileTransfer(
                                            techIsXms ? Tech.TECH_XMS
                                                    : Tech.TECH_IM,
                                            f.getPath(), mediaType, gcUri);
                                }
                            } else {
                                if (mFtComposer) {
                                    mView.addFilePreview(f.getPath());
                                }else {
                                    String thumbnailPath = BitmapUtilities
                                            .createThumbnail(
                                                    f.getPath(),
                                                    StorageManager
                                                            .getInstance()
                                                            .getTemporaryFilesPath(),
                                                    getMaxPreviewSize());
                                    FileTransferManager.getInstance()
                                            .sendFileTransfer(
                                                    mContactUri,
                                                    f.getPath(),
                                                    thumbnailPath,
                                                    mediaType,
                                                    techIsXms ? Tech.TECH_XMS
                                                            : Tech.TECH_IM);
                                }
                            }
                        }
                    }
                }

                // Copied into a final local so the UI runnable can read it.
                final boolean waitForSizeDialog = sizeDialogShown;
                    // Update the UI from the main thread
                    mView.getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // This id is shared by the resize dialog and the big-file
                                    // dialog. It is left alone while a size dialog awaits an
                                    // answer, since that dialog's buttons continue the queue.
                                    if (!waitForSizeDialog) {
                                        DialogManager.dismissDialog("File size allowed");
                                    }
                                    // Update preference if
                                    // the dialog was not
                                    // displayed
                                    if (!Preferences
                                            .isResizeDialogEnabled()) {
                                        Preferences
                                                .setImageResize(imageSize);
                                    }
                                    // Resize was applied or
                                    // not, continue the
                                    // File Transfer process
                                    if (!waitForSizeDialog) {
                                        startNextFileTransfer(techIsXms, -1, gcUri);
                                    }
                                }
                            });
            }
        }).start();
    }

    /**
     * Handle files from Camera Capture and Recorders
     *
     * @param selectedFileUri Selected File Uri
     * @param techIsXms flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void handleDeviceFile(Uri selectedFileUri, boolean techIsXms, URI gcUri) {
        // Get the file path (checks for file name)
        String selectedFilePath = Utils.getFilePath(
                mView.getActivity().getApplicationContext(), selectedFileUri);
        // A Uri with no resolvable path is dropped, and the queue is not advanced for it.
        if (selectedFilePath != null) {
            handleFileTransfer(selectedFilePath, null, techIsXms, gcUri);
        }
    }

    /**
     * Handles files from other applications
     *
     * @param selectedFiles Files to send
     * @param techIsXms flag to determine if the selected communication mode is
     *            SMS/MMS or not
     * @param gcUri Group chat URI (null for normal send)
     */
    private void handleDeviceFile(List<Uri> selectedFiles, boolean techIsXms, URI gcUri) {
        // Null entries are skipped; the valid ones are appended after any already pending files.
        for (Uri file : selectedFiles) {
            if (file != null) {
                mPendingFileTransfers.add(file);
            }
        }
        // Starts the first queued file; later ones follow as each send path finishes.
        startNextFileTransfer(techIsXms, -1, gcUri);
    }

    /**
     * Adds the resend option to the options dialog
     *
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addFileTransferResendOption(List<ChatOptionChooserItem> options,
                                            final Entry entry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();
        // Options dialog, resend
        if (ChatUtils.isFileTransferFailedStatus(ft.getState())) {
            options.add(new ChatOptionChooserItem(mView.getActivity()
                    .getString(R.string.chat_dialog_resend),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            handleResendFile(ft);
                        }
                    }));
        }
    }

    /**
     * Adds forward option to the options menu
     *
     * @param options Options menu
     * @param entry Selected entry
     * @param messageEntry Message entry
     */
    public void addFileTransferForwardOption(List<ChatOptionChooserItem> options, final Entry entry, final MessageEntry messageEntry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry)
                .getData();

        // Stickers are never forwarded, and other files only once completed, delivered or
        // displayed.
        if (!MimeTypeUtils.isStickerType(ft.getFileType())) {
            if (ft.getState() == State.FT_STATE_TRANSFERRED || ft.getState() == State.FT_STATE_DELIVERED || ft.getState() == State.FT_STATE_DISPLAYED) {
                options.add(new ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_forward), new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The message is stored on the view before the number picker opens, so the
                        // picked number can be matched to it on return.
                        mView.setMessageForward(messageEntry);
                        startActivity(IntentCreator.Contacts.pickNumber(mView.getActivity()), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);

                    }
                }));
            }
        }
    }

    /**
     * Adds the resume option to the options dialog
     *
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addFileTransferResumeOption(List<ChatOptionChooserItem> options,
                                            final Entry entry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();

        // Options dialog, resume
        if ((ft.getState() == State.FT_STATE_FAILED ||
                ft.getState() == State.FT_STATE_EXPIRED ||
                ft.getState() == State.FT_STATE_CANCELLED_REMOTELY) &&
                ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
            options.add(new ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_resume),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            FileTransferAPI.resumeFileTransfer(ft.getId());
                        }
                    }));
        }
    }

    /**
     * Adds the open file option to the options dialog
     *
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addFileTransferOpenFileOption(List<ChatOptionChooserItem> options, final Entry entry) {
        addFileTransferOpenFileOption(null, options, entry);
    }

    /**
     * Adds the open file option to the options dialog
     *
     * @param baseChatFragment Base fragment instance
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addFileTransferOpenFileOption(final BaseChatFragment baseChatFragment,
                                              List<ChatOptionChooserItem> options,
                                              final Entry entry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();
        // MMS containers and stickers cannot be opened; outgoing files always can, incoming ones
        // only once completed.
        if (!ft.getFileName().endsWith(".mms") && !MimeTypeUtils.isStickerType(ft.getFileType())) {
            if (!ft.isIncoming() || (ft.isIncoming() &&
                    (ft.getState() == State.FT_STATE_TRANSFERRED ||
                    ft.getState() == State.FT_STATE_DELIVERED ||
                    ft.getState() == State.FT_STATE_DISPLAYED))) {
                options.add(new ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_list_dialog_open),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                Utils.openFile(mView.getActivity(), baseChatFragment, ft.getFilePath(), ft.getFileName());
                            }
                        }));
            }
        }
    }

    /**
     * Adds the open file option for group file transfers to the options dialog
     *
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addGroupFileTransferOpenFileOption(List<ChatOptionChooserItem> options, final Entry entry) {
        addGroupFileTransferOpenFileOption(null, options, entry);
    }

    /**
     * Adds the open file option for group file transfers to the options dialog
     *
     * @param baseChatFragment Base chat fragment instance
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addGroupFileTransferOpenFileOption(final BaseChatFragment baseChatFragment,
                                                   List<ChatOptionChooserItem> options,
                                                   final Entry entry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();
        // The group variant applies the same rules but without excluding ".mms" names.
        if (!MimeTypeUtils.isStickerType(ft.getFileType())) {
            if (!ft.isIncoming() || (ft.isIncoming() && (ft
                    .getState() == State.FT_STATE_TRANSFERRED
                    || ft.getState() == State.FT_STATE_DELIVERED
                    || ft.getState() == State.FT_STATE_DISPLAYED))) {
                options.add(new ChatOptionChooserItem(mView.getActivity()
                        .getString(R.string.chat_list_dialog_open),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                Utils.openFile(mView.getActivity(), baseChatFragment, ft
                                        .getFilePath(), ft.getFileName());
                            }
                        }));
            }
        }
    }

    /**
     * Adds the details option to the options dialog
     *
     * @param options Options dialog
     * @param entry Selected entry
     */
    public void addFileTransferDetailsOption(List<ChatOptionChooserItem> options,
                                             final Entry entry) {
        // Details are always offered, whatever the transfer's state.
        options.add(new ChatOptionChooserItem(mView.getActivity().getString(
                R.string.chat_dialog_details), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                showDetailsDialog(entry);
            }
        }));
    }

    /**
     * Creates the Share Dialog
     */
    public void createShareDialog(ChatUtils.ShareFilter filter) {
        // The filter is kept so the size dialogs' "pick another" buttons can reopen the same menu.
        mShareFilter = filter;
        // Check if storage is available
        if (StorageManager.getInstance().isAvailable()) {
            final URI number = mContactUri;
            // Group chats need participant information first, so their menu opens asynchronously.
            if (GroupChatUtils.isGroupChatURI(number)) {
                createGroupChatShareDialog(filter);
            } else {
                createSingleChatShareDialog(filter);
            }
        } else {
            DialogManager.createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity(), null));
        }
    }

    public void createSingleChatShareDialog(ChatUtils.ShareFilter filter) {
        // A single chat's menu checks the capabilities of the current contact's numbers only.
        showShareDialog(filter, ChatUtils.toNumbers(mContactUri), null);
    }

    public void createGroupChatShareDialog(final ChatUtils.ShareFilter filter) {
        // Start the getGroupChatInfo process to get the number of
        // participants
        GroupChatAPI.getGroupChatInfo(new GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                // The menu opens only once the group info callback delivers the participants.
                showShareDialog(filter, ChatUtils.toNumbers(groupChatInfo.getParticipants()), groupChatInfo);
            }
        }, mContactUri);
    }

    /**
     * Starts the CAM application to take a photo
     *
     * @param activity Activity
     */
    public void startCameraPhoto(FragmentActivity activity) {
        // Module config picks the custom camera, which returns a Uri extra, or the system camera,
        // which writes to Values.outputFileUri.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "camera_photo_custom")) {
            startActivity(IntentCreator.Multimedia.startCameraPicture(activity), Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM);
        } else {
            startActivity(IntentCreator.Multimedia.startCameraCapture(), Values.REQUEST_CODE_CAMERA_PICTURE);
        }
    }

    /**
     * Starts the CAM application to take a video
     *
     * @param activity Activity
     * @param sms If is MMS/SMS communications
     */
    public void startCameraVideo(FragmentActivity activity, boolean sms) {
        long sizeLimit = 0;
        int timeLimit = 0;
        int videoQuality = 0;
        // MMS recording is capped at the MMS size with default quality; IP recording uses the
        // transfer maximum and HD quality when enabled, and the time limit stays 0.
        if (sms) {
            sizeLimit = Preferences.getMaxMmsSize();
        } else {
            sizeLimit = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
            videoQuality = (Preferences.isRecordHdVideoEnabled()) ? 1 : 0;
        }

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "camera_video_custom")) {
            startActivity(IntentCreator.Multimedia.startCameraRecorder(activity, sizeLimit, timeLimit), Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM);
        } else {
            startActivity(IntentCreator.Multimedia.startCameraVideoCapture(sizeLimit, timeLimit, videoQuality), Values.REQUEST_CODE_CAMERA_VIDEO);
        }
    }

    /**
     * Starts the audio recorder to record audio
     *
     * @param activity Activity
     */
    public void startAudioRecorder(FragmentActivity activity, boolean sms) {
        int timeLimit;
        int sizeLimit;
        if (sms) {
            // Time limits come from module config and size limits from the same MMS or transfer
            // maximums as video.
            timeLimit = ModuleManager.getInstance().getIntArgument("Recent", "audio_time_limit_mms");
            sizeLimit = Preferences.getMaxMmsSize();
        } else {
            timeLimit = ModuleManager.getInstance().getIntArgument("Recent", "audio_time_limit_ip");
            sizeLimit = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
        }
        startActivity(IntentCreator.Multimedia.startAudioRecorder(activity, sizeLimit, timeLimit), Values.REQUEST_CODE_AUDIO_RECORDER);
    }

    /**
     * Starts the sketch activity
     *
     * @param filePath the folder location to export picture
     */
    public void startSketch(String filePath) {
        // The sketch result returns with REQUEST_CODE_EDIT_PICTURE and is sent from
        // handleActivityResult.
        startActivity(IntentCreator.Multimedia.startSketch(mView.getActivity(), filePath), Values.REQUEST_CODE_EDIT_PICTURE);
    }

    /**
     * Method for setting the last share action.
     *
     * @param lastShareAction Last share action chosen
     */
    public void setLastShareAction(BaseChatFragment.ShareAction lastShareAction) {
        mLastShareAction = lastShareAction;
    }

    /**
     * Method for start activity without result
     *
     * @param i Intent to start
     */
    private void startActivity(Intent i) {
        // -1 marks a launch that needs no result.
        startActivity(i, -1);
    }

    /**
     * Method for start activity with result
     *
     * @param i Intent to start
     * @param requestCode Request code
     */
    private void startActivity(Intent i, int requestCode) {
        if (i != null) {
            try {
                // The fragment is preferred so the result reaches the fragment's onActivityResult;
                // with neither fragment nor activity nothing is launched.
                if (mView.getFragment() != null) {
                    if (requestCode == -1) {
                        mView.getFragment().startActivity(i);
                    } else {
                        mView.getFragment().startActivityForResult(i, requestCode);
                    }

                } else if (mView.getActivity() != null) {
                    if (requestCode == -1) {
                        mView.getActivity().startActivity(i);
                    } else {
                        mView.getActivity().startActivityForResult(i, requestCode);
                    }
                }
            } catch (ActivityNotFoundException e) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Activity not found for intent: " + i);
            }
        }
    }

    public boolean showFileNotSupportedDialogIfNeeded(String filePath, boolean smsMode) {
        boolean notSupported = true;
        // Only SMS mode can refuse a file; in IM mode this always returns false without a dialog.
        if (smsMode && !MimeTypeUtils.isValidMMSFile(filePath)) {
            String filename = FileManager.getFileName(filePath);
            // Inside this branch smsMode is true, so the label is always "MMS".
            String s = smsMode ? "MMS" : "Chat";
            String message = WmcApplication.getContext().getString(R.string.chat_file_not_supported_message, s);
            // The dialog id includes the path, so each refused file gets its own dialog; its OK
            // button only closes it.
            DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                    .dialogId("Unsupported file_" + filePath)
                    .title(WmcApplication.getContext().getString(R.string.chat_file_not_supported_title, filename))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon))
                    .message(message)
                    .persistent(true)
                    .addButton(WmcApplication.getContext().getString(R.string.dialog_ok),
                            ButtonType.BUTTON_POSITIVE,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                    .build();
            DialogManager.createDialog(params);
        } else {
            notSupported = false;
        }
        return notSupported;
    }

    public void setShareAction(BaseChatFragment.ShareAction shareAction) {
        mShareAction = shareAction;
    }

    public BaseChatFragment.ShareAction getShareAction() {
        return mShareAction;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setPlace(Place place) {
        mPlace = place;
    }

    public void setVCard(VCard vCard) {
        mVCard = vCard;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public String getFilePath() {
        return mFilePath;
    }


    public void sendFileTransfer(Set<URI> contactNumbers) {

        //No numbers were selected by the user
        //Use the current chat number
        if (contactNumbers == null || contactNumbers.size() == 0) {
            contactNumbers = new HashSet<>();
            contactNumbers.add(mContactUri);
        }

        if (contactNumbers.size() > 1) {
            mMultipleContacts = true;
        }


        switch (mShareAction) {
            case NONE:
                break;
            case PHOTO:
                break;
            case VIDEO:
                break;
            case GALLERY:
                break;
            case VCARD:
                // Each recipient gets its own saved copy of the vCard, because saveVCardToFile
                // makes every name unique, e.g. "Contact1.vcard" and then another unique variant.
                for(URI contact : contactNumbers) {
                    URI tempURI = new URI(contact);
                    URIUtils.convertURI(tempURI, mView.getSmsMode() ? URIUtils.Schema.SCHEMA_MMS : URIUtils.Schema.SCHEMA_TEL);
                    mFilePath = saveVCardToFile(mVCard);
                    FileTransferAPI.startFileTransfer(tempURI, mFilePath, null);
                }
                mVCard = null;
                // Inside the composer, a single-recipient share reopens the chat before the
                // composer closes.
                if (mView.getActivity() instanceof MessageComposerActivity) {
                    if(contactNumbers.size() == 1){
                        //Open Chat window
                        startActivity(IntentCreator.Chat.openChat(
                                mView.getActivity(),
                                mContactUri));
                    }
                    mView.getActivity().finish();
                }
                break;
            case IMAGE_FILE:
                String imagePath;
                // In SMS mode images are shrunk to the MMS limit and wrapped into an MMS file;
                // other files are wrapped directly.
                if (mView.getSmsMode()) {
                    File file = new File(mFilePath);
                    if (MimeTypeUtils.isImageMediaType(mFilePath)) {
                        imagePath = buildMmsFile(new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize())));
                    } else {
                        imagePath = buildMmsFile(file);
                    }
                } else {
                    imagePath = mFilePath;
                }
                // The thumbnail always comes from the original file, even when an MMS file is
                // sent.
                String imageThumbnailPath = BitmapUtilities.createThumbnail(mFilePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                for (URI contact : contactNumbers) {
                    FileTransferManager.getInstance().sendFileTransfer(contact, imagePath, imageThumbnailPath, mView.getSmsMode() ? Tech.TECH_XMS : Tech.TECH_IM);
                }
                startNextFileTransfer(mView.getSmsMode(), -1, null);
                break;
            case VIDEO_FILE:
                String videoThumbnailPath = BitmapUtilities.createThumbnail(mFilePath, StorageManager.getInstance().getTemporaryFilesPath(), getMaxPreviewSize());
                for (URI contact : contactNumbers) {
                    FileTransferManager.getInstance().sendFileTransfer(contact, mFilePath, videoThumbnailPath, mView.getSmsMode() ? Tech.TECH_XMS : Tech.TECH_IM);
                }
                startNextFileTransfer(mView.getSmsMode(), -1, null);
                break;
            case AUDIO_FILE:
            case FILE:
                for (URI contact : contactNumbers) {
                    // Audio and generic files go without a thumbnail.
                    FileTransferManager.getInstance().sendFileTransfer(contact, mFilePath, "", mView.getSmsMode() ? Tech.TECH_XMS : Tech.TECH_IM);
                }
                startNextFileTransfer(mView.getSmsMode(), -1, null);
                break;
            case LOCATION:
                for(URI contactNumber : contactNumbers){
                    // In SMS mode, or for a single contact without location sharing, the place is
                    // sent as a map link text message; otherwise it is shared as a place with a
                    // TEL URI.
                    if(mView.getSmsMode() || (!GroupChatUtils.isGroupChatURI(contactNumber) && !LocationUtils.isLocationShareAvailable(contactNumber))) {
                        CharSequence url = LocationUtils.toUrl(mPlace.getName(), mPlace.getLatitude(), mPlace.getLongitude());
                        mView.sendMessage(url.toString());
                    }else{
                        URI tempURI = new URI(contactNumber);
                        URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                        GeolocationAPI.startPlaceShare(tempURI, mPlace, GeolocationAPI.METHOD_MESSAGE);
                    }
                }

                mPlace = null;
                if (mView.getActivity() instanceof MessageComposerActivity) {
                    if(contactNumbers.size() == 1){
                        //Open Chat window
                        startActivity(IntentCreator.Chat.openChat(
                                mView.getActivity(),
                                mContactUri));
                    }
                    mView.getActivity().finish();
                }

                break;
            case CURRENT_LOCATION:
                for(URI contactNumber : contactNumbers){
                    // Same rule as LOCATION, but using the current location's label and
                    // coordinates.
                    if(mView.getSmsMode() || (!GroupChatUtils.isGroupChatURI(contactNumber) && !LocationUtils.isLocationShareAvailable(contactNumber))) {
                        CharSequence url = LocationUtils.toUrl(mLocation.getLocationLabel(), mLocation.getLatitude(), mLocation.getLongitude());
                        mView.sendMessage(url.toString());
                    }else{
                        URI tempURI = new URI(contactNumber);
                        URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                        GeolocationAPI.startMyLocationShare(tempURI, mLocation, GeolocationAPI.METHOD_MESSAGE);
                    }
                }
                mLocation = null;
                if (mView.getActivity() instanceof MessageComposerActivity) {
                    if(contactNumbers.size() == 1){
                        //Open Chat window
                        startActivity(IntentCreator.Chat.openChat(
                                mView.getActivity(),
                                mContactUri));
                    }
                    mView.getActivity().finish();
                }
                break;
            case SKETCH:
                break;
            default:
                break;
        }
        // Cleared after every call, including the actions that do nothing here.
        mShareAction = BaseChatFragment.ShareAction.NONE;
    }


    public void setContactUri(URI mContactUri) {
        this.mContactUri = mContactUri;
    }

    private String saveVCardToFile(VCard vCard) {
        String filePath = StorageManager.getInstance().getTemporaryFilesPath();
        // A trailing slash is added if missing so the file name joins cleanly.
        if (filePath.charAt(filePath.length() - 1) != '/') {
            filePath += "/";
        }
        String name;
        // Without an explicit name, a name is derived from the card.
        if(vCard.getName() == null) {
            name = VCardUtils.getName(vCard).toString();
        } else {
            name = vCard.getName();
        }
        if(!TextUtils.isEmpty(name)) {
            // Everything but ASCII letters and digits is removed, e.g. "Team A-1" becomes
            // "TeamA1"; an empty result falls back to "vcard".
            name = name.replaceAll("[^A-Za-z0-9]", "");
        }
        String fileBaseName = TextUtils.isEmpty(name) ? "vcard" : name;
        filePath = StorageManager.getInstance().ensureFileIsUnique(filePath + fileBaseName + ".vcard");
        // Always saved as vCard 3.0; on failure null is returned and logged, and callers pass that
        // null on.
        if (!vCard.saveToFile(filePath, VCardVersion.VCARD_3_0)) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Error saving vcard file to path: " + filePath);
            filePath = null;
        }
        return filePath;
    }


    /**
     * Thread to process the image to resize
     */
    private class ProcessingImageThread extends Thread {

        // Dialog ID
        private String mDialogId;

        // File elements
        private File mFile;
        /**
         * Belongs to this thread and hides the controller's own mFilePath inside the class.
         */
        private String mFilePath;
        private MediaType mMediaType;

        // Communication mode
        private boolean mTechIsXms;

        // Cancel operation
        private boolean mCancel;

        // Group chat URI
        private URI mGcUri;

        /**
         * Constructor
         *
         * @param dialogId Dialog ID to dismiss after resizing
         * @param file File to process
         * @param filePath File path
         * @param mediaType File MimeType
         * @param techIsXms Flag to determine if the selected communication mode
         *            is SMS/MMS or not
         * @param gcUri Group chat URI (null for normal send)
         */
        public ProcessingImageThread(String dialogId, File file, String filePath, MediaType mediaType, boolean techIsXms, URI gcUri) {
            mDialogId = dialogId;
            mFile = file;
            mFilePath = filePath;
            mTechIsXms = techIsXms;
            mMediaType = mediaType;
            mCancel = false;
            mGcUri = gcUri;
        }

        /**
         * Cancels the processing operation
         */
        public void cancel() {
            // Only checked after the resize options are computed, so cancelling skips the
            // follow-up but not that computation.
            mCancel = true;
        }

        /**
         * Resize options are computed off the UI thread; unless cancelled, the processing dialog
         * is closed on the UI thread and the flow continues in handleResizeFileTransfer.
         */
        @Override
        public void run() {

            // Getting the resize options available for the image
            final Map<ImageSize, String> resizes = FileTransferManager.getInstance().getImageResize(
                    mView.getActivity(), mFile);

            if (!mCancel) {
                // Update the UI from the main thread
                mView.getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss processing image dialog
                                DialogManager.dismissDialog(mDialogId);
                                // Resize dialog (if needed) and continue
                                // sending the FT
                                handleResizeFileTransfer(resizes,
                                        mFilePath, mMediaType,
                                        mTechIsXms, mGcUri);
                            }
                        });
            }
        }
    }

}
