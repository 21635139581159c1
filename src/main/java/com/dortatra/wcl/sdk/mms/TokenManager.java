package com.dortatra.wcl.sdk.mms;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands out tokens for MMS sends and finds them again by token or by the native side's MMS id.
 */
public class TokenManager {
	private static final int MAX_TOKENS = 100;
	private static long sNextToken = 1;
	private static final Map<Long, TokenInfo> sTokens = new LinkedHashMap<Long, TokenInfo>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, TokenInfo> eldest) {
			return size() > MAX_TOKENS;
		}
	};

	public static synchronized long generateToken(TokenInfo info) {
		long token = sNextToken++;
		sTokens.put(token, info);
		return token;
	}

	public static synchronized TokenInfo getByToken(long token) {
		return sTokens.get(token);
	}

	/**
	 * The token info whose MMS id is localId, or null.
	 */
	public static synchronized TokenInfo getByLocalId(String localId) {
		for (TokenInfo info : sTokens.values()) {
			if (info.getMmsId() != null && info.getMmsId().equals(localId)) {
				return info;
			}
		}
		return null;
	}
}
