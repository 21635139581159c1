/*
 * Abstract base for a bitmap placed over a photo area that can be moved, rotated and scaled, then
 * drawn, hit-tested, parcelled and exported as JSON. position is held in view coordinates that
 * include the photo margins; drawing and hit testing subtract the margins to work relative to the
 * photo. On unparcelling, the subclass is chosen by a class name read ahead of the fields, and
 * subclasses supply the image stream and the reload policy. A highlighted copy of the bitmap is
 * built once at construction and kept alongside the image.
 */
package com.calmetra.wmc.sketch.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.sketch.Vector2D;
import com.calmetra.wmc.utils.BitmapUtilities;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImageComponent implements Parcelable {
    private static final String TAG = "ImageComponent";
    /**
     * Width ratio from the last orientation change; it is static, so every component shares the
     * latest value.
     */
    static private float referenceScale;

    public static final Creator<? extends ImageComponent> CREATOR = new Creator<ImageComponent>() {

        @Override
        public ImageComponent createFromParcel(Parcel source) {
            // The first string must be the subclass's fully qualified name; Sticker and
            // TextBalloon are recognised and any other name yields null.
            String derivedClassName = source.readString();
            if (derivedClassName.equals(Sticker.class.getName()))
                return new Sticker(source);
            else if (derivedClassName.equals(TextBalloon.class.getName()))
                return new TextBalloon(source);
            return null;
        }

        @Override
        public ImageComponent[] newArray(int size) {
            return new ImageComponent[size];
        }

    };
    private Bitmap image;
    private Bitmap highLightedImage;
    private float scale;
    private float angle;
    private Vector2D position;
    private Size2D originalImageSize;
    private Size2D imagePhotoSize;
    private float imagePhotoLeftMargin;
    private float imagePhotoTopMargin;
    private Paint mPaint = null;
    /**
     * Bounds on the scaled size as multiples of the original bitmap size; setScale rejects values
     * at or beyond them.
     */
    private static final float MAX_SCALE_FACTOR = 1.65f;
    private static final float MIN_SCALE_FACTOR = 0.25f;


    public ImageComponent(Bitmap image,
                          Size2D imagePhotoSize, float imagePhotoLeftMargin,
                          float imagePhotoTopMargin) {
        this.image = image;
        this.imagePhotoSize = imagePhotoSize;
        this.imagePhotoLeftMargin = imagePhotoLeftMargin;
        this.imagePhotoTopMargin = imagePhotoTopMargin;

        highLightedImage = BitmapUtilities.createHighlightedBitmap(this.image,
                0.97f, Color.GREEN);
        scale = 1.0f;
        angle = 0.0f; // radians

        // start centered inside the photo area
        position = new Vector2D(imagePhotoSize.getWidth() * 0.5f
                + imagePhotoLeftMargin, (imagePhotoSize.getHeight() * 0.5f)
                + imagePhotoTopMargin);
        // Captured once, so setScale's limits stay tied to the first bitmap even if setImage later
        // replaces it.
        originalImageSize = new Size2D(this.image.getWidth(),
                this.image.getHeight());
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    public ImageComponent(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Maps the position from the old photo area to the new one proportionally and multiplies scale
     * by the width ratio. E.g. old width 1000, new 500, x 600 with left margin 100: 500 × 500/1000
     * = 250, plus the new margin. The height ratio moves y but does not affect scale.
     */
    public void scaleComponentToOrientationChange(Size2D newDrawAreaSize,
                                                  float newLeftMargin, float newTopMargin) {
        float x = position.getX() - imagePhotoLeftMargin;
        float y = position.getY() - imagePhotoTopMargin;
        float drawAreaSizeWidth = imagePhotoSize.getWidth();
        float drawAreaSizeHeight = imagePhotoSize.getHeight();
        float newDrawAreaSizeWidth = newDrawAreaSize.getWidth();
        float newDrawAreaSizeHeight = newDrawAreaSize.getHeight();
        float newX = x * newDrawAreaSizeWidth / drawAreaSizeWidth;
        float newY = y * newDrawAreaSizeHeight / drawAreaSizeHeight;

        referenceScale = newDrawAreaSizeWidth / drawAreaSizeWidth;
        scale = scale * referenceScale;
        newX += newLeftMargin;
        newY += newTopMargin;

        position.set(newX, newY);
        // The new size and margins are stored last because the ratios above need the old ones.
        imagePhotoSize = newDrawAreaSize;
        imagePhotoLeftMargin = newLeftMargin;
        imagePhotoTopMargin = newTopMargin;
    }

    /**
     * f is an absolute scale, not a factor on the current one. For a 200-pixel-wide image the
     * scaled width must lie strictly between 50 and 330; outside that range the call returns
     * without changing scale. Widths are truncated to int before the check.
     */
    public void setScale(float f) {
        float maxWidth = originalImageSize.getWidth() * MAX_SCALE_FACTOR;
        float maxHeight = originalImageSize.getHeight() * MAX_SCALE_FACTOR;
        float minWidth = originalImageSize.getWidth() * MIN_SCALE_FACTOR;
        float minHeight = originalImageSize.getHeight() * MIN_SCALE_FACTOR;
        int scaledWidth = (int) (this.image.getWidth() * f);
        int scaledHeight = (int) (this.image.getHeight() * f);

        if ((scaledWidth <= (minWidth)) || (scaledHeight <= (minHeight))
                || (scaledWidth >= maxWidth) || (scaledHeight >= maxHeight))
            return;

        this.scale = f;
    }

    /**
     * The transform is built in order: centre the bitmap on the origin, rotate by angle in
     * degrees, scale uniformly, then move to the position minus the margins, so rotation and
     * scaling pivot on the image centre.
     */
    public void drawToCache(Canvas canvas) {
        float x = position.getX() - imagePhotoLeftMargin;
        float y = position.getY() - imagePhotoTopMargin;

        Matrix matrix = new Matrix();
        matrix.postTranslate(-this.image.getWidth() / 2.0f,
                -this.image.getHeight() / 2.0f);
        matrix.postRotate(ImageComponent.getDegreesFromRadians(this.angle));
        matrix.postScale(this.scale, this.scale);
        matrix.postTranslate(x, y);

        canvas.save();
        canvas.drawBitmap(this.image, matrix, mPaint);
        canvas.restore();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Paint is not parcelled; readFromParcel must read the fields in
     * this same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(image, flags);
        parcel.writeParcelable(highLightedImage, flags);
        parcel.writeFloat(scale);
        parcel.writeFloat(angle);
        parcel.writeParcelable(position, flags);
        parcel.writeParcelable(imagePhotoSize, flags);
        parcel.writeParcelable(originalImageSize, flags);
        parcel.writeFloat(imagePhotoLeftMargin);
        parcel.writeFloat(imagePhotoTopMargin);
    }

    public void readFromParcel(Parcel parcel) {
        image = parcel.readParcelable(Bitmap.class.getClassLoader());
        highLightedImage = parcel.readParcelable(Bitmap.class.getClassLoader());
        scale = parcel.readFloat();
        angle = parcel.readFloat();
        position = parcel.readParcelable(Vector2D.class.getClassLoader());
        imagePhotoSize = parcel.readParcelable(Size2D.class.getClassLoader());
        originalImageSize = parcel.readParcelable(Size2D.class.getClassLoader());
        imagePhotoLeftMargin = parcel.readFloat();
        imagePhotoTopMargin = parcel.readFloat();
    }

    public abstract InputStream imageStream();

    public abstract boolean allowReloadImage();

    /**
     * Angles are stored in radians; e.g. π/2 becomes 90 degrees for Matrix.postRotate.
     */
    private static float getDegreesFromRadians(float radians) {
        return (float) (radians * 180.0 / Math.PI);
    }

    public int getImageWidth() {
        return this.image.getWidth();
    }

    public int getImageHeight() {
        return this.image.getHeight();
    }

    /**
     * Expects x and y relative to the photo area, like drawToCache's output. The box is the
     * bitmap's own width and height centred on the position, and the point is rotated by -angle
     * about that centre so it can be tested against an axis-aligned box.
     */
    public boolean pointInside(float x, float y) {
        float left = position.getX() - imagePhotoLeftMargin;
        float top = position.getY() - imagePhotoTopMargin;
        left = left - this.image.getWidth() / 2;
        top = top - this.image.getHeight() / 2;
        float maxX = left + this.image.getWidth();
        float maxY = top + this.image.getHeight();

        // rotate the touch point back around the image center
        float x2 = left + this.image.getWidth() / 2;
        float y2 = top + this.image.getHeight() / 2;

        float xRotated = (float) ((x - x2) * Math.cos(-(this.angle)) - (y - y2)
                * Math.sin(-(this.angle)) + x2);
        float yRotated = (float) ((x - x2) * Math.sin(-(this.angle)) + (y - y2)
                * Math.cos(-(this.angle)) + y2);

        if (xRotated >= left && xRotated <= maxX && yRotated >= top
                && yRotated <= maxY) {
            // Subtracting left gives bitmap-local coordinates; the margin terms cancel out.
            xRotated = xRotated - (imagePhotoLeftMargin + left - imagePhotoLeftMargin);
            yRotated = yRotated - (imagePhotoTopMargin + top - imagePhotoTopMargin);
            // A hit needs a non-transparent pixel, so clear areas of the image do not count. A
            // point exactly on the right or bottom edge maps to a column or row past the bitmap,
            // getPixel throws and the result is false.
            try {
                int color = this.image.getPixel((int) xRotated,
                        (int) yRotated);
                return (color != Color.TRANSPARENT);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public JSONObject toJSONObject() {

        JSONObject cacheComponent = new JSONObject();

        try {
            // Width and height are stored after scaling, scale and angle as strings, and margins
            // as numbers; a JSONException leaves the object partly filled.
            cacheComponent.put("imageWidth", image.getWidth() * scale);
            cacheComponent.put("imageHeight", image.getHeight() * scale);
            cacheComponent.put("scale", String.valueOf(scale));
            cacheComponent.put("angle", String.valueOf(angle));
            cacheComponent.put("position", position.toJSONObject());

            cacheComponent.put("imagePhotoSize",
                    imagePhotoSize.toJSONObject());
            cacheComponent.put("imagePhotoLeftMargin", imagePhotoLeftMargin);
            cacheComponent.put("imagePhotoTopMargin", imagePhotoTopMargin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cacheComponent;
    }

    public float getAngle() {
        return this.angle;
    }

    /**
     * The angle is in radians.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    public Vector2D getPosition() {
        return this.position;
    }

    public void setPosition(Vector2D position) {
        this.position = position;
    }

    public Bitmap getHighlightedImage() {
        return this.highLightedImage;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setHighLightedImage(Bitmap image) {
        this.highLightedImage = image;
    }

    public float getScale() {

        return scale;
    }

}
