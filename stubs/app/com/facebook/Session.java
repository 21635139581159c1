// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook;

import android.app.Activity;

public class Session {
    static final String NOT_AVAILABLE = "Facebook sign-in is not available";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;

    public static synchronized Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * With the login UI allowed, the sign-in is tried and fails (the callback is told
     * CLOSED_LOGIN_FAILED); without it there is no cached token, so nothing opens and null is
     * returned.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUi, StatusCallback callback) {
        if (!allowLoginUi) {
            return null;
        }
        Session session = new Session();
        session.mState = SessionState.CLOSED_LOGIN_FAILED;
        synchronized (Session.class) {
            sActiveSession = session;
        }
        if (callback != null) {
            callback.call(session, session.mState, new FacebookException(NOT_AVAILABLE));
        }
        return session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
    }

    @Override
    public String toString() {
        return "{Session state:" + mState + "}";
    }
}
