package com.calmetra.wmc.media.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The android.hardware.Camera API used throughout is deprecated, hence the class-wide suppression.
 */
@SuppressWarnings("deprecation")
public class Camera
{

    /**
     * Types of aspect ratio available for new captured pictures.
     */
    public enum ASPECT_RATIO {
        TRADITIONAL,
        WIDE
    };

    /**
     * Types of states available for camera.
     */
    public enum CAMERA_STATE {
        CAMERA_CLOSED,
        CAMERA_FRONT,
        CAMERA_BACK
    };

    protected String TAG = "Camera";

    /**
     * Value for captured picture with traditional aspect ratio.
     */
    public static final float ASPECT_RATIO_TRADITIONAL = 4.0f / 3.0f;

    /**
     * Value for captured picture with traditional width.
     */
    public static final float ASPECT_RATIO_WIDTH = 480.0f;

    /**
     * Value for captured picture with traditional height.
     */
    public static final float ASPECT_RATIO_HEIGHT = 640.0f;

    /**
     * Value for captured picture with wide aspect ratio.
     */
    public static final float ASPECT_RATIO_WIDE = 16.0f / 9.0f;

    /**
     * Value for captured picture with wide width.
     */
    public static final float ASPECT_RATIO_WIDTH_WIDE = 720.0f;

    /**
     * Value for captured picture with wide height.
     */
    public static final float ASPECT_RATIO_HEIGHT_WIDE = 1280.0f;

    /**
     * Value for image type.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Value for video type.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Video quality levels.
     */
    public enum VIDEO_QUALITY {
        HIGH,
        MEDIUM,
        LOW
    };

    /**
     * Value for Main(back) camera.
     */
    public static final int CAMERA_BACK_ID = 100;

    /**
     * Value for Secondary(front) camera.
     */
    public static final int CAMERA_FRONT_ID = 101;

    /**
     * Camera instance.
     */
    protected android.hardware.Camera sCamera;

    /**
     * SurfaceHolder for camera preview.
     */
    protected SurfaceHolder mHolder;

    /**
     * Camera current state.
     */
    public static CAMERA_STATE currentCameraState = CAMERA_STATE.CAMERA_CLOSED;

    /**
     * Output file for camera.
     */
    protected File mOutputFile;

    /**
     * Flag to store if current camera state is front.
     */
    protected boolean isFrontCamera;

    /**
     * Flag if enable/disable shutter sound.
     */
    private Boolean isShutterEnabled = true;

