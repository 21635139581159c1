/*
 * Bridges the android.hardware.Camera preview to native code through a single shared instance.
 * Native callers first call jniGetCameraInfo, which lists the usable format/rate/size tuples and
 * records camera ids and rotations. They then call jniStartPreview and jniStopPreview. The preview
 * only runs once startPreview has configured the camera (mPreviewReady) and the surface has
 * reported a size (mHolderReady), and whichever of the two comes second starts it. Each frame is
 * copied into the caller's buffer before jniOnPreviewFrameCallback is invoked. A 2-second timer
 * restarts the preview while no frame has arrived, and mLock guards all of this shared state.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_INFO;

@SuppressWarnings("deprecation")
public class VideoCaptureAPI implements Camera.PreviewCallback, Camera.ErrorCallback {

	/**
	 * Codes 0-3 are quarter turns and RotationHorizontalFlip is a separate bit ORed onto them, so
	 * 270 degrees with a flip gives 3|4 = 7.
	 */
	public static class Rotation {
		public static final int Rotation0 = 0;
		public static final int Rotation90 = 1;
		public static final int Rotation180 = 2;
		public static final int Rotation270 = 3;
		public static final int RotationHorizontalFlip = 4;
		/**
		 * Any angle other than exactly 0, 90, 180 or 270 maps to Rotation0.
		 */
		public static int rotationFromAngle(int angle) {
			switch (angle) {
				case 0: return Rotation.Rotation0;
				case 90: return Rotation.Rotation90;
				case 180: return Rotation.Rotation180;
				case 270: return Rotation.Rotation270;
				default: return Rotation.Rotation0;
			}
		}
	}

	public interface ErrorHandler {
		public enum ErrorCode {
			CameraSettingsWrong,
			CameraStartTimeout,
			CameraUnknownError
		}
		public void onError(ErrorCode errorCode);
	}

	public enum CameraFacing {
		BackCamera,
		FrontCamera,
		InvalidCamera,
	};

	/**
	 * Must be reentrant: setCamera holds it while stopPreview and startPreview lock it again.
	 */
	private ReentrantLock mLock = new ReentrantLock();

	private static final VideoCaptureAPI sInstance = new VideoCaptureAPI();
	private ErrorHandler mErrorHandler = null;

	private Camera mPreviewCamera = null;
	private SurfaceHolder mHolder = null;
	private boolean mPreviewStarted = false;
	private boolean mPreviewReady = false;
	private boolean mHolderReady = false;
	private CameraFacing mCameraFacing = CameraFacing.InvalidCamera;
	/**
	 * Either 0 or RotationHorizontalFlip, taken from the selected camera's horizontalFlip and ORed
	 * into the image rotation of each frame.
	 */
	private int mHorizontalFlipMask = 0;

	/**
	 * Start watchdog, cancelled by the first frame or by stopPreview; the timer is created once
	 * and reused.
	 */
	TimerTask mRestartTask = null;
	Timer mRestartTimer = null;

	/**
	 * Last startPreview arguments, kept so that setCamera and restartPreview can reopen the camera
	 * with the same settings.
	 */
	private int mImageFormat;
	private int mWidth;
	private int mHeight;
	private int mFPS;
	private ByteBuffer mByteBuffer = null;

	/**
	 * Open indexes, -1 until jniGetCameraInfo finds a camera facing that way; if several face the
	 * same way, the last one listed wins.
	 */
	private int mFrontCameraId = -1;
	private int mBackCameraId = -1;

	// This will be updated after a jniGetCameraInfo call
	private int mBackCameraRotation = Rotation.Rotation0;
	private int mFrontCameraRotation = Rotation.Rotation0;

	public static CameraFacing getCurrentCamera() {
		return sInstance.mCameraFacing;
	}

	public static boolean hasCamera(CameraFacing cam) {
		switch (cam) {
			case FrontCamera: {
				return (sInstance.mFrontCameraId != -1);
			}
			case BackCamera: {
				return (sInstance.mBackCameraId != -1);
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Switches the facing and recomputes the flip mask under the lock. If a preview is configured,
	 * it closes the camera, reopens it with the stored settings, then attaches the stored holder
	 * and starts the preview. If reopening fails, it returns with no camera open.
	 */
	public static void setCamera(CameraFacing cam) {
		sInstance.mLock.lock();
		try {
			sInstance.mCameraFacing = cam;
			// getCurrentCameraId reads the facing set just above, so these two assignments must
			// stay in this order.
			sInstance.mHorizontalFlipMask = (CameraUtil.instance().getInfo().specificInfo
					.get(getCurrentCameraId()).horizontalFlip ? Rotation.RotationHorizontalFlip : 0);
			if (null != sInstance.mPreviewCamera && sInstance.mPreviewReady) {
				sInstance.stopPreview();
				if (!sInstance.startPreview(sInstance.mImageFormat, sInstance.mWidth, sInstance.mHeight, sInstance.mFPS, sInstance.mByteBuffer)) {
					return;
				}
				try {
					sInstance.mPreviewCamera.setPreviewDisplay(sInstance.mHolder);
					sInstance.mPreviewCamera.startPreview();
					sInstance.mPreviewStarted = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		finally {
			sInstance.mLock.unlock();
		}
	}

	public static void setErrorHandler(ErrorHandler errorHandler) {
		sInstance.mErrorHandler = errorHandler;
	}

	/**
	 * A null holder marks the surface as not ready and stops a running preview, but keeps the
	 * camera open and configured so a later surface can resume it. A non-null holder gets
	 * callbacks that track its surface lifecycle.
	 */
	public static void setSurfaceHolder(SurfaceHolder holder) {
		sInstance.mLock.lock();
		try {
			sInstance.mHolder = holder;
			if (sInstance.mHolder == null) {
				sInstance.mHolderReady = false;
				if (sInstance.mPreviewStarted) {
					try {
						sInstance.mPreviewStarted = false;
						sInstance.mPreviewCamera.stopPreview();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}

			// Legacy surface type needed for camera preview on older platform versions; newer ones
			// set it automatically.
			sInstance.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					sInstance.mLock.lock();
					try {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoCaptureAPI", "surfaceChanged");
						sInstance.mHolderReady = true;
						if (sInstance.mPreviewStarted) { return; }
						if (!sInstance.mPreviewReady) { return; }
					}
					finally {
						sInstance.mLock.unlock();
					}

					// Called after the lock is released, because stopPreview and startPreview lock
					// on their own. The reopened camera is attached and started at once, since
					// mHolderReady is now true.
					sInstance.restartPreview();
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					sInstance.mLock.lock();
					try {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoCaptureAPI", "surfaceCreated");
						if (null != sInstance.mPreviewCamera) {
							try {
								// Only attaches the new surface; starting is left to
								// surfaceChanged.
								sInstance.mPreviewCamera.setPreviewDisplay(holder);
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					finally {
						sInstance.mLock.unlock();
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					sInstance.mLock.lock();
					try {
						// Stops the preview but leaves mPreviewReady set and the camera open, so
						// the next surfaceChanged restarts it.
						sInstance.mHolderReady = false;
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VideoCaptureAPI", "surfaceDestroyed");
						if (sInstance.mPreviewStarted) {
							try {
								sInstance.mPreviewStarted = false;
								sInstance.mPreviewCamera.stopPreview();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					finally {
						sInstance.mLock.unlock();
					}
				}
			});
		}
		finally {
			sInstance.mLock.unlock();
		}
	}

	/**
	 * FrontCamera gives the front id; any other facing, InvalidCamera included, gives the back id.
	 */
	static int getCurrentCameraId() {
		if (sInstance.mCameraFacing == CameraFacing.FrontCamera) {
			return sInstance.mFrontCameraId;
		}
		else {
			return sInstance.mBackCameraId;
		}
	}

	// JNI API
	protected static int jniGetNumberOfCameras() {
		return 1;
	}

	/**
	 * Returns a flat array of 4-int records (NV21, frame rate, width, height), one per frame rate
	 * for each size whose sides are at least 128 and below 720. For example, sizes 640x480 and
	 * 1280x720 with rates {15, 30} give [NV21,15,640,480, NV21,30,640,480]. On any exception it
	 * returns an empty array.
	 */
	protected static int[] jniGetCameraInfo(int camID) {
		sInstance.mLock.lock();
		try {
			try {
				CameraUtil.AndroidCameraInfo info = CameraUtil.instance().getInfo();

				ArrayList<Integer> outputList = new ArrayList<Integer>();
				for (Point curSize : info.sizes) {
					if (curSize.x < 720 && curSize.y < 720 && curSize.x >= 128 && curSize.y >= 128) {
						for (int curFrameRate : info.frameRates) {
							outputList.add(ImageFormat.NV21);
							outputList.add(curFrameRate);
							outputList.add(curSize.x);
							outputList.add(curSize.y);
						}
					}
				}
				int [] returnArray = new int[outputList.size()];
				int counter = 0;
				for (int curValue : outputList) {
					returnArray[counter++] = curValue;
				}
				// The position in specificInfo becomes the index later passed to Camera.open.
				int cameraId = 0;
				for (CameraUtil.AndroidCameraInfo.SpecificInfo specificInfo : info.specificInfo) {
					switch (specificInfo.facing) {
						case Camera.CameraInfo.CAMERA_FACING_BACK:
							sInstance.mBackCameraId = cameraId;
							sInstance.mBackCameraRotation = Rotation.rotationFromAngle(specificInfo.rotation);
							break;
						case Camera.CameraInfo.CAMERA_FACING_FRONT:
							sInstance.mFrontCameraId = cameraId;
							sInstance.mFrontCameraRotation = Rotation.rotationFromAngle(specificInfo.rotation);
							break;
						default:
							break;
					}
					cameraId++;
				}
				// On the first call, picks the front camera when one exists, otherwise the back.
				if (sInstance.mCameraFacing == CameraFacing.InvalidCamera) {
					sInstance.mCameraFacing = hasCamera(CameraFacing.FrontCamera) ? CameraFacing.FrontCamera
							: CameraFacing.BackCamera;
					sInstance.mHorizontalFlipMask = (CameraUtil.instance().getInfo().specificInfo
							.get(getCurrentCameraId()).horizontalFlip ? Rotation.RotationHorizontalFlip : 0);
				}
				return returnArray;
			}
			catch(Exception e) {
				e.printStackTrace();
				return new int[0];
			}
		}
		finally {
			sInstance.mLock.unlock();
		}
	}

	protected static boolean jniStartPreview(int imageFormat, int width, int height, int fps, ByteBuffer buffer) {
		return sInstance.startPreview(imageFormat, width, height, fps, buffer);
	}

	protected static boolean jniStopPreview() {
		return sInstance.stopPreview();
	}

	/**
	 * Gets the rotation code with the flip bit, the display rotation (possibly negated) and the
	 * portrait flag; the frame itself is already in the buffer given to jniStartPreview.
	 */
	protected static native void jniOnPreviewFrameCallback(int imageRotation, int screenRotation, boolean autoRotate);

	@Override
	public void onError(int error, Camera camera) {
		ReportManagerAPI.log(LL_ERROR, "VideoCaptureAPI", "Camera error " + error);
		if (null != mErrorHandler) {
			mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mLock.lock();
		try {
			if (mRestartTask != null) {
				mRestartTask.cancel();
				mRestartTask = null;
			}

			if (mPreviewCamera == null) {
				return;
			}

			// Copies exactly capacity bytes, so the buffer must be no larger than the frame.
			// clear() resets the position to 0 for the next put.
			mByteBuffer.put(data, 0, mByteBuffer.capacity());
			mByteBuffer.clear();
			int imageRotation = getCameraRotation() | mHorizontalFlipMask;
			Display display = ((WindowManager) COMLib.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int screenRotation = display.getRotation();
			// getRotation gives a quarter-turn code from 0 to 3; it is negated for cameras without
			// positiveRotation, so ROTATION_90 (1) becomes -1.
			if (!CameraUtil.instance().getInfo().specificInfo.get(getCurrentCameraId()).positiveRotation) {
				screenRotation = -screenRotation;
			}
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			// True when the display is portrait, for example 1080x1920.
			boolean autoRotate = (displayMetrics.heightPixels > displayMetrics.widthPixels);

			jniOnPreviewFrameCallback(imageRotation, screenRotation, autoRotate);
			// Hands the single buffer back to the camera; frames stop arriving if this is not
			// reached.
			camera.addCallbackBuffer(data);
		}
		finally {
			mLock.unlock();
		}
	}

	/**
	 * Opens the camera by its recorded index; on failure it reports CameraUnknownError and returns
	 * null.
	 */
	private Camera getCamera(CameraFacing cam) {
		int index = (cam == CameraFacing.FrontCamera) ? mFrontCameraId : mBackCameraId;

		Camera camera= null;
		try {
			camera = Camera.open(index);
		}
		catch( Exception e) {
			e.printStackTrace();
			// That could might mean that we are trying to open an invalid camera
			if (mErrorHandler != null) {
				mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
			}
			camera = null;
		}
		return camera;
	}

	private int getCameraRotation() {
		if (sInstance.mCameraFacing == CameraFacing.FrontCamera) {
			return mFrontCameraRotation;
		}
		return mBackCameraRotation;
	}

	/**
	 * Ranges are in thousandths of a frame per second. It prefers a fixed range equal to the
	 * target, then the narrowest range containing it, then the first supported range. For target
	 * 30000 with [7500,30000] and [15000,30000], it picks [15000,30000], whose slack of 15000 is
	 * less than 22500.
	 */
	private static int[] chooseBestFPSRange(Camera.Parameters camParams, int targetFPS) {
		List<int[]> camFPSRanges;
		camFPSRanges = camParams.getSupportedPreviewFpsRange();
		for (int [] curRange : camFPSRanges) {
			if (curRange[0] == curRange[1] && curRange[0] == targetFPS) {
				return curRange;
			}
		}
		int bestSlack = Integer.MAX_VALUE;
		int[] bestRange = null;
		for (int [] curRange : camFPSRanges) {
			if (curRange[0] <= targetFPS && curRange[1] >= targetFPS) {
				int curSlack = curRange[1] - curRange[0];
				if (curSlack < bestSlack) {
					bestSlack = curSlack;
					bestRange = curRange;
				}
			}
		}
		if (bestRange == null) {
			bestRange = camFPSRanges.get(0);
		}
		return bestRange;
	}

	/**
	 * Refuses if a camera is already open. Otherwise it stores the settings, opens and configures
	 * the camera, and starts it only when the surface is ready. Any exception releases the camera,
	 * clears both flags, reports CameraSettingsWrong and returns false.
	 */
	private boolean startPreview(int imageFormat, int width, int height, int fps, ByteBuffer buffer) {
		ReportManagerAPI.log(LL_INFO, "VideoCaptureAPI", "start preview - " + width + "x" + height + "@" + fps);
		mLock.lock();
		try {
			if (mPreviewCamera != null) {
				ReportManagerAPI.log(LL_ERROR, "VideoCaptureAPI", "mPreviewCamera is not null");
				return false;
			}
			mImageFormat = imageFormat;
			mWidth = width;
			mHeight = height;
			mFPS = fps;
			mByteBuffer = buffer;

			mPreviewCamera = getCamera(mCameraFacing);
			if (mPreviewCamera == null) {
				ReportManagerAPI.log(LL_ERROR, "VideoCaptureAPI", "could not adquire camera " + mCameraFacing);
				return false;
			}

			Camera.Parameters params = mPreviewCamera.getParameters();
			int[] targetFPSRange = chooseBestFPSRange(params, fps * 1000);
			params.setPreviewFormat(imageFormat);
			params.setPreviewSize(width, height);
			params.setPreviewFpsRange(targetFPSRange[0], targetFPSRange[1]);

			mPreviewCamera.setErrorCallback(sInstance);
			// One callback buffer of width*height*4 bytes, for example 1,228,800 for 640x480,
			// covers NV21's 1.5 bytes per pixel.
			mPreviewCamera.addCallbackBuffer(new byte[mWidth * mHeight * 4]);
			mPreviewCamera.setPreviewCallbackWithBuffer(sInstance);

			mPreviewCamera.setParameters(params);

			mPreviewReady = true;
			if (mHolderReady) {
				mPreviewCamera.setPreviewDisplay(mHolder);
				mPreviewStarted = true;
				mPreviewCamera.startPreview();
			}

			if (mRestartTimer == null) {
				mRestartTimer = new Timer();
			}
			if (mRestartTask == null) {
				try {
					mRestartTask = new TimerTask() {
						@Override
						public void run() {
							// Runs 2000 ms after a start with no frame. restartPreview's
							// stopPreview cancels this task, and its startPreview arms a new one,
							// so the timeout and restart repeat until a frame arrives.
							if (mPreviewCamera != null) {
								if (mErrorHandler != null) {
									mErrorHandler.onError(ErrorHandler.ErrorCode.CameraStartTimeout);
								}
								ReportManagerAPI.log(LL_INFO, "VideoCaptureAPI", "Start timeout. Restarting!");
								sInstance.restartPreview();
							}
						}
					};
					mRestartTimer.schedule(mRestartTask, 2000);
				}catch( Exception e) {
					// Called if timer was canceled
					e.printStackTrace();
					if (mErrorHandler != null) {
						mErrorHandler.onError(ErrorHandler.ErrorCode.CameraSettingsWrong);
					}
				}
			}
		}
		catch( Exception e) {
			e.printStackTrace();
			ReportManagerAPI.log(LL_ERROR, "VideoCaptureAPI", "exp - could not open camera");
			if (mPreviewCamera != null) {
				mPreviewCamera.release();
				mPreviewCamera = null;
			}
			mPreviewReady = false;
			mPreviewStarted = false;
			if (mErrorHandler != null) {
				mErrorHandler.onError(ErrorHandler.ErrorCode.CameraSettingsWrong);
			}
			return false;
		}
		finally {
			mLock.unlock();
		}
		return true;
	}

	/**
	 * Cancels the watchdog and returns false when no camera is open. It detaches the callbacks
	 * before release so no more frames or errors reach this object. Exceptions inside are logged
	 * and it still returns true.
	 */
	private boolean stopPreview() {

		mLock.lock();
		try {
			try {
				if (mRestartTask != null) {
					mRestartTask.cancel();
					mRestartTask = null;
				}

				if (mPreviewCamera == null) {
					return false;
				}
				try {
					mPreviewReady = false;
					if( mPreviewStarted ) {
						mPreviewStarted = false;
						mPreviewCamera.stopPreview();
					}

					mPreviewCamera.setErrorCallback(null);
					mPreviewCamera.setPreviewCallbackWithBuffer(null);
					mPreviewCamera.release();
					mPreviewCamera = null;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		finally {
			mLock.unlock();
		}
		return true;
	}

	/**
	 * Reopens the camera with the last stored settings; neither result is checked.
	 */
	private void restartPreview() {
		stopPreview();
		startPreview(mImageFormat, mWidth, mHeight, mFPS, mByteBuffer);
	}
}
