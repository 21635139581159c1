package com.calmetra.wmc.capabilities;

import android.text.TextUtils;

/**
 * The contacts data mimetype that shows a service in the phone's address book, for one state
 * (online or offline), and whether that mimetype is declared in res/xml/contacts.xml.
 */
public class CapabilityServiceMimetype {

    private final boolean mState;
    private final String mMimetype;
    private final boolean mAvailable;

    public CapabilityServiceMimetype(boolean state, String mimeType, boolean available) {
        mState = state;
        mMimetype = mimeType;
        mAvailable = available;
    }

    public boolean getState() {
        return mState;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public int hashCode() {
        return 31 * (mMimetype == null ? 0 : mMimetype.hashCode()) + (mState ? 1 : 0) + (mAvailable ? 2 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CapabilityServiceMimetype)) {
            return false;
        }
        CapabilityServiceMimetype other = (CapabilityServiceMimetype) obj;
        return mState == other.mState && mAvailable == other.mAvailable
                && TextUtils.equals(mMimetype, other.mMimetype);
    }
}
