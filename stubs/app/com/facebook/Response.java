// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook;

public class Response {
    private final FacebookException mError;

    Response(FacebookException error) {
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }
}
