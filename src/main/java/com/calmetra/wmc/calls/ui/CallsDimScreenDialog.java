package com.calmetra.wmc.calls.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import pt.vodafone.ephoneonenet.R;

/**
 * Class used to manage a dimmed screen during a call.
 */
public class CallsDimScreenDialog extends Dialog {

	/**
	 * Set by show() and cleared by dismiss(); hide() does not change it.
	 */
	private boolean mIsVisible;

	/**
	 * Default constructor for the class
	 * 
	 * @param context
	 *            context used to create the dialog
	 */
	public CallsDimScreenDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setParams();
	}

	/**
	 * Dismiss the dialog
	 */
	@Override
	public void dismiss() {
		mIsVisible = false;
		super.dismiss();
	}

	/**
	 * Shows the dialog
	 */
	@Override
	public void show() {
		mIsVisible = true;
		super.show();
	}

	/**
	 * Method that will set the initial parameters of the dialog
	 */
	private void setParams() {
		Window window = getWindow();
		// requestFeature must come before setContentView below, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		// Together these let touches outside the dialog's window pass to the windows behind it.
		window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.call_black_screen);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}

	/**
	 * @return the mIsVisible
	 */
	public boolean isDialogVisible() {
		return mIsVisible;
	}
}
