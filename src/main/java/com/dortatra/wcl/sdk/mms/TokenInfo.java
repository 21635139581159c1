package com.dortatra.wcl.sdk.mms;

/**
 * What a send token stands for: the recipient, the MMS id the native side gave and the id of the
 * message in the system MMS store.
 */
public class TokenInfo {
	private final String to;
	private final String mmsId;
	private final String nativeMessageId;

	public TokenInfo(String to, String mmsId, String nativeMessageId) {
		this.to = to;
		this.mmsId = mmsId;
		this.nativeMessageId = nativeMessageId;
	}

	public String getTo() {
		return to;
	}

	public String getMmsId() {
		return mmsId;
	}

	public String getNativeMessageId() {
		return nativeMessageId;
	}
}
