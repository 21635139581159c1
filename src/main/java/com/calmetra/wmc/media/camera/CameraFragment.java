/*
 * Keeps the camera screen's control icons turned to match how the device is held. Once the
 * activity exists, an orientation listener is built; onResume enables it and onPause disables it.
 * Each sensor reading is rounded to a negative quarter turn, shifted by 90 on tablets with a back
 * camera, and when it differs from the last applied angle, each icon and header or footer action
 * view is animated from the old angle to the new one. The views, actions and mHasBackCamera are
 * protected fields read here but never assigned in this class.
 */
package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.control.ControlManager;

public class CameraFragment extends BaseFragment
{

    /**
     * BackButton action
     */
    protected IAction mBackAction;

    /**
     * Gallery action
     */
    protected IAction mCameraDeleteAction,
            mCameraPlayAction,
            mCameraDoneAction;

    /**
     * Next action
     */
    protected IAction mCameraEditAction,
            mCameraFiltersAction;

    /**
     * FragmentActivity reference
     */
    private FragmentActivity mActivity;

    /**
     * Header action bar
     */
    protected ActionBar mHeaderBar;

    /**
     * Footer action bar
     */
    protected ActionBar mFooterBar;

    /**
     * ImageView for camera settings view
     */
    protected ImageView mCameraSettingsIcon;

    /**
     * ImageView for camera take picture view
     */
    protected ImageView mCameraTakePictureIcon;

    /**
     * ImageView for camera rotate view
     */
    protected ImageView mCameraRotateIcon;

    /**
     * Orientation listener
     */
    private CameraOrientationEventListener mOrientationListener;

    /**
     * Last orientation
     */
    private int mLastOrientation = 0;

    /**
     * Current orientation
     */
    protected int mOrientation = 0;

    /**
     * Camera flash switch
     */
    protected ImageView mCameraFlashIcon;

    /**
     * Auto focus icon
     */
    protected ImageView mAutoFocusImageView;

    /**
     * Back camera availability.
     */
    protected boolean mHasBackCamera;

    public CameraFragment()
    {
        TAG = "CameraFragment";
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.BaseFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The listener needs a Context, so it is built here, once an activity is attached, rather
        // than in the constructor.
        mActivity = getActivity();

        // Orientation listener
        mOrientationListener = new CameraOrientationEventListener(mActivity);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Stops sensor callbacks while the fragment is paused; this relies on onActivityCreated
        // having run, since mOrientationListener is null before it.
        mOrientationListener.disable();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Each onPause and onResume pair switches the same listener off and on again.
        mOrientationListener.enable();
    }

    /**
     * Class to handle with the orientation events
     */
    private class CameraOrientationEventListener extends OrientationEventListener
    {

        public CameraOrientationEventListener(Context context)
        {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation)
        {

            // ORIENTATION_UNKNOWN is reported when the device lies flat, so the icons keep their
            // last angle.
            if (orientation == ORIENTATION_UNKNOWN)
            {
                return;
            }

            mOrientation = roundOrientation(orientation);
            // On tablets with a back camera the rounded angle is shifted by 90, so -360, -270,
            // -180 and -90 become -270, -180, -90 and 0.
            if (mHasBackCamera && ControlManager.getInstance().isTablet())
            {
                mOrientation += 90;
            }

            /**
             * Change images rotation whenever is calculated a 90º angle change
             */
            if (mOrientation <= 0 && mOrientation != mLastOrientation)
            {

                // mHeaderBar and mFooterBar are dereferenced without a check, so they must be set
                // before the listener is enabled; a null action view is skipped inside
                // rotateImages.
                rotateImages(mCameraFlashIcon, mLastOrientation, mOrientation);
                rotateImages(mCameraTakePictureIcon, mLastOrientation, mOrientation);
                rotateImages(mCameraRotateIcon, mLastOrientation, mOrientation);
                rotateImages(mCameraSettingsIcon, mLastOrientation, mOrientation);
                rotateImages(mHeaderBar.getActionView(mCameraFiltersAction), mLastOrientation, mOrientation);
                rotateImages(mHeaderBar.getActionView(mCameraEditAction), mLastOrientation, mOrientation);
                rotateImages(mHeaderBar.getActionView(mCameraDoneAction), mLastOrientation, mOrientation);
                rotateImages(mHeaderBar.getActionView(mCameraPlayAction), mLastOrientation, mOrientation);
                rotateImages(mFooterBar.getActionView(mCameraDeleteAction), mLastOrientation, mOrientation);

                // The next animation starts where this one ends, and later readings in the same
                // quarter turn do not animate again.
                mLastOrientation = mOrientation;
            }
        }
    }

    /**
     * Rounds a 0 to 359 sensor angle to the nearest quarter turn and negates it. Example: 100
     * gives (145 / 90) * 90 = 90, then -90; 350 gives 360 % 360 = 0, which becomes -360.
     */
    public static int roundOrientation(int orientation)
    {
        // Find closest orientation
        int incrementOrientation = ((orientation + 45) / 90 * 90) % 360;
        int roundedOrientation = incrementOrientation * -1;

        if (roundedOrientation == 0)
        {
            // Upright is reported as -360 rather than 0, so the result is always -90, -180, -270
            // or -360.
            roundedOrientation = -360;
        }

        return roundedOrientation;
    }

    /**
     * Rotate imageViews when capture the pictures
     *
     * @param imageToRotate ImageView to be rotated
     * @param from Angle where start the rotation
     * @param to Angle where end the rotation
     */
    private void rotateImages(View imageToRotate, float from, float to)
    {

        if (imageToRotate != null)
        {
            // The two ends of the range are 270 degrees apart, so a jump between them is rewritten
            // by 360 to give a 90 degree step; on tablets the ends are 0 and -270, otherwise -360
            // and -90.
            if (mHasBackCamera && ControlManager.getInstance().isTablet())
            {
                if (from == 0 && to == -270)
                {
                    from = -360;
                }
                else if (from == -270 && to == 0)
                {
                    to = -360;
                }
            }
            else if (from == -360 && to == -90)
            {
                // Example: -360 to -90 would sweep 270 degrees, but starting from 0 turns the view
                // only 90 degrees to reach -90.
                from = 0;
            }
            else if (from == -90 && to == -360)
            {
                to = 0;
            }

            RotateAnimation anim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setStartOffset(0);
            anim.setDuration(250);
            // Fill-after holds each view at the end angle once the 250 ms animation finishes.
            anim.setFillAfter(true);
            imageToRotate.startAnimation(anim);
        }
    }
}
