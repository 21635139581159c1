package com.dortatra.wcl.standin;

import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.UserInputInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's side of the provisioning prompts (can't be had): what the user
 * answers through the callback objects native handed to the app's UserInputInterface reaches the
 * network (Network.askUser asks, Network.answered acts on the answer).
 */
public class ShadowUserInput {

    @Implements(value = UserInputInterface.TermsCallback.class, isInAndroidSdk = false)
    public static class Terms {
        @Implementation
        public void doTermsCallback(boolean accepted) {
            Network.answered(Network.Prompt.TERMS, accepted, "accepted");
        }
    }

    @Implements(value = UserInputInterface.MSISDNCallback.class, isInAndroidSdk = false)
    public static class Msisdn {
        @Implementation
        public void doMSISDNCallback(boolean success, String msisdn) {
            Network.answered(Network.Prompt.MSISDN, success, msisdn);
        }
    }

    @Implements(value = UserInputInterface.OTPCallback.class, isInAndroidSdk = false)
    public static class Otp {
        @Implementation
        public void doOTPCallback(boolean success, String otp) {
            Network.answered(Network.Prompt.OTP, success, otp);
        }
    }

    @Implements(value = UserInputInterface.PrimaryIdentityCallback.class, isInAndroidSdk = false)
    public static class PrimaryIdentity {
        @Implementation
        public void doPrimaryIdentityCallback(boolean success, UserInputInterface.PrimaryIdentityType type, String identity,
                ServiceProvider serviceProvider) {
            Network.answered(Network.Prompt.PRIMARY_IDENTITY, success, type + " " + identity);
        }
    }

    @Implements(value = UserInputInterface.RoamingAccessCallback.class, isInAndroidSdk = false)
    public static class RoamingAccess {
        @Implementation
        public void doRoamingAccessCallback(boolean allowed) {
            Network.answered(Network.Prompt.ROAMING_ACCESS, allowed, "allowed");
        }
    }
}
