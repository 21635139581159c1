package com.calmetra.wmc.sketch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents a Palette
 * 
 * 
 */
@SuppressWarnings("hiding")
public class Palette implements Parcelable {

	private boolean text;
	private int strokeWidth;
	private int textSize;
	private int rotateDegrees;
	private int brush;
	private int colorSelected;
	private String textWritten = null;
	private Bitmap stampImage = null;
	private int figureType;
	private PointF2D textOrigin = null;
	private int stampId;
	private int stampWidth;
	private int stampOpacity;
	/**
	 * isPainting, textOrigin, text and rotateDegrees are not parcelled. After recreation
	 * textOrigin is null and isPainting is true.
	 */
	private Boolean isPainting = true;

	/**
	 * Constructor
	 */
	public Palette() {

		text = false;
		strokeWidth = 2;
		textSize = 20;
		rotateDegrees = 0;
		// -1 matches no PaintBrush constant until a brush is set.
		brush = -1;
		colorSelected = Color.parseColor("#cc3a21");
		figureType = 0;
		stampId = 0;
		stampWidth = 2;
		stampOpacity = 10;
	}

	/**
	 * Constructor
	 * @param in Reference to Parcel
	 */
	public Palette(Parcel in) {
		
		// A NullPointerException while reading, such as from a null parcel, falls back to default
		// values for most fields.
		try {
			readFromParcel(in);
		} catch (NullPointerException e) {
			text = false;
			strokeWidth = 2;
			rotateDegrees = 0;
			colorSelected = Color.parseColor("#cc3a21");
			figureType = 0;
			stampId = 0;
			stampWidth = 2;
			stampOpacity = 10;
		}
	}
	
