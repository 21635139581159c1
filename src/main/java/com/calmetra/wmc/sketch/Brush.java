/*
 * Stores one brush stroke as a list of points. At each point a bitmap stamp, decoded from a
 * drawable resource, is drawn as a square mBrushSize pixels wide, faded by mOpacity and tinted
 * with mColor while painting. Scaling multiplies the points and the size by a single ratio. The
 * Parcel and JSON forms carry the same fields. The Parcel form begins with the class name so that
 * Figure.CREATOR can pick this subclass; it then calls the Parcel constructor, which reads the
 * remaining fields in write order.
 */
package com.calmetra.wmc.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.WmcApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brush extends Figure {

    private ArrayList<PointF2D> points = null;

    private int mColor;

    private int mOpacity;

    private int mResourceID;

    private int mBrushSize;

    /**
     * Kept boxed so it can be parceled as its string form and rebuilt with Boolean.valueOf.
     */
    private Boolean mIsPainting = false;

    /**
     * Shared by all brushes and set only by the full constructor. Brushes built from a parcel draw
     * with whichever context was stored last, or the application's when none was.
     */
    private static Context ctx = null;

    public Brush() {
        super();
        points = new ArrayList<>();
    }

    public Brush(final Parcel parcel) {
        points = new ArrayList<>();
        // When reached through Figure.CREATOR, the class-name string has already been read, so
        // reading starts at the point list.
        readFromParcel(parcel);
    }

    public Brush(final ArrayList<PointF2D> positions,
                 final int color,
                 final int opacity,
                 final int resourceID,
                 final int brushSize,
                 final Boolean isPainting,
                 final Context ctx) {
        // With null positions every assignment is skipped, leaving points null and mResourceID at
        // 0, which makes drawToCanvas draw nothing.
        if (positions != null) {
            this.points = positions;
            this.mColor = color;
            this.mOpacity = opacity;
            this.mResourceID = resourceID;
            this.mBrushSize = brushSize;
            this.mIsPainting = isPainting;
            Brush.ctx = ctx;
        }
    }

    @Override
    public void scaleToSize(final Size2D newSize, final Size2D lastSize) {

        float lastSizeWidth = lastSize.getWidth();
        float lastSizeHeight = lastSize.getHeight();
        float newSizeWidth = newSize.getWidth();
        float newSizeHeight = newSize.getHeight();

        // The smaller of the two axis ratios keeps the stroke's proportions. For example, going
        // from 100x200 to 50x300 gives ratios 0.5 and 1.5, so 0.5 is used.
        float ratio = Math.min((newSizeWidth / lastSizeWidth),
                               (newSizeHeight / lastSizeHeight));

        // The compound assignment truncates back to an int: a size of 15 with a ratio of 0.5
        // becomes 7.
        mBrushSize *= ratio;

        // Points are changed in place, so any caller holding the list from getpoints sees the new
        // coordinates.
        for (PointF2D point : points) {
            float newX = point.getX() * ratio;
            float newY = point.getY() * ratio;
            point.setX(newX);
            point.setY(newY);
        }
    }

    @Override
    public void drawToCanvas(final Canvas canvas) {

        // A resource id of 0 means there is no stamp bitmap, so nothing is drawn.
        if (mResourceID != 0) {
            // Paint
            Paint mBitMapColorMask = new Paint();
            mBitMapColorMask.setAlpha(mOpacity);
            // tint the brush bitmap with the selected color only while painting
            if (mIsPainting) {
                // SRC_IN keeps the stamp's alpha shape and replaces its colour with mColor.
                mBitMapColorMask.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
            } else {
                mBitMapColorMask.setColorFilter(null);
            }

            // The resource is decoded and scaled on every draw. It uses the static context stored
            // by the full constructor, or the application context if none was stored.
            Bitmap mBitmapBrush = BitmapFactory.decodeResource((ctx != null ? ctx : WmcApplication.getContext()).getResources(),
                                                               mResourceID);
            mBitmapBrush = Bitmap.createScaledBitmap(mBitmapBrush, mBrushSize,
                                                     mBrushSize, false);

            for (PointF2D pos : points) {
                // Each point sets the stamp's top-left corner, not its centre.
                canvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(), mBitMapColorMask);
            }
        }
    }

    public ArrayList<PointF2D> getpoints() {
        return points;
    }

    public void setpoints(final ArrayList<PointF2D> points) {
        this.points = points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The class name goes first because Figure.CREATOR reads it to choose the subclass.
        parcel.writeString(getClass().getName());
        parcel.writeTypedList(points);
        parcel.writeInt(mColor);
        parcel.writeInt(mOpacity);
        parcel.writeInt(mBrushSize);
        parcel.writeInt(mResourceID);
        // Stored as the text "true" or "false".
        parcel.writeString(mIsPainting.toString());
    }

    public void readFromParcel(final Parcel parcel) {
        // The order must match writeToParcel after the class name: points, colour, opacity, size,
        // resource id, painting flag.
        parcel.readTypedList(points, PointF2D.CREATOR);
        mColor = parcel.readInt();
        mOpacity = parcel.readInt();
        mBrushSize = parcel.readInt();
        mResourceID = parcel.readInt();
        mIsPainting = Boolean.valueOf(parcel.readString());
    }

    /**
     * Creator necessary to unparcel the Parcelable
     */
    public final static Parcelable.Creator<Brush> CREATOR = new Parcelable.Creator<Brush>() {
        public Brush createFromParcel(final Parcel parcel) {
            return new Brush(parcel);
        }

        public Brush[] newArray(final int size) {
            return new Brush[size];
        }
    };

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (PointF2D point : points) {
                jsonArray.put(point.toJSONObject());
            }
            jsonObject.put("line",
                           jsonArray);
            jsonObject.put("color",
                           mColor);
            jsonObject.put("size",
                           mBrushSize);
            jsonObject.put("opacity",
                           mOpacity);
            jsonObject.put("resourceID",
                           mResourceID);
            jsonObject.put("isPainting",
                           mIsPainting);
        } catch (JSONException e) {
            // A JSON failure is only printed, and the returned object may lack the keys that come
            // after the failure.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
