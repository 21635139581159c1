package com.dortatra.wcl.sdk.sync;

/**
 * Minimal SyncEntry holding only the native id, network id and timestamp.
 */
class SimpleSyncEntry implements SyncEntry {
    private long mNativeId;
    private long mTimestamp;
    private String mNetworkId;

    /**
     * Arguments come as nativeId, networkId, timestamp, which differs from the field order.
     */
    SimpleSyncEntry(long nativeId, String networkId, long timestamp) {
        mNativeId = nativeId;
        mTimestamp = timestamp;
        mNetworkId = networkId;
    }

    @Override
    public long getNativeId() {
        return mNativeId;
    }

    @Override
    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public String getNetworkId() {
        return mNetworkId;
    }

    @Override
    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }
}
