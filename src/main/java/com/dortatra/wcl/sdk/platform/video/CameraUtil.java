package com.dortatra.wcl.sdk.platform.video;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads once what the device's cameras offer: the preview sizes and frame rates (of the first
 * camera) and, per camera id, its facing and mounting.
 */
class CameraUtil {

	static class AndroidCameraInfo {
		static class SpecificInfo {
			int facing;
			int rotation;
			/** Front cameras show a mirrored preview. */
			boolean horizontalFlip;
			/** Whether the screen rotation turns the image the same way (back cameras). */
			boolean positiveRotation;
		}

		List<Point> sizes = new ArrayList<Point>();
		List<Integer> frameRates = new ArrayList<Integer>();
		List<SpecificInfo> specificInfo = new ArrayList<SpecificInfo>();
	}

	private static CameraUtil sInstance;
	private AndroidCameraInfo mInfo;

	static synchronized CameraUtil instance() {
		if (sInstance == null) {
			sInstance = new CameraUtil();
		}
		return sInstance;
	}

	synchronized AndroidCameraInfo getInfo() {
		if (mInfo == null) {
			AndroidCameraInfo info = new AndroidCameraInfo();
			int count = Camera.getNumberOfCameras();
			for (int id = 0; id < count; id++) {
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(id, ci);
				AndroidCameraInfo.SpecificInfo si = new AndroidCameraInfo.SpecificInfo();
				si.facing = ci.facing;
				si.rotation = ci.orientation;
				si.horizontalFlip = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
				si.positiveRotation = ci.facing != Camera.CameraInfo.CAMERA_FACING_FRONT;
				info.specificInfo.add(si);
			}
			if (count > 0) {
				Camera camera = Camera.open(0);
				try {
					Camera.Parameters params = camera.getParameters();
					if (params.getSupportedPreviewSizes() != null) {
						for (Camera.Size size : params.getSupportedPreviewSizes()) {
							info.sizes.add(new Point(size.width, size.height));
						}
					}
					if (params.getSupportedPreviewFrameRates() != null) {
						info.frameRates.addAll(params.getSupportedPreviewFrameRates());
					}
				} finally {
					camera.release();
				}
			}
			mInfo = info;
		}
		return mInfo;
	}
}
