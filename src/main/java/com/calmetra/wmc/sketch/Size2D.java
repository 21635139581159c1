package com.calmetra.wmc.sketch;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A width and a height, in pixels.
 */
public class Size2D implements Parcelable {

    private int width;
    private int height;

    public Size2D(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("width", width);
            obj.put("height", height);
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
        parcel.writeInt(width);
        parcel.writeInt(height);
    }

    public static final Parcelable.Creator<Size2D> CREATOR = new Parcelable.Creator<Size2D>() {
        public Size2D createFromParcel(Parcel in) {
            return new Size2D(in.readInt(), in.readInt());
        }

        public Size2D[] newArray(int size) {
            return new Size2D[size];
        }
    };
}
