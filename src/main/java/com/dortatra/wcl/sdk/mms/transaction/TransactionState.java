package com.dortatra.wcl.sdk.mms.transaction;

import android.net.Uri;

/**
 * The state of a transaction: its result, the uri of the message it worked on and the server time
 * of the message.
 */
public class TransactionState {
    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int DUPLICATED = 3;

    private int mState = INITIALIZED;
    private Uri mContentUri;
    private long mHistoryTimestamp;

    public synchronized int getState() {
        return mState;
    }

    synchronized void setState(int state) {
        mState = state;
    }

    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    synchronized void setContentUri(Uri uri) {
        mContentUri = uri;
    }

    public synchronized long getHistoryTimestamp() {
        return mHistoryTimestamp;
    }

    synchronized void setHistoryTimestamp(long timestamp) {
        mHistoryTimestamp = timestamp;
    }
}
