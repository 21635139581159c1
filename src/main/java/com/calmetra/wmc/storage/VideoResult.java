package com.calmetra.wmc.storage;

import android.net.Uri;

/**
 * Outcome of StorageManager.getVideoPath: a status and, when it is RESULT_OK, the video's URI.
 */
public class VideoResult {

    public enum VideoResultStatus {RESULT_OK, RESULT_ERROR, RESULT_MISSING_STORAGE}

    private final VideoResultStatus mReturnStatus;

    private final Uri mVideoPath;

    public VideoResult(VideoResultStatus returnStatus, Uri videoPath) {
        mReturnStatus = returnStatus;
        mVideoPath = videoPath;
    }

    public VideoResultStatus getReturnStatus() {
        return mReturnStatus;
    }

    public Uri getVideoPath() {
        return mVideoPath;
    }
}
