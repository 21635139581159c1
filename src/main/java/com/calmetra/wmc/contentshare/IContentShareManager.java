/*
 * Declares what the call screens use for content sharing: listener registration for image,
 * location, video and new-request events, storing and replaying waiting incoming requests, the
 * reopen and notification flags, and the actions and dialogs for each share kind. The
 * implementation shown, ContentShareManagerImpl, answers every per-kind call through a worker that
 * may be absent, so dialog methods can yield null, id getters -1 and actions nothing.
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
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.contentshare.cb.IImageShareCallback;
import com.calmetra.wmc.contentshare.cb.ILocationShareCallback;
import com.calmetra.wmc.contentshare.cb.INewContentShareRequestCallback;
import com.calmetra.wmc.contentshare.cb.IVideoShareCallback;
import com.calmetra.wmc.dialogs.DialogParams;

public interface IContentShareManager {
    void subscribeImageShareChanges(IImageShareCallback callback);

    void unsubscribeImageShareChanges(IImageShareCallback callback);

    void subscribeLocationShareChanges(ILocationShareCallback callback);

    void unsubscribeLocationShareChanges(ILocationShareCallback callback);

    void subscribeVideoShareChanges(IVideoShareCallback callback);

    void unsubscribeVideoShareChanges(IVideoShareCallback callback);

    void subscribeNewContentShareRequests(INewContentShareRequestCallback callback);

    void unsubscribeNewContentShareRequests(INewContentShareRequestCallback callback);

    /**
     * In the implementation shown, a second request with an id already stored is ignored, even if
     * its type differs.
     */
    void storeContentShareRequest(ContentShareUtils.ContentShareType type, int id);

    /**
     * Empties the stored requests and shows an accept dialog for each one whose share kind is
     * enabled.
     */
    void processPendingContentShares(Activity activity);

    void cancelAllContentShares();

    void terminateAllShares(ContentShareUtils.ContentShareDirection direction);

    /**
     * The flag is always updated; the status notification is only touched when a call matches
     * callUri.
     */
    void setShouldReopenContentShare(boolean shouldReopen, URI callUri);

    void cancelContentShareNotification();

    boolean shouldReopenContentShare();

    boolean isNotificationVisible();

    void setNotificationVisible(boolean setVisible);

    void handleImageShareOnActivityResult(int requestCode, int resultCode, Intent data, FragmentActivity activity,
                                          URI callUri);

    DialogParams createSaveImageDialog(FragmentActivity activity);

    void cancelContentShareImage();

    void terminateImageShare(ContentShareUtils.ContentShareDirection direction);

    String getLastIncomingImageSharePath();

    String getLastOutgoingImageSharePath();

    DialogParams createImageShareWaitingDialog(FragmentActivity activity);

    void setImageShareIncomingId(int id);

    DialogParams createImageShareAcceptDialog(FragmentActivity activity);

    DialogParams createImageShareDialog(FragmentActivity activity);

    void handleImageGalleryFile(Intent data, FragmentActivity activity, URI callUri);

    void initiateOutgoingImageShare(String path, URI callUri, FragmentActivity activity);

    boolean isPreviewMoveAllowed();

    /**
     * -1 means no incoming video share, which is also what a disabled video share reports.
     */
    int getVideoShareIncomingId();

    int getVideoShareOutgoingId();

    /**
     * True exactly when getVideoShareIncomingId differs from -1.
     */
    boolean isIncomingVideoShareActive();

    boolean isOutgoingVideoShareActive();

    void initializeComlibVideo(SurfaceHolder holder, GLSurfaceView glSurfaceView, int previewPadding);

    void cancelContentShareVideo();

    void terminateVideoShare(ContentShareUtils.ContentShareDirection direction);

    DialogParams createVideoShareAcceptDialog(FragmentActivity activity);

    void startVideoShare(FragmentActivity activity, URI callUri);

    void setVideoShareIncomingState(VideoShareWorker.ContentShareState state);

    void setVideoShareIncomingId(int id);

    /**
     * In the implementation shown this dialog comes from the video worker whatever contentType is.
     */
    DialogParams createCameraConcurrentDialog(ContentShareUtils.ContentShareType contentType, FragmentActivity activity);

    DialogParams createLocationConcurrentDialog(FragmentActivity activity, URI callUri);

    void updateVideoPreviewPadding(int previewPadding);

    void animateVideoLayout(VideoRendererAPI.AnimationEntity targetEntity, int initialValue, int finalValue,
                            int duration);

    void updateVideoLayout(int leftMargin, int topMargin, int rightMargin, int bottomMargin);

    DialogParams createVideoShareWaitDialog(FragmentActivity activity);

    void cancelContentShareLocation();

    void terminateLocationShare(ContentShareUtils.ContentShareDirection direction);

    DialogParams createLocationShareWaitingDialog(FragmentActivity activity);

    void setLocationShareIncomingId(int id);

    DialogParams createLocationShareAcceptDialog(FragmentActivity activity);

    void createLocationShare(Call.Tech callTech, URI callUri, FragmentActivity activity);

    void setLastLocation(Location currentLocation);

    void sendLocation(Location currentLocation, URI callUri, FragmentActivity activity);

    void fetchLocation(ContentShareUtils.ContentShareDirection direction, ImageView imageHolder,
                       FragmentActivity activity);

    DialogParams createLocationShareDialog(FragmentActivity activity);
}
