package com.calmetra.wmc.sketch;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of a drawn stroke.
 */
public class PointF2D implements Parcelable {

    public float x;
    public float y;

    public PointF2D() {
    }

    public PointF2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("x", x);
            obj.put("y", y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeFloat(x);
        parcel.writeFloat(y);
    }

    public static final Parcelable.Creator<PointF2D> CREATOR = new Parcelable.Creator<PointF2D>() {
        public PointF2D createFromParcel(Parcel in) {
            return new PointF2D(in.readFloat(), in.readFloat());
        }

        public PointF2D[] newArray(int size) {
            return new PointF2D[size];
        }
    };
}
