package com.dortatra.wcl.standin;

import com.dortatra.wcl.Profile;
import com.dortatra.wcl.ProfileAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's own profile (can't be had): the alias is kept and given back.
 */
@Implements(value = ProfileAPI.class, isInAndroidSdk = false)
public class ShadowProfileAPI {

    @Implementation
    public static Profile getProfile() {
        Profile p = new Profile();
        p.setAlias(Network.profile.getAlias());
        return p;
    }

    @Implementation
    public static void updateProfile(final ProfileAPI.ProfileUpdatedCallback callback, final Profile profile) {
        Network.profile.setAlias(profile.getAlias());
        Network.post(0, new Runnable() {
            public void run() { callback.onProfileUpdated(true, profile); }
        });
    }
}
