package com.dortatra.wcl.standin;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's session (can't be had): registering goes PENDING then REGISTERED, or
 * IDLE with the error set by Network.setRegistrationError. A subscriber that comes while
 * registered is told so at once.
 */
@Implements(value = SessionAPI.class, isInAndroidSdk = false)
public class ShadowSessionAPI {

    @Implementation
    public static Session.SessionState getSessionState() {
        return Network.sessionState;
    }

    @Implementation
    public static void registerSession() {
        // with the phone's network down, the registration waits for it (ShadowPlatformService)
        if (Network.ipNetworkUp) {
            register();
        } else {
            Network.registrationLost = true;
            registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NETWORK);
        }
    }

    @Implementation
    public static void unregisterSession() {
        registration(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_NONE);
    }

    @Implementation
    protected static long jniSubscribeRegistrationEvent(final SessionAPI.EventRegistrationCallback callback) {
        if (Network.sessionState == Session.SessionState.REG_STATE_REGISTERED) {
            Network.post(0, new Runnable() {
                public void run() {
                    callback.onEventRegistration(Network.sessionState, Session.SessionRegistrationError.REG_ERROR_NONE, 0);
                }
            });
        }
        return Network.registration.add(callback, null);
    }

    @Implementation
    protected static void jniUnsubscribeRegistrationEvent(long ref) {
        Network.registration.remove(ref);
    }

    static void register() {
        registration(Session.SessionState.REG_STATE_PENDING, Session.SessionRegistrationError.REG_ERROR_NONE);
        if (Network.registrationError == Session.SessionRegistrationError.REG_ERROR_NONE) {
            registration(Session.SessionState.REG_STATE_REGISTERED, Session.SessionRegistrationError.REG_ERROR_NONE);
        } else {
            registration(Session.SessionState.REG_STATE_IDLE, Network.registrationError);
        }
    }

    static void registration(final Session.SessionState state, final Session.SessionRegistrationError error) {
        Network.post(0, new Runnable() {
            public void run() {
                Network.sessionState = state;
                for (Object cb : Network.registration.all()) {
                    ((SessionAPI.EventRegistrationCallback) cb).onEventRegistration(state, error, 0);
                }
            }
        });
    }
}
