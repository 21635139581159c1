/*
 * Tracks content sharing during calls and routes image, video and location operations to three
 * workers, each built in the constructor only when its "Calls" module flag is on. A disabled kind
 * keeps a null worker, so actions on it do nothing and queries return null, false or -1. Per-kind
 * listeners and new-request listeners sit in copy-on-write lists handed out by public getters, and
 * each worker receives this manager. Incoming requests can be stored by id and later turned into
 * accept dialogs by processPendingContentShares, which empties the store first. Two flags record
 * the reopen choice and notification visibility.
 */
package com.calmetra.wmc.contentshare;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsManagerImpl;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentShareManagerImpl implements IContentShareManager {

    /**
     * Used as the log tag here and also handed to every worker, so their log lines share this tag.
     */
    private static final String TAG = "ContentShareManager";

    /**
     * Variable representing if the content share should be reopened in the current call
     */
    private boolean mShouldReopenContentShare = false;

    /**
     * Variable representing if notification is currently showing
     */
    private boolean mNotificationVisible = false;

    /**
     * Variable that contains all the subscriptions for the image share's callback of accept/reject or error
     */
    private List<IImageShareCallback> mImageShareCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Variable that contains all the subscriptions for the location share's callback of accept/reject or error
     */
    private List<ILocationShareCallback> mLocationShareCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Variable that contains all the subscriptions for the video share's callback of accept/reject or error
     */
    private List<IVideoShareCallback> mVideoShareCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Variable that contains all the subscriptions for the new requests of contentShare while other(s) request(s) are
     * still in waiting state
     */
    private List<INewContentShareRequestCallback> mNewRequestsCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Variable responsible to store the ContentShare requests that will be handled in other moment
     */
    private ConcurrentHashMap<Integer, StoreContentShare> mStoredContentShares = new ConcurrentHashMap<>();

    /**
     * Auxiliary objects - ContentShare can be enabled or not
     */
    private boolean mImageShareEnabled;
    /**
     * Like the image flag, these are written only in the constructor; a false flag also leaves the
     * matching worker null, so flag and worker null check agree for the life of the object.
     */
    private boolean mVideoShareEnabled;
    private boolean mLocationShareEnabled;

    /**
     * Null whenever the matching share kind is disabled; every method below that touches a worker
     * checks it for null first, which is what makes a disabled kind a silent no-op.
     */
    private ImageShareWorker mImageShareWorker;
    private VideoShareWorker mVideoShareWorker;
    private LocationShareWorker mLocationShareWorker;

    /**
     * The module arguments are read only here, so changing them after this object exists has no
     * effect on which workers it has.
     */
    public ContentShareManagerImpl() {
        mImageShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                "calls_content_share_image_share");
        mVideoShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                "calls_content_share_video_share");
        mLocationShareEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                "calls_content_share_location_share");

        // Each worker gets this manager, through which it can reach the shared callback lists via
        // the public getters.
        if (mImageShareEnabled) {
            mImageShareWorker = new ImageShareWorker(this, TAG);
        }
        if (mVideoShareEnabled) {
            mVideoShareWorker = new VideoShareWorker(this, TAG);
        }
        if (mLocationShareEnabled) {
            mLocationShareWorker = new LocationShareWorker(this, TAG);
        }
    }

    /**
     * Synchronized so the contains check and the add happen as one step against the other
     * synchronized subscribe and unsubscribe calls; a null or already-registered callback is
     * ignored, and when image share is disabled the request is only logged.
     */
    @Override
    public synchronized void subscribeImageShareChanges(IImageShareCallback callback) {
        if (!mImageShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring subscription request, Image Share is DISABLED!");
        } else if (null != callback && !mImageShareCallbacks.contains(callback)) {
            mImageShareCallbacks.add(callback);
        }
    }

    /**
     * Mirrors the subscribe rule: nothing is removed when image share is disabled, even a callback
     * added before, although the flag cannot change after construction so none can have been
     * added.
     */
    @Override
    public synchronized void unsubscribeImageShareChanges(IImageShareCallback callback) {
        if (!mImageShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring unsubscription request, Image Share is DISABLED!");
        } else if (null != callback && mImageShareCallbacks.contains(callback)) {
            mImageShareCallbacks.remove(callback);
        }
    }

    /**
     * Same rules as the image subscription, checked against the location flag.
     */
    @Override
    public synchronized void subscribeLocationShareChanges(ILocationShareCallback callback) {
        if (!mLocationShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring subscription request, Location Share is DISABLED!");
        } else if (null != callback && !mLocationShareCallbacks.contains(callback)) {
            mLocationShareCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void unsubscribeLocationShareChanges(ILocationShareCallback callback) {
        if (!mLocationShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                                 "Ignoring unsubscription request, Location Share is DISABLED!");
        } else if (null != callback && mLocationShareCallbacks.contains(callback)) {
            mLocationShareCallbacks.remove(callback);
        }
    }

    /**
     * Same rules as the image subscription, checked against the video flag.
     */
    @Override
    public synchronized void subscribeVideoShareChanges(IVideoShareCallback callback) {
        if (!mVideoShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring subscription request, Video Share is DISABLED!");
        } else if (null != callback && !mVideoShareCallbacks.contains(callback)) {
            mVideoShareCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void unsubscribeVideoShareChanges(IVideoShareCallback callback) {
        if (!mVideoShareEnabled) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring unsubscription request, Video Share is DISABLED!");
        } else if (null != callback && mVideoShareCallbacks.contains(callback)) {
            mVideoShareCallbacks.remove(callback);
        }
    }

    /**
     * Accepted whatever share kinds are enabled, since no flag is consulted; null and
     * already-present callbacks are ignored.
     */
    @Override
    public void subscribeNewContentShareRequests(INewContentShareRequestCallback callback) {
        if (null != callback && !mNewRequestsCallbacks.contains(callback)) {
            mNewRequestsCallbacks.add(callback);
        }
    }

    @Override
    public void unsubscribeNewContentShareRequests(INewContentShareRequestCallback callback) {
        if (null != callback && mNewRequestsCallbacks.contains(callback)) {
            mNewRequestsCallbacks.remove(callback);
        }
    }

    /**
     * Entries are keyed by id alone, so the first request stored for an id wins: storing (IMAGE,
     * 5) and then (VIDEO, 5) keeps only the IMAGE entry.
     */
    @Override
    public synchronized void storeContentShareRequest(ContentShareUtils.ContentShareType type, int id) {
        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Storing Content Share Request: " + type + "(" + id + ")");
        if (!mStoredContentShares.containsKey(id)) {
            mStoredContentShares.put(id, new StoreContentShare(type, id));
        }
    }

    /**
     * Returns all contentShare requests pending an action and clears the stored ones
     */
    public synchronized List<StoreContentShare> getPendingContentShares() {
        // The copy follows the map's iteration order, which is not the order the requests were
        // stored in.
        List<StoreContentShare> storedContentShares = new ArrayList<>(mStoredContentShares.values());
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG,
                             "Returning (" + storedContentShares + ") pending content shares");
        // Replacing the map instead of clearing it empties the store in one assignment; ids stored
        // from now on land in the new map and come back on the next call.
        mStoredContentShares = new ConcurrentHashMap<>();
        return storedContentShares;
    }

    /**
     * Shows the accept dialog for each stored content share request
     */
    @Override
    public void processPendingContentShares(Activity activity) {
        // Draining first means each stored request yields at most one dialog; a second call with
        // nothing newly stored shows nothing.
        List<StoreContentShare> storedCShares = getPendingContentShares();

        StoreContentShare tempShare;
        for (int i = 0; i < storedCShares.size(); i++) {
            tempShare = storedCShares.get(i);
            // For each kind the worker's incoming id is set before the accept dialog is built, so
            // the dialog is made for that stored request; a request whose worker is null is
            // dropped, because the store was already emptied.
            switch (tempShare.getType()) {
            case IMAGE:
                if (mImageShareWorker != null) {
                    mImageShareWorker.setImageShareIncomingId(tempShare.getShareId());
                    DialogManager.createDialog(mImageShareWorker.createImageShareAcceptDialog(activity));
                }
                break;

            case LOCATION:
                if (mLocationShareWorker != null) {
                    mLocationShareWorker.setLocationShareIncomingId(tempShare.getShareId());
                    DialogManager.createDialog(mLocationShareWorker.createLocationShareAcceptDialog(activity));
                }
                break;

            case VIDEO:
                if (mVideoShareWorker != null) {
                    mVideoShareWorker.setVideoShareIncomingId(tempShare.getShareId());
                    DialogManager.createDialog(mVideoShareWorker.createVideoShareAcceptDialog(activity));
                }
                break;

            // Types other than the three handled kinds are skipped without a dialog.
            default:
                break;
            }
        }
    }

    @Override
    public void cancelAllContentShares() {
        cancelContentShareVideo();
        cancelContentShareImage();
        cancelContentShareLocation();
    }

    @Override
    public void terminateAllShares(ContentShareUtils.ContentShareDirection direction) {
        terminateImageShare(direction);
        terminateVideoShare(direction);
        terminateLocationShare(direction);
    }

    /**
     * Sets if the user shouldReopenContentShare or has close it
     */
    @Override
    public void setShouldReopenContentShare(boolean shouldReopen, URI callUri) {
        // The flag is stored even when no call matches callUri; the notification is only created
        // or cancelled when CallsManager finds a call for that URI with GET_ANY.
        mShouldReopenContentShare = shouldReopen;
        if (CallsManager.getInstance().getWmcCallByUri(callUri, CallsManagerImpl.CallOperationType.GET_ANY) != null) {
            // Creating the notification here does not set mNotificationVisible to true; that is
            // left to setNotificationVisible, while the cancel path clears it.
            if (shouldReopen) {
                StatusNotificationManager.createCallContentShareNotification(true, callUri,
                        StatusNotificationManager.StatusNotificationType.MUTE, true);
            } else {
                cancelContentShareNotification();
            }
        }
    }

    /**
     * Cancels the content share notification
     */
    @Override
    public void cancelContentShareNotification() {
        // The flag is cleared whether or not a notification was actually showing.
        mNotificationVisible = false;
        StatusNotificationManager.cancelNotification(WmcApplication.getContext(), Values.NOTIFICATION_CONTENT_SHARE,
                           BaseNotification.StatusNotificationID.NOTIFICATION_CS_CALL_ID);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ContentShareNotification canceled");
    }

    /**
     * Returns if the user shouldReopenContentShare during a call
     */
    @Override
    public boolean shouldReopenContentShare() {
        // Starts false and holds the last value given to setShouldReopenContentShare, regardless
        // of whether a matching call was found then.
        return mShouldReopenContentShare;
    }

    /**
     * Returns if the notification is visible at the moment
     */
    @Override
    public boolean isNotificationVisible() {
        return mNotificationVisible;
    }

    /**
     * Sets the notification visibility flag to the value received as parameter
     */
    @Override
    public void setNotificationVisible(boolean setVisible) {
        mNotificationVisible = setVisible;
    }

    /**
     * These getters return the live lists, not copies; being copy-on-write, a caller iterating one
     * sees a fixed snapshot even if subscriptions change meanwhile.
     */
    public List<IImageShareCallback> getImageShareCallbacks() {
        return mImageShareCallbacks;
    }

    public List<ILocationShareCallback> getLocationShareCallbacks() {
        return mLocationShareCallbacks;
    }

    public List<IVideoShareCallback> getVideoShareCallbacks() {
        return mVideoShareCallbacks;
    }

    public List<INewContentShareRequestCallback> getNewContentShareRequestsCallbacks() {
        return mNewRequestsCallbacks;
    }

    /**
     * Start image sharing using user picked file
     */
    @Override
    public void handleImageShareOnActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity activity,
                                                 URI callUri) {
        if (mImageShareWorker != null) {
            mImageShareWorker.handleOnActivityResult(requestCode, resultCode, data, activity, callUri);
        }
    }

    /**
     * Creates a dialog responsible to ask the user if he wants to save or not the image received
     */
    @Override
    public DialogParams createSaveImageDialog(FragmentActivity activity) {
        // Gives null when image share is disabled, so callers get no dialog rather than an error.
        return mImageShareWorker != null ? mImageShareWorker.createSaveImageDialog(activity) : null;
    }

    @Override
    public void cancelContentShareImage() {
        if (mImageShareWorker != null) {
            mImageShareWorker.cancelContentShare();
        }
    }

    @Override
    public void terminateImageShare(ContentShareUtils.ContentShareDirection direction) {
        if (mImageShareWorker != null) {
            mImageShareWorker.terminateImageShare(direction);
        }
    }

    @Override
    public String getLastIncomingImageSharePath() {
        // Null both when image share is disabled and whenever the worker itself returns null.
        return mImageShareWorker != null ? mImageShareWorker.getLastIncomingImageSharePath() : null;
    }

    @Override
    public String getLastOutgoingImageSharePath() {
        return mImageShareWorker != null ? mImageShareWorker.getLastOutgoingImageSharePath() : null;
    }

    @Override
    public DialogParams createImageShareWaitingDialog(FragmentActivity activity) {
        return mImageShareWorker != null ? mImageShareWorker.createImageShareWaitingDialog(activity) : null;
    }

    @Override
    public void setImageShareIncomingId(int id) {
        if (mImageShareWorker != null) {
            mImageShareWorker.setImageShareIncomingId(id);
        }
    }

    @Override
    public DialogParams createImageShareAcceptDialog(FragmentActivity activity) {
        return mImageShareWorker != null ? mImageShareWorker.createImageShareAcceptDialog(activity) : null;
    }

    @Override
    public DialogParams createImageShareDialog(FragmentActivity activity) {
        return mImageShareWorker != null ? mImageShareWorker.createImageShareDialog(activity) : null;
    }

    @Override
    public void handleImageGalleryFile(Intent data, FragmentActivity activity, URI callUri) {
        if (mImageShareWorker != null) {
            mImageShareWorker.handleGalleryFile(data, activity, callUri);
        }
    }

    @Override
    public void initiateOutgoingImageShare(String path, URI callUri, FragmentActivity activity) {
        if (mImageShareWorker != null) {
            mImageShareWorker.initiateOutgoingImageShare(path, callUri, activity);
        }
    }

    @Override
    public boolean isPreviewMoveAllowed() {
        // Reports false when video share is disabled.
        return mVideoShareWorker != null ? mVideoShareWorker.isPreviewMoveAllowed() : false;
    }

    @Override
    public int getVideoShareIncomingId() {
        // -1 stands for "no share" here, matching the value the active checks below compare
        // against.
        return (mVideoShareWorker != null) ? mVideoShareWorker.getVideoShareIncomingId() : -1;
    }

    @Override
    public int getVideoShareOutgoingId() {
        return (mVideoShareWorker != null) ? mVideoShareWorker.getVideoShareOutgoingId() : -1;
    }

    @Override
    public boolean isIncomingVideoShareActive() {
        // A disabled video share always reports inactive, because the id getter then returns -1.
        return getVideoShareIncomingId() != -1;
    }

    @Override
    public boolean isOutgoingVideoShareActive() {
        return getVideoShareOutgoingId() != -1;
    }

    @Override
    public void initializeComlibVideo(SurfaceHolder holder, GLSurfaceView glSurfaceView, int previewPadding) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.initializeComlibVideo(holder, glSurfaceView, previewPadding);
        }
    }

    @Override
    public void cancelContentShareVideo() {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.cancelContentShare();
        }
    }

    @Override
    public void terminateVideoShare(ContentShareUtils.ContentShareDirection direction) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.terminateVideoShare(direction);
        }
    }

    @Override
    public DialogParams createVideoShareAcceptDialog(FragmentActivity activity) {
        return mVideoShareWorker != null ? mVideoShareWorker.createVideoShareAcceptDialog(activity) : null;
    }

    @Override
    public void startVideoShare(FragmentActivity activity, URI callUri) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.startVideoShare(activity, callUri);
        }
    }

    /**
     * The state type comes from VideoShareWorker, so callers of this manager depend on that
     * worker's enum.
     */
    @Override
    public void setVideoShareIncomingState(VideoShareWorker.ContentShareState state) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.setContentShareIncomingState(state);
        }
    }

    @Override
    public void setVideoShareIncomingId(int id) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.setVideoShareIncomingId(id);
        }
    }

    @Override
    public DialogParams createCameraConcurrentDialog(ContentShareUtils.ContentShareType contentType,
                                                     FragmentActivity activity) {
        // The camera conflict dialog belongs to the video worker, so it is null when video share
        // is disabled even if contentType names image or location.
        return mVideoShareWorker != null ? mVideoShareWorker.createCameraConcurrentDialog(contentType, activity) :
                null;
    }

    @Override
    public DialogParams createLocationConcurrentDialog(FragmentActivity activity, URI callUri) {
        // Also served by the video worker, so this is null when video share is disabled even while
        // location share is enabled.
        return mVideoShareWorker != null ? mVideoShareWorker.createLocationConcurrentDialog(activity, callUri) : null;
    }

    @Override
    public void updateVideoPreviewPadding(int previewPadding) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.updatePreviewPadding(previewPadding);
        }
    }

    @Override
    public void animateVideoLayout(VideoRendererAPI.AnimationEntity targetEntity, int initialValue, int finalValue,
                                   int duration) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.animateVideoLayout(targetEntity, initialValue, finalValue, duration);
        }
    }

    @Override
    public void updateVideoLayout(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if (mVideoShareWorker != null) {
            mVideoShareWorker.updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }

    @Override
    public DialogParams createVideoShareWaitDialog(FragmentActivity activity) {
        return mVideoShareWorker != null ? mVideoShareWorker.createVideoShareWaitDialog(activity) : null;
    }

    @Override
    public void cancelContentShareLocation() {
        // Does nothing when location share is disabled, which lets cancelAllContentShares call it
        // unconditionally.
        if (mLocationShareWorker != null) {
            mLocationShareWorker.cancelContentShare();
        }
    }

    @Override
    public void terminateLocationShare(ContentShareUtils.ContentShareDirection direction) {
        if (mLocationShareWorker != null) {
            mLocationShareWorker.terminateLocationShare(direction);
        }
    }

    @Override
    public DialogParams createLocationShareWaitingDialog(FragmentActivity activity) {
        return mLocationShareWorker != null ? mLocationShareWorker.createLocationShareWaitingDialog(activity) : null;
    }

    @Override
    public void setLocationShareIncomingId(int id) {
        if (mLocationShareWorker != null) {
            mLocationShareWorker.setLocationShareIncomingId(id);
        }
    }

    @Override
    public DialogParams createLocationShareAcceptDialog(FragmentActivity activity) {
        return mLocationShareWorker != null ? mLocationShareWorker.createLocationShareAcceptDialog(activity) : null;
    }

    /**
     * Create the location share
     */
    @Override
    public void createLocationShare(Call.Tech callTech, URI callUri, FragmentActivity activity) {
        // Does nothing when location share is disabled; no error reaches the caller.
        if (mLocationShareWorker != null) {
            mLocationShareWorker.createLocationShare(callTech, callUri, activity);
        }
    }

    @Override
    public void setLastLocation(Location currentLocation) {
        // Forwarded as given; what the worker does with a null location is up to the worker.
        if (mLocationShareWorker != null) {
            mLocationShareWorker.setLastLocation(currentLocation);
        }
    }

    @Override
    public void sendLocation(Location currentLocation, URI callUri, FragmentActivity activity) {
        if (mLocationShareWorker != null) {
            mLocationShareWorker.sendLocation(currentLocation, callUri, activity);
        }
    }

    @Override
    public void fetchLocation(ContentShareUtils.ContentShareDirection direction, ImageView imageHolder,
                              FragmentActivity activity) {
        if (mLocationShareWorker != null) {
            mLocationShareWorker.fetchLocation(direction, imageHolder, activity);
        }
    }

    @Override
    public DialogParams createLocationShareDialog(FragmentActivity activity) {
        return mLocationShareWorker != null ? mLocationShareWorker.createLocationShareDialog(activity) : null;
    }

    /**
     * Internal object used to help handling multiple requests for share during waiting state
     */
    private class StoreContentShare {

        private ContentShareUtils.ContentShareType mType;
        /**
         * The -1 default is always overwritten by the constructor, the only way an instance is
         * made.
         */
        private int              mShareId = -1;

        /**
         * Built by storeContentShareRequest and read back only through the two getters, so type
         * and id never change after creation.
         */
        public StoreContentShare(ContentShareUtils.ContentShareType type, int id) {
            mType = type;
            mShareId = id;
        }

        /**
         * Method responsible to return the type of the shared object
         */
        public ContentShareUtils.ContentShareType getType() {
            return mType;
        }

        /**
         * Method responsible to return the id of the shared object
         */
        public int getShareId() {
            return mShareId;
        }
    }

}
