package com.calmetra.wmc.contacts.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;

/**
 * Sets a contact photo on an image view off the UI thread, optionally blurred (as a cover
 * picture) and faded in.
 */
public class ContactPhotoBlurTask extends AsyncTask<Void, Void, Bitmap> {

    private static final int BLUR_FACTOR = 8;
    private static final long FADE_IN_DURATION = 300;

    private final Activity mActivity;
    private final ImageView mView;
    private final ContactPhotoBitmap mPhoto;
    private final boolean mFadeIn;
    private final boolean mBlur;

    public ContactPhotoBlurTask(Activity activity, ImageView view, ContactPhotoBitmap photo, boolean fadeIn, boolean blur) {
        mActivity = activity;
        mView = view;
        mPhoto = photo;
        mFadeIn = fadeIn;
        mBlur = blur;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap avatar = mPhoto == null ? null : mPhoto.getAvatar();
        if (avatar == null || !mBlur) {
            return avatar;
        }
        // Scaling down and back up with filtering smooths the picture out
        int width = Math.max(1, avatar.getWidth() / BLUR_FACTOR);
        int height = Math.max(1, avatar.getHeight() / BLUR_FACTOR);
        Bitmap small = Bitmap.createScaledBitmap(avatar, width, height, true);
        return Bitmap.createScaledBitmap(small, avatar.getWidth(), avatar.getHeight(), true);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mActivity == null || mActivity.isFinishing() || mView == null) {
            return;
        }
        mView.setImageBitmap(bitmap);
        if (mFadeIn) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_IN_DURATION);
            mView.startAnimation(fadeIn);
        }
    }
}
