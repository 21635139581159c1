package com.dortatra.wcl;

import com.dortatra.wcl.jni.NativeShared;

import java.util.List;

/**
 * Requests the native layer makes to the user during provisioning and registration. Each answer
 * goes back through the callback object native handed over.
 */
public abstract class UserInputInterface {

    public enum MSISDNRequestType {
        FIRST,
        RETRY;

        private static MSISDNRequestType fromInt(int value) {
            MSISDNRequestType[] values = values();
            return value >= 0 && value < values.length ? values[value] : null;
        }
    }

    public enum PrimaryIdentityType {
        MSISDN,
        OTHER;

        private static PrimaryIdentityType fromInt(int value) {
            PrimaryIdentityType[] values = values();
            return value >= 0 && value < values.length ? values[value] : null;
        }
    }

    public abstract void showTerms(TermsCallback callback, String title, String message, boolean acceptBtn, boolean rejectBtn);
    public abstract void cancelShowTerms();
    public abstract void endUserAck(String requestId, String title, String message, String acceptBtn, boolean status);
    public abstract void endUserNotification(String requestId, String title, String message, String okBtn);
    public abstract void endUserRequest(EndUserRequestCallback callback, String title, String message, String acceptBtn, String rejectBtn, boolean needsPin, int timeout);
    public abstract void requestPrimaryIdentity(PrimaryIdentityCallback callback, List<ServiceProvider> serviceProviders, boolean isRetry);
    public abstract void cancelRequestPrimaryIdentity();
    public abstract void requestMSISDN(MSISDNCallback callback, MSISDNRequestType requestType);
    public abstract void cancelRequestMSISDN();
    public abstract void requestOTP(OTPCallback callback);
    public abstract void cancelRequestOTP();
    public abstract void requestRoamingAccess(RoamingAccessCallback callback);
    public abstract void cancelRequestRoamingAccess();

    public static class TermsCallback extends NativeShared {
        private TermsCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doTermsCallback(boolean accepted);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

    public static class OTPCallback extends NativeShared {
        private OTPCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doOTPCallback(boolean success, String otp);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

    public static class MSISDNCallback extends NativeShared {
        private MSISDNCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doMSISDNCallback(boolean success, String msisdn);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

    public static class EndUserRequestCallback extends NativeShared {
        private EndUserRequestCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doEndUserRequestCallback(boolean accepted, String pin);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

    public static class PrimaryIdentityCallback extends NativeShared {
        private PrimaryIdentityCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doPrimaryIdentityCallback(boolean success, PrimaryIdentityType type, String identity, ServiceProvider serviceProvider);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

    public static class RoamingAccessCallback extends NativeShared {
        private RoamingAccessCallback(long objectId, long props) {
            super(objectId, props);
        }

        public native void doRoamingAccessCallback(boolean allowed);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long objectId, long props);
    }

}
