package com.calmetra.wmc.chats.mms;

/**
 * A text part of an Mms.
 */
public class MmsPartText {

    private final String mText;

    public MmsPartText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
