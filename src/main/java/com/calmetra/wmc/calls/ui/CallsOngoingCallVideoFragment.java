package com.calmetra.wmc.calls.ui;

import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.contentshare.ContentShareUtils;

import pt.vodafone.ephoneonenet.R;

/**
 * Shows call video in a GL surface and passes touches to the video renderer; short taps are passed
 * on to the hosting call activity.
 */
public class CallsOngoingCallVideoFragment extends BaseFragment implements View.OnTouchListener {
    private FragmentActivity mActivity;

    private SurfaceView mDummySurface;
    private GLSurfaceView mVideoHolder;

    /**
     * Replayed to updateVideoStatus on every resume.
     */
    private Call.MediaStatus mLastVideoStatus = Call.MediaStatus.MEDIASTATUS_NONE;

    private Point mStartPosition;
    private boolean mDoDrag;

    private enum LastMotionEventAction {ACTION_UNKNOWN, ACTION_UP, ACTION_DOWN, ACTION_MOVE}

    private LastMotionEventAction mLastMotionEventAction = LastMotionEventAction.ACTION_UNKNOWN;

    @Override
    public void onResume() {
        super.onResume();

        // Cached on each resume for sendTouchEventToParentActivity.
        mActivity = getActivity();

        setUIComponents();

        // The renderer is attached only when both views were found in the layout.
        if (mDummySurface != null && mVideoHolder != null) {
            ContentShareUtils.VideoShareUtils.setVideoSurfaceHolder(mDummySurface.getHolder());
            ContentShareUtils.VideoShareUtils.setRemoteImageSharp();
            ContentShareUtils.VideoShareUtils.initVideoRendererAPI(mVideoHolder);

            // Once its holder has been handed over, the dummy surface is shrunk to 1x1 px so it
            // takes almost no screen space.
            ViewGroup.LayoutParams params = mDummySurface.getLayoutParams();
            params.height = 1;
            params.width = 1;
            mDummySurface.setLayoutParams(params);
        }

        updateVideoStatus(mLastVideoStatus);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The renderer is detached while paused; onResume attaches it again.
        ContentShareUtils.VideoShareUtils.initVideoRendererAPI(null);
    }

