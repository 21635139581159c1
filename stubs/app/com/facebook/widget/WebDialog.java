// Stand-in for the Facebook Android SDK 3.x (not served): sign-in can't be had here, so no session
// ever opens; requests and dialogs report that to their callbacks.
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener mListener;

    WebDialog(OnCompleteListener listener) {
        mListener = listener;
    }

    /**
     * The feed dialog needs an open session, which never exists here: the listener is told so.
     */
    public void show() {
        if (mListener != null) {
            mListener.onComplete(null, new FacebookException("Facebook sign-in is not available"));
        }
    }

    public static class FeedDialogBuilder {
        private OnCompleteListener mListener;

        public FeedDialogBuilder(Activity activity, Session session, Bundle params) {
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public FeedDialogBuilder setTo(String id) {
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mListener);
        }
    }
}
