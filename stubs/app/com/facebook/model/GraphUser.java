// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
