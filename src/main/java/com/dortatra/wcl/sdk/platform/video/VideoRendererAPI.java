/*
 * Static bridge between a native video renderer and an Android GLSurfaceView, with all state held
 * in static fields. init attaches a GLRenderer that draws only on request, and the native methods
 * configure layout, preview frame, padding and animations or read back the view boxes. The jni*
 * hooks start and stop a roughly 30 Hz animation timer, ask the view to redraw, and pass remote
 * and preview box changes to subscribers. Until init receives a non-null view, redraw requests and
 * animation ticks do nothing.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VideoRendererAPI {
	/**
	 * Box edges arrive in left, right, top, bottom order, unlike the argument order of the Rect
	 * constructor.
	 */
	public static interface VideoBoxesChangedCallback {
		public void onRemoteUpdate(int left, int right, int top, int bottom);
		public void onPreviewUpdate(int left, int right, int top, int bottom);
	}

	public enum LayoutType {
		LAYOUT_BOTH,
		LAYOUT_MAIN,
		LAYOUT_PREVIEW,
		LAYOUT_PREVIEW_AS_BOTH
	}

	public enum PreviewFramePosition {
		PREVIEW_FRAME_POS_TOP_LEFT,
		PREVIEW_FRAME_POS_TOP_RIGHT,
		PREVIEW_FRAME_POS_BOTTOM_LEFT,
		PREVIEW_FRAME_POS_BOTTOM_RIGHT
	}

	public enum PreviewFrameStyle {
		PREVIEW_FRAME_STYLE_FRAME,
		PREVIEW_FRAME_STYLE_ROUND_BOX,
		PREVIEW_FRAME_STYLE_ROUND_SQUARE
	}

	public enum AnimationEntity {
		ANIMATION_GLOBAL_PADDING_LEFT,
		ANIMATION_GLOBAL_PADDING_RIGHT,
		ANIMATION_GLOBAL_PADDING_TOP,
		ANIMATION_GLOBAL_PADDING_BOTTOM
	}

	private static GLSurfaceView mView = null;
	private static GLRenderer mRenderer = null;

	/**
	 * One timer drives every animation task, and the timer object is also the lock that guards
	 * mAnimTask.
	 */
	private static Timer mAnimTimer = new Timer("VideoRenderer animation timer");
	private static TimerTask mAnimTask = null;

	private static boolean mLegacyRotation = false;

	/**
	 * Guarded by its own monitor in every method that reads or writes it.
	 */
	private static Set<VideoBoxesChangedCallback> mBoxesChanged = new HashSet<VideoBoxesChangedCallback>();

	// Interaction
	public static native void pointerMove(int x, int y);
	public static native void pointerAction(int action, int button, boolean activate);

	// Frame rotation
	public static native void rotateRemoteFrame(int orientation);
	public static native void rotatePreviewFrame(int orientation);

	// Run-time configuration
	public static native void setRemoteImageSharp(int value);
	public static native void setBackgroundColor(short r, short g, short b, short a);
	public static native void setGlobalPadding(int left, int right, int top, int bottom);
	public static native void setPreviewSizeControl(boolean enabled, float ratio);
	public static native void setPreviewPadding(int padding);
	public static native void setPreviewPosition(PreviewFramePosition position);
	public static native void setPreviewStyle(PreviewFrameStyle style);
	public static native void setPreviewTransparency(boolean enabled, float level);
	public static native void setPreviewCornerRadius(float ratio);
	public static native void setLayoutType(LayoutType layout);
	public static native Rect getRemoteViewBox();
	public static native Rect getPreviewViewBox();

	// Animation
	public static native void animStart();
	public static native void animProcess();
	public static native void animAddGlobal(AnimationEntity param, int curVal, int endVal, int time_ms);

	public static void init(GLSurfaceView view) {
		init(view, null);
	}

	/**
	 * mRenderer is reset before setup, so when setup throws it stays null and clearDrawing,
	 * resetGL and getFPS turn into no-ops. The exception is swallowed.
	 */
	public static void init(GLSurfaceView view, TextView debugTextView) {
		mView = view;
		mRenderer = null;

		if (view == null)
			return;

		try {
			mRenderer = new GLRenderer(debugTextView);
			// Requests an OpenGL ES 2 context with no depth buffer. With RENDERMODE_WHEN_DIRTY a
			// frame is drawn only when jniInvalidate calls requestRender.
			view.setEGLContextClientVersion(2);
			view.setEGLConfigChooser(false);
			view.setRenderer(mRenderer);
			view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} catch (Exception e) {
		}
	}

	public static void clearDrawing() {
		if (mRenderer != null)
			mRenderer.clear();
	}

	public static void resetGL(boolean isOnGLContext) {
		if (mRenderer != null)
			mRenderer.reset(isOnGLContext);
	}

	public static int getFPS() {
		// Returns -1 when init has not attached a renderer.
		return mRenderer != null ? mRenderer.getFPS() : -1;
	}

	@SuppressWarnings("unused")
	protected static void jniAnimationStart() {
		synchronized (mAnimTimer) {
			// The null check makes repeated start calls harmless, so at most one task runs at a
			// time.
			if (mAnimTask == null) {
				mAnimTask = new TimerTask() {
					@Override
					public void run() {
						if (mView != null) {
							animProcess();
						}
					}
				};
				// The first tick runs at once, then every 1000/30 = 33 ms by integer division,
				// which is about 30.3 ticks per second.
				mAnimTimer.scheduleAtFixedRate(mAnimTask, 0, 1000/30);
			}
		}
	}

	@SuppressWarnings("unused")
	protected static void jniAnimationStop() {
		synchronized (mAnimTimer) {
			if (mAnimTask != null)
				mAnimTask.cancel();
			// Clearing the field lets the next start build a new task, because a cancelled
			// TimerTask cannot be scheduled again.
			mAnimTask = null;
		}
	}

	@SuppressWarnings("unused")
	protected static void jniInvalidate() {
		if (mView != null) {
			if (mLegacyRotation) {
				Display display = ((WindowManager)mView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			    DisplayMetrics displayMetrics = new DisplayMetrics();
			    display.getMetrics(displayMetrics);
			    // Reads the current display size. A 1920x1080 landscape display passes 0, and a
			    // 1080x1920 portrait display passes 3.
			    rotateRemoteFrame(displayMetrics.widthPixels > displayMetrics.heightPixels ? 0 : 3);
			}
			mView.requestRender();
		}
	}

	@SuppressWarnings("unused")
	protected static void jniSetLegacyRotation(boolean enabled) {
		mLegacyRotation = enabled;
	}

	@SuppressWarnings("unused")
	protected static void jniNotifyRemoteBoxChanged(int left, int right, int top, int bottom) {
		// Callbacks run while holding the set's lock. Iteration is over a copy of the set, so a
		// callback may subscribe or unsubscribe on this thread without disturbing the loop.
		synchronized (mBoxesChanged) {
			for (VideoBoxesChangedCallback c : new ArrayList<VideoBoxesChangedCallback>(mBoxesChanged))
				c.onRemoteUpdate(left, right, top, bottom);
		}
	}

	@SuppressWarnings("unused")
	protected static void jniNotifyPreviewBoxChanged(int left, int right, int top, int bottom) {
		// Same copy-and-iterate pattern as the remote box notifier.
		synchronized (mBoxesChanged) {
			for (VideoBoxesChangedCallback c : new ArrayList<VideoBoxesChangedCallback>(mBoxesChanged))
				c.onPreviewUpdate(left, right, top, bottom);
		}
	}

	public static void subscribeBoxesChanged(VideoBoxesChangedCallback cb) {
		synchronized (mBoxesChanged) {
			// The set is a HashSet, so a callback added twice is stored once and a single
			// unsubscribe removes it.
			mBoxesChanged.add(cb);
		}
	}

	public static void unsubscribeBoxesChanged(VideoBoxesChangedCallback cb) {
		synchronized (mBoxesChanged) {
			mBoxesChanged.remove(cb);
		}
	}
}
