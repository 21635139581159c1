package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * Unsent message kept for a chat peer (its user name).
 */
public class Draft {

    private final String mPeer;

    private final String mMessage;

    private final Date mTimestamp;

    public Draft(String peer, String message, Date timestamp) {
        mPeer = peer;
        mMessage = message;
        mTimestamp = timestamp;
    }

    public String getPeer() {
        return mPeer;
    }

    public String getmMessage() {
        return mMessage;
    }

    public Date getmTimestamp() {
        return mTimestamp;
    }
}
