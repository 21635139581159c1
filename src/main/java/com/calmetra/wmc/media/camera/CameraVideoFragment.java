/*
 * Runs the video capture screen: it puts a camera preview into a frame layout, and the record
 * button toggles recording through CameraVideo. While recording, a handler runnable refreshes the
 * elapsed time and, when a size limit is set, the size bar. When recording stops, one preview
 * frame is grabbed, turned into a still bitmap and shown in place of the live preview, and the
 * header and footer bars appear with play, done and delete actions. Done returns the file Uri to
 * the calling activity; delete or back tears down the recorder and builds a new camera and
 * preview. The flags mRecorder and mPreviewMode and the bitmap mBitmapPreview carry the screen's
 * state between these paths.
 */
package com.calmetra.wmc.media.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment responsible for the camera mode (video)
 */
public class CameraVideoFragment extends CameraFragment {

    // Constants
    private static final int START_CAMERA_PREVIEW = 0;

    // Alias
    private FragmentActivity mActivity;

    // Components
    private CameraVideo mCamera;
    private CameraPreview mPreview;
    private FrameLayout mPreviewLayout;
    private FontTextView mTimer;
    private FontTextView mVideoSize;
    private SeekBar mSbVideoSizeLimit;

    /**
     * Uptime in milliseconds when recording started, used as the base for the elapsed time;
     * stopTimer resets it to 0.
     */
    private long mStartTime = 0;
    /**
     * Created with the fragment, so the timer runnable runs on the looper of the thread that built
     * the fragment, normally the UI thread, and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Still frame shown after recording; backToCamera and onDestroy recycle it to free its pixel
     * memory.
     */
    private Bitmap mBitmapPreview = null;

    /**
     * True from a successful tap on record until stopRecorder, stopRecording or backToCamera
     * clears it; the record button reads it to choose between start and stop.
     */
    private boolean mRecorder = false;

    // Parameters
    private long mVideoSizeLimit;
    /**
     * Read only when recording starts, so a change from the quality dialog applies to the next
     * recording.
     */
    private Camera.VIDEO_QUALITY mVideoQuality = Camera.VIDEO_QUALITY.MEDIUM;
    /**
     * True while the still-frame review is showing; onActivityResult reads it to rebuild that view
     * after the video player returns.
     */
    private boolean mPreviewMode = false;

    /**
     * Each tick measures elapsed time from mStartTime and posts itself again 200 ms later, so it
     * runs until stopTimer removes it from the handler.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long start = mStartTime;
            long millis = SystemClock.uptimeMillis() - start;

            setTimer(millis);
            if (mVideoSizeLimit > 0) {
                updateVideoSize();
            }
            mHandler.postDelayed(this, 200);
        }
    };

    public CameraVideoFragment() {
        // Sets the logging tag field inherited from CameraFragment.
        TAG = "CameraRecorderFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.camera_video_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        // The limit is in bytes; 0 means no limit, which also keeps the size label and bar hidden.
        mVideoSizeLimit = getArguments().getLong("android.intent.extra.sizeLimit");
        // Integer KB under 1024 means a limit below 1 MB forces LOW quality; e.g. 500000 bytes
        // gives 488 KB and picks LOW, while 2000000 gives 1953 KB and keeps MEDIUM.
        if (mVideoSizeLimit / 1024 < 1024 && mVideoSizeLimit > 0) {
            mVideoQuality = Camera.VIDEO_QUALITY.LOW;
        }

        // Views are only wired when the fragment has a host activity.
        if (mActivity != null)
            setUiComponents();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The still-frame view is rebuilt from the kept bitmap, not from a new camera frame, after
        // the player launched with request code START_CAMERA_PREVIEW returns.
        if (mPreviewMode) setPreviewView(true);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set UI components
     */
    private void setUiComponents() {
        // Set Views
        mCameraTakePictureIcon = (ImageView) getView().findViewById(R.id.iv_camera_take_picture);
        // These icon and bar fields are declared in CameraFragment and shared with it.
        mCameraRotateIcon = (ImageView) getView().findViewById(R.id.iv_camera_rotate);
        mCameraSettingsIcon = (ImageView) getView().findViewById(R.id.iv_camera_settings);
        mHeaderBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        mFooterBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_bottom);

