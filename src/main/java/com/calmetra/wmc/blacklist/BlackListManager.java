package com.calmetra.wmc.blacklist;

/**
 * Blacklist Manager
 * <p>
 * Wrapper to the blacklist API that group services with blacklists and provides easier ways to handle block/unblock
 * Also defines blockable services and provides a way to retrieve blacklist info
 * </p>
 */
public class BlackListManager {

    /**
     * Singleton instance of blacklist manager
     */
    private static volatile BlackListManagerImpl sInstance;

    /**
     * Provides a instance of the BlackListManager
     *
     * @return instance
     */
    public static IBlackListManager getInstance() {
        // Both getters create and return the same instance, so the public and internal interfaces
        // always refer to one manager object.
        if (sInstance == null) { // First check
            synchronized (BlackListManager.class) {
                if (sInstance == null) { // Second check
                    sInstance = new BlackListManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Provides a instance of the BlackListManager
     *
     * @return instance
     */
    public static IBlackListManagerInternal getInstanceInternal() {
        // Same lazy creation as getInstance(); only the returned interface type differs.
        if (sInstance == null) { // First check
            synchronized (BlackListManager.class) {
                if (sInstance == null) { // Second check
                    sInstance = new BlackListManagerImpl();
                }
            }
        }
        return sInstance;
    }


}
