/*
 * Groups the helpers that a call screen uses to share images, locations and live video, plus
 * general share utilities, into static nested classes. Most methods pass straight through to the
 * ContentShareManager singleton, so share state lives there: incoming and outgoing ids, last file
 * paths, subscriber callbacks and notification visibility. A few methods do their own work:
 * picking a file name out of a path, choosing between a thumbnail and the original, scaling a
 * bitmap to the display, checking state transitions, computing progress, detecting taps and
 * opening a chat or SMS from a service. The enums at the end are the values for share type,
 * display mode, direction and sharpening level that pass between these helpers and the manager.
 */
package com.calmetra.wmc.contentshare;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI.CameraFacing;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI.AnimationEntity;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI.LayoutType;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter.ChatOptionChooserItem;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Holds no state of its own beyond two constants, and every nested class is static, so callers use
 * it as ContentShareUtils.ImageShareUtils.x() and so on without an instance.
 */
public class ContentShareUtils {
    /**
     * Log tag passed to ReportManagerAPI.log by toggleCamera and openChatFromCall.
     */
    private static final String TAG = "ContentShareUtils";

    // number of pixels to move until a click is considered to be a large tap
    private static final int POSITION_DELTA = 10;
    /**
     * Image share helpers: dialog dismissal by name, file and thumbnail handling, the chat "open"
     * option and the table of allowed transfer-state changes, with the rest passed on to the
     * manager.
     */
    public static class ImageShareUtils {

        /**
         * Walks back from the end of the path to the last '/', building the final segment one char
         * at a time. It then returns the text after the first '_' in that segment. For
         * "/sdcard/pics/12345_photo.jpg" the segment is "12345_photo.jpg" and the result is
         * "photo.jpg". The result is null when the remainder is shorter than 5 chars, which
         * includes a segment with no '_' at all, since newFilename then stays empty. A null
         * filepath throws on length().
         */
        public static String extractFilename(String filepath) {
            String currentFilename = "";
            String newFilename = "";

            for (int i = filepath.length() - 1; i > 0; i--) {
                if (filepath.charAt(i) == '/') {
                    break;
                }
                currentFilename = filepath.charAt(i) + currentFilename;
            }

            // Only the first underscore splits the name, so "1_my_pic.jpg" gives "my_pic.jpg" with
            // the later underscore kept.
            for (int j = 0; j < currentFilename.length(); j++) {
                if (currentFilename.charAt(j) == '_') {
                    newFilename = currentFilename.substring(j + 1,
                            currentFilename.length());
                    break;
                }
            }

            // With the 5-char floor, "/a/1_b.png" keeps "b.png" (exactly 5), while "/a/1_b.p"
            // becomes null.
            if (newFilename.length() < 5) {
                newFilename = null;
            }
            return newFilename;
        }

        /**
         * Each dialog is looked up by its string name in DialogManager. The options dialog is
         * closed only once the call has ended, while the in-progress, accept, cancel, save,
         * progress and size dialogs are closed either way.
         */
        public static void dismissAllPopups(boolean callEnded) {
            if (callEnded) {
                DialogManager.dismissDialog("Image Share options");
            }
            DialogManager.dismissDialog("Image share in progress");
            DialogManager.dismissDialog("Accept incoming image share");
            DialogManager.dismissDialog("Cancel current image share");
            DialogManager.dismissDialog("Save received image");
            DialogManager.dismissDialog("Image share progress");
            DialogManager.dismissDialog("File size allowed");
        }

        /**
         * Subscriber lists live in the ContentShareManager singleton, so any caller reaches the
         * same list, and removing a callback requires the same instance that was added.
         */
        public static void subscribeImageShareChanges(IImageShareCallback imageShareCallback) {
            ContentShareManager.getInstance().subscribeImageShareChanges(imageShareCallback);
        }

        public static void unsubscribeImageShareChanges(IImageShareCallback imageShareCallback) {
            ContentShareManager.getInstance().unsubscribeImageShareChanges(imageShareCallback);
        }

        /**
         * Hands the picker's activity result, together with the call URI, to the manager, which
         * decides what to do with the returned image.
         */
        public static void handleImageShareOnActivityResult(int requestCode, int resultCode,
                                                            Intent data, FragmentActivity activity, URI callUri) {
            ContentShareManager.getInstance().handleImageShareOnActivityResult(
                    requestCode, resultCode, data, activity, callUri);
        }

