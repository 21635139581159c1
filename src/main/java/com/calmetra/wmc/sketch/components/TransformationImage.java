/*
 * Draws one bitmap moved, rotated and scaled about its centre, taking its geometry from an
 * OnTransformImage listener rather than holding it itself. Each invalidate copies position, size,
 * angle, scale and both bitmaps from the listener. onDraw then builds the transform matrix from
 * them and draws either the highlighted or the plain bitmap, clipped to the bounds given at
 * construction. isTouchInsideImage maps a touch point back through the inverse of the last matrix
 * built, so hit tests depend on a draw having happened first.
 */
package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.calmetra.wmc.sketch.Vector2D;
import com.calmetra.wmc.utils.BitmapUtilities;

public class TransformationImage extends View {

    private static final String TAG = "TransformationImage";
    
    private Bitmap bitmap = null;
    private Bitmap highlightBitmap = null;

    private Matrix transform = new Matrix();

    private Vector2D position = new Vector2D();
    private int width;
    private int height;
    private float scale = 1.0f;
    private float angle = 0.0f;

    /**
     * Starts true, so the highlighted bitmap is drawn until setSelected(false) is called.
     */
    private boolean selected = true;

    private Rect bounds = null;
    private boolean clipToDrawBounds = true;

    public interface OnTransformImage {
        Vector2D getImagePosition();

        int getImageHeight();

        int getImageWidth();

        float getImageAngle();

        float getImageScale();

        Bitmap getImageBitmap();

        Bitmap getHighLightedImgeBitmap();
    }

    private OnTransformImage onTransformImage = null;
    /**
     * One-shot flag that the next invalidate reads and clears; while it is set, the stored
     * position is kept and only size, angle, scale and bitmaps are refreshed.
     */
    private boolean invalidateOnlyImage = false;

    private Paint paint = null;

    public TransformationImage(Context context, int width, int height, int x, int y) {
        super(context);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);

        // Spans x to x+width and y to y+height, e.g. (10, 20, 110, 70) for width 100 and height 50
        // at x 10, y 20; it is used only for clipping.
        this.bounds = new Rect(x, y, x + width, y + height);
    }

    /**
     * Converts the listener's radians to the degrees that Matrix.postRotate expects, e.g. PI/2
     * gives 90.
     */
    private static float getDegreesFromRadians(float angle) {
        return (float) (angle * 180.0 / Math.PI);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (this.onTransformImage != null) {
            if (!this.invalidateOnlyImage) {
                this.position = this.onTransformImage.getImagePosition();
            }

            this.width = this.onTransformImage.getImageWidth();
            this.height = this.onTransformImage.getImageHeight();
            this.angle = this.onTransformImage.getImageAngle();
            this.scale = this.onTransformImage.getImageScale();

            this.bitmap = this.onTransformImage.getImageBitmap();
            this.highlightBitmap = this.onTransformImage.getHighLightedImgeBitmap();

            this.invalidateOnlyImage = false;
        }
    }

    public void invalidateOnlyImage() {
        this.invalidateOnlyImage = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until the listener has supplied both bitmaps, even though only one of
        // them is drawn.
        if ((this.highlightBitmap != null) && (this.bitmap != null)) {
            canvas.save();

            if (this.clipToDrawBounds)
                canvas.clipRect(this.bounds);

            // Steps apply in order: centre on the origin, rotate, scale, then move to position.
            // With width 100, height 50, angle 0, scale 2 and position (200, 300), the top-left
            // corner goes from (0,0) to (-50,-25), to (-100,-50), and finally to (100,250).
            this.transform.reset();
            this.transform.postTranslate(-this.width / 2.0f, -this.height / 2.0f);
            this.transform.postRotate(getDegreesFromRadians(this.angle));
            this.transform.postScale(this.scale, this.scale);
            this.transform.postTranslate(this.position.getX(), this.position.getY());

            if (selected)
                canvas.drawBitmap(this.highlightBitmap, this.transform, this.paint);
            else
                canvas.drawBitmap(this.bitmap, this.transform, this.paint);

            canvas.restore();
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not redraw; the new state shows on the next draw.
        this.selected = selected;
    }

    public boolean isTouchInsideImage(float x, float y) {
        boolean insideImage = false;

        // Requires a listener to have been set; the bitmap is refreshed here, but the matrix
        // inverted below is the one from the last draw.
        this.bitmap = this.onTransformImage.getImageBitmap();

        try {
            int pixel = 0;

            if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
                float[] pts = new float[] {
                        x, y
                };

                Matrix inverse = new Matrix();

                this.transform.invert(inverse);
                inverse.mapPoints(pts);

                pixel = BitmapUtilities.getPixcelColorFromImage(this.bitmap, (int) pts[0], (int) pts[1]);

                // A point counts as inside only when the pixel value read at the mapped bitmap
                // coordinate is non-zero; a caught exception from the lookup leaves the result
                // false.
                insideImage = (pixel != 0);
            }
        } catch (IllegalArgumentException ile) {
            ile.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return insideImage;
    }

    public boolean isClipToDrawBounds() {
        return clipToDrawBounds;
    }

    public void setClipToDrawBounds(boolean clipToDrawBounds) {
        this.clipToDrawBounds = clipToDrawBounds;
    }

    public void setOnTransformImage(OnTransformImage onTransformImage) {
        this.onTransformImage = onTransformImage;
    }

    public Rect getBounds() {
        return bounds;
    }
}