    @Override
    public void onDestroy() {
        // Detached again before the view references are dropped.
        ContentShareUtils.VideoShareUtils.initVideoRendererAPI(null);
        mDummySurface = null;
        mVideoHolder = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_ongoing_video_fragment, container, false);
    }

    /**
     * Get the Views for this fragment
     */
    private void setUIComponents() {
        if (getView() != null) {
            mDummySurface = (SurfaceView) getView().findViewById(R.id.video_dummy_surface);
            mVideoHolder = (GLSurfaceView) getView().findViewById(R.id.gl_surface_big);

            if (mVideoHolder != null) {
                mVideoHolder.setOnTouchListener(this);
            }

            // Set layout type
            ContentShareUtils.VideoShareUtils.setVideoShareLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH);
        }
    }

    /**
     * Video status updates are currently ignored
     *
     * @param newVideoStatus new video status
     */
    public void updateVideoStatus(Call.MediaStatus newVideoStatus) {
    }

    /**
     * Starts a animation to hide the vertical tabs. Moves
     * the video on screen to make the video fit in the screen
     *
     * @param animEntity The animation entity
     * @param startValue The initial value
     * @param endValue   The final value
     * @param duration   The animation duration
     */
    public void hidingVerticalTabs(VideoRendererAPI.AnimationEntity animEntity,
                                   int startValue, int endValue, int duration) {
        animateVideoLayout(animEntity, startValue, endValue, duration);
    }

    /**
     * Updates the video layout to make it fit in the screen because
     * the vertical tabs have appeared
     *
     * @param leftMargin   Left offset
     * @param topMargin    Top offset
     * @param rightMargin  Right offset
     * @param bottomMargin Bottom offset
     */
    public void showingVerticalTabs(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Updates the video layout to make it fit in the screen because
     * the horizontal tabs have appeared
     *
     * @param leftMargin   Left offset
     * @param topMargin    Top offset
     * @param rightMargin  Right offset
     * @param bottomMargin Bottom offset
     */
    public void showingHorizontalTabs(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        updateVideoLayout(leftMargin, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Moves the video on screen to make it fit in the screen
     *
     * @param animEntity The animation entity
     * @param startValue The initial value
     * @param endValue   The final value
     * @param duration   The animation duration
     */
    public void hidingHorizontalTabs(VideoRendererAPI.AnimationEntity animEntity,
                                     int startValue, int endValue, int duration) {
        animateVideoLayout(animEntity, startValue, endValue, duration);
    }

    /**
     * Resets the video padding to make it fill the entire screen
     */
    public void resetVideoLayout() {
        updateVideoLayout(0, 0, 0, 0);
    }

    /**
     * Animate the video layout to make it fit in the screen
     *
     * @param animEntity The animation entity
     * @param startValue The initial value
     * @param endValue   The final value
     * @param duration   the duration of the animation
     */
    private void animateVideoLayout(VideoRendererAPI.AnimationEntity animEntity,
                                    int startValue, int endValue, int duration) {
        // Applies to the renderer as a whole, not to this fragment's view.
        VideoRendererAPI.animAddGlobal(animEntity, startValue, endValue, duration);
    }

    /**
     * Updates the layout of the video
     *
     * @param leftMargin   Left offset
     * @param topMargin    Top offset
     * @param rightMargin  Right offset
     * @param bottomMargin Bottom offset
     */
    private void updateVideoLayout(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        VideoRendererAPI.setGlobalPadding(leftMargin, rightMargin, bottomMargin, topMargin);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only DOWN, MOVE and UP are consumed; other actions, such as ACTION_CANCEL, return false.
        boolean retVal = false;

        int x = (int) motionEvent.getX();
        // y is measured from the bottom edge: in an 800 px tall view a touch at y=100 becomes 700.
        int y = view.getHeight() - (int) motionEvent.getY();

        // Touches past the left or bottom edge are clamped to 0.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartPosition = new Point(x, y);
                VideoRendererAPI.pointerAction(x, y, false);
                mDoDrag = true;
                retVal = true;

                mLastMotionEventAction = LastMotionEventAction.ACTION_DOWN;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are passed on only between a DOWN and the following UP.
                if (mDoDrag) {
                    VideoRendererAPI.pointerMove(x, y);
                }
                retVal = true;

                mLastMotionEventAction = LastMotionEventAction.ACTION_MOVE;
                break;

            case MotionEvent.ACTION_UP:
                VideoRendererAPI.pointerAction(x, y, true);
                mDoDrag = false;
                retVal = true;

            /*
             * If we were doing the drag or just pressing the screen, then it means it was a soft tap, so let send the click to the ongoing call screen.
             */
                if ((mLastMotionEventAction == LastMotionEventAction.ACTION_DOWN)
                        || ((mLastMotionEventAction == LastMotionEventAction.ACTION_MOVE) && ContentShareUtils.GeneralUtils.wasSoftTap(x, y, mStartPosition.x, mStartPosition.y))) {
                    sendTouchEventToParentActivity();
                }

                mLastMotionEventAction = LastMotionEventAction.ACTION_UP;
                // (-1, -1) marks that no gesture is in progress.
                mStartPosition = new Point(-1, -1);
                break;
        }

        return retVal;
    }

    private void sendTouchEventToParentActivity() {
        // Taps are passed on only when hosted by CallsOngoingCallActivity; otherwise they are
        // dropped.
        if (mActivity instanceof CallsOngoingCallActivity) {
            ((CallsOngoingCallActivity) mActivity).processScreenClick(true);
        }
    }
}
