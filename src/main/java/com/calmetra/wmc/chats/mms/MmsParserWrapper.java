package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.pdu.GenericPdu;

/**
 * Keeps a decoded Mms together with its parsed parts.
 */
public class MmsParserWrapper {

    private final GenericPdu mPdu;
    private final MmsPartParser mMmsPartParser;

    public MmsParserWrapper(GenericPdu pdu, MmsPartParser mmsPartParser) {
        mPdu = pdu;
        mMmsPartParser = mmsPartParser;
    }

    public GenericPdu getPdu() {
        return mPdu;
    }

    /**
     * @return the parsed parts, or null when the Mms has no body to parse
     */
    public MmsPartParser getMmsPartParser() {
        return mMmsPartParser;
    }
}
