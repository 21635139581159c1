package com.calmetra.wmc.contentshare.cb;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dortatra.wcl.Location;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.contentshare.LocationShareWorker;
import com.calmetra.wmc.location.BaseLocationFragment;

/**
 * Callback of location share activity
 */
public interface ILocationShareCallback {

    /**
     * Callback sent when the ongoing content share is cancelled
     *
     * @param type      ContentShareType
     * @param direction ContentShareDirection
     */
    void terminateContentShare(ContentShareUtils.ContentShareType type, ContentShareUtils.ContentShareDirection direction);

    /**
     * Progress of a location transfer, with the same shape as the image share progress event:
     * total and progress are byte positions and callDirection gives the transfer direction.
     */
    void onEventLocationProgress(int id, long total, long progress, WmcCall.Direction callDirection);

    void showLocation(BaseLocationFragment.LocationShareMode locationUsed);

    void showLocationOnMap(double latitude, double longitude);

    /**
     * The receiver gets both the thumbnail and the view it should go into, so one implementation
     * can fill any holder.
     */
    void updateLocationHolder(Bitmap mapThumbnail, ImageView imageLocationHolder);

    void updateLocationCallIcons();

    void updateRCSActionsState(ContentShareUtils.ContentShareType contentShareType);

    /**
     * Sends the given positions; unlike the share state events, this starts an outgoing location
     * share.
     */
    void sendLocation(LocationShareWorker.LocationSharePositions locationSharePositions);

    /**
     * Called (outgoing share) during the ringing phase
     */
    void onLocationShareOutgoingWaitingAccept();

    /**
     * Called (outgoing share) after the accept has been received from the remote user
     */
    void onLocationShareOutgoingConnecting();

    /**
     * Called (outgoing share) on the final state share of finished
     */
    void onLocationShareOutgoingFinished();

    /**
     * Called (incoming share) during the ringing phase
     *
     * @param shareId identifier of the content share on the Core
     */
    void onLocationShareIncomingWaitingAccept(int shareId);

    /**
     * Called (incoming share) on the final state share of finished
     */
    void onLocationShareIncomingFinished(Location location);

    /**
     * Called on the final state share of canceled
     *
     * @param isIncoming flag to identify if the canceled share is the incoming one
     */
    void onLocationShareCanceled(boolean isIncoming);

    /**
     * Called on the final state share of failed
     *
     * @param isIncoming flag to identify if the failed share is the incoming one
     */
    void onLocationShareFailed(boolean isIncoming);

}
