package com.dortatra.wcl.standin;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.ServiceManagerData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's configuration events (can't be had): a subscriber that comes after
 * the service is enabled gets the configuration at once.
 */
@Implements(value = ConfigAPI.class, isInAndroidSdk = false)
public class ShadowConfigAPI {

    @Implementation
    public static long jniSubscribeConfigChangedEvent(final ConfigAPI.ConfigChangedEventCallback callback) {
        if (Network.serviceStateValue == ServiceManagerData.State.STATE_ENABLED) {
            Network.post(0, new Runnable() {
                public void run() { callback.onConfigChangedEvent(ShadowServiceManagerAPI.configuration(), true); }
            });
        }
        return Network.configChanged.add(callback, null);
    }

    @Implementation
    public static void jniUnsubscribeConfigChangedEvent(long ref) {
        Network.configChanged.remove(ref);
    }

    @Implementation
    public static long jniSubscribeUtilsConfigurationChangedEvent(final ConfigAPI.UtilsConfigurationChangedEventCallback callback) {
        if (Network.serviceStateValue == ServiceManagerData.State.STATE_ENABLED) {
            Network.post(0, new Runnable() {
                public void run() { callback.onUtilsConfigurationChangedEvent(ShadowServiceManagerAPI.utilsConfiguration()); }
            });
        }
        return Network.utilsConfig.add(callback, null);
    }

    @Implementation
    public static void jniUnsubscribeUtilsConfigurationChangedEvent(long ref) {
        Network.utilsConfig.remove(ref);
    }
}
