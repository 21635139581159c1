package com.calmetra.wmc.social;

public class FacebookManager {

    private static FacebookManagerImpl sInstance;

    /**
     * Returns a reference to the instance of IFacebookManager
     * 
     * @return IFacebookManager
     */
    public static IFacebookManager getInstance() {
        if (sInstance == null) {
            sInstance = new FacebookManagerImpl();
        }

        return sInstance;
    }
}