        /**
         * Both last-path getters read values held by the manager, so they reflect whatever share
         * it last recorded, not anything stored here.
         */
        public static String getLastIncomingImageSharePath() {
            return ContentShareManager.getInstance().getLastIncomingImageSharePath();
        }

        public static String getLastOutgoingImageSharePath() {
            return ContentShareManager.getInstance().getLastOutgoingImageSharePath();
        }

        public static DialogParams createSaveImageDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createSaveImageDialog(activity);
        }

        /**
         * Stores the incoming image share id in the manager, where the accept dialog and terminate
         * calls can later work on that share.
         */
        public static void setImageShareIncomingId(int imageShareId) {
            ContentShareManager.getInstance().setImageShareIncomingId(imageShareId);
        }

        public static DialogParams createImageShareAcceptDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createImageShareAcceptDialog(activity);
        }

        public static DialogParams createImageShareWaitingDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createImageShareWaitingDialog(activity);
        }

        /**
         * The direction argument says which side of an image share, incoming or outgoing, the
         * manager should end.
         */
        public static void terminateImageShare(ContentShareDirection direction) {
            ContentShareManager.getInstance().terminateImageShare(direction);
        }

        public static DialogParams createImageShareDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createImageShareDialog(activity);
        }

        /**
         * Gallery results and explicit outgoing shares both go to the manager along with the call
         * URI that the image is sent to.
         */
        public static void handleImageGalleryFile(Intent data, FragmentActivity activity, URI callUri) {
            ContentShareManager.getInstance().handleImageGalleryFile(data, activity, callUri);
        }

        public static void initiateOutgoingImageShare(String outgoingImageFilepath, URI callUri,
                               FragmentActivity activity) {
            ContentShareManager.getInstance().initiateOutgoingImageShare(
                    outgoingImageFilepath, callUri, activity);
        }

        /**
         * Asks FileTransferManager for the maximum thumbnail size and writes a thumbnail into the
         * storage temp directory. It returns the thumbnail path only when both files exist and the
         * thumbnail has strictly fewer bytes. Otherwise it returns the input path unchanged, and a
         * null or empty input is returned as is. Example: an original of 2,000,000 bytes with an
         * 80,000-byte thumbnail returns the thumbnail path; a thumbnail of 2,100,000 bytes returns
         * the original.
         */
        public static String createImageThumbnail(Activity activity, String filePath) {
            String thumbnailPath;
            // The activity is dereferenced before the empty-path check, so it must be non-null
            // even when filePath is empty.
            int maxSize = FileTransferManager.getInstance()
                    .getFileTransferThumbnailSize(activity.getApplicationContext());
            if (!TextUtils.isEmpty(filePath)) {
                thumbnailPath = BitmapUtilities.createThumbnail(filePath, StorageManager.getInstance()
                        .getTemporaryFilesPath(), maxSize);
                if (!TextUtils.isEmpty(thumbnailPath)) {
                    // Use the thumbnail only if it is smaller
                    // than the original file.
                    File oldFile = new File(thumbnailPath);
                    File origFile = new File(filePath);
                    // File.length() reports 0 for a missing file, so the exists() checks stop a
                    // missing thumbnail from passing as "smaller" than the original.
                    if (oldFile.exists() && origFile.exists()
                            && oldFile.length() < origFile.length()) {
                        filePath = thumbnailPath;
                    }
                }
            }
            return filePath;
        }

        /**
         * Returns null when no file is at the path. BitmapFactory.decodeFile also returns null for
         * a file it cannot decode, so callers must handle null either way.
         */
        public static Bitmap getThumbnailBitmap(String thumbnailfilePath) {
            File file = new File(thumbnailfilePath);
            Bitmap toRet = null;
            if (file.exists()) {
                toRet = BitmapFactory.decodeFile(thumbnailfilePath);
            }
            return toRet;
        }

        /**
         * Scales a bitmap to the display and keeps its aspect ratio. Here h is the bitmap width
         * and v its height. A square bitmap becomes a square whose side is the smaller of the two
         * display dimensions. The result is null when the activity is null or the rotation is none
         * of the four Surface constants. The bitmap is read before the activity check, so a null
         * bitmap throws even when the activity is null.
         */
        public static Bitmap resizeToFit(Bitmap toResize, Activity a) {
            Bitmap bitmap = null;
            int h = toResize.getWidth();
            int v = toResize.getHeight();
            if (a != null) {
                int[] dimensions = Utils.getDisplayDimensions(a);
                if (h == v) {
                    if (dimensions[0] > dimensions[1]) {
                        bitmap = Bitmap.createScaledBitmap(toResize, dimensions[1], dimensions[1], true);
                    } else {
                        bitmap = Bitmap.createScaledBitmap(toResize, dimensions[0], dimensions[0], true);
                    }
                } else {
                    switch (Utils.getDisplayRotation(a)) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180: {
                            // At rotation 0 or 180 the width is fixed to dimensions[0] and the
                            // height follows the ratio. For a 1000x500 bitmap and dimensions[0] =
                            // 720, aux = 720*500/1000.0 = 360, giving 720x360. The product is
                            // taken in int arithmetic before the division by a double.
                            int aux = (int) (dimensions[0] * v / (h * 1.0));
                            bitmap = Bitmap.createScaledBitmap(toResize, dimensions[0], aux, true);
                        }
                        break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270: {
                            // At rotation 90 or 270 the height is fixed to dimensions[1] and the
                            // width follows the ratio. For a 1000x500 bitmap and dimensions[1] =
                            // 720, aux = 720*1000/500.0 = 1440, giving 1440x720.
                            int aux = (int) (dimensions[1] * h / (v * 1.0));
                            bitmap = Bitmap.createScaledBitmap(toResize, aux, dimensions[1], true);
                        }
                        break;
                    }
                }
            }
            return bitmap;
        }

        /**
         * Convenience overload that passes a null fragment, so Utils.openFile runs with only the
         * activity.
         */
        public static void addImageShareOpenFileOption(List<ChatOptionChooserItem> options, Entry entry,
                                                final FragmentActivity activity) {
            ContentShareUtils.ImageShareUtils.addImageShareOpenFileOption(null, options, entry, activity);
        }

        /**
         * Adds an "open" entry to the chat options only when the transfer is a real file (name not
         * ending in ".mms"), is not a sticker, and is either outgoing in any state or incoming and
         * fully transferred. An incoming entry still in FT_STATE_TRANSFERRING gets no option. The
         * entry is cast to FileTransferEntry, so any other Entry type throws ClassCastException.
         */
        public static void addImageShareOpenFileOption(final BaseChatFragment baseChatFragment,
                                                List<ChatOptionChooserItem> options, Entry entry,
                                                final FragmentActivity activity) {
            final FileTransferInfo imageShare = ((FileTransferEntry) entry).getData();
            boolean isFileTransfer = !imageShare.getFileName().endsWith(".mms");
            boolean isSticker = MimeTypeUtils.isStickerType(imageShare.getFileType());
            boolean isIncomingAndTransfered = imageShare.isIncoming() &&
                    imageShare.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED;
            boolean isOutgoing = !imageShare.isIncoming();

            if (isFileTransfer && !isSticker && (isOutgoing || isIncomingAndTransfered)) {
                // The anonymous action captures imageShare, activity and the fragment, which is
                // why they are final. The path and name are read when the user picks the option,
                // not when the list is built.
                options.add(new ChatOptionChooserItem(
                        activity.getString(R.string.chat_list_dialog_open),
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Open a FileTransferEntry received or sent
                                Utils.openFile(activity, baseChatFragment,
                                        imageShare.getFilePath(),
                                        imageShare.getFileName());
                            }
                        }));
            }
        }

        /**
         * Transition table for image share states: it returns true only when the next state
         * appears in the list for the current state. The states DISPLAYED, FAILED, both CANCELLED
         * ones, TRANSFERRED and DELIVERED accept nothing. For example, TRANSFERRING to TRANSFERRED
         * is true and TRANSFERRING to CONNECTING is false. Only PENDING_ACCEPT can return to IDLE.
         * A null current state throws in the enum switch.
         */
        public static boolean isNextImageShareStateValid(FileTransferInfo.State currentImageShareState,
                                                         FileTransferInfo.State nextImageShareState) {

            boolean isValid = false;

            switch (currentImageShareState) {
                // IDLE may not jump straight to TRANSFERRED or DELIVERED, and IDLE to IDLE is
                // rejected too.
                case FT_STATE_IDLE:
                    switch (nextImageShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_PENDING_ACCEPT:
                        case FT_STATE_FAILED:
                        case FT_STATE_TRANSFER_QUEUE:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_DISPLAYED:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    switch (nextImageShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_FAILED:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_TRANSFER_QUEUE:
                        case FT_STATE_DELIVERED:
                        case FT_STATE_IDLE:
                            isValid = true;
                            break;
                    }
                    break;
                // Queued image shares may still move to PENDING_ACCEPT, TRANSFERRED, DISPLAYED or
                // DELIVERED, but not back to IDLE or CONNECTING.
                case FT_STATE_TRANSFER_QUEUE:
                    switch (nextImageShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_PENDING_ACCEPT:
                        case FT_STATE_FAILED:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_DISPLAYED:
                        case FT_STATE_DELIVERED:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_CONNECTING:
                    switch (nextImageShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_FAILED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_DISPLAYED:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_DELIVERED:
                            isValid = true;
                            break;
                    }
                    break;
                // TRANSFERRING and PENDING_RESUME share one list. PENDING_RESUME may repeat itself
                // and TRANSFERRING may enter it, but neither may go to CONNECTING or TRANSFERRING.
                case FT_STATE_TRANSFERRING:
                case FT_STATE_PENDING_RESUME:
                    switch (nextImageShareState) {
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_FAILED:
                        case FT_STATE_DELIVERED:
                        case FT_STATE_PENDING_RESUME:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_DISPLAYED:
                case FT_STATE_FAILED:
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_TRANSFERRED:
                case FT_STATE_DELIVERED:
                // The default branch makes any state not listed above reject every transition as
                // well.
                default:
                    isValid = false;
                    break;
            }

            return isValid;
        }
    }

    /**
     * Location share helpers: a Play services check, dialog dismissal, the location state table
     * and pass-through calls to the manager.
     */
    public static class LocationShareUtils {

        /**
         * Uses the application context, so it works without an activity. Only
         * ConnectionResult.SUCCESS counts as available, and any other status code returns false.
         */
        public static boolean isGooglePlayServicesAvailable() {
            return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(WmcApplication.getContext())
                    == ConnectionResult.SUCCESS);
        }

        /**
         * The options and "Share my location" dialogs close only when the call has ended, while
         * the accept, cancel, coordinates and no-space dialogs close in every case.
         */
        public static void dismissAllPopups(boolean callEnded) {
            if (callEnded) {
                DialogManager.dismissDialog("Location share options");
                DialogManager.dismissDialog("Share my location");
            }
            DialogManager.dismissDialog("Accept incoming location share");
            DialogManager.dismissDialog("Cancel current location share");
            DialogManager.dismissDialog("Location share coordinates");
            DialogManager.dismissDialog("No space available");
        }

        /**
         * Like the image table with a few differences. IDLE may go to DELIVERED. TRANSFERRING may
         * not go to PENDING_RESUME. DELIVERED and PENDING_RESUME accept every next state,
         * themselves included. TRANSFER_QUEUE accepts nothing. For example, TRANSFER_QUEUE to
         * TRANSFERRING is false here but true for images.
         */
        public static boolean isNextLocationShareStateValid(FileTransferInfo.State currentLocationShareState,
                                                            FileTransferInfo.State nextLocationShareState) {

            boolean isValid = false;

            // A null current state throws in the enum switch, as it does in the image table.
            switch (currentLocationShareState) {
                case FT_STATE_IDLE:
                    switch (nextLocationShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_PENDING_ACCEPT:
                        case FT_STATE_FAILED:
                        case FT_STATE_TRANSFER_QUEUE:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_DISPLAYED:
                        case FT_STATE_DELIVERED:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    switch (nextLocationShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_FAILED:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_TRANSFER_QUEUE:
                        case FT_STATE_DELIVERED:
                        case FT_STATE_IDLE:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_CONNECTING:
                    switch (nextLocationShareState) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_FAILED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_DISPLAYED:
                        case FT_STATE_PENDING_RESUME:
                        case FT_STATE_DELIVERED:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_TRANSFERRING:
                    switch (nextLocationShareState) {
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_CANCELLED_LOCALLY:
                        case FT_STATE_CANCELLED_REMOTELY:
                        case FT_STATE_EXPIRED:
                        case FT_STATE_FAILED:
                        case FT_STATE_DELIVERED:
                            isValid = true;
                            break;
                    }
                    break;
                case FT_STATE_DELIVERED:
                case FT_STATE_PENDING_RESUME:
                    // any next state is accepted from these states
                    isValid = true;
                    break;
                case FT_STATE_TRANSFER_QUEUE:
                case FT_STATE_DISPLAYED:
                case FT_STATE_FAILED:
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_TRANSFERRED:
                default:
                    isValid = false;
                    break;
            }

            return isValid;
        }

        /**
         * Stores the location in the manager, which holds location share state for the other calls
         * in this class.
         */
        public static void setLastLocation(Location currentLocation) {
            ContentShareManager.getInstance().setLastLocation(currentLocation);
        }

        public static void subscribeLocationShareChanges(ILocationShareCallback locationShareCallback) {
            ContentShareManager.getInstance().subscribeLocationShareChanges(locationShareCallback);
        }

        public static void unsubscribeLocationShareChanges(ILocationShareCallback locationShareCallback) {
            ContentShareManager.getInstance().unsubscribeLocationShareChanges(locationShareCallback);
        }

        public static DialogParams createLocationShareWaitingDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createLocationShareWaitingDialog(activity);
        }

        public static void setLocationShareIncomingId(int locationShareId) {
            ContentShareManager.getInstance().setLocationShareIncomingId(locationShareId);
        }

        public static DialogParams createLocationShareAcceptDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createLocationShareAcceptDialog(activity);
        }

        public static void terminateLocationShare(ContentShareDirection direction) {
            ContentShareManager.getInstance().terminateLocationShare(direction);
        }

        /**
         * Passes the call technology and the remote number through, so the manager can set up the
         * share for that call.
         */
        public static void createLocationShare(Call.Tech tech, URI currentCallNumber,
                                               FragmentActivity activity) {
            ContentShareManager.getInstance().createLocationShare(tech, currentCallNumber, activity);
        }

        /**
         * Sends an explicit Location to the given call number through the manager.
         */
        public static void sendLocation(Location location, URI currentCallNumber, FragmentActivity activity) {
            ContentShareManager.getInstance().sendLocation(location, currentCallNumber, activity);
        }

        /**
         * The manager fills the given ImageView with the map for the incoming or outgoing
         * location, depending on the direction.
         */
        public static void fetchLocation(ContentShareDirection direction, ImageView locationMap,
                                         FragmentActivity activity) {
            ContentShareManager.getInstance().fetchLocation(direction, locationMap, activity);
        }

        public static DialogParams createLocationShareDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createLocationShareDialog(activity);
        }
    }

    /**
     * Video share helpers: camera selection calls go to the static VideoCaptureAPI, rendering
     * settings go to VideoRendererAPI, and share state goes to the manager.
     */
    public static class VideoShareUtils {

        /**
         * Has a side effect: when a front camera exists it is made the active camera before being
         * returned. Otherwise the current selection is left alone and returned, which can be
         * BackCamera or InvalidCamera.
         */
        public static CameraFacing getDefaultCamera() {
            //select front camera
            if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera)) {
                VideoCaptureAPI.setCamera(VideoCaptureAPI.CameraFacing.FrontCamera);
                return VideoCaptureAPI.CameraFacing.FrontCamera;
            }

            return VideoCaptureAPI.getCurrentCamera();
        }

        /**
         * Switches front to back or back to front, but only when the target camera exists. Each
         * successful switch shows a short toast and writes a debug log line. If the target is
         * missing, nothing changes and no message appears. The activity is used only for the
         * toast, so it must be non-null when a switch can happen.
         */
        public static void toggleCamera(Activity a) {
            CameraFacing currentCameraId = VideoCaptureAPI.getCurrentCamera();

            switch (currentCameraId) {
                // An invalid current camera is logged as a warning and left as is, with no attempt
                // to pick another one.
                case InvalidCamera: {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid Camera!");
                }
                break;

                case FrontCamera: {
                    if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                        VideoCaptureAPI.setCamera(VideoCaptureAPI.CameraFacing.BackCamera);

                        // notify user about camera switch
                        CallUtils.GeneralUtils.showMessage(a, a.getString(R.string.call_back_camera),
                                Toast.LENGTH_SHORT);
                        ReportManagerAPI
                                .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Switched to Back Camera...");
                    }
                }
                break;

                case BackCamera: {
                    if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera)) {
                        VideoCaptureAPI.setCamera(VideoCaptureAPI.CameraFacing.FrontCamera);

                        // notify user about camera switch
                        CallUtils.GeneralUtils.showMessage(a, a.getString(R.string.call_front_camera),
                                Toast.LENGTH_SHORT);
                        ReportManagerAPI
                                .log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Switched to Front Camera...");
                    }
                }
                break;
                // Any other CameraFacing value is ignored.
                default: {
                    break;
                }
            }
        }

        /**
         * These checks only query camera presence and, unlike getDefaultCamera, never change the
         * active camera.
         */
        public static boolean hasFrontCamera() {
            return VideoCaptureAPI.hasCamera(CameraFacing.FrontCamera);
        }

        public static boolean hasBackCamera() {
            return VideoCaptureAPI.hasCamera(CameraFacing.BackCamera);
        }

        /**
         * Gives the capture API the surface that shows the local camera preview.
         */
        public static void setVideoSurfaceHolder(SurfaceHolder holder) {
            VideoCaptureAPI.setSurfaceHolder(holder);
        }

        /**
         * Reads the stored sharpen preference and turns it into a level through
         * ImageSharpen.value. VALUE_170 is sent to the renderer as 170.
         */
        public static void setRemoteImageSharp() {
            VideoRendererAPI.setRemoteImageSharp(ContentShareUtils.ImageSharpen.value(Preferences.getImageSharpen()));
        }

        public static void setVideoShareLayoutType(LayoutType layoutType) {
            VideoRendererAPI.setLayoutType(layoutType);
        }

        public static void setPreviewPadding(int padding) {
            VideoRendererAPI.setPreviewPadding(padding);
        }

        /**
         * Binds the renderer to the GLSurfaceView that draws the remote video.
         */
        public static void initVideoRendererAPI(GLSurfaceView glSurfaceView) {
            VideoRendererAPI.init(glSurfaceView);

        }

        /**
         * The callEnded flag is ignored here: the same four dialogs close either way, including
         * the "Location share in progress" one.
         */
        public static void dismissAllPopups(boolean callEnded) {
            DialogManager.dismissDialog("Accept incoming video share");
            DialogManager.dismissDialog("Cancel current video share");
            DialogManager.dismissDialog("Camera already open");
            DialogManager.dismissDialog("Location share in progress");
        }

        /**
         * Padding, active-share flags and preview-move permission all come from or go through the
         * manager's video share state.
         */
        public static void updateVideoPreviewPadding(int padding) {
            ContentShareManager.getInstance().updateVideoPreviewPadding(padding);
        }

        public static boolean isOutgoingVideoShareActive() {
            return ContentShareManager.getInstance().isOutgoingVideoShareActive();
        }

        public static boolean isIncomingVideoShareActive() {
            return ContentShareManager.getInstance().isIncomingVideoShareActive();
        }

        /**
         * Subscribers are stored in the manager, so removal requires the same callback instance
         * that was added.
         */
        public static void subscribeVideoShareChanges(IVideoShareCallback videoShareCallback) {
            ContentShareManager.getInstance().subscribeVideoShareChanges(videoShareCallback);
        }

        public static void unsubscribeVideoShareChanges(IVideoShareCallback videoShareCallback) {
            ContentShareManager.getInstance().unsubscribeVideoShareChanges(videoShareCallback);
        }

        public static boolean isPreviewMoveAllowed() {
            return ContentShareManager.getInstance().isPreviewMoveAllowed();
        }

        /**
         * Sets up video with the local preview SurfaceHolder, the GLSurfaceView for remote video
         * and the preview padding, all handed to the manager in one call.
         */
        public static void initializeComlibVideo(SurfaceHolder localSurfaceHolder,
                                                 GLSurfaceView remoteSurfaceHolder, int padding) {
            ContentShareManager.getInstance().initializeComlibVideo(
                    localSurfaceHolder, remoteSurfaceHolder, padding);
        }

        /**
         * Records the response to an incoming video share, using the state type from
         * VideoShareWorker, in the manager.
         */
        public static void setVideoShareIncomingState(VideoShareWorker.ContentShareState incomingVSRespond) {
            ContentShareManager.getInstance().setVideoShareIncomingState(incomingVSRespond);
        }

        public static void setVideoShareIncomingId(int videoShareId) {
            ContentShareManager.getInstance().setVideoShareIncomingId(videoShareId);
        }

        public static DialogParams createVideoShareAcceptDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createVideoShareAcceptDialog(activity);
        }

        public static void startVideoShare(FragmentActivity activity, URI currentCallNumber) {
            ContentShareManager.getInstance().startVideoShare(activity, currentCallNumber);
        }

        /**
         * Outgoing and incoming ids are kept apart in the manager, so each direction can be
         * tracked and terminated on its own.
         */
        public static int getVideoShareOutgoingId() {
            return ContentShareManager.getInstance().getVideoShareOutgoingId();
        }

        public static int getVideoShareIncomingId() {
            return ContentShareManager.getInstance().getVideoShareIncomingId();
        }

        public static void terminateVideoShare(ContentShareDirection direction) {
            ContentShareManager.getInstance().terminateVideoShare(direction);
        }

        /**
         * Builds the dialog shown when the camera is already in use. The share type tells the
         * manager which share asked for it.
         */
        public static DialogParams createCameraConcurrentDialog(ContentShareType contentShareType,
                                                                FragmentActivity activity) {
            return ContentShareManager.getInstance().createCameraConcurrentDialog(contentShareType, activity);
        }

        /**
         * Builds the dialog shown when a location share conflicts with video for the given call
         * number.
         */
        public static DialogParams createLocationConcurrentDialog(FragmentActivity activity,
                                                                  URI currentCallNumber) {
            return ContentShareManager.getInstance().createLocationConcurrentDialog(
                    activity, currentCallNumber);
        }

        /**
         * Passes the entity and its from, to and duration values straight to the manager to
         * animate the video layout.
         */
        public static void animateVideoLayout(AnimationEntity entity, int from, int to, int duration) {
            ContentShareManager.getInstance().animateVideoLayout(entity, from, to, duration);
        }

        public static void updateVideoLayout(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
            ContentShareManager.getInstance().updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
        }

        public static DialogParams createVideoShareWaitDialog(FragmentActivity activity) {
            return ContentShareManager.getInstance().createVideoShareWaitDialog(activity);
        }
    }

    /**
     * Share helpers that cover every share kind: debug flag, reopen flag, progress, tap detection,
     * notifications, dismissing all dialogs, pending requests and opening a chat from a call.
     */
    public static class GeneralUtils {
        /**
         * Reads the "calls_content_share_debug_mode" flag from the "Calls" module settings.
         */
        public static boolean isContentShareOnDebugMode() {
            return ModuleManager.getInstance().isBoolArgumentEnabled(
                    "Calls", "calls_content_share_debug_mode");
        }

        public static boolean shouldReopenContentShare() {
            return ContentShareManager.getInstance().shouldReopenContentShare();
        }

        /**
         * The reopen flag is stored in the manager together with the call it refers to.
         */
        public static void setShouldReopenContentShare(boolean shouldReopen, URI currentCall) {
            ContentShareManager.getInstance().setShouldReopenContentShare(shouldReopen, currentCall);
        }

        /**
         * Returns 0 when nothing has been transferred, which also avoids 0/0 when the total is 0.
         * Otherwise it divides in double and truncates the percentage. 50 of 200 gives 25, and 199
         * of 200 gives 99.5, which becomes 99. A transferred size above the total gives more than
         * 100.
         */
        public static int calculateContentShareProgress(long sizeToTransfer, long sizeTransfered) {
            return sizeTransfered == 0 ? 0 : (int) (sizeTransfered / (double) sizeToTransfer * 100);
        }

        /**
         * A stored coordinate of -1 means there is no earlier touch point, which counts as a soft
         * tap. Otherwise both axes must be within POSITION_DELTA, inclusive. (105,200) against
         * (100,195) moves 5 and 5 and returns true. (112,200) against (100,200) moves 12 on x and
         * returns false.
         */
        public static boolean wasSoftTap(int x, int y, int existingCoordsX, int existingCoordY){
            return (existingCoordsX == -1) || (existingCoordY == -1) ||
                    ((Math.abs(x - existingCoordsX) <= POSITION_DELTA) &&
                    (Math.abs(y - existingCoordY) <= POSITION_DELTA));
        }

        public static void cancelContentShareNotification() {
            ContentShareManager.getInstance().cancelContentShareNotification();
        }

        /**
         * The notification visibility flag is kept in the manager, so any screen reads and writes
         * the same value.
         */
        public static boolean isNotificationVisible() {
            return ContentShareManager.getInstance().isNotificationVisible();
        }

        public static void setNotificationVisible(boolean isVisible) {
            ContentShareManager.getInstance().setNotificationVisible(isVisible);
        }

        /**
         * Both branches pass the same flag to the image, video and location variants in that
         * order. Only the image and location variants act on it.
         */
        public static void dismissAllPopups(boolean callEnded) {
            if (callEnded) {
                ImageShareUtils.dismissAllPopups(true);
                VideoShareUtils.dismissAllPopups(true);
                LocationShareUtils.dismissAllPopups(true);
            } else {
                ImageShareUtils.dismissAllPopups(false);
                VideoShareUtils.dismissAllPopups(false);
                LocationShareUtils.dismissAllPopups(false);
            }
        }

        /**
         * The activity is passed so the manager can show whatever share requests it has stored.
         */
        public static void processPendingContentShares(FragmentActivity activity) {
            ContentShareManager.getInstance().processPendingContentShares(activity);
        }

        public static void cancelAllContentShares() {
            ContentShareManager.getInstance().cancelAllContentShares();
        }

        public static void terminateAllShares(ContentShareDirection direction) {
            ContentShareManager.getInstance().terminateAllShares(direction);
        }

        /**
         * Records a share request by type and content id in the manager so it can be processed
         * later.
         */
        public static void storeContentShareRequest(ContentShareType contentShareType, int contentId) {
            ContentShareManager.getInstance().storeContentShareRequest(contentShareType, contentId);
        }

        /**
         * When the "single_chat_enabled" flag in the "Recent" module is on, it builds an in-app
         * chat intent for the call number using CS tech. Otherwise it builds a native SMS intent
         * to the number's username. Failures are reported with a toast through the non-activity
         * helper, because the caller is a Service.
         */
        public static void openChatFromCall(Service service, URI currentCallNumber) {
            Intent newChat = null;
            boolean isChatEnabled = ModuleManager.getInstance().isBoolArgumentEnabled(
                    "Recent", "single_chat_enabled");
            if (isChatEnabled) {
                newChat = IntentCreator.Chat.openChatFromCall(service, currentCallNumber, Call.Tech.TECH_CS);
            } else {
                // If building the SMS intent throws ActivityNotFoundException, newChat stays null
                // and nothing is launched after the warning and toast.
                try {
                    newChat = IntentCreator.EmailAndSMS.openNativeSms(currentCallNumber.getUsername());
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                            "Device has no application able to handle current action");
                    CallUtils.GeneralUtils.showMessageFromNonActivity(
                            service.getApplicationContext(),
                            service.getString(R.string.contacts_action_cannot_be_started),
                            Toast.LENGTH_SHORT);
                }
            }
            if(newChat != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context.
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened screen out of the back stack once the
                // user leaves it.
                newChat.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_FROM_BACKGROUND);
                // The launch has its own try because the activity can still be missing when the
                // intent is started.
                try {
                    service.startActivity(newChat);
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                            "Device has no application able to handle current action");
                    CallUtils.GeneralUtils.showMessageFromNonActivity(
                            service.getApplicationContext(),
                            service.getString(R.string.contacts_action_cannot_be_started),
                            Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * Registers a listener for new incoming share requests in the manager's subscriber list.
         */
        public static void subscribeNewContentShareRequests(
                INewContentShareRequestCallback newContentShareRequestCallback) {
            ContentShareManager.getInstance().subscribeNewContentShareRequests(newContentShareRequestCallback);
        }

        public static void unsubscribeNewContentShareRequests(
                INewContentShareRequestCallback newContentShareRequestCallback) {
            ContentShareManager.getInstance().unsubscribeNewContentShareRequests(newContentShareRequestCallback);
        }
    }

    /**
     * The kinds of share the manager handles; NONE is a separate value alongside the four real
     * kinds.
     */
    public enum ContentShareType {
        NONE,
        IMAGE,
        VIDEO,
        LOCATION,
        CHAT
    }

    /**
     * Display modes for shared content; NONE stands beside the single-screen and dual-screen
     * modes.
     */
    public enum ContentShareDisplay {
        NONE,
        SINGLE_SCREEN,
        DUAL_SCREEN
    }

    /**
     * Direction passed to the terminate and fetch calls above to pick the incoming or outgoing
     * share.
     */
    public enum ContentShareDirection {
        NONE,
        INCOMING,
        OUTGOING
    }

    /**
     * Four sharpening levels spaced by 85 across the range 0 to 255. value() maps each one to its
     * number for VideoRendererAPI.
     */
    public enum ImageSharpen {
        VALUE_0,
        VALUE_85,
        VALUE_170,
        VALUE_255;

        /**
         * Maps each constant to its number, so VALUE_85 gives 85. Every constant has a case, so
         * the default branch and its 0 are reached only by a value outside these four, and a null
         * argument throws in the switch.
         */
        public static int value(ImageSharpen imageSharpen) {
            int value = 0;
            switch (imageSharpen) {
                case VALUE_0:
                    value = 0;
                    break;
                case VALUE_85:
                    value = 85;
                    break;
                case VALUE_170:
                    value = 170;
                    break;
                case VALUE_255:
                    value = 255;
                    break;
                default:
                    /* do nothing */
                    break;
            }
            return value;
        }
    }
}
