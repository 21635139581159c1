package com.calmetra.wmc.sketch;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Class that represents a text
 * 
 * 
 */
public class Text extends Figure {

	private String text = null;
	private PointF2D textOrigin = null;
	private int textColor;
	private float textSize;

	/**
	 * Constructor
	 * 
	 * @param text
	 *            String describing the text
	 * @param textOrigin
	 *            Reference to the text origin
	 * @param paint
	 *            Paint to apply
	 */
	public Text(final String text, final PointF textOrigin, final Paint paint) {

		super();
		this.text = text;
		// The point is copied, so later changes to the caller's PointF do not move the text. Color
		// and size are taken from the paint now; later paint changes are not seen.
		this.textOrigin = new PointF2D(textOrigin.x, textOrigin.y);
		this.textColor = paint.getColor();
		this.textSize = paint.getTextSize();
	}

	/**
	 * Constructor
	 * 
	 * @param parcel
	 *            Reference to Parcel
	 */
	public Text(Parcel parcel) {

		super(parcel);
		this.textOrigin = new PointF2D();
		readFromParcel(parcel);
	}

	/**
	 * Scale the text figure to a new size
	 * 
	 * @param newSize
	 *            Reference to the new Size
	 * @param previousSize
	 *            Reference to the previous Size
	 */
	@Override
	public void scaleToSize(final Size2D newSize, final Size2D previousSize) {

		// Text size and x scale with the width ratio, y with the height ratio. Going from 400x300
		// to 800x600, size 20 becomes 40 and origin (100, 50) becomes (200, 100).
		float newTextSize = this.textSize * newSize.getWidth() / previousSize.getWidth();

		float newX = this.textOrigin.getX() * newSize.getWidth() / previousSize.getWidth();
		float newY = this.textOrigin.getY() * newSize.getHeight()
				/ previousSize.getHeight();

		this.textSize = newTextSize;

		this.textOrigin.setX(newX);
		this.textOrigin.setY(newY);
	}

	/**
	 * Draw this text into canvas
	 * 
	 * @param canvas
	 *            Reference to the canvas where to draw to
	 */
	@Override
	public void drawToCanvas(final Canvas canvas) {

		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The y coordinate is the text baseline.
		canvas.drawText(this.text, this.textOrigin.getX(),
				this.textOrigin.getY(), paint);
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(this.getClass().getName());
		// After the class name, this order must match readFromParcel exactly.
		dest.writeString(this.text);
		dest.writeParcelable(this.textOrigin, flags);
		dest.writeInt(this.textColor);
		dest.writeFloat(this.textSize);
	}

	public void readFromParcel(Parcel in) {

		this.text = in.readString();
		this.textOrigin = (PointF2D) in.readParcelable(PointF2D.class.getClassLoader());
		this.textColor = in.readInt();
		this.textSize = in.readFloat();
	}

	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {

		@Override
		public Text createFromParcel(Parcel source) {

			return new Text(source);
		}

		@Override
		public Text[] newArray(int size) {

			return new Text[size];
		}
	};

	@Override
	public JSONObject toJSONObject() {
		return null;
	}
}
