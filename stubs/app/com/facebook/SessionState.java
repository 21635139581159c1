// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
