package com.calmetra.wmc.contentshare.cb;

import com.calmetra.wmc.contentshare.ContentShareUtils;

/**
 * Callback of calls's CS activity
 */
public interface ICallContentShareCallback {

    /**
     * Updates the RCS action state
     *
     * @param contentShareType   Type of the content share
     * @param isAvailable boolean
     */
    void updateRCSActionState(ContentShareUtils.ContentShareType contentShareType, boolean isAvailable);

    /**
     * Shows switch camera icon
     */
    void showSwitchCameraIcon();

    /**
     * Hides switch camera icon
     */
    void hideSwitchCameraIcon();

    /**
     * Switches views on request of a child fragment
     */
    void switchViewsFromChild();

    /**
     * Updates the image share icons
     *
     * @param hasOutgoingImageShare Flag to tell if an image share is running.
     */
    void updateImageShareIcons(boolean hasOutgoingImageShare);

    /**
     * Updates the video share icons
     *
     * @param hasOutgoingVideoShare Flag to tell if an outgoing video share is active.
     * @param hasIncomingVideoShare Flag to tell if an incoming video share is active.
     */
    void updateVideoShareIcons(boolean hasOutgoingVideoShare, boolean hasIncomingVideoShare);

    /**
     * Updates the location share icons
     *
     * @param hasLocationShare Flag to tell if the location share map is shown.
     */
    void updateLocationShareIcons(boolean hasLocationShare);

    /**
     * Shares a picture from the gallery
     */
    void shareFromGallery();

    /**
     * Cancels the content share
     */
    void cancelContentShare();

    /**
     * Starts the camera to take a photo
     */
    void startCameraPhoto();

}
