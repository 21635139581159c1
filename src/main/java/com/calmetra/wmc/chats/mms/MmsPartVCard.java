package com.calmetra.wmc.chats.mms;

/**
 * A vCard part of an Mms, stored in a file.
 */
public class MmsPartVCard {

    private final String mFilePath;

    public MmsPartVCard(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
