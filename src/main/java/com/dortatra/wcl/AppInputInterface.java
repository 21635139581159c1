/*
 * Declares what an app implements to compute a digest from a URI, credentials, nonce, qop, opaque
 * and SIP method, and to cancel it. The result goes back by calling the callback's native method
 * with an error flag and the digest string.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.NativeShared;

public abstract class AppInputInterface {
    
	public abstract void calculateDigest(
        CalculateDigestCallback callback,
        URI uri,
        String username,
        String realm,
        String password,
        String nonce,
        String qop,
        String opaque,
        UserAgentDefines.UASIPMethodId method
        );

	public abstract void cancelCalculateDigest();
    
    public static class CalculateDigestCallback extends NativeShared {
        /**
         * Private, so only this class or native code can create instances.
         */
        private CalculateDigestCallback(long nativeCtorPtr, long nativeDtorPtr) {
            super(nativeCtorPtr, nativeDtorPtr);
        }


        public native void doCalculateDigestCallback(boolean error, String digest);

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long nativeDtorPtr, long sharedPtr);
    }
}
