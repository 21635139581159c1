package com.dortatra.wcl.standin;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.sdk.platform.PlatformService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's side of PlatformService (can't be had): the client registers the
 * platform receivers when it starts and unregisters them when it stops; what they report of the
 * phone (its IP network, its SIM card) is kept in Network and acted on as the client does: the IP
 * network lost takes the session out of REGISTERED (REG_ERROR_NETWORK), the network back registers
 * it again, the OS shutting down deinitialises the client.
 */
@Implements(value = PlatformService.class, isInAndroidSdk = false)
public class ShadowPlatformService {

    @Implementation
    protected void onIPNetworkStateChangedCallback(int state, boolean connected) {
        boolean up = connected && (state == PlatformService.IP_NETWORK_TYPE_CELLULAR
                || state == PlatformService.IP_NETWORK_TYPE_WIDEBAND);
        boolean wasUp = Network.ipNetworkUp;
        Network.ipNetworkType = state;
        Network.ipNetworkUp = up;
        if (up == wasUp || Network.serviceStateValue != ServiceManagerData.State.STATE_ENABLED) {
            return;
        }
        if (!up && Network.sessionState != Session.SessionState.REG_STATE_IDLE) {
            Network.registrationLost = true;
            ShadowSessionAPI.registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NETWORK);
        } else if (up && Network.registrationLost) {
            Network.registrationLost = false;
            ShadowSessionAPI.register();
        }
    }

    @Implementation
    protected void onSIMCardStateChangedCallback(int state, String mnc, String mcc) {
        Network.simCardState = state;
    }

    @Implementation
    protected void onOSShutdown(int quit) {
        Network.post(0, new Runnable() {
            public void run() {
                ShadowServiceManagerAPI.deinit();
            }
        });
    }

    /** The client starts: its receivers are registered (once) and the phone's network read. */
    static void clientUp() {
        if (Network.platformReceivers || COMLib.getContext() != RuntimeEnvironment.getApplication()) {
            return;
        }
        PlatformService.registerReceivers();
        Network.platformReceivers = true;
        Network.ipNetworkType = PlatformService.getIPNetworkType();
        Network.ipNetworkUp = PlatformService.isConnected();
    }

    static void clientDown() {
        if (Network.platformReceivers) {
            Network.platformReceivers = false;
            PlatformService.unregisterReceivers();
        }
    }
}