        // Set Header Bar
        setHeaderBar();

        // Set Footer Bar
        setFooterBar();

        // Create an instance of Camera
        mCamera = new CameraVideo();

        // Create a preview instance and set it as the content of the fragment activity
        mPreview = new CameraPreview(getActivity(), mCamera);

        // Has back camera
        mHasBackCamera = mCamera.hasBackCamera(mActivity.getApplicationContext());

        // Any earlier child is removed before the new preview goes in at index 0, so only one
        // preview surface ever sits in the layout.
        mPreviewLayout = (FrameLayout) getView().findViewById(R.id.camera_preview);
        mPreviewLayout.removeAllViews();
        mPreviewLayout.addView(mPreview, START_CAMERA_PREVIEW);

        // Camera settings
        final RelativeLayout rotateButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_rotate_button);
        final RelativeLayout settingsButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_settings);

        // Switch camera
        if (!mCamera.hasFrontCamera(mActivity.getApplicationContext())
                || !mHasBackCamera) {
            // Switching needs both a front and a back camera, so the rotate button is dropped from
            // the layout otherwise.
            rotateButton.setVisibility(View.GONE);
        }

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CameraVideo does the switch itself; this fragment keeps no record of which
                // camera is active.
                mCamera.switchCamera(mActivity.getApplicationContext());
            }
        });

        // Video quality
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVideoQualityDialog();
            }
        });

        // Start/Stop recording
        final RelativeLayout recordVideoButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_video_button);
        recordVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Start branch: shows the stop icon, hides rotate and settings so neither can
                // change mid-recording, then starts the recorder and the timer.
                if (!mRecorder) {
                    TypedValue tv = new TypedValue();
                    getActivity().getTheme().resolveAttribute(R.attr.iconCameraRecordStop, tv, true);

                    ImageView recordVideo = (ImageView) getView().findViewById(R.id.iv_camera_take_picture);
                    recordVideo.setImageResource(tv.resourceId);

                    rotateButton.setVisibility(View.GONE);
                    settingsButton.setVisibility(View.GONE);

                    // Uses the current device orientation, the size limit in bytes and the quality
                    // chosen in the dialog.
                    mCamera.startVideoRecorder(mPreview, mOrientation, mVideoSizeLimit, mVideoQuality);

                    startTimer();

                    // The listener can only be attached if the recorder was created; when the size
                    // limit is hit, stopRecorder ends the take just as a second tap would.
                    if (mCamera.sRecorder != null) {
                        mCamera.sRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                            @Override
                            public void onInfo(MediaRecorder mr, int what, int extra) {
                                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                                    stopRecorder();
                                }
                            }
                        });
                    }

                    // Set after start so a second tap takes the stop branch.
                    mRecorder = true;
                } else {
                    // Clears any animation running on the button before the stop path.
                    recordVideoButton.clearAnimation();
                    stopRecorder();
                }
            }
        });
    }

    /**
     * Order matters: the timer stops first, the still-frame review is requested while the camera
     * is still in use, then the recorder is released, and the media scan last makes the finished
     * file visible to other apps; the scan callback does nothing.
     */
    private void stopRecorder() {
        stopTimer();
        setPreviewView(false);
        mCamera.releaseMediaRecorder();
        mRecorder = false;

        MediaScannerConnection.scanFile(mActivity,
                new String[]{mCamera.getFilePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * With true the bitmap kept from earlier is shown again; with false a fresh frame is grabbed
     * from the camera. Either way the bars appear and the capture buttons are hidden.
     */
    private void setPreviewView(boolean backFromPreview) {
        mPreviewMode = true;

        //Show header and footer
        mHeaderBar.setVisibility(View.VISIBLE);
        mFooterBar.setVisibility(View.VISIBLE);

        hideCameraButtons();

        if (backFromPreview) {
            setImagePreview();
        } else {
            showImagePreview();
        }
    }

    /**
     * The back action returns to live preview; play and done are the header actions shown during
     * review.
     */
    private void setHeaderBar() {
        mHeaderBar.setDisplayShowHomeEnabled(false);
        mHeaderBar.setDisplayShowBackEnabled(true);
        mHeaderBar.setDisplayShowSubtitleEnabled(false);
        mHeaderBar.setDisplayShowTitleIconEnabled(false);

        TypedValue tvBack = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tvBack, true);
        mHeaderBar.setBackIcon(tvBack.resourceId);

        mHeaderBar.setTitle(getActivity().getString(R.string.camera));

        mHeaderBar.setBackAction(new IAction() {
            @Override
            public void performAction(View view) {
                backToCamera();
            }

            @Override
            public int getDrawable() {
                return tvBack.resourceId;
            }
        });

        //Add Icons
        mHeaderBar.addAction(getCameraPlayIcon());
        mHeaderBar.addAction(getCameraDoneIcon());
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space so the layout does not shift during
     * review.
     */
    private void hideCameraButtons() {
        getView().findViewById(R.id.rl_camera_video_button).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_rotate_button).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_settings).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_settings).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_buttons_wrapper).setBackgroundResource(android.R.color.transparent);
    }

    /**
     * The footer carries only the delete action, on the themed bottom background.
     */
    private void setFooterBar() {
        mFooterBar.setDisplayShowHomeEnabled(false);
        mFooterBar.setDisplayShowBackEnabled(false);
        mFooterBar.setDisplayShowTitleEnabled(false);
        mFooterBar.setDisplayShowSubtitleEnabled(false);
        mFooterBar.setDisplayShowTitleIconEnabled(false);
        mFooterBar.addAction(getCameraDeleteIcon());
        mFooterBar.setBackgroundResource(getFooterBarBackroundRes());
    }

    /**
     * Leaves review: if a camera exists, its recorder is released and a fresh CameraVideo and
     * preview replace the still image; otherwise the whole screen setup runs again.
     */
    private void backToCamera() {
        mPreviewMode = false;
        if (mCamera != null) {
            mRecorder = false;
            mCamera.releaseMediaRecorder();
            mCamera = new CameraVideo();
            // Create a new preview and put it in the preview layout
            mPreview = new CameraPreview(getActivity(), mCamera);

            mPreviewLayout.removeAllViews();
            mPreviewLayout.addView(mPreview, START_CAMERA_PREVIEW);
        } else {
            setUiComponents();
        }

        // Set Start Icon
        TypedValue tv = new TypedValue();
        // Restores the record icon that the start branch swapped for the stop icon.
        getActivity().getTheme().resolveAttribute(R.attr.iconCameraRecord, tv, true);
        ImageView recordVideo = (ImageView) getView().findViewById(R.id.iv_camera_take_picture);
        recordVideo.setImageResource(tv.resourceId);

        // Hide Header, Footer
        mHeaderBar.setVisibility(View.INVISIBLE);
        mFooterBar.setVisibility(View.INVISIBLE);

        // Show buttons
        getView().findViewById(R.id.rl_camera_video_button).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rl_camera_settings).setVisibility(View.VISIBLE);

        // Same rule as at setup: rotate only appears when both front and back cameras exist.
        if (mCamera.hasFrontCamera(mActivity.getApplicationContext())
                && mHasBackCamera) {
            getView().findViewById(R.id.rl_camera_rotate_button).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.rl_camera_rotate_button).setVisibility(View.GONE);
        }

        getView().findViewById(R.id.rl_camera_buttons_wrapper).setBackgroundResource(R.drawable.joyn_black_bg_camera);
        mTimer.setVisibility(View.INVISIBLE);
        mVideoSize.setVisibility(View.INVISIBLE);
        mSbVideoSizeLimit.setVisibility(View.INVISIBLE);

        // Recycling before dropping the reference frees the still frame's pixels right away.
        if (mBitmapPreview != null) mBitmapPreview.recycle();
        mBitmapPreview = null;
    }

    /**
     * Grabs the next preview frame through a one-shot callback and turns it into the review
     * bitmap; without an open camera it falls back to live preview.
     */
    private void showImagePreview() {
        if (mCamera.sCamera != null) {
            android.hardware.Camera.Parameters params = mCamera.sCamera.getParameters();
            final int format = params.getPreviewFormat();

            int orientation = 0;
            // The rotation offset depends on which camera is active, using the static state kept
            // by CameraVideo.
            if (CameraVideo.currentCameraState == Camera.CAMERA_STATE.CAMERA_BACK) {
                orientation = mCamera.setBackCameraOrientation(mOrientation);
            } else {
                orientation = mCamera.setFrontCameraOrientation(mOrientation);
            }

            final int rotacao = orientation;

            mCamera.sCamera.setOneShotPreviewCallback(new android.hardware.Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
                    // NV21 and YUY2 frames are raw YUV, so they are compressed to a JPEG at
                    // quality 100 over the full preview size and decoded back; frames in any other
                    // format than the four checked leave mBitmapPreview unchanged.
                    if (format == ImageFormat.NV21 || format == ImageFormat.YUY2) {
                        int w = params.getPreviewSize().width;
                        int h = params.getPreviewSize().height;

                        // Create a normal JPEG out of this.
                        YuvImage yuvImage = new YuvImage(data, format, w, h, null);
                        Rect rect = new Rect(0, 0, w, h);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        yuvImage.compressToJpeg(rect, 100, out);
                        mBitmapPreview = BitmapFactory.decodeByteArray(out.toByteArray(), 0,
                                out.size());

                    } else if (format == ImageFormat.JPEG || format == ImageFormat.RGB_565) {
                        mBitmapPreview = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }

                    // The total rotation is the device orientation plus the camera-specific offset
                    // worked out above.
                    mBitmapPreview = BitmapUtilities.rotateBitmap(mBitmapPreview, mOrientation + rotacao);
                    // Runs inside the preview callback, after the bitmap exists, so the still
                    // image replaces the live view only once the frame is ready.
                    setImagePreview();
                }
            });
        } else backToCamera();
    }

    /**
     * Replaces the live preview with an ImageView of the preview's current width and height,
     * centred; if no bitmap was captured it shows plain black.
     */
    private void setImagePreview() {
        int newWidth = mPreview.getWidth();
        int newHeight = mPreview.getHeight();

        ImageView ivPreview = new ImageView(mActivity);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        ivPreview.setLayoutParams(lp);
        ivPreview.setAdjustViewBounds(true);

        if (mBitmapPreview != null) {
            ivPreview.setImageBitmap(mBitmapPreview);
        } else {
            ivPreview.setBackgroundColor(mActivity.getResources().getColor(R.color.black));
        }

        mPreviewLayout.removeAllViews();
        mPreviewLayout.addView(ivPreview);
    }

    /**
     * Views are looked up here, so mTimer, mVideoSize and mSbVideoSizeLimit are set only once
     * recording has started at least once.
     */
    private void startTimer() {
        mTimer = (FontTextView) getView().findViewById(R.id.tv_record_timer);
        mVideoSize = (FontTextView) getView().findViewById(R.id.tv_record_size);
        mSbVideoSizeLimit = (SeekBar) getView().findViewById(R.id.sb_record_size);

        //Set timer visible
        mTimer.setVisibility(View.VISIBLE);
        // Shows 00:00 at once instead of waiting for the first tick.
        setTimer(0);

        //Start timer
        mStartTime = SystemClock.uptimeMillis();
        // Removing any pending tick first keeps a single runnable in the queue if recording starts
        // again; the first tick comes after 100 ms, the rest every 200 ms.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);

        //Set video size visible
        if (mVideoSizeLimit > 0) {
            mVideoSize.setVisibility(View.VISIBLE);
            mSbVideoSizeLimit.setVisibility(View.VISIBLE);
            // The touch listener consumes every event, so the bar shows progress but the user
            // cannot drag it.
            mSbVideoSizeLimit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Fills the size label right away rather than waiting for the first tick.
            updateVideoSize();
        }
    }

    /**
     * Stops further ticks and removes the timer, size label and bar from the layout.
     */
    private void stopTimer() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mStartTime = 0;
        mTimer.setVisibility(View.GONE);
        mVideoSize.setVisibility(View.GONE);
        mSbVideoSizeLimit.setVisibility(View.GONE);
    }

    /**
     * Formats elapsed time as mm:ss with zero padding; e.g. 125300 ms gives 125 s, so 2 minutes
     * and 5 seconds and "02:05". Minutes are not wrapped into hours, so past 99 they just gain
     * digits.
     */
    private void setTimer(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        String min, s;

        if (minutes > 9)
            min = "" + minutes;
        else
            min = "0" + minutes;

        if (seconds > 9)
            s = "" + seconds;
        else
            s = "0" + seconds;

        // A tick can still arrive after the view is gone, so the text is only set while a view
        // exists.
        View view = getView();
        if (view != null) {
            FontTextView timer = (FontTextView) getView().findViewById(R.id.tv_record_timer);
            timer.setText(min + ":" + s);
        }
    }

    /**
     * Progress is worked out in KB before any unit change; e.g. with bar max 100, a 2560 KB file
     * and a 5120 KB limit give progress 50 and the text "2.5MB/5.0MB".
     */
    private void updateVideoSize() {
        // Locale.US fixes the decimal separator to a dot so the formatted string parses back with
        // Double.parseDouble.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));

        double actualVideoSize = mCamera.getFileSize() / 1024;
        // Integer division on the long limit drops the remainder before the value becomes a
        // double.
        double maxVideoSizeRounded = mVideoSizeLimit / 1024;
        String unitsVideoSize = "KB";
        String unitsFinalSize = "KB";

        int progress = (int) (mSbVideoSizeLimit.getMax() * actualVideoSize / maxVideoSizeRounded);
        // Progress is clamped to the bar's range, so a file past the limit shows a full bar.
        if (progress > mSbVideoSizeLimit.getMax()) progress = mSbVideoSizeLimit.getMax();
        if (progress < 0) progress = 0;

        // Sizes above 1024 KB are shown in MB rounded to two places; 1024 KB or less stays in KB,
        // e.g. "1024.0KB".
        if (actualVideoSize > 1024) {
            actualVideoSize = actualVideoSize / 1024;
            actualVideoSize = Double.parseDouble(df.format(actualVideoSize));
            unitsVideoSize = "MB";
        }

        if (maxVideoSizeRounded > 1024) {
            maxVideoSizeRounded = maxVideoSizeRounded / 1024;
            maxVideoSizeRounded = Double.parseDouble(df.format(maxVideoSizeRounded));
            unitsFinalSize = "MB";
        }

        mSbVideoSizeLimit.setProgress(progress);
        mVideoSize.setText(actualVideoSize + unitsVideoSize
                + "/" + maxVideoSizeRounded + unitsFinalSize);
    }

    /**
     * Shown when no app can play the recorded video; its only button dismisses it.
     */
    private void showPlayVideoErrorDialog() {
        final DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Play video")
                .title(mActivity.getString(R.string.camera_title))
                .message(mActivity.getString(R.string.camera_play_video_failed))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogSharePhoto))
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Acts as a toggle: a visible quality dialog is dismissed, otherwise a list dialog opens with
     * a radio icon marking the current quality.
     */
    public void showVideoQualityDialog() {
        if (DialogManager.isDialogVisible("Video quality")) {
            DialogManager.dismissDialog("Video quality");
        } else {
            DialogParams.Builder videoQualityDialogRequest = new DialogParams.Builder(
                    DialogParams.CustomDialogType.DIALOG_LIST,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Video quality")
                    .title(getActivity().getString(R.string.camera_video_quality))
                    .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareVideo));

            TypedValue checkboxOn = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.radioButtonOn, checkboxOn, true);
            TypedValue checkboxOff = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.radioButtonOff, checkboxOff, true);

            int valueIconHighQuality = checkboxOff.resourceId;
            int valueIconMediumQuality = checkboxOff.resourceId;
            int valueIconLowQuality = checkboxOff.resourceId;

            // Exactly one item gets the on icon, the one matching mVideoQuality; the other two
            // keep the off icon.
            switch (mVideoQuality) {
                case HIGH:
                    valueIconHighQuality = checkboxOn.resourceId;
                    break;
                case MEDIUM:
                    valueIconMediumQuality = checkboxOn.resourceId;
                    break;
                case LOW:
                    valueIconLowQuality = checkboxOn.resourceId;
                    break;
            }

            videoQualityDialogRequest.addItem(
                    getActivity().getString(R.string.camera_video_quality_high),
                    valueIconHighQuality, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            // Only the field changes; the new quality applies when the next
                            // recording starts.
                            mVideoQuality = Camera.VIDEO_QUALITY.HIGH;
                            DialogManager.dismissDialog(dialog);
                        }
                    });
            videoQualityDialogRequest.addItem(
                    getActivity().getString(R.string.camera_video_quality_medium),
                    valueIconMediumQuality, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            mVideoQuality = Camera.VIDEO_QUALITY.MEDIUM;
                            DialogManager.dismissDialog(dialog);
                        }
                    });
            videoQualityDialogRequest.addItem(
                    getActivity().getString(R.string.camera_video_quality_low),
                    valueIconLowQuality, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            mVideoQuality = Camera.VIDEO_QUALITY.LOW;
                            DialogManager.dismissDialog(dialog);
                        }
                    });

            DialogManager.createDialog(videoQualityDialogRequest.build());
        }
    }

    /**
     * Leaving the screen mid-recording shows the still frame and then stops the recorder; this
     * path does not run a media scan as stopRecorder does.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mRecorder) {
            setPreviewView(false);
            stopRecording();
            mRecorder = false;
        }
    }

    /**
     * Does nothing unless a recording is running; otherwise it releases the recorder, stops the
     * timer and clears the flag.
     */
    public void stopRecording() {
        if (mRecorder) {
            mCamera.releaseMediaRecorder();
            stopTimer();
            mRecorder = false;
        }
    }

    /**
     * Stored in the inherited mCameraDeleteAction field; it deletes the recorded file when a path
     * exists, rescans that path so the media store drops it, then returns to live preview.
     */
    private IAction getCameraDeleteIcon() {
        TypedValue tvDelete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarCameraDeleteIcon, tvDelete, true);
        mCameraDeleteAction = new IAction() {
            @Override
            public int getDrawable() {
                return tvDelete.resourceId;
            }

            @Override
            public void performAction(View view) {
                if (!TextUtils.isEmpty(mCamera.getFilePath())) {
                    File f = new File(mCamera.getFilePath());
                    f.delete();
                    MediaScannerConnection.scanFile(mActivity,
                            new String[]{mCamera.getFilePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                }

                backToCamera();
            }
        };
        return mCameraDeleteAction;
    }

    /**
     * Stored in mCameraDoneAction; it hands the video Uri back to the calling activity under the
     * app's extra key with RESULT_OK and finishes it.
     */
    private IAction getCameraDoneIcon() {
        TypedValue tvDone = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarCameraDoneIcon, tvDone, true);
        mCameraDoneAction = new IAction() {
            @Override
            public int getDrawable() {
                return tvDone.resourceId;
            }

            @Override
            public void performAction(View view) {
                Intent i = new Intent();
                i.putExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO", mCamera.getFileUri());
                getActivity().setResult(Activity.RESULT_OK, i);

                getActivity().finish();
            }
        };
        return mCameraDoneAction;
    }

    private IAction getCameraPlayIcon() {
        TypedValue tvPlayVideo = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarCameraVideoPlay, tvPlayVideo, true);
        mCameraPlayAction = new IAction() {
            @Override
            public int getDrawable() {
                return tvPlayVideo.resourceId;
            }

            @Override
            public void performAction(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(mCamera.getFileUri(), "video/*");
                    // START_CAMERA_PREVIEW doubles as the request code, which is what
                    // onActivityResult relies on to restore the review view.
                    startActivityForResult(intent, START_CAMERA_PREVIEW);
                } catch (Exception e) {
                    showPlayVideoErrorDialog();
                }
            }
        };
        return mCameraPlayAction;
    }

    private int getFooterBarBackroundRes() {
        // Resolves the footer background from a theme attribute so it follows the active theme.
        return AbstractFragActivity.getAttributeId(R.attr.onenetActionBarBottomBg);
    }

    @Override
    public void onDestroy() {
        // Frees the still frame if the fragment is destroyed while review is showing.
        if (mBitmapPreview != null) {
            mBitmapPreview.recycle();
            mBitmapPreview = null;
        }
        super.onDestroy();
    }
}
