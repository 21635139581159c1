package com.calmetra.wmc.location;

import android.graphics.Bitmap;

/**
 * Location sharing outside the chat screens: the notifications of incoming and updated locations,
 * and their map thumbnails.
 */
public interface ILocationManager {

    /**
     * Subscribes the location events that raise notifications.
     */
    void setLocationNotifications();

    /**
     * @return the thumbnail bitmap, or null if there is none
     */
    Bitmap getThumbnailBitmap(String thumbnailPath);
}
