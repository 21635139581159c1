/*
 * Routes touches on the sketch screen either to transforming the selected layer image or to
 * freehand drawing. onTouch feeds each event to touchManager and, while transformationImage is
 * selected, applies one-finger moves and two-finger scale and rotation to the layerManager's
 * editable component. It then passes the event to gestureDetector, which calls back onDown,
 * onScroll, onSingleTapConfirmed and onLongPress on this same object. Only after that does onTouch
 * handle ACTION_MOVE and ACTION_UP, which covers trash highlighting, palette swapping, deletion
 * and reloading. togglePalettes, multiTouchOccured and trashRegion carry state between the events
 * of one gesture.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Rect;
import android.graphics.Region;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.sketch.components.DrawArea;
import com.calmetra.wmc.sketch.components.TransformationImage;
import com.calmetra.wmc.sketch.tasks.BitmapWorkerLoadScaledImageComponent;
import com.calmetra.wmc.sketch.ui.Sketch;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * OnTouchView Listener class to dispatch touch events
 * 
 * 
 */
public class OnTouchViewListener extends GestureDetector.SimpleOnGestureListener
		implements
			View.OnTouchListener {

	private static final float TOUCH_TOLERANCE = 0;
	private static final String TAG = "OnTouchViewListener";

	private Sketch sketch = null;
	private LayerManager layerManager = null;
	private DrawArea drawArea = null;
	private Palette palette = null;
	private TransformationImage transformationImage = null;
	private GPUImageView imageViewPhoto = null;
	private TouchManager touchManager = null;
	private GestureDetector gestureDetector = null;
	private float touchLenght;
	/**
	 * True while the delete palette replaces the palette items during a drag, so the swap happens
	 * once per gesture; cleared on ACTION_UP.
	 */
	private boolean togglePalettes = false;
	/**
	 * True while a text field from placeText is on screen, which stops a second tap from adding
	 * another; cleared when the field is confirmed with Done.
	 */
	private boolean writing = false;
	/**
	 * Set by a two-finger move; on ACTION_UP it selects a background reload of the scaled
	 * component instead of a plain redraw, and is then cleared.
	 */
	private boolean multiTouchOccured = false;
	private Region trashRegion = null;
	private EditText editText = null;
	private Rect trashBounds;

	/**
	 * Constructor
	 * 
	 * @param sketch
	 *            Reference to sketch
	 * @param transformationImage
	 *            Reference to TransformationImage, if not null
	 */
	public OnTouchViewListener(Sketch sketch,
			TransformationImage transformationImage) {

		this.sketch = sketch;
		this.transformationImage = transformationImage;
		this.imageViewPhoto = this.sketch.getImageViewPhoto();
		this.drawArea = this.sketch.getDrawArea();
		this.touchManager = this.sketch.getTouchManager();
		this.layerManager = this.sketch.getLayerManager();
		this.palette = this.sketch.getPalette();
		trashBounds = new Rect();
		gestureDetector = new GestureDetector(sketch.getApplicationContext(),
				this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Draw-area coordinates are view coordinates minus the photo view's left and top offsets;
		// a touch at x 300 with the photo view at left 40 gives 260.
		float drawAreaX = event.getX() - imageViewPhoto.getLeft();
		float drawAreaY = event.getY() - imageViewPhoto.getTop();

		try {
		
		touchManager.update(event);
		
		if (transformationImage != null
				&& transformationImage.isSelected() == true) {

			if (touchManager.getPressCount() == 1) {

				touchLenght = touchManager.moveDelta(0).getLength();
				Vector2D newV = touchManager.moveDelta(0);
				Vector2D v = layerManager.getEditableComponentPosition();

				// The candidate position is the current position plus the delta, for example (100,
				// 50) plus (5, -3) checked as (105, 47); a move that fails insideImageBounds is
				// dropped.
				if (touchLenght > TOUCH_TOLERANCE
						&& insideImageBounds(transformationImage.getBounds(),
								(int) (v.getX() + newV.getX()),
								(int) (v.getY() + newV.getY()))) {

					layerManager.getEditableComponentPosition()
							.add(touchManager.moveDelta(0));
				}
			} else if (touchManager.getPressCount() == 2) {

				Vector2D current = touchManager.getVector(0, 1);
				Vector2D previous = touchManager.getPreviousVector(0, 1);

				float currentDistance = current.getLength();
				float previousDistance = previous.getLength();

				// A zero previous distance is skipped to avoid dividing by zero; otherwise the
				// scale follows the finger spread, so scale 1.0 with fingers going from 200 to 250
				// apart becomes 1.25.
				if (previousDistance != 0) {
					float scale = layerManager.getEditableComponentScale();
					scale *= currentDistance / previousDistance;
					layerManager.updateScaleEditableComponent(scale);
				}

				// Subtracting the signed angle between the current and previous finger vectors
				// turns the component with the fingers, frame by frame.
				float angle = layerManager.getEditableComponentAngle();
				angle -= Vector2D.getSignedAngleBetween(current, previous);
				layerManager.updateAngleEditableComponent(angle);
			}
		}

		// Runs after the transform step and before the switch, so on a down event onDown has
		// already refreshed trashRegion and possibly selected the image.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE : {
	
				if (touchManager.getPressCount() == 1) {
	
					if (transformationImage != null
							&& transformationImage.isSelected() == true) {
	
						// While a selected component is dragged with one finger, the trash
						// highlight follows whether its position lies inside the trash bounds.
						if (insideTrash(trashRegion,
								(int) layerManager
										.getEditableComponentPosition().getX(),
								(int) layerManager
										.getEditableComponentPosition().getY())) {
	
							sketch.highlightTrash(true);
						} else {
	
							sketch.highlightTrash(false);
						}
						if (!togglePalettes) {
							sketch.showDeletePalette(View.VISIBLE);
							sketch.showPaletteItems(View.INVISIBLE);
							togglePalettes = true;
						}
						transformationImage.invalidate();
					}
				}
	
				if (touchManager.getPressCount() == 2) {
	
					// A second finger cancels drawing: the stroke begun by the first finger is
					// cleared and drawing is switched off.
					multiTouchOccured = true;
					drawArea.setDrawEnable(false);
					drawArea.clearDraw();
	
					if (transformationImage != null
							&& transformationImage.isSelected()) {
	
						transformationImage.invalidate();
					}
				}
			}
				break;
	
			case MotionEvent.ACTION_UP : {
	
				if (transformationImage != null
						&& transformationImage.isSelected() == true) {
	
					if (layerManager.getEditableComponent() != null) {
	
						// Dropping the component in the trash deletes it, deselects the image and
						// restores the palettes, then returns early so the reload and redraw below
						// are skipped.
						if (insideTrash(trashRegion,
								(int) layerManager
										.getEditableComponentPosition().getX(),
								(int) layerManager
										.getEditableComponentPosition().getY())) {
	
							layerManager.removeEditableComponent();
	
							transformationImage.setSelected(false);
							transformationImage.setClipToDrawBounds(true);
							transformationImage.invalidate();
	
							sketch.highlightTrash(false);
							sketch.showPaletteItems(View.VISIBLE);
							sketch.showDeletePalette(View.INVISIBLE);
							togglePalettes = false;
	
							if (layerManager.getTotalComponentCount() > 0) {
							}
							return true;
						}
					}
	
					transformationImage.setClipToDrawBounds(true);
					
					// After a pinch the component is reloaded at its new scale by a background
					// task; a plain drag only needs a redraw.
					if (multiTouchOccured) {
						new BitmapWorkerLoadScaledImageComponent(transformationImage, sketch.getAndroidFileIO(), layerManager).execute();
						multiTouchOccured = false;
					} else {
						transformationImage.invalidate();
					}
	
					sketch.highlightTrash(false);
					sketch.showPaletteItems(View.VISIBLE);
					sketch.showDeletePalette(View.INVISIBLE);
					togglePalettes = false;
	
				} else {
					
					// With nothing selected and image selection off, the up event goes to drawArea
					// and drawing is enabled again, since a pinch may have turned it off.
					if (!sketch.isAllowSelectImage()) {
						drawArea.onTouch(event.getAction(), drawAreaX,
							drawAreaY);
						drawArea.setDrawEnable(true);
					}
				}
			}
				break;
		}
		
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Returning true for every event, including the down event, keeps this listener receiving
		// the rest of each gesture.
		return true;
	}

	/**
	 * Keeps an already selected image selected and unclipped. Otherwise, with image selection
	 * allowed, it selects the image under the finger, or asks layerManager to pick a component at
	 * draw-area coordinates and refreshes the layer cache. With image selection off, the down
	 * event goes to drawArea instead; with it on and nothing hit, nothing is drawn.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		if (transformationImage != null) {

			trashRegion = sketch.getTrashRegion();

			if (transformationImage.isSelected()) {

				transformationImage.setClipToDrawBounds(false);
				transformationImage.invalidate();
				return true;
			} else {

				if (sketch.isAllowSelectImage()) {

					float x_given_page = e.getX();
					float y_given_page = e.getY();
					if (transformationImage.isTouchInsideImage(x_given_page,
							y_given_page)) {

						transformationImage.setSelected(true);
						transformationImage.setClipToDrawBounds(false);
						transformationImage.invalidate();
						return true;
					} else {

						// check select object
						float x = e.getX() - imageViewPhoto.getLeft();
						float y = e.getY() - imageViewPhoto.getTop();

						if (layerManager.updateEditableComponent(x, y)) {
							// Update cached layer
							layerManager.updateLayerCache();
							transformationImage.setSelected(true);
							transformationImage.setClipToDrawBounds(false);
							transformationImage.invalidate();
							return true;
						}
					}
				}
			}
		}

		if (!sketch.isAllowSelectImage()) {
			float drawAreaX = e.getX() - imageViewPhoto.getLeft();
			float drawAreaY = e.getY() - imageViewPhoto.getTop();
			drawArea.onTouch(e.getAction(), drawAreaX, drawAreaY);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * When figure type is 1, a tap opens a text field. When image selection is allowed, a tap
	 * outside the image deselects it, re-enables drawing and tries to select a component at the
	 * tap; only that case returns true.
	 */
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {

		if (palette.getFigureType() == 1) {
			final float posXText = e.getX();
			final float posYText = e.getY();
			placeText(posXText, posYText);
		}
		
		if (transformationImage != null && sketch.isAllowSelectImage()) {
			float x_given_page = e.getX();
			float y_given_page = e.getY();
			if (transformationImage.isTouchInsideImage(x_given_page, y_given_page) == false) {
				
				transformationImage.setSelected(false);
				transformationImage.invalidate();
				drawArea.setDrawEnable(true);

				// check select object
				float x = e.getX() - imageViewPhoto.getLeft();
				float y = e.getY() - imageViewPhoto.getTop();

				if (layerManager.updateEditableComponent(x, y)) {

					// Update cached layer
					layerManager.updateLayerCache();

					transformationImage.setSelected(true);
					transformationImage.setClipToDrawBounds(false);
					transformationImage.invalidate();
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Adds one single-line EditText to the sketch layout, placed by margins at the tap point;
	 * while writing is true, further taps do nothing here.
	 */
	private void placeText(final float posXText, final float posYText) {
		if (!writing) {
			writing = true;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			editText = createEditText(editText);

			int marginLeft = (int) posXText;
			int marginTop = (int) posYText;

			lp.setMargins(marginLeft, marginTop, 0, 0);

			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// The origin is converted to draw-area coordinates at the field's lower
						// left inner corner: a tap at (200, 300) with the photo view at (40, 60),
						// left padding 10, height 80 and bottom padding 12 gives (170, 308).
						palette.setTextOrigin(new PointF2D(posXText
								- imageViewPhoto.getLeft()
								+ editText.getPaddingLeft(), posYText
								- imageViewPhoto.getTop() + editText.getHeight()
								- editText.getPaddingBottom()));
						palette.setText(false);
						palette.setTextWritten(editText.getText().toString());
						writing = false;
						sketch.getRelativeLayout().removeView(editText);
						drawArea.createPaint();
						drawArea.invalidate();
					}
					return false;
				}
			});

			editText.setLayoutParams(lp);
			sketch.getRelativeLayout().addView(editText);
		}
	}

	/**
	 * Builds a fresh field on each call, overwriting the argument. The font size is the palette
	 * text size divided by 1.7, so 20 becomes about 11.76, and the minimum width is 350 pixels.
	 */
	private EditText createEditText(EditText editText) {

		editText = new EditText(sketch);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setSingleLine();
		editText.setMinimumWidth(350);
		editText.setTextColor(palette.getColorSelected());
		editText.setTextSize((float) (palette.getTextSize() / 1.7));

		return editText;
	}

	/**
	 * While an image is selected, scrolling only closes open tool boxes and is consumed;
	 * otherwise, with image selection off, the current event e2 goes to drawArea and its result is
	 * returned.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		boolean processed = false;
		float drawAreaX = e2.getX() - imageViewPhoto.getLeft();
		float drawAreaY = e2.getY() - imageViewPhoto.getTop();

		if (transformationImage != null
				&& transformationImage.isSelected() == true) {

			sketch.closeAllToolBoxes(null);
			processed = true;
		} else {
			
			if(!sketch.isAllowSelectImage()) {
				processed = drawArea.onTouch(e2.getAction(), drawAreaX, drawAreaY);
			}
		}

		return processed;
	}

	/**
	 * A long press selects the image under the finger, then separately tries to pick a component
	 * at draw-area coordinates, so both checks run on the same press.
	 */
	@Override
	public void onLongPress(MotionEvent e) {

		if (transformationImage != null) {
			if (sketch.isAllowSelectImage()) {

				float x_given_page = e.getX();
				float y_given_page = e.getY();
				if (transformationImage.isTouchInsideImage(x_given_page,
						y_given_page)) {
					transformationImage.setSelected(true);
					transformationImage.setClipToDrawBounds(false);
					transformationImage.invalidate();
				}

				// check select object
				float x = e.getX() - imageViewPhoto.getLeft();
				float y = e.getY() - imageViewPhoto.getTop();

				if (layerManager.updateEditableComponent(x, y)) {
					// Update cached layer
					layerManager.updateLayerCache();
					transformationImage.setSelected(true);
					transformationImage.setClipToDrawBounds(false);
					transformationImage.invalidate();
				}
			}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	/**
	 * Copies the region's bounds into the reused trashBounds and accepts a point between left and
	 * right inclusive and at or below top; the bottom is not checked.
	 */
	private boolean insideTrash(Region trash, int x, int y) {
		trash.getBounds(trashBounds);

		return (x >= trashBounds.left && x <= trashBounds.right && y >= trashBounds.top);
	}

	private boolean insideImageBounds(Rect bounds, int x, int y) {

		return (x >= bounds.left && x <= bounds.right && y >= bounds.top);
	}

	/**
	 * Retrieves TransformationImage
	 * 
	 * @return Reference to TransformationImage
	 */
	public TransformationImage getTransformationImage() {
		return transformationImage;
	}

	/**
	 * Sets TransformationImage
	 * 
	 * @param transformationImage
	 *            Reference to TransformationImage
	 */
	public void setTransformationImage(
			TransformationImage transformationImage) {
		this.transformationImage = transformationImage;
	}

	/**
	 * Retrieves LayerManager
	 * 
	 * @return Reference to LayerManager
	 */
	public LayerManager getLayerManager() {
		return layerManager;
	}

	/**
	 * Sets LayerManager
	 * 
	 * @param layerManager
	 *            Reference to LayerManager
	 */
	public void setLayerManager(LayerManager layerManager) {
		this.layerManager = layerManager;
	}

	/**
	 * Sets Palette
	 * 
	 * @param palette
	 *            Reference to Palette
	 */
	public void setPalette(Palette palette) {
		this.palette = palette;
	}
}
