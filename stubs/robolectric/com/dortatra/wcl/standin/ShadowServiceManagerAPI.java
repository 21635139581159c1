package com.dortatra.wcl.standin;

import com.dortatra.wcl.AppInputInterface;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.UtilsConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * Stands in for libcomlib's service manager, session and configuration (can't be had): init
 * succeeds, the service goes INITIALIZING, CONFIGURING, ENABLED, the configuration is handed out
 * and the session registers (or fails with Network.setRegistrationError, or with REG_ERROR_NETWORK
 * while the phone has no IP network). Starting and stopping the client registers and unregisters
 * PlatformService's receivers (see ShadowPlatformService).
 */
@Implements(value = ServiceManagerAPI.class, isInAndroidSdk = false)
public class ShadowServiceManagerAPI {

    @Implementation
    public static void init(final ServiceManagerAPI.InitCallback cb, InitConfiguration config,
            UserInputInterface userInput, AppInputInterface appInput) {
        Network.userInput = userInput;
        Network.post(0, new Runnable() {
            public void run() { cb.onInit(ServiceManagerData.InitResult.INIT_SUCCESS); }
        });
        start();
    }

    @Implementation
    public static ServiceManagerData.State getState() {
        return Network.serviceStateValue;
    }

    @Implementation
    public static void reconfigure() {
        start();
    }

    @Implementation
    public static void reload() {
        start();
    }

    @Implementation
    public static void deinit() {
        ShadowPlatformService.clientDown();
        state(ServiceManagerData.State.STATE_NOT_INITIALIZED);
        ShadowSessionAPI.registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NONE);
    }

    @Implementation
    protected static long jniSubscribeStateChangedEvent(ServiceManagerAPI.StateChangedEventCallback cb) {
        return Network.serviceState.add(cb, null);
    }

    @Implementation
    protected static void jniUnsubscribeStateChangedEvent(long ref) {
        Network.serviceState.remove(ref);
    }

    static void start() {
        state(ServiceManagerData.State.STATE_INITIALIZING);
        state(ServiceManagerData.State.STATE_CONFIGURING);
        state(ServiceManagerData.State.STATE_ENABLED);
        Network.post(0, new Runnable() {
            public void run() {
                for (Object cb : Network.utilsConfig.all()) {
                    ((ConfigAPI.UtilsConfigurationChangedEventCallback) cb).onUtilsConfigurationChangedEvent(utilsConfiguration());
                }
                for (Object cb : Network.configChanged.all()) {
                    ((ConfigAPI.ConfigChangedEventCallback) cb).onConfigChangedEvent(configuration(), true);
                }
            }
        });
        ShadowPlatformService.clientUp();
        Network.registrationLost = !Network.ipNetworkUp;
        if (Network.ipNetworkUp) {
            ShadowSessionAPI.register();
        } else {
            ShadowSessionAPI.registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NETWORK);
        }
    }

    static UtilsConfiguration utilsConfiguration() {
        return new UtilsConfiguration(Network.COUNTRY_CODE, Network.DOMAIN, URIUtils.Schema.SCHEMA_TEL, URIUtils.Schema.SCHEMA_TEL, false);
    }

    static Configuration configuration() {
        return new Configuration(new HashMap<String, String>(Network.config), Configuration.Profile.PROFILE_DEFAULT);
    }

    static void state(final ServiceManagerData.State s) {
        Network.post(0, new Runnable() {
            public void run() {
                Network.serviceStateValue = s;
                for (Object cb : Network.serviceState.all()) ((ServiceManagerAPI.StateChangedEventCallback) cb).onStateChanged(s);
            }
        });
    }
}
