/*
 * Stores one freehand stroke as a list of points with colour, width, alpha and an eraser flag, and
 * replays it onto a canvas as a smoothed path. The eraser flag is set when the source paint's
 * colour is fully transparent, and drawing then clears pixels instead of painting them. Scaling,
 * parceling and JSON output all work on the same fields.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line extends Figure {

	/**
	 * rubber is 1 for an eraser stroke and 0 otherwise.
	 */
	private int color,rubber,alpha;
	private float size;
	private ArrayList<PointF2D> pointList = null;
	private Xfermode xfermode = null;

	public Line() {
		super();
		pointList = new ArrayList<PointF2D>();

	}

	public Line(Parcel parcel) {
		super();
		pointList = new ArrayList<PointF2D>();
		readFromParcel(parcel);
	}

	public Line(ArrayList<PointF2D> pointList, Paint paint) {
		super();
		// With a null list, the fields keep their defaults and pointList stays null.
		if (pointList != null) {
			this.pointList = pointList;
			color = paint.getColor();
			size = paint.getStrokeWidth();
			if(color==Color.TRANSPARENT)
				rubber=1;
			else
				rubber=0;
			alpha=paint.getAlpha();
		}
	}

	@Override
	public void scaleToSize(Size2D newSize, Size2D lastSize) {
		float widthLastSize = lastSize.getWidth();
		float heightLastSize = lastSize.getHeight();
		float newWidth = newSize.getWidth();
		float newHeight = newSize.getHeight();
		// A single factor keeps the stroke's proportions. Example: last size 800x600 and new size
		// 400x400 give min(0.5, 0.667) = 0.5, so width 10 becomes 5 and point (200, 300) becomes
		// (100, 150).
		float scale = Math.min(newWidth / widthLastSize, newHeight / heightLastSize);
		size=size*scale;
		for (PointF2D point : pointList) {
			float x = point.getX() * scale;
			float y = point.getY() * scale;
			point.setX(x);
			point.setY(y);
		}

	}

	@Override
	public void drawToCanvas(Canvas canvas) {
		Paint p = new Paint();
		p.setStrokeWidth(size);
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setAntiAlias(true);
		p.setAlpha(alpha);
		if(rubber==1){
			p.setColor(Color.TRANSPARENT);
			// CLEAR erases whatever lies under the stroke, which is how the eraser removes earlier
			// drawing from the canvas.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));			
		}
		Path mPath = new Path();
		// At least one point is required, because an empty list makes get(0) throw.
		PointF2D firstPoint=pointList.get(0);
		mPath.moveTo(firstPoint.getX(), firstPoint.getY());
		
		PointF2D mLastPoint = firstPoint;
		// Each point is a quad control point ending at the midpoint to the next point. The loop
		// visits every point after the first, and the final lineTo reaches the last point.
		for(int i=1;i<pointList.size();i++){
			PointF2D pointV1 = pointList.get(i);
			float midX = (pointV1.getX() + mLastPoint.getX()) / 2;
			float midY = (pointV1.getY() + mLastPoint.getY()) / 2;

			mPath.quadTo(mLastPoint.getX(), mLastPoint.getY(), midX, midY);
			mLastPoint = pointV1;
		}
		mPath.lineTo(mLastPoint.getX(), mLastPoint.getY());
		canvas.drawPath(mPath, p);
	}

	public ArrayList<PointF2D> getPointList() {
		return pointList;
	}

	public void setPointList(ArrayList<PointF2D> pointList) {
		this.pointList = pointList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The class name comes before the fields. readFromParcel does not read it: it begins with
		// the point list, then takes the four values in this same order.
		parcel.writeString(this.getClass().getName());
		parcel.writeTypedList(pointList);
		parcel.writeInt(color);
		parcel.writeFloat(size);
		parcel.writeInt(rubber);
		parcel.writeInt(alpha);
	}

	public void readFromParcel(Parcel parcel) {
		parcel.readTypedList(pointList, PointF2D.CREATOR);
		color=parcel.readInt();
		size=parcel.readFloat();
		rubber=parcel.readInt();
		alpha=parcel.readInt();
	}

	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
		public Line createFromParcel(Parcel in) {
			return new Line(in);
		}

		public Line[] newArray(int size) {
			return new Line[size];
		}
	};

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		JSONArray myList = new JSONArray();
		try {
			for(PointF2D p : pointList){
				myList.put(p.toJSONObject());
			}
			// The points go under "line", next to the plain colour, width, eraser and alpha
			// values.
			obj.put("line", myList);	
			obj.put("color", color);	
			obj.put("size", size);	
			obj.put("rubber", rubber);	
			obj.put("alpha", alpha);	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
