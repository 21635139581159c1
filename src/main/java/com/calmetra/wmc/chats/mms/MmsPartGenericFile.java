package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.ContentType;

/**
 * Any other part of an Mms (audio and other files), stored in a file.
 */
public class MmsPartGenericFile {

    private final String mFilePath;
    private final byte[] mData;
    private final String mContentType;

    public MmsPartGenericFile(String filePath, byte[] data, String contentType) {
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

    public boolean isAudio() {
        return ContentType.isAudioType(mContentType);
    }
}
