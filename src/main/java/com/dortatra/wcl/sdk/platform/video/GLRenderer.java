package com.dortatra.wcl.sdk.platform.video;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.widget.TextView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView renderer of the video view: the native library draws the remote and preview
 * frames into the GL context; this side counts frames per second and shows them in the optional
 * debug text view.
 */
class GLRenderer implements GLSurfaceView.Renderer {

	private final TextView mDebugTextView;
	private int mFrames = 0;
	private long mFpsStart = 0;
	private volatile int mFPS = 0;

	public GLRenderer(TextView debugTextView) {
		mDebugTextView = debugTextView;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		jniSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		jniSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		jniDrawFrame();
		mFrames++;
		long now = SystemClock.elapsedRealtime();
		if (mFpsStart == 0) {
			mFpsStart = now;
		} else if (now - mFpsStart >= 1000) {
			mFPS = (int) (mFrames * 1000L / (now - mFpsStart));
			mFrames = 0;
			mFpsStart = now;
			if (mDebugTextView != null) {
				final int fps = mFPS;
				mDebugTextView.post(new Runnable() {
					@Override
					public void run() {
						mDebugTextView.setText(fps + " fps");
					}
				});
			}
		}
	}

	public void clear() {
		jniClear();
	}

	/**
	 * Drops the GL resources of the native renderer (freed in the GL context when isOnGLContext)
	 * and starts counting frames again.
	 */
	public void reset(boolean isOnGLContext) {
		jniReset(isOnGLContext);
		mFrames = 0;
		mFpsStart = 0;
		mFPS = 0;
	}

	public int getFPS() {
		return mFPS;
	}

	private static native void jniSurfaceCreated();
	private static native void jniSurfaceChanged(int width, int height);
	private static native void jniDrawFrame();
	private static native void jniClear();
	private static native void jniReset(boolean isOnGLContext);
}
