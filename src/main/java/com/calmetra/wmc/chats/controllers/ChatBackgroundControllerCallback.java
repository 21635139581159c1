package com.calmetra.wmc.chats.controllers;

import android.graphics.Bitmap;

/**
 * Views implementing this interface show the chat background that the ChatBackgroundController loads.
 */
public interface ChatBackgroundControllerCallback {

	/**
	 * Applies the background image
	 * @param backgroundBitmap image to show, or null for no image
	 */
	public void applyBackgroundImage(Bitmap backgroundBitmap);
}
