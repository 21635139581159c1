package com.calmetra.wmc.sketch.components;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.ui.Sketch;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A balloon with the user's text, drawn as an image component. Its pixels are kept in the app's
 * internal storage under imageName, so the image can be reloaded from there.
 */
public class TextBalloon extends ImageComponent {

    private String imageName;

    public TextBalloon(Bitmap imageBitmap, String imageName, Size2D drawSize2Size, float imageSizeRatioWidth, float imageSizeRatioHeight) {
        super(imageBitmap, drawSize2Size, imageSizeRatioWidth, imageSizeRatioHeight);
        this.imageName = imageName;
    }

    public TextBalloon(Parcel in) {
        super(in);
    }

    @Override
    public boolean allowReloadImage() {
        return true;
    }

    @Override
    public InputStream imageStream() {
        InputStream is = null;
        try {
            is = Sketch.androidFileIO.readFileInternalStorage(WmcApplication.getContext(), imageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        super.writeToParcel(dest, flags);
        dest.writeString(this.imageName);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.imageName = in.readString();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonData = super.toJSONObject();
        try {
            jsonData.put("classname", TextBalloon.class.getName());
            jsonData.put("imageName", this.imageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    public String getImageName() {
        return imageName;
    }
}
