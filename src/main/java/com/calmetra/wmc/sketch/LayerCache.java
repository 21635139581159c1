/*
 * Keeps one ARGB_8888 bitmap with a Canvas over it, and redraws a range of other layers into it so
 * they form a single image. Its Layer component, scaling, counting, drawing and JSON methods do
 * nothing or return zero or null. Only the bitmap is parceled; the photo size is not, and the
 * canvas is rebuilt over the restored bitmap.
 */
package com.calmetra.wmc.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.components.ImageComponent;

import org.json.JSONObject;

public class LayerCache implements Layer {
    private static final String TAG = "LayerCache";

    private Bitmap bitmapCache = null;
    private Canvas canvas = null;
    private Size2D imagePhotoSize = null;

    /**
     * This leaves canvas null, so createCache must run before updateLayerCache.
     */
    public LayerCache() {
    }

    public LayerCache(final Parcel parcel) {
        readFromParcel(parcel);
        // This must follow readFromParcel because the canvas wraps the bitmap just restored;
        // imagePhotoSize stays null on this path.
        this.canvas = new Canvas(bitmapCache);
    }

    public LayerCache(final Size2D imagePhotoSize) {
        this.imagePhotoSize = imagePhotoSize;
        // ARGB_8888 takes four bytes per pixel, so 1000x800 needs about 3.2 MB.
        this.bitmapCache = Bitmap.createBitmap(imagePhotoSize.getWidth(),
                                               imagePhotoSize.getHeight(),
                                               Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmapCache);
    }

    public void createCache(final int width, final int height) {
        // Replaces any earlier bitmap and canvas with new ones of the given size.
        imagePhotoSize = new Size2D(width,
                                    height);
        this.bitmapCache = Bitmap.createBitmap(imagePhotoSize.getWidth(),
                                               imagePhotoSize.getHeight(),
                                               Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmapCache);
    }

    public void updateLayerCache(final Layer[] layerList, final int start, final int end) {
        // CLEAR resets every pixel to transparent first, so nothing from an earlier update
        // remains.
        canvas.drawColor(Color.TRANSPARENT,
                         PorterDuff.Mode.CLEAR);
        // start is inclusive and end exclusive: start 1 and end 3 draws layers 1 and 2 in that
        // order, with later layers on top.
        for (int i = start; i < end; i++) {
            layerList[i].drawToCache(canvas);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Only the bitmap is written.
        parcel.writeParcelable(bitmapCache, flags);
    }

    public void readFromParcel(final Parcel parcel) {
        bitmapCache = parcel.readParcelable(Bitmap.class.getClassLoader());
    }

    /**
     * Creator necessary to unparcel the Parcelable
     */
    public final static Parcelable.Creator<? extends LayerCache> CREATOR = new Parcelable.Creator<LayerCache>() {
        public LayerCache createFromParcel(final Parcel parcel) {
            return new LayerCache(parcel);
        }

        public LayerCache[] newArray(final int size) {
            return new LayerCache[size];
        }
    };

    public Bitmap getBitmapCache() {
        return bitmapCache;
    }

    public void setBitmapCache(final Bitmap bitmapCache) {
        this.bitmapCache = bitmapCache;
    }


    @Override
    public void addImageComponent(final ImageComponent image) {
        //Nothing to do here.
    }

    @Override
    public void removeImageComponent(final ImageComponent component) {
        //Nothing to do here.
    }

    @Override
    public ImageComponent updateEditableComponent(final int touchColor, final float touchX, final float touchY) {
        //Nothing to do here.
        return null;
    }

    @Override
    public void scaleComponentToOrientationChange(final Size2D newDrawAreaSize,
                                                  final float newLeftMargin, final float newTopMargin) {
        //Nothing to do here.
    }

    @Override
    public int getCount() {
        // Reports zero components, since this layer holds none.
        return 0;
    }

    @Override
    public void drawToCache(final Canvas cache) {

    }

    @Override
    public JSONObject toJSONObject() {
        // Returns null rather than an empty object.
        return null;
    }
}