	public static final Parcelable.Creator<? extends Palette> CREATOR = new Parcelable.Creator<Palette>() {

		@Override
		public Palette createFromParcel(Parcel in) {

			return new Palette(in);
		}

		@Override
		public Palette[] newArray(int size) {

			return new Palette[size];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Values are positional: this order must stay identical to readFromParcel, or every later
		// field reads the wrong value.
		dest.writeString(textWritten);
		dest.writeInt(textSize);
		dest.writeInt(strokeWidth);
		dest.writeInt(brush);
		dest.writeInt(figureType);
		dest.writeInt(colorSelected);
		dest.writeParcelable(stampImage, flags);
		dest.writeInt(stampId);
		dest.writeInt(stampWidth);
		dest.writeInt(stampOpacity);
	}

	/**
	 * Trigger when constructor is called
	 *
	 * @param in Reference to Parcel
	 */
	private void readFromParcel(Parcel in) {

		textWritten = in.readString();
		textSize = in.readInt();
		strokeWidth = in.readInt();
		brush = in.readInt();
		figureType = in.readInt();
		colorSelected = in.readInt();
		// Bitmap's class loader is needed to unparcel the stamp image. A null stamp written as
		// null reads back as null.
		stampImage = in.readParcelable(Bitmap.class.getClassLoader());
		stampId = in.readInt();
		stampWidth = in.readInt();
		stampOpacity = in.readInt();
	}

	/**
	 * Retrieves Color selected
	 * 
	 * @return Color
	 */
	public int getColorSelected() {

		return colorSelected;
	}

	/**
	 * Sets Color selected
	 * 
	 * @param colorSelected
	 *            Color
	 */
	public void setColorSelected(final int colorSelected) {

		this.colorSelected = colorSelected;
	}

	/**
	 * Retrieves brush type
	 * 
	 * @return Brush type
	 */
	public int getBrushType() {

		return brush;
	}

	/**
	 * Sets brush type
	 * 
	 * @param brush
	 *            Brush type
	 */
	public void setBrushType(final int brush) {

		this.brush = brush;
	}

	/**
	 * Retrieves the stroke width
	 * 
	 * @return Stroke Width
	 */
	public int getStrokeWidth() {

		return strokeWidth;
	}

	/**
	 * Sets the stroke width
	 * 
	 * @param widthValue
	 *            Stroke Width
	 */
	public void setStrokeWidth(final int widthValue) {

		// A negative width becomes 1, while 0 is kept as it is: -3 gives 1, 0 gives 0.
		if (widthValue < 0) {
			this.strokeWidth = 1;
		} else {
			this.strokeWidth = widthValue;
		}
	}

	/**
	 * Retrieves text written
	 * 
	 * @return Text written
	 */
	public String getTextWritten() {

		return textWritten;
	}

	/**
	 * Sets text
	 * 
	 * @param textWritten
	 *            Text written
	 */
	public void setTextWritten(final String textWritten) {

		this.textWritten = textWritten;
	}

	/**
	 * Retrieves text size
	 * 
	 * @return Text size
	 */
	public int getTextSize() {

		return textSize;
	}

	/**
	 * Sets text size
	 * 
	 * @param textSize
	 *            Text size
	 */
	public void setTextSize(final int textSize) {

		// A negative size is clamped to 0.
		if (textSize < 0) {
			this.textSize = 0;
		} else {
			this.textSize = textSize;
		}
	}

	/**
	 * Retrieves stamp image
	 * 
	 * @return Stamp Image
	 */
	public Bitmap getStampImage() {

		return stampImage;
	}

	/**
	 * Sets stamp image
	 * 
	 * @param stampImage
	 *            Stamp Image
	 */
	public void setStampImage(final Bitmap stampImage) {

		this.stampImage = stampImage;
	}

	/**
	 * Retrieves figure type
	 * 
	 * @return Figure type
	 */
	public int getFigureType() {

		return figureType;
	}

	/**
	 * Sets figure type
	 * 
	 * @param figureType
	 *            Figure type
	 */
	public void setFigureType(int figureType) {

		this.figureType = figureType;
	}

	/**
	 * Retrieves text origin
	 * 
	 * @return Text origin
	 */
	public PointF2D getTextOrigin() {

		return textOrigin;
	}

	/**
	 * Sets text origin
	 * 
	 * @param textOrigin
	 *            Text origin
	 */
	public void setTextOrigin(PointF2D textOrigin) {

		this.textOrigin = textOrigin;
	}

	/**
	 * Checks if palette has text
	 * 
	 * @return true if has text, otherwise false
	 */
	public boolean isText() {

		return this.text;
	}

	/**
	 * Sets if palette has text
	 * 
	 * @param text
	 *            True if has text, otherwise false
	 */
	public void setText(boolean text) {

		this.text = text;
	}

	/**
	 * Retrieves rotate degrees
	 * 
	 * @return Rotate degrees
	 */
	public int getRotateDegrees() {

		return rotateDegrees;
	}

	/**
	 * Sets rotate degrees
	 * 
	 * @param rotateDegrees
	 *            Rotate degrees
	 */
	public void setRotateDegrees(int rotateDegrees) {

		this.rotateDegrees = rotateDegrees;
	}

	/**
	 * Retrieves stamp id
	 * 
	 * @return Stamp id
	 */
	public int getStampId() {
		return stampId;
	}

	/**
	 * Sets stamp id
	 * 
	 * @param stampId
	 *            Stamp id
	 */
	public void setStampId(int stampId) {
		this.stampId = stampId;
	}

	/**
	 * Retrieves stamp width
	 * 
	 * @return Stamp width
	 */
	public int getStampWidth() {

		return stampWidth;
	}

	/**
	 * Sets stamp width
	 * 
	 * @param stampWidth
	 *            Stamp width
	 */
	public void setStampWidth(int stampWidth) {
		
		this.stampWidth = stampWidth;
	}

	/**
	 * Retrieves stamp opacity
	 * 
	 * @return Stamp opacity
	 */
	public int getStampOpacity() {
		return stampOpacity;
	}

	/**
	 * Sets stamp opacity
	 * 
	 * @param stampOpacity
	 *            Stamp opacity
	 */
	public void setStampOpacity(int stampOpacity) {
		this.stampOpacity = stampOpacity;
	}

	/**
	 * Check if it is painting
	 * 
	 * @return True if it is painting, otherwise false
	 */
	public Boolean getIsPainting() {

		return isPainting;
	}

	/**
	 * Sets if it is painting
	 * 
	 * @param isPainting
	 *            True if it is painting, otherwise false
	 */
	public void setIsPainting(Boolean isPainting) {

		this.isPainting = isPainting;
	}
}
