/*
 * Sticker is an image component whose picture comes from a named app asset, so the image can
 * always be reloaded by name. The name travels with the component: writeToParcel writes the class
 * name, then the parent's fields, then the name. readFromParcel reads the parent's fields and then
 * the name. toJSONObject adds the class name and the image name to the parent's JSON.
 */
package com.calmetra.wmc.sketch.components;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.ui.Sketch;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker extends ImageComponent {

    private String imageName;

    public Sticker(Bitmap imageBitmap, String imageName, Size2D drawSize2Size, float imageSizeRatioWidth, float imageSizeRatioHeight ) {
        super(imageBitmap, drawSize2Size, imageSizeRatioWidth, imageSizeRatioHeight);
        this.imageName = imageName;
    }

    public Sticker(Parcel in) {
        super(in);
    }

    @Override
    public boolean allowReloadImage(){
        return true;
    }

    @Override
    public InputStream imageStream() {
        // Null is returned when the asset cannot be read, because the IOException is only printed.
        InputStream is = null;
        try {
            is = Sketch.androidFileIO.readAsset(imageName);
        }
        catch(IOException e){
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
        // The class name is written ahead of the fields; readFromParcel does not read it, so
        // the name has to be consumed before it is called.
        dest.writeString(getClass().getName());
        super.writeToParcel(dest, flags);
        dest.writeString(this.imageName);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Must stay after super.readFromParcel so the read order mirrors the write order in
        // writeToParcel.
        this.imageName = in.readString();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonData =  super.toJSONObject();

        try{
            // If a put fails, the exception is printed and the object is returned with whichever
            // keys were already set.
            jsonData.put("classname", Sticker.class.getName());
            jsonData.put("imageName", this.imageName);
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        return jsonData;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
}
