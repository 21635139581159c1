package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.ContentType;

/**
 * An image or video part of an Mms: where it is (or is to be) stored, its data and content type.
 */
public class MmsPartImageOrVideo {

    private final String mFilePath;
    private final byte[] mData;
    private final String mContentType;

    public MmsPartImageOrVideo(String filePath, byte[] data, String contentType) {
        mFilePath = filePath;
        mData = data;
        mContentType = contentType;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isImage() {
        return ContentType.isImageType(mContentType);
    }
}
