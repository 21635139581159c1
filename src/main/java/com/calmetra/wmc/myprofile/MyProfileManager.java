package com.calmetra.wmc.myprofile;

/**
 * Manager responsible for handling who myProfile operations.
 * <p>
 * Provides an access to myProfile information.
 */
public class MyProfileManager {

    /**
     * Instance of this manager
     */
    private static IMyProfileManager sInstance = null;

    /**
     * Constructor
     */
    private MyProfileManager() {
        // Nothing to be done
    }

    /**
     * Get the instance of the core manager
     *
     * @return The instance of the core manager
     */
    public static IMyProfileManager getInstance() {
        // Created lazily on the first call. Every later call returns that same instance, so its
        // cached profile is shared by all callers.
        if (sInstance == null) {
            sInstance = new MyProfileManagerImpl();
        }
        return sInstance;
    }

}
