package com.dortatra.wcl.sdk.sms;

/**
 * Counts the sent and delivered reports of the parts of a long SMS.
 */
public class MultipartMessage {
    private final String mMessageId;
    private final int mPartsNum;
    private int mSentCounter;
    private int mDeliveryCounter;

    public MultipartMessage(String messageId, int partsNum) {
        mMessageId = messageId;
        mPartsNum = partsNum;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public int getPartsNum() {
        return mPartsNum;
    }

    public synchronized void incrementSentCounter() {
        mSentCounter++;
    }

    public synchronized int getSentCounter() {
        return mSentCounter;
    }

    public synchronized void incrementDeliveryCounter() {
        mDeliveryCounter++;
    }

    public synchronized int getDeliveryCounter() {
        return mDeliveryCounter;
    }
}
