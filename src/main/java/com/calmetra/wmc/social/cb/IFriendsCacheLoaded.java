package com.calmetra.wmc.social.cb;

/**
 * Interface used to get Social Lib friends cache loaded state
 */
public interface IFriendsCacheLoaded {
	/**
	 * Called when Social Lib finished loading the cache
	 */
	public void onCacheLoaded();
}
