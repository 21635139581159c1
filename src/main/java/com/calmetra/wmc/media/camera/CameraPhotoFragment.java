/*
 * Runs a still-photo camera screen in two states: a live preview with pinch zoom and tap-to-focus,
 * and a review of the captured photo with filters, edit, done and delete actions.
 * onActivityCreated builds everything through setUiComponents. The shutter calls
 * CameraPhoto.takePicture, whose listener stores captureUri and switches to review through
 * setPreviewView. backToCamera returns to the live state from the back action, the delete action,
 * a camera switch and the error dialog. The scale listener, the touch listener and the autofocus
 * callback share mScaleFactor, mWasScaling and isFocusing. An edit result arriving in
 * onActivityResult is handed back to the host activity as a file Uri.
 */
package com.calmetra.wmc.media.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.tasks.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.ui.PhotoFilterAdapter;
import com.calmetra.wmc.sketch.ui.Sketch;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import pt.vodafone.ephoneonenet.R;

public class CameraPhotoFragment extends CameraFragment
{
    /**
     * Static, so it is shared by every instance. It is both the lower bound of mScaleFactor and
     * the offset subtracted from it to get the camera zoom index, so mScaleFactor 10 means zoom 0.
     */
    private static float mZoomSpeedFactor = 10;

    /**
     * Holds the toolbox show or hide animation most recently loaded by changeToolBoxVisibility.
     */
    private Animation animation;

    /**
     * Starts at the floor, so the first touch event sets zoom 0.
     */
    private float mScaleFactor = mZoomSpeedFactor;

    private RelativeLayout flashButton;

    private RelativeLayout rotateButton;

    /**
     * Sets the TAG field inherited from CameraFragment.
     */
    public CameraPhotoFragment()
    {
        TAG = "CameraRecorderFragment";
    }

    private RelativeLayout takePictureButton;

    private FrameLayout previewLayout;

    private CameraPreview mPreview;

    private CameraPhoto mCamera;

    private FragmentActivity mActivity;

    /**
     * Set only by the capture listener, and only when the result resolves to a non-empty file
     * path. updatePhotoPreview, the save tasks and the delete action all read it.
     */
    private Uri captureUri;

    private Animation mZoomAnimation;

    private ScaleGestureDetector mScaleDetector;

    /**
     * While true, a new tap does not start autofocus. It is cleared 1000 ms after the autofocus
     * callback fires.
     */
    private Boolean isFocusing = false;

    /**
     * Cleared on ACTION_DOWN and set by onScale, so lifting the fingers after a pinch does not
     * also trigger tap-to-focus.
     */
    private boolean mWasScaling = false;

    /**
     * Side length of the focus square in the camera's -1000..1000 focus coordinates. It is also
     * passed as the Camera.Area weight.
     */
    private int mAutofocusArea = 500;

    private LinearLayout mPhotoFiltersToolBox;

    /**
     * Shows the captured photo with the selected filter during review. It is GONE while the live
     * preview is shown.
     */
    private GPUImageView mImageViewPreviewCamera = null;

    private PhotoFilterAdapter mPhotoFilterAdapter;

    /**
     * Keeps the last orientation and filter position, and is passed to the save tasks so they can
     * reproduce the chosen effect.
     */
    private BitmapPhotoEffects mBitmapPhotoEffect = null;

    /**
     * Decoded, scaled copy of the capture. backToCamera and onDestroy recycle it.
     */
    private Bitmap mImagePreviewBitmap;

