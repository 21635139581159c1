package com.dortatra.wcl;

import java.util.Map;

/**
 * Static facade over the native blacklist. Each URI has a mask of BlackListDefinitions.BlackListTags
 * values; adding ORs tags into it, removing clears them.
 */
public class BlacklistAPI {

	public interface BlacklistOperationCallback { void onBlacklistOperation(URI uri, boolean success, long oldMask, long newMask); }
	public interface BlacklistChangedEventCallback { void onBlacklistChangedEvent(URI uri, long oldMask, long newMask); }

	public static native void addToBlacklistWithCallback(BlacklistOperationCallback callback, URI uri, long tags);
	public static native void removeFromBlacklistWithCallback(BlacklistOperationCallback callback, URI uri, long tags);
	public static native long getBlacklistMask(URI uri);
	public static native boolean isBlackListed(URI uri, long tags);
	public static native Map<URI, Long> getBlacklist();
}
