package com.dortatra.wcl.standin;

import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's video renderer (can't be had): it draws nothing, and its view boxes
 * are empty rectangles rather than null.
 */
@Implements(className = "com.dortatra.wcl.sdk.platform.video.VideoRendererAPI", isInAndroidSdk = false)
public class ShadowVideoRendererAPI {

    @Implementation
    public static Rect getRemoteViewBox() {
        return new Rect();
    }

    @Implementation
    public static Rect getPreviewViewBox() {
        return new Rect();
    }
}
