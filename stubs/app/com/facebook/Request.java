// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {
    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    /**
     * No session opens here, so the friends request always answers with no users and an error.
     */
    public static void executeMyFriendsRequestAsync(Session session, GraphUserListCallback callback) {
        if (callback != null) {
            callback.onCompleted(null, new Response(new FacebookException(Session.NOT_AVAILABLE)));
        }
    }
}