    /**
     * Displays the preview of back camera
     * @param holder The holder
     */
    public void displayCameraBackPreview(SurfaceHolder holder)
    {
        // openBackCamera first releases any camera this instance holds and returns null if opening
        // fails, so nothing below runs without a camera.
        if (openBackCamera() != null)
        {
            try
            {
                // Stored so switchCamera can attach the other camera to the same surface.
                mHolder = holder;
                sCamera.setDisplayOrientation(90);
                // The surface must be attached before startPreview. If this throws IOException,
                // the camera stays open without a running preview.
                sCamera.setPreviewDisplay(holder);
                sCamera.startPreview();
                // Switches to AUTO focus mode when the device supports it, after the preview has
                // started.
                setAutoFocus();
            }
            catch (IOException e)
            {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * Displays the preview of front camera
     * @param holder The holder
     */
    public void displayCameraFrontPreview(SurfaceHolder holder)
    {
        if (openFrontCamera() != null)
        {
            try
            {
                mHolder = holder;
                // Same order as the back camera: orientation, surface, start, then focus mode.
                sCamera.setDisplayOrientation(90);
                sCamera.setPreviewDisplay(holder);
                sCamera.startPreview();
                setAutoFocus();
            }
            catch (IOException e)
            {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     * Display camera preview for the current camera id
     * @param cameraId The camera id
     * @param holder The holder
     */
    public void displayCameraPreview(int cameraId, SurfaceHolder holder)
    {
        switch (cameraId)
        {
            case CAMERA_BACK_ID:
                displayCameraBackPreview(holder);
                break;

            case CAMERA_FRONT_ID:
                displayCameraFrontPreview(holder);
                break;

            // Unknown ids are only logged; the open camera and its state stay unchanged.
            default:
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Camera Id not found");
                break;
        }
    }

    /**
     *
     * Set the auto focus if it is supported
     */
    public void setAutoFocus()
    {
        // Needs an open camera, since sCamera is used without a null check.
        if (hasCameraFocus(WmcApplication.getContext()))
        {
            List<String> supportedFocusModes = sCamera.getParameters().getSupportedFocusModes();
            // Each getParameters call returns a separate copy, so a change only takes effect
            // through setParameters. The write is skipped when AUTO is unsupported or already
            // active.
            if (supportedFocusModes != null &&
                    !supportedFocusModes.isEmpty() &&
                    supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) &&
                    !sCamera.getParameters().getFocusMode().equalsIgnoreCase(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO))
            {
                // Setting the camera auto focus
                android.hardware.Camera.Parameters parameters = sCamera.getParameters();
                parameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
                sCamera.setParameters(parameters);
            }
        }
    }

    /**
     *
     * Starts the auto focus if it is supported
     */
    public void autoFocus(AutoFocusCallback afCallBack)
    {
        if (hasCameraFocus(WmcApplication.getContext()))
        {
            try
            {
                // Forces AUTO mode before the focus run starts.
                setAutoFocus();

                sCamera.autoFocus(afCallBack);
            }
            catch (Exception e)
            {
                // Any failure from the focus request is only logged.
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }
    }

    /**
     *
     * Cancel any previous focus requests
     */
    public void cancelAutoFocus()
    {
        if (hasCameraFocus(WmcApplication.getContext()))
        {
            sCamera.cancelAutoFocus();
        }
    }

    /**
     *
     * Returns the maximum focus areas supported.
     */
    public int getMaxNumFocusAreas()
    {
        // Focus areas exist only from API 14. Returning 0 makes setFocusAreas do nothing.
        if (hasCameraFocus(WmcApplication.getContext()) && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            return sCamera.getParameters().getMaxNumFocusAreas();
        }
        else
        {
            return 0;
        }
    }

    /**
     *
     * Sets the focus rectangle and makes sure it is supported.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFocusAreas(Area focusArea)
    {
        if (getMaxNumFocusAreas() != 0)
        {
            try
            {
                // Exactly one area is passed, replacing any earlier areas.
                ArrayList<Area> listArea = new ArrayList<Area>();
                listArea.add(focusArea);
                Parameters parameters = sCamera.getParameters();
                parameters.setFocusAreas(listArea);
                sCamera.setParameters(parameters);
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    /**
     *
     * Enable/disable shutter sound
     */
    public void setShutterEnable(Boolean isMute)
    {
        isShutterEnabled = isMute;
    }

    /**
     *
     * Verify if shutter sound is enabled
     */
    public Boolean isShutterEnable()
    {
        return isShutterEnabled;
    }

    /**
     *
     * Configure the stream audio mute
     */
    public void setStreamAudioMute(Boolean value)
    {
        AudioManager amanager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        amanager.setStreamMute(AudioManager.STREAM_SYSTEM, value);
    }

    /**
     *
     * Gets the current flash mode configuration.
     */
    public String getFlashMode()
    {
        return sCamera.getParameters().getFlashMode();
    }

    /**
     *
     * Set the type of flash mode for camera
     * @param flashMode OFF, ON or AUTO
     */
    public void setFlashMode(String flashMode)
    {
        if (hasCameraFlash(WmcApplication.getContext()))
        {
            List<String> supportedFlashModes = sCamera.getParameters().getSupportedFlashModes();
            // A null list means the camera reports no flash modes. Unsupported modes are ignored
            // without notice.
            if (supportedFlashModes != null && !supportedFlashModes.isEmpty() && supportedFlashModes.contains(flashMode))
            {
                // Setting the camera flash mode
                Parameters parameters = sCamera.getParameters();
                parameters.setFlashMode(flashMode);
                sCamera.setParameters(parameters);
            }
        }
    }

    /**
     *
     * Verify if device supports the zoom mode
     */
    public Boolean isZoomSupported()
    {
        // Any exception, such as having no open camera, is reported as no zoom support.
        try
        {
            if (sCamera.getParameters().isZoomSupported())
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
            return false;
        }

        return false;
    }

    /**
     *
     * Returns the max zoom size.
     */
    public int getMaxZoom()
    {
        // Returns 0 when zoom is unsupported, so zoom values run from 0 to this maximum.
        return ( (isZoomSupported()) ? sCamera.getParameters().getMaxZoom() : 0);
    }

    /**
     *
     * Set the zoom camera with defined size id the new size is < then the max supported zoom size.
     */
    public void setZoomSize(int zoomSize)
    {
        if (isZoomSupported())
        {
            // The upper bound is inclusive: with a maximum of 30, 30 is applied and 31 is ignored.
            if (zoomSize <= getMaxZoom())
            {
                Parameters parameters = sCamera.getParameters();
                parameters.setZoom(zoomSize);
                sCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Handle the device orientation event, changing the camera preview orientation
     */
    public boolean handleDeviceOrientation(int orientation)
    {
        // Without an open camera nothing happens and false is returned.
        if (sCamera != null)
        {
            // The preview is stopped around setDisplayOrientation because before API 14 that call
            // is not allowed while a preview runs. True is returned only when all three calls
            // succeed.
            try
            {
                // Stopping the preview
                sCamera.stopPreview();

                // Setting the new preview orientation
                sCamera.setDisplayOrientation(orientation);

                // Starting again the camera preview
                sCamera.startPreview();

                return true;
            }
            catch (Exception e)
            {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Check if this device has a camera
     */
    public boolean hasCameraHardware(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Check if this device has the back camera enabled
     */
    public boolean hasBackCamera(Context context)
    {
        // Uses the same FEATURE_CAMERA check as hasCameraHardware; that feature denotes a
        // back-facing camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Check if this device has the front camera enabled
     */
    public boolean hasFrontCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Check if this device has the focus camera enabled
     */
    public boolean hasCameraFocus(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Check if this device has the camera flash enabled
     */
    public boolean hasCameraFlash(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Check if any camera is available
     */
    public boolean isCameraAvailable(Context context)
    {
        // True only when the hardware exists and this instance holds no camera. A camera held by
        // another instance is not seen here.
        return hasCameraHardware(context) && sCamera == null;
    }

    /**
     * Returns the best screen dimmens available
     *
     * @param cameraId
     *            The camera to open
     */
    public Size getBestScreenDimension(Context context, int cameraId, ASPECT_RATIO aspectRatio)
    {
        // Opening releases any camera this instance holds, and the new one stays open after this
        // method returns.
        switch (cameraId)
        {
            case Camera.CAMERA_BACK_ID:
                openBackCamera();
                break;
            case Camera.CAMERA_FRONT_ID:
                openFrontCamera();
                break;
            // An unknown id keeps the current camera, so a size is still computed if one was
            // already open.
            default:
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Invalid camera id");
                break;
        }

        // Null when no camera could be opened.
        return ( (sCamera != null) ? getBestScreenDimension(context, aspectRatio) : null);
    }

    /**
     * Returns the best screen dimmens available
     */
    public Size getBestScreenDimension(Context context, ASPECT_RATIO aspectRatio)
    {
        // Size is an inner class of android.hardware.Camera, so an open camera is needed just to
        // create one.
        WindowManager wm = ( (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();

        // Getting the size of current device
        Size supportSize = sCamera.new Size(display.getWidth(), display.getHeight());

        supportSize.width = display.getWidth();
        // Height is derived from the display width, not its height. Width 720 gives 1280 for WIDE
        // and 960 for TRADITIONAL, and the cast drops any fraction.
        switch (aspectRatio)
        {
            case WIDE:
                supportSize.height = (int) (supportSize.width * ASPECT_RATIO_WIDE);
                break;

            case TRADITIONAL:
            default:
                supportSize.height = (int) (supportSize.width * ASPECT_RATIO_TRADITIONAL);
                break;
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG,
            TAG,
            "Device Dimens | width=" + display.getWidth() + " | height=" + display.getHeight() + "Picture Preview Size | width=" + supportSize.width + " | height=" + supportSize.height);

        return supportSize;
    }

    /**
     * Returns the supported preview size closest to the given dimensions that matches the aspect ratio
     */
    public Size getBestPreviewSize(Parameters parameters, int width, int height, ASPECT_RATIO aspectRatio)
    {
        Size result = null;
        // Locale.US forces a '.' decimal separator, so parseDouble can read the formatted text
        // whatever the default locale is.
        DecimalFormat df = new DecimalFormat("#.0", new DecimalFormatSymbols(Locale.US));

        List<Size> sizes = parameters.getSupportedPreviewSizes();
        for (Size s : sizes)
        {
            if ( (s.width <= width) && (s.height <= height))
            {
                // The first candidate is taken without a ratio check. Later ones replace it only
                // when they are closer and match the ratio.
                if (result == null)
                {
                    result = s;
                }
                else
                {
                    // Delta is the summed shortfall. For a 1280x720 target, 640x480 gives 880 and
                    // 960x720 gives 320.
                    int resultDelta = width - result.width + height - result.height;
                    int newDelta = width - s.width + height - s.height;

                    if (newDelta < resultDelta)
                    {
                        double newRatio = (double) s.width / (double) s.height;
                        // Both ratios are rounded to one decimal before the exact compare: 640x480
                        // and 4/3 both give 1.3, and 1280x720 and 16/9 both give 1.8.
                        newRatio = Double.parseDouble(df.format(newRatio));

                        double desireRatio = ((aspectRatio == ASPECT_RATIO.TRADITIONAL ? ASPECT_RATIO_TRADITIONAL : ASPECT_RATIO_WIDE));
                        desireRatio = Double.parseDouble(df.format(desireRatio));

                        if (newRatio == desireRatio) {
                            result = s;
                        }
                    }
                }
            }
        }

        // Null when no supported size passes the filter.
        return result;
    }

    /**
     * Returns the list with supported color effects
     */
    public List<String> getSupportedColorEffectsList()
    {
        return sCamera.getParameters().getSupportedColorEffects();
    }

    /**
     * Returns the String array with supported color effects
     */
    public String[] getSupportedColorEffects()
    {
        // Returns null, not an empty array, when the camera reports no effects.
        String[] supportedColorEffects = null;

        List<String> supportedColorEffectsList = sCamera.getParameters().getSupportedColorEffects();
        if (supportedColorEffectsList != null && supportedColorEffectsList.size() > 0)
        {
            supportedColorEffects = new String[supportedColorEffectsList.size()];
            supportedColorEffectsList.toArray(supportedColorEffects);
        }
        return supportedColorEffects;
    }

    /**
     * Returns the current color effect
     */
    public String getCurrentColorEffect()
    {
        return sCamera.getParameters().getColorEffect();
    }

    /**
     * Returns the index of the current color effect in the supported color effects
     */
    public int getCurrentColorEffectIndex()
    {
        // Returns -1 when the current effect is not in the supported list.
        int index = sCamera.getParameters().getSupportedColorEffects().indexOf(sCamera.getParameters().getColorEffect());

        return index;
    }

    /**
     * Create a file Uri for saving an image or video
     */
    public Uri getOutputMediaFileUri(int type)
    {
        File mediaFile = getOutputMediaFile(type);
        return (mediaFile != null) ? Uri.fromFile(mediaFile) : null;
    }

    /**
     * Create a File for saving an image or video
     */
    public File getOutputMediaFile(int type)
    {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String SDCardState = Environment.getExternalStorageState();
        // Any state other than mounted is treated as unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(SDCardState))
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "SDCard not mounted");
            return null;
        }

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "joyn");
        // This location works best if you want the created images to be shared between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists())
        {
            if (!mediaStorageDir.mkdirs())
            {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Failed to create directory.");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMdd_HHmmss").format(new Date());
        // The name has one-second resolution, so two captures in the same second map to the same
        // path. Only a path is built; no file is created here.
        File mediaFile;
        switch (type)
        {
            case MEDIA_TYPE_IMAGE:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "img_" + timeStamp + ".jpg");
                break;
            case MEDIA_TYPE_VIDEO:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "vid_" + timeStamp + ".mp4");
                break;
            // Unknown types yield null, as do the two failure paths above.
            default:
                mediaFile = null;
                break;
        }

        return mediaFile;
    }

    /**
     * Try to open the camera in order to take a Picture
     */
    public android.hardware.Camera openBackCamera()
    {
        try
        {
            // Only one handle per camera can be open. If the open below throws, sCamera stays null
            // and the state is not set to CAMERA_BACK.
            releaseCamera();
            if (hasBackCamera(WmcApplication.getContext()))
            {
                // Camera.open() without an id opens the first back-facing camera.
                sCamera = android.hardware.Camera.open();
            }
            else
            {
                sCamera = android.hardware.Camera.open(CameraInfo.CAMERA_FACING_BACK);
            }
            // currentCameraState is static, so this state is shared by all instances.
            currentCameraState = CAMERA_STATE.CAMERA_BACK;
        }
        catch (Exception e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }

        return sCamera;
    }

    /**
     * Try to open the camera in order to take a Picture
     */
    @SuppressLint("NewApi")
    public android.hardware.Camera openFrontCamera()
    {
        try
        {
            releaseCamera();
            // On devices without FEATURE_CAMERA the back-facing index is opened here, yet the
            // state is still set to CAMERA_FRONT.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
            {
                // Gingerbread introduced a new type of cameras (facing front or back)
                sCamera = android.hardware.Camera.open((hasBackCamera(WmcApplication.getContext()) ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK));
            }
            else
            {
                // Older versions: look up the camera open method through reflection
                sCamera = openFrontCameraPreGingerbread();
            }
            currentCameraState = CAMERA_STATE.CAMERA_FRONT;
        }
        catch (Exception e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }

        return sCamera;
    }

    /**
     * Try to open the camera in order to take a Picture
     */
    public android.hardware.Camera openFrontCameraPreGingerbread()
    {
        android.hardware.Camera camera = null;
        final String cameraClassPath = "android.hardware.Camera";
        int cameraFacingFront = 1;
        try
        {
            final Class<?> cameraClass = Class.forName(cameraClassPath);
            // Looked up at run time, so this class still loads on versions without open(int).
            final Method cameraOpenMethod = cameraClass.getMethod("open", new Class[]
                { int.class });

            if (cameraOpenMethod != null)
            {
                // open is static, so the receiver is null; index 1 is used for the front camera.
                camera = (android.hardware.Camera) cameraOpenMethod.invoke(null, cameraFacingFront);
            }
        }
        catch (ClassNotFoundException e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
        }

        // Null on any reflection failure.
        return camera;
    }

    /**
     * Releases the current camera used
     */
    public void releaseCamera()
    {
        // Repeated calls do nothing once the camera is released.
        if (sCamera != null)
        {
            sCamera.release();
            sCamera = null;
            currentCameraState = CAMERA_STATE.CAMERA_CLOSED;
        }
    }

    /**
     * Try to set the color effect for the camera preview
     */
    @SuppressWarnings("unchecked")
    public void setColorEffect(int position)
    {
        Parameters params = sCamera.getParameters();
        // position must be a valid index into the supported effects list, such as the one returned
        // by getCurrentColorEffectIndex.
        params.setColorEffect(params.getSupportedColorEffects().get(position));
        sCamera.setParameters(params);
    }

    /**
     * Sets which camera is going to be used
     */
    public boolean switchCamera(Context context)
    {
        if (hasFrontCamera(context))
        {
            // Read before releaseCamera, which resets the state to CAMERA_CLOSED. A closed or back
            // camera switches to the front one.
            boolean isFront = currentCameraState == CAMERA_STATE.CAMERA_FRONT ? true : false;

            // Release current camera before get selected camera
            releaseCamera();

            if (isFront)
            {
                // Reuses the surface stored by the last display call.
                displayCameraBackPreview(mHolder);
            }
            else
            {
                displayCameraFrontPreview(mHolder);
            }
        }

        // Always false, whether or not a switch happened.
        return false;
    }

    /**
     * Gets the file name
     *
     * @return The file name
     */
    public String getFileName()
    {
        return (mOutputFile != null) ? mOutputFile.getName() : null;
    }

    /**
     * Gets the file size
     *
     * @return The file size
     */
    public long getFileSize()
    {
        // 0 both without a file and, by File.length, when the file does not exist.
        return (mOutputFile != null) ? mOutputFile.length() : 0;
    }

    /**
     * Gets the file path
     *
     * @return The file path
     */
    public String getFilePath()
    {
        return (mOutputFile != null) ? mOutputFile.getAbsolutePath() : null;
    }

    /**
     * Gets the imageUri
     *
     * @return The file Uri
     */
    public Uri getFileUri()
    {
        return (mOutputFile != null) ? Uri.fromFile(mOutputFile) : null;
    }

    /**
     * Sets the back camera orientation
     *
     * @param orientation Device orientation angle
     */
    protected int setBackCameraOrientation(int orientation)
    {
        int rotation = 0;

        // Accepts the values of CameraFragment.roundOrientation. -270 and any other value give 0.
        switch (orientation)
        {
            case -360:
            case 0:
                rotation = 90;
                break;
            case -180:
                rotation = 270;
                break;
            case -90:
                rotation = 180;
                break;

            default:
                break;
        }

        return rotation;
    }

    /**
     * Sets the front camera orientation
     *
     * @param orientation Device orientation angle
     */
    protected int setFrontCameraOrientation(int orientation)
    {
        int rotation = 0;

        // Same inputs as the back mapping, with the results for 0/-360 and -180 swapped between
        // 270 and 90.
        switch (orientation)
        {
            case -360:
            case 0:
                rotation = 270;
                break;
            case -180:
                rotation = 90;
                break;
            case -90:
                rotation = 180;
                break;

            default:
                break;
        }

        return rotation;
    }

}