    /**
     * Accumulates pinch scale into mScaleFactor, clamped to [mZoomSpeedFactor, maxZoom +
     * mZoomSpeedFactor]. For example, with max zoom 30 the range is 10..40; a 1.5 pinch from 10
     * gives 15, which the touch listener turns into zoom 5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            mScaleFactor *= detector.getScaleFactor();
            mWasScaling = true;

            float max = mCamera.getMaxZoom() + mZoomSpeedFactor;

            // The clamp keeps the derived zoom index between 0 and getMaxZoom, whatever pinch
            // factors accumulate.
            mScaleFactor = Math.max(mZoomSpeedFactor, Math.min(mScaleFactor, max));
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.camera_photo_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        // UI wiring needs both the activity and getView(), which is already non-null here because
        // onCreateView returned the inflated layout.
        if (mActivity != null)
        {
            setUiComponents();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (mActivity != null)
        {
            switch (requestCode)
            {
                // An accepted edit result carries the edited file's path. It is wrapped as a file
                // Uri under the camera-picture extra, and the host activity finishes with
                // RESULT_OK. data is read without a null check, so an OK result must include it.
                case Values.REQUEST_CODE_EDIT_PICTURE:
                    if (resultCode == Activity.RESULT_OK)
                    {
                        String path = data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_PATH");
                        Intent intent = new Intent();
                        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE", Uri.fromFile(new File(path)));
                        mActivity.setResult(Activity.RESULT_OK, intent);
                        mActivity.finish();
                    }
                    break;

                // Any other request code, and an edit result other than RESULT_OK, leave the
                // screen unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * Builds the whole screen in order: look up views, configure the bars, create the camera with
     * its capture listener, insert the live preview, then wire the shutter, rotate and flash
     * buttons. The icon fields and bars assigned here without a local declaration are inherited
     * from CameraFragment. backToCamera calls this again when mCamera is null.
     */
    private void setUiComponents()
    {
        mCameraTakePictureIcon = (ImageView) getView().findViewById(R.id.iv_camera_take_picture);
        mCameraRotateIcon = (ImageView) getView().findViewById(R.id.iv_camera_rotate);
        mCameraFlashIcon = (ImageView) getView().findViewById(R.id.iv_camera_flash);
        mAutoFocusImageView = (ImageView) getView().findViewById(R.id.camera_autofocus);
        mScaleDetector = new ScaleGestureDetector(mActivity, new ScaleListener());
        takePictureButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_take_picture_button);
        flashButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_flash);
        rotateButton = (RelativeLayout) getView().findViewById(R.id.rl_camera_rotate_button);
        previewLayout = (FrameLayout) getView().findViewById(R.id.camera_preview);
        mImageViewPreviewCamera = (GPUImageView) getView().findViewById(R.id.camera_image_preview);
        mImageViewPreviewCamera.setVisibility(View.GONE);
        mPhotoFiltersToolBox = (LinearLayout) getView().findViewById(R.id.hlv_photo_filters);
        mBitmapPhotoEffect = new BitmapPhotoEffects();
        mPhotoFilterAdapter = new PhotoFilterAdapter(mActivity);
        // Bars
        mHeaderBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_top);
        mFooterBar = (ActionBar) getView().findViewById(R.id.ab_actionbar_bottom);

        setHeaderBar();
        setFooterBar();
        // Receives the captured image's Uri. If it cannot be resolved to a file path, captureUri
        // is not updated and an error dialog is shown instead of the review state.
        mCamera = new CameraPhoto(new CameraPhoto.Listener()
        {
            @Override
            public void onResult(Object result)
            {
                String filePath = Utils.getFilePath(WmcApplication.getContext(), (Uri) result);

                if (!TextUtils.isEmpty(filePath))
                {
                    captureUri = (Uri) result;

                    setPreviewView((Uri) result);
                }
                else
                {
                    createDialogErrorMessage();
                }
            }
        });

        // mHasBackCamera is inherited. It is combined with the front-camera check to decide
        // whether the rotate button is offered.
        mHasBackCamera = mCamera.hasBackCamera(mActivity.getApplicationContext());
        mPreview = new CameraPreview(mActivity, mCamera);

        // Index 0 puts the live preview beneath the other children of previewLayout, such as the
        // GPUImageView that shows the captured photo.
        previewLayout.addView(mPreview, 0);
        previewLayout.setOnTouchListener(touchAreaListener);

        flashButton.setEnabled(true);
        rotateButton.setEnabled(true);
        takePictureButton.setEnabled(true);
        // Capture disables flash, rotate and shutter and detaches the touch listener, so no zoom
        // or focus change can happen mid-capture. backToCamera restores all of them. The first
        // argument tells CameraPhoto whether the front camera is active, read from Camera's static
        // state.
        takePictureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flashButton.setEnabled(false);
                rotateButton.setEnabled(false);
                takePictureButton.setEnabled(false);
                previewLayout.setOnTouchListener(null);
                mCamera.takePicture(Camera.currentCameraState == Camera.CAMERA_STATE.CAMERA_FRONT, mOrientation);
            }
        });

        // Switching cameras is only offered when the device has both a front and a back camera.
        // Otherwise the button is removed from layout.
        if (mCamera.hasFrontCamera(mActivity.getApplicationContext()) && mHasBackCamera)
        {
            rotateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The shutter is disabled and shown pressed, and the switch is posted to run
                    // after this click finishes. The shutter is re-enabled 500 ms after the
                    // switch.
                    takePictureButton.setEnabled(false);
                    takePictureButton.setClickable(false);
                    takePictureButton.setPressed(true);
                    takePictureButton.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mCamera.switchCamera(mActivity.getApplicationContext());
                            takePictureButton.postDelayed(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    takePictureButton.setEnabled(true);
                                    takePictureButton.setClickable(true);
                                    takePictureButton.setPressed(false);
                                }

                            }, 500);
                        }
                    });

                    // These two calls run synchronously in the click, before the posted camera
                    // switch executes.
                    setFlashMode();
                    backToCamera();
                }
            });
        }
        else
        {
            rotateButton.setVisibility(View.GONE);
        }

        // Without flash hardware the flash button is hidden and never gets a click listener.
        if (!mCamera.hasCameraFlash(mActivity.getApplicationContext()))
        {
            flashButton.setVisibility(View.GONE);
        }
        else
        {
            flashButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setFlashMode();
                }
            });
        }
    }

    /**
     * Positions the focus icon by setting left and top margins in fresh RelativeLayout params,
     * which replace any rules the icon had. For an icon 100 wide in a 1080-wide layout: x = 60
     * stays 60, x = 1050 is pinned to 980, and x = 540 gives 490. For y with a 100-high icon: y =
     * 30 becomes 100, and y = 300 becomes 350.
     */
    private void changeFocusCursorPosition(MotionEvent event, View previewLayout)
    {
        int x;
        if (event.getX() <= mAutoFocusImageView.getWidth())
        {
            x = (int) event.getX();
        }
        else if (event.getX() >= previewLayout.getWidth() - (mAutoFocusImageView.getWidth() / 2))
        {
            x = previewLayout.getWidth() - mAutoFocusImageView.getWidth();
        }
        else
        {
            x = (int) event.getX() - (mAutoFocusImageView.getWidth() / 2);
        }

        int y;
        if (event.getY() <= mAutoFocusImageView.getHeight() - (mAutoFocusImageView.getHeight() / 2))
        {
            y = mAutoFocusImageView.getHeight();
        }
        else if (event.getY() >= previewLayout.getHeight() + (mAutoFocusImageView.getHeight() / 2))
        {
            y = previewLayout.getHeight() + (mAutoFocusImageView.getHeight() / 2);

        }
        else
        {
            y = (int) event.getY() + (mAutoFocusImageView.getHeight() / 2);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(x, y, 0, 0);
        mAutoFocusImageView.setLayoutParams(layoutParams);
    }

    /**
     * Maps a point in the preview view to the camera's focus coordinate space of -1000..1000 on
     * each axis, giving a square mAutofocusArea units wide centred on the point and clipped to
     * that range near the edges. For example, x = 540 in a 1080-wide view gives
     * 540 * 2000 / 1080 - 1000 = 0, so left = -250 and right = 250.
     * Multiplying before dividing keeps integer precision. lWidth and lHeight must be non-zero.
     */
    private Rect calculateFocusArea(int x, int y, int lWidth, int lHeight)
    {
        // Edge example with the default 500 area: x = 0 gives -1000 - 250, which is clamped to
        // -1000, and right = -750, so the square shrinks near the borders instead of shifting.
        int left = Math.max(-1000, (x * 2000) / lWidth - 1000 - mAutofocusArea / 2);
        int right = Math.min(1000, (x * 2000) / lWidth - 1000 + mAutofocusArea / 2);
        int top = Math.max(-1000, (y * 2000) / lHeight - 1000 - mAutofocusArea / 2);
        int bottom = Math.min(1000, (y * 2000) / lHeight - 1000 + mAutofocusArea / 2);
        Rect rect = new Rect(left, top, right, bottom);

        return rect;
    }

    /**
     * Cycles the flash mode auto to on, on to off, and off to auto, setting the icon to the new
     * mode. With no flash, or a null mode, the icon is hidden. Any other mode string leaves both
     * the mode and the icon unchanged.
     */
    private void setFlashMode()
    {
        if (!mCamera.hasCameraFlash(mActivity))
        {
            mCameraFlashIcon.setVisibility(View.GONE);
        }
        else
        {
            String flashMode = mCamera.getFlashMode();

            if (flashMode == null)
            {
                mCameraFlashIcon.setVisibility(View.GONE);
            }
            else
            {
                if (flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_AUTO))
                {
                    mCameraFlashIcon.setImageResource(R.drawable.camera_flash_on);
                    mCamera.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_ON);
                }
                else if (flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_ON))
                {
                    mCameraFlashIcon.setImageResource(R.drawable.camera_flash_off);
                    mCamera.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
                }
                else if (flashMode.equalsIgnoreCase(android.hardware.Camera.Parameters.FLASH_MODE_OFF))
                {
                    mCameraFlashIcon.setImageResource(R.drawable.camera_flash_auto);
                    mCamera.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_AUTO);
                }
            }
        }

    }

    /**
     * Switches to the review state. It hides the capture controls first, then loads the photo into
     * the image view, binds the filter list, and finally shows the bars that carry the review
     * actions. captureUri must already be set, which the capture listener does just before calling
     * this.
     */
    private void setPreviewView(Uri captureUri)
    {
        hideCameraButtons();
        updatePhotoPreview();
        createPhotoEffectsList();
        mHeaderBar.setVisibility(View.VISIBLE);
        mFooterBar.setVisibility(View.VISIBLE);
    }

    /**
     * The header shows the theme's back icon and, in order, the filters, edit and done actions.
     * The back action returns to the live camera.
     */
    private void setHeaderBar()
    {
        mHeaderBar.setDisplayShowHomeEnabled(false);
        mHeaderBar.setDisplayShowBackEnabled(true);
        mHeaderBar.setDisplayShowSubtitleEnabled(false);
        mHeaderBar.setDisplayShowTitleIconEnabled(false);

        TypedValue tvBack = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, tvBack, true);
        mHeaderBar.setBackIcon(tvBack.resourceId);
        mHeaderBar.setTitle(mActivity.getString(R.string.camera));
        mHeaderBar.setBackAction(getBackAction(tvBack.resourceId));
        mHeaderBar.addAction(getCameraFiltersAction());
        mHeaderBar.addAction(getCameraEditIcon());
        mHeaderBar.addAction(getCameraDoneIcon());
    }

    /**
     * INVISIBLE keeps the buttons' layout space, so the photo does not shift. The wrapper
     * background is cleared so the photo shows through, and backToCamera restores it.
     */
    private void hideCameraButtons()
    {
        getView().findViewById(R.id.rl_camera_take_picture_button).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_rotate_button).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_flash).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.rl_camera_buttons_wrapper).setBackgroundResource(android.R.color.transparent);
        // Make autofocus invisible
        mAutoFocusImageView.setVisibility(View.GONE);
    }

    /**
     * The footer carries only the delete action, on a background taken from a theme attribute.
     */
    private void setFooterBar()
    {
        mFooterBar.setDisplayShowHomeEnabled(false);
        mFooterBar.setDisplayShowBackEnabled(false);
        mFooterBar.setDisplayShowTitleEnabled(false);
        mFooterBar.setDisplayShowSubtitleEnabled(false);
        mFooterBar.setDisplayShowTitleIconEnabled(false);
        mFooterBar.addAction(getCameraDeleteIcon());
        mFooterBar.setBackgroundResource(getFooterBarBackroundRes());
    }

    /**
     * Returns to the live state. It restarts the preview on the existing camera, or rebuilds the
     * UI if no camera object exists. It then reattaches the touch listener, hides the bars and the
     * filter toolbox, swaps the photo view for the live preview, and re-enables the controls.
     * Rotate and flash visibility are recomputed from the hardware checks.
     */
    private void backToCamera()
    {
        if (mCamera != null)
        {
            if (mCamera.sCamera != null)
            {
                mCamera.sCamera.startPreview();
            }
        }
        else
        {
            setUiComponents();
        }
        mHeaderBar.setVisibility(View.INVISIBLE);
        mFooterBar.setVisibility(View.INVISIBLE);
        previewLayout.setOnTouchListener(touchAreaListener);
        mPhotoFiltersToolBox.setVisibility(View.INVISIBLE);
        mPreview.setVisibility(View.VISIBLE);
        mImageViewPreviewCamera.setVisibility(View.GONE);
        takePictureButton.setVisibility(View.VISIBLE);
        takePictureButton.setEnabled(true);
        flashButton.setEnabled(true);
        rotateButton.setEnabled(true);

        if (mCamera.hasFrontCamera(mActivity.getApplicationContext()) && mHasBackCamera)
        {
            rotateButton.setVisibility(View.VISIBLE);
        }
        else
        {
            rotateButton.setVisibility(View.GONE);
        }

        // There is no else branch here. A missing flash leaves the button as setUiComponents left
        // it, which is GONE.
        if (mCamera.hasCameraFlash(mActivity.getApplicationContext()))
        {
            flashButton.setVisibility(View.VISIBLE);
        }

        getView().findViewById(R.id.rl_camera_buttons_wrapper).setBackgroundResource(R.drawable.joyn_black_bg_camera);

        // Recycling frees the reviewed photo's pixels once the live preview is showing again.
        if (mImagePreviewBitmap != null)
        {
            mImagePreviewBitmap.recycle();
        }
    }

    /**
     * Shows a persistent, low-priority dialog with a single neutral cancel button. Choosing it
     * dismisses the dialog and returns to the live camera.
     */
    private void createDialogErrorMessage()
    {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Camera failed").title(mActivity.getString(R.string.camera_title))
                .message(mActivity.getString(R.string.camera_save_photo_failed))
                .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogSharePhoto)).persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction()
                        {

                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                backToCamera();
                            }
                        }).build();

        DialogManager.createDialog(params);
    }

    /**
     * Sizes the photo view like the live preview and brings it to the front. It then scales the
     * capture to fit a square of Sketch.getMaxPhotoSize while keeping its aspect ratio. With a max
     * of 1024, a 4000x3000 photo gets ratio min(0.256, 0.341) = 0.256, giving 1024x768. An 800x600
     * photo gets ratio 1.28, also giving 1024x768. The view update is posted so it runs on the UI
     * thread after layout.
     */
    private void updatePhotoPreview()
    {
        setPhotoPreviewDimens();

        previewLayout.bringChildToFront(mImageViewPreviewCamera);
        final String path = Utils.getFilePath(mActivity, captureUri);

        // Only the first size in the returned list is used, so the list must be non-empty.
        final ArrayList<Size2D> originalPhotoSize = BitmapUtilities.decodeImageSizeFromFile(path);
        final float originalPhotoWidth = originalPhotoSize.get(0).getWidth();
        final float originalPhotoHeight = originalPhotoSize.get(0).getHeight();

        float ratio = Math.min(Sketch.getMaxPhotoSize() / originalPhotoWidth,
                Sketch.getMaxPhotoSize() / originalPhotoHeight);
        final float newWidth = originalPhotoWidth * ratio;
        final float newHeight = originalPhotoHeight * ratio;

        mImagePreviewBitmap = BitmapUtilities.getScaledBitmapWithRotation(path, (int) newWidth, (int) newHeight, mOrientation);

        mImageViewPreviewCamera.post(new Runnable()
        {
            @Override
            public void run()
            {
                // If the large decode returned null, the photo is decoded again at the size of the
                // live preview view, which is known by the time this posted runnable runs.
                if (mImagePreviewBitmap != null)
                {
                    mImageViewPreviewCamera.setImage(mImagePreviewBitmap);
                }
                else
                {
                    // get the correct size
                    float imageViewWidth = mPreview.getWidth();
                    float imageViewHeight = mPreview.getHeight();
                    float newRatio = Math.min(imageViewWidth / originalPhotoWidth, imageViewHeight / originalPhotoHeight);
                    float smallWidth = originalPhotoWidth * newRatio;
                    float smallHeight = originalPhotoHeight * newRatio;

                    mImageViewPreviewCamera.setImage(BitmapUtilities.getScaledBitmapWithRotation(path, (int) smallWidth,
                            (int) smallHeight, mOrientation));
                }

                // set last orientation used
                mBitmapPhotoEffect.setLastOrientation(mOrientation);
                // apply original filter
                applyFilter(0);

                // Showing the photo view and hiding the preview, then requesting layout, completes
                // the swap that backToCamera undoes.
                mImageViewPreviewCamera.setVisibility(View.VISIBLE);
                mPreview.setVisibility(View.GONE);
                previewLayout.requestLayout();
                previewLayout.invalidate();
            }
        });

    }

    /**
     * Binds the shared filter adapter to the horizontal list inside the toolbox. Tapping item n
     * applies filter n to the photo view.
     */
    private void createPhotoEffectsList()
    {
        HorizontalListView hlv = (HorizontalListView) mPhotoFiltersToolBox.findViewById(R.id.hlv_list_objects);

        hlv.setAdapter(mPhotoFilterAdapter);
        hlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                applyFilter(position);
            }
        });
    }

    /**
     * Marks the chosen item in the adapter, applies its effect to the photo view, and records the
     * position in mBitmapPhotoEffect so the save tasks use the same filter. updatePhotoPreview
     * calls this with 0 to reset to the first filter.
     */
    private void applyFilter(int position)
    {
        if (mPhotoFilterAdapter == null)
        {
            mPhotoFilterAdapter = new PhotoFilterAdapter(mActivity);
        }

        mPhotoFilterAdapter.setAlphaPosition(position);
        mBitmapPhotoEffect.applyPhotoEffect(mImageViewPreviewCamera, mPhotoFilterAdapter.getItem(position));
        mBitmapPhotoEffect.setFilterPosition(position);

    }

    /**
     * Plays the exit or entry animation and then sets the final visibility. Both GONE and
     * INVISIBLE count as not visible, so after backToCamera the next tap shows the toolbox again.
     */
    private void changeToolBoxVisibility(View toolbox)
    {
        if (toolbox.getVisibility() == View.VISIBLE)
        {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.out_from_bottom);
            toolbox.startAnimation(animation);
            toolbox.setVisibility(View.GONE);
        }
        else
        {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.in_from_top);
            toolbox.startAnimation(animation);
            toolbox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Copies the live preview's width and height values and centres the photo view, so the photo
     * occupies the same area the preview did.
     */
    private void setPhotoPreviewDimens()
    {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mPreview.getLayoutParams().width, mPreview.getLayoutParams().height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        mImageViewPreviewCamera.setLayoutParams(lp);
    }

    private int getFooterBarBackroundRes()
    {
        return AbstractFragActivity.getAttributeId(R.attr.onenetActionBarBottomBg);
    }

    /**
     * Stored in the inherited mBackAction. Back during review returns to the live camera instead
     * of leaving the screen.
     */
    private IAction getBackAction(final int resourceId)
    {
        mBackAction = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                backToCamera();
            }

            @Override
            public int getDrawable()
            {
                return resourceId;
            }

        };

        return mBackAction;
    }

    /**
     * The theme attribute is resolved once. The action only toggles the filter toolbox.
     */
    private IAction getCameraFiltersAction()
    {
        final TypedValue tvFilters = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarCameraFiltersIcon, tvFilters, true);

        mCameraFiltersAction = new IAction()
        {
            @Override
            public int getDrawable()
            {
                return tvFilters.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                changeToolBoxVisibility(mPhotoFiltersToolBox);
            }
        };

        return mCameraFiltersAction;
    }

    /**
     * Runs the save task in EDIT mode with the capture Uri, the filtered view and the effect
     * state.
     */
    private IAction getCameraEditIcon()
    {
        final TypedValue tvEdit = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarCameraEditIcon, tvEdit, true);

        mCameraEditAction = new IAction()
        {
            @Override
            public int getDrawable()
            {
                return tvEdit.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                new CameraPhotoFragmentSaveTask(CameraPhotoFragment.this, captureUri, mImageViewPreviewCamera, mBitmapPhotoEffect,
                        CameraPhotoFragmentSaveTask.ACTIONS.EDIT).execute(new Void[0]);
            }
        };

        return mCameraEditAction;
    }

    /**
     * Same as the edit action, but runs the save task in DONE mode.
     */
    private IAction getCameraDoneIcon()
    {
        final TypedValue tvDone = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarCameraDoneIcon, tvDone, true);

        mCameraDoneAction = new IAction()
        {
            @Override
            public int getDrawable()
            {
                return tvDone.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                new CameraPhotoFragmentSaveTask(CameraPhotoFragment.this, captureUri, mImageViewPreviewCamera, mBitmapPhotoEffect,
                        CameraPhotoFragmentSaveTask.ACTIONS.DONE).execute(new Void[0]);
            }
        };

        return mCameraDoneAction;
    }

    /**
     * Deletes the captured item through the content resolver at captureUri, then returns to the
     * live camera.
     */
    private IAction getCameraDeleteIcon()
    {
        final TypedValue tvDelete = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.actionBarCameraDeleteIcon, tvDelete, true);

        mCameraDeleteAction = new IAction()
        {
            @Override
            public int getDrawable()
            {
                return tvDelete.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                mActivity.getContentResolver().delete(captureUri, null, null);

                backToCamera();
            }
        };

        return mCameraDeleteAction;
    }

    @Override
    public void onDestroy()
    {
        // The bitmap is nulled after recycling, so the field holds no reference once the fragment
        // is destroyed. This happens before super.onDestroy.
        if (mImagePreviewBitmap != null)
        {
            mImagePreviewBitmap.recycle();
            mImagePreviewBitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Handles touches on the preview area. If zoom is supported, every event goes to the scale
     * detector and the zoom is reapplied from mScaleFactor. On ACTION_DOWN the pinch flag is
     * reset. On ACTION_UP, if there was no pinch, no focus is in progress and the camera can
     * focus, it shows the animated focus icon, sets a focus area where supported, and starts
     * autofocus. Returning true keeps the rest of the gesture coming to this listener.
     */
    @SuppressLint("NewApi")
    private View.OnTouchListener touchAreaListener = new View.OnTouchListener()
                                              {

                                                  @Override
                                                  public boolean onTouch(View v, MotionEvent event)
                                                  {

                                                      if (mCamera.isZoomSupported())
                                                      {
                                                          mScaleDetector.onTouchEvent(event);

                                                          // The cast truncates, so an mScaleFactor of 17.8
                                                          // gives zoom index 7.
                                                          int zoomValue = (int) (mScaleFactor - mZoomSpeedFactor);
                                                          mCamera.setZoomSize(zoomValue);
                                                      }

                                                      int action = event.getAction();
                                                      switch (action & MotionEvent.ACTION_MASK)
                                                      {
                                                          case MotionEvent.ACTION_DOWN:
                                                              mWasScaling = false;
                                                              break;
                                                          case MotionEvent.ACTION_UP:
                                                              if (!mWasScaling && isFocusing == false)
                                                              {
                                                                  if (mCamera.hasCameraFocus(mActivity.getApplicationContext()))
                                                                  {
                                                                      mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus);
                                                                      changeFocusCursorPosition(event, previewLayout);
                                                                      mAutoFocusImageView.setVisibility(View.VISIBLE);
                                                                      mZoomAnimation = AnimationUtils.loadAnimation(
                                                                              mActivity.getApplicationContext(), R.anim.zoom_in);
                                                                      mAutoFocusImageView.startAnimation(mZoomAnimation);

                                                                      // Focus areas exist only from API 14, and only when
                                                                      // the camera reports at least one.
                                                                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                                                      {
                                                                          if (mCamera.getMaxNumFocusAreas() > 0)
                                                                          {
                                                                              Rect rect = calculateFocusArea((int) event.getX(),
                                                                                      (int) event.getY(), previewLayout.getWidth(),
                                                                                      previewLayout.getHeight());
                                                                              // The area's weight is mAutofocusArea, 500, inside
                                                                              // the 1..1000 range that Camera.Area weights use.
                                                                              android.hardware.Camera.Area area = new android.hardware.Camera.Area(rect, mAutofocusArea);
                                                                              mCamera.setFocusAreas(area);
                                                                          }
                                                                      }

                                                                      mCamera.autoFocus(autoFocusCallback);
                                                                      // Set after autoFocus is requested. It blocks
                                                                      // further taps until the callback's delayed reset.
                                                                      isFocusing = true;
                                                                  }

                                                              }
                                                              break;
                                                      }
                                                      return true;
                                                  }

                                              };

    /**
     * Called when autofocus finishes. It plays the zoom-out animation, shows the success or
     * failure icon, and 1000 ms later hides the icon and clears isFocusing, so the next tap can
     * start a new focus.
     */
    private android.hardware.Camera.AutoFocusCallback autoFocusCallback = new android.hardware.Camera.AutoFocusCallback()
                                                {
                                                    @Override
                                                    public void onAutoFocus(boolean success, android.hardware.Camera camera)
                                                    {
                                                        mZoomAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.zoom_out);
                                                        mAutoFocusImageView.startAnimation(mZoomAnimation);

                                                        if (success == true)
                                                        {
                                                            mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus_success);
                                                        }
                                                        else
                                                        {
                                                            mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus_insuccess);
                                                        }

                                                        mAutoFocusImageView.postDelayed(new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                mAutoFocusImageView.setVisibility(View.GONE);
                                                                isFocusing = false;
                                                            }
                                                        }, 1000);

                                                    }
                                                };

}
