package com.calmetra.wmc.contentshare;

/**
 * This class is responsible to manage the status of the several contentShares that are changing during the calls.
 * <p/>
 */
public class ContentShareManager {

    /**
     * Variable responsible to grab our global instance of the content share manager
     */
    private static ContentShareManagerImpl sInstance = null;

    /**
     * Returns static instance of the content share manager, creating it on first use.
     */
    public static IContentShareManager getInstance() {
        // Not synchronized: one instance is guaranteed only if the first call never comes from two
        // threads at once.
        if (sInstance == null) {
            sInstance = new ContentShareManagerImpl();
        }
        return sInstance;
    }
}
