/*
 * Answers TransformationImage's queries for size, angle, scale, position and bitmaps by delegating
 * each one to layerManager's editable component. Nothing is cached, so each answer reflects
 * whichever component is editable at the time of the call, including the moves, scales and
 * rotations applied through the layer manager while touching.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Bitmap;

import com.calmetra.wmc.sketch.components.TransformationImage;

/**
 * On Transform Layer Image Listener
 * 
 */
public class OnTransformImageListener implements TransformationImage.OnTransformImage {

	private LayerManager layerManager = null;
	private TransformationImage transformationImage = null;

	/**
	 * Constructor
	 * 
	 * @param layerManager
	 *            Reference to LayerManager
	 * @param transformationImage
	 *            Reference to TransformationImage
	 */
	public OnTransformImageListener(LayerManager layerManager,
			TransformationImage transformationImage) {

		super();

		this.layerManager = layerManager;
		this.transformationImage = transformationImage;
	}

	@Override
	public int getImageWidth() {
		return layerManager.getEditableComponentImageWidth();
	}

	@Override
	public int getImageHeight() {
		return layerManager.getEditableComponentImageHeight();
	}

	@Override
	public float getImageAngle() {
		return layerManager.getEditableComponentAngle();
	}

	@Override
	public float getImageScale() {
		return layerManager.getEditableComponentScale();
	}

	@Override
	public Vector2D getImagePosition() {
		return layerManager.getEditableComponentPosition();
	}

	@Override
	public Bitmap getImageBitmap() {
		return layerManager.getEditableComponentImage();
	}

	@Override
	public Bitmap getHighLightedImgeBitmap() {
		return layerManager.getEditableComponentHighLightedImage();
	}
}
