/*
 * Declares accessors for a sync record's native id, network id and timestamp, plus an invalid-id
 * marker and the message kinds.
 */
package com.dortatra.wcl.sdk.sync;

interface SyncEntry {
	long INVALID_ID = -1;

	public long getNativeId();

	public void setNativeId(long nativeId);

	public String getNetworkId();

	public void setNetworkId(String networkId);

	public long getTimestamp();

	public void setTimestamp(long timestamp);

	enum Type {
		SMS, 
		MMS
	}
}
