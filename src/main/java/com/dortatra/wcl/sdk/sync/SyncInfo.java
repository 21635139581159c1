package com.dortatra.wcl.sdk.sync;

/**
 * One row of the sync table: the message type (SyncEntry.Type ordinal), its native id, its network
 * id and its timestamp.
 */
public class SyncInfo {
    private final int mType;
    private final long mNativeId;
    private final String mNetworkId;
    private final long mTimestamp;

    public SyncInfo(int type, long nativeId, String networkId, long timestamp) {
        mType = type;
        mNativeId = nativeId;
        mNetworkId = networkId;
        mTimestamp = timestamp;
    }

    public int getType() {
        return mType;
    }

    public long getNativeId() {
        return mNativeId;
    }

    public String getNetworkId() {
        return mNetworkId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public String toString() {
        return "SyncInfo[type=" + mType + " nativeId=" + mNativeId + " networkId=" + mNetworkId + " timestamp=" + mTimestamp + "]";
    }
}
