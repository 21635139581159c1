package com.calmetra.wmc.contentshare.cb;

import android.content.Intent;

import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contentshare.ContentShareUtils;

/**
 * Callback of image share fragment
 */
public interface IImageShareCallback {

    /**
     * Callback sent when the ongoing content share is cancelled
     *
     * @param type      ContentShareType
     * @param direction ContentShareDirection
     */
    void terminateContentShare(ContentShareUtils.ContentShareType type, ContentShareUtils.ContentShareDirection direction);

    /**
     * Shares a photo from gallery
     *
     * @param data Picture intent
     */
    void shareFromGalery(Intent data);

    /**
     * Changes input method to camera
     */
    void startCameraPhoto();

    /**
     * Called (outgoing share) during the ringing phase
     */
    void onImageShareOutgoingWaitingAccept();

    /**
     * Called (outgoing share) after the accept has been received from the remote user
     */
    void onImageShareOutgoingConnecting();

    /**
     * Called (outgoing share) on the final state share of canceled
     */
    void onImageShareOutgoingCanceled();

    /**
     * Called (outgoing share) on the final state share of failed
     */
    void onImageShareOutgoingFailed();

    /**
     * Called (outgoing share) on the final state share of finished
     */
    void onImageShareOutgoingFinished();

    /**
     * Called (incoming share) during the ringing phase
     *
     * @param shareId identifier of the content share on the Core
     */
    void onImageShareIncomingWaitingAccept(int shareId);

    /**
     * Called (incoming share) after the share has been accepted by us
     */
    void onImageShareIncomingConnecting();

    /**
     * Called (incoming share) on the final state share of canceled
     */
    void onImageShareIncomingCanceled();

    /**
     * Called (incoming share) on the final state share of failed
     */
    void onImageShareIncomingFailed();

    /**
     * Called (incoming share) on the final state share of finished
     */
    void onImageShareIncomingFinished();

    /**
     * Callback from when there's a progress event on the sharing of an image
     *
     * @param id               id of the image share
     * @param totalBytes       total point in bytes that should happened on the share
     * @param currentBytes     current point in bytes that happened on the share
     * @param callDirection    direction of the event (INCOMING or OUTGOING)
     */
    void onEventImageShareProgress(int id, long totalBytes, long currentBytes, WmcCall.Direction callDirection);
}
