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
     * @param currentCallIsGroup boolean
     */
    void updateRCSActionState(ContentShareUtils.ContentShareType contentShareType, boolean currentCallIsGroup);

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
     * @param isSessionState Flag to check if RCS session state changed and if UI needs to be updated.
     */
    void updateImageShareIcons(boolean isSessionState);

    /**
     * Updates the video share icons
     *
     * @param isSessionState     Flag to check if RCS session state changed and if UI needs to be updated.
     * @param shouldTurnIconGrey boolean
     */
    void updateVideoShareIcons(boolean isSessionState, boolean shouldTurnIconGrey);

    /**
     * Updates the location share icons
     *
     * @param isSessionState Flag to check if RCS session state changed and if UI needs to be updated.
     */
    void updateLocationShareIcons(boolean isSessionState);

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
