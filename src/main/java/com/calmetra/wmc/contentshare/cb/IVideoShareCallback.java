package com.calmetra.wmc.contentshare.cb;

import com.calmetra.wmc.contentshare.ContentShareUtils;

/**
 * Callback of video share fragment
 */
public interface IVideoShareCallback {

    /**
     * Callback sent when the ongoing content share is cancelled
     *
     * @param type      ContentShareType
     * @param direction ContentShareDirection
     */
    void terminateContentShare(ContentShareUtils.ContentShareType type, ContentShareUtils.ContentShareDirection direction);

    /**
     * Updates our preview window
     *
     * @param left   x1
     * @param right  x2
     * @param top    y1
     * @param bottom y2
     */
    void onPreviewUpdate(int left, int right, int top, int bottom);

    /**
     * Updates our remote window
     *
     * @param left   x1
     * @param right  x2
     * @param top    y1
     * @param bottom y2
     */
    void onRemoteUpdate(int left, int right, int top, int bottom);

    /**
     * Called when the outgoing video share establish
     */
    void onVideoShareOutgoingConnected();

    /**
     * Called when the outgoing video share is ringing
     */
    void onVideoShareOutgoingRinging();

    /**
     * Called when the incoming video share is ringing
     *
     * @param shareId identifier of the content share on the Core
     */
    void onVideoShareIncomingRinging(int shareId);

    /**
     * Called when the incoming video share establish.
     */
    void onVideoShareIncomingConnected();

    /**
     * Callback called when a video share is ended
     *
     * @param isIncoming true if the ended share is the incoming one, false if it is the outgoing one
     */
    void onVideoShareTerminated(boolean isIncoming);

    /**
     * Callback called when a video share is canceled
     *
     * @param isIncoming true if the canceled share is the incoming one, false if it is the outgoing one
     */
    void onVideoShareCanceled(boolean isIncoming);

    /**
     * Callback called when a video share fails
     *
     * @param isIncoming true if the failed share is the incoming one, false if it is the outgoing one
     */
    void onVideoShareFailed(boolean isIncoming);

    /**
     * Callback to propagate the state of concurrent camera actions
     *
     * @param accepted boolean
     * @param type  ContentShareType
     */
    void concurrentCameraActions(boolean accepted, ContentShareUtils.ContentShareType type);

    /**
     * Callback to propagate the state of concurrent location actions
     *
     * @param accepted if user clicked to accept dialog
     */
    void concurrentLocationActions(boolean accepted);
}
