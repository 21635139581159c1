/*
 * Finger-drawing view that shows the stroke in progress on top of an offscreen bitmap and commits
 * the stroke to that bitmap when the finger lifts. Touch actions arrive through onTouch, which
 * runs touch_start, touch_move and touch_up in turn. Each of these reads the current tool settings
 * from the onDrawAttributes delegate, so the delegate must be set before the first touch or draw.
 * Plain strokes build mPath with pathPaint, custom brushes collect stamp positions drawn with a
 * scaled bitmap, and rubber mode clears pixels with a CLEAR transfer mode. After the commit, the
 * stroke is reported back through the delegate and the in-progress state is reset.
 */
package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calmetra.wmc.sketch.Path2D;
import com.calmetra.wmc.sketch.PointF2D;
import com.calmetra.wmc.sketch.Size2D;

import java.util.ArrayList;

public class DrawArea extends ImageView {


    private static final String TAG = "DrawArea";


    /**
     * Minimum travel in pixels, on either axis, before a move event extends the stroke; e.g. a
     * move of 3 by 2 pixels is ignored and lastPoint stays where it was.
     */
    private final int TOUCH_TOLERANCE = 4;
    /**
     * Centre and radius of the gray eraser preview; the radius is half the stroke width set in
     * touch_start and is zeroed in touch_up.
     */
    private float circleX, circleY;
    private float circleRadius;
    /**
     * Top-left corners of the stamps in the current custom-brush stroke, each the touch point
     * minus half the stamp width; cleared after every touch_up.
     */
    private ArrayList<PointF2D> positions = new ArrayList<>();
    /**
     * Set while a non-painting custom-brush stamp is on cooldown; a background thread clears it
     * after mPaintingIntervalBrush milliseconds, so such stamps are laid at most once per
     * interval.
     */
    private volatile Boolean mIsPaintingCustomBrush = false;
    private int mPaintingIntervalBrush = 100;
    /**
     * Canvas over mBitmap; both come from setmBitmap or from the resize in touch_up, and committed
     * strokes and live erasing draw into it.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    /**
     * Paint for brush stamps: it carries the delegate's alpha and, when painting, a SRC_IN filter
     * that tints the stamp's opaque pixels with the chosen colour.
     */
    private Paint mBitMapColorMask = new Paint();
    private Bitmap mBitmapBrush;
    private Paint rubberCirclePaint = null;
    private Paint pathPaint;
    private PorterDuffXfermode porterDuffXfermodeClear = null;
    private boolean drawEnable = true;
    private Path2D mPath;
    private PointF lastPoint;

    /**
     * Delegate that supplies tool settings and receives finished strokes; every touch handler and
     * onDraw read from it.
     */
    private onDrawAttributes onDrawAttributes;

    /**
     * Scale from the reference image size to the view size, set in createPaint and reused by
     * touch_up to rescale the stroke width; it stays identity until a reference size is available.
     */
    private Matrix matrix;

    private float[] matrixTransformedValues;


    public DrawArea(Context context) {
        super(context);
        mPath = new Path2D();
        pathPaint = new Paint();
        lastPoint = new PointF();
        rubberCirclePaint = new Paint();
        rubberCirclePaint.setStrokeWidth(5);
        rubberCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rubberCirclePaint.setColor(Color.GRAY);
        porterDuffXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        matrix = new Matrix();
        matrixTransformedValues = new float[9];

    }

    /**
     * Same setup as the single-argument constructor; Android uses this one when the view is
     * inflated from XML.
     */
    public DrawArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path2D();
        pathPaint = new Paint();
        lastPoint = new PointF();
        rubberCirclePaint = new Paint();
        rubberCirclePaint.setStrokeWidth(5);
        rubberCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rubberCirclePaint.setColor(Color.GRAY);
        porterDuffXfermodeClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        matrix = new Matrix();
        matrixTransformedValues = new float[9];
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Only the stroke in progress is drawn here; committed strokes are already in the bitmap
        // that super.onDraw renders as the image.
        super.onDraw(canvas);

        canvas.save();
        try {
            if (!onDrawAttributes.isCustomBrush()) {
                canvas.drawPath(mPath, pathPaint);
                if (onDrawAttributes.isRubber())
                    canvas.drawCircle(circleX, circleY, circleRadius,
                            rubberCirclePaint);
            } else {
                // Stamps are previewed with the same colour mask that is used when they are
                // committed.
                for (PointF2D pos : positions)
                    canvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(),
                            mBitMapColorMask);
            }
        } catch (NullPointerException e) {
            e.getStackTrace();
        }
        canvas.restore();

    }

    /**
     * Takes a MotionEvent action code rather than the event itself; when drawing is disabled it
     * returns false and changes no state.
     */
    public boolean onTouch(final int actionCode, final float x, final float y) {
        boolean handled = false;
        if (drawEnable) {
            // every action counts as handled while drawing is enabled
            handled = true;
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
        }
        return handled;

    }

    /**
     * @property touch_start
     * @description Start Path & Paint with the point where touch starts
     */
    private void touch_start(float x, float y) {
        // Refreshes pathPaint from the delegate, so each stroke picks up the current colour, width
        // and reference scaling.
        createPaint();
        mPath.moveTo(x, y);
        lastPoint.x = x;
        lastPoint.y = y;
        circleRadius = pathPaint.getStrokeWidth() / 2;
        circleX = x;
        circleY = y;
        if (onDrawAttributes.isCustomBrush()) {
            mBitMapColorMask.setAlpha(onDrawAttributes.getAlpha());
            if (onDrawAttributes.isPainting()) {
                mBitMapColorMask.setColorFilter(new PorterDuffColorFilter(
                        onDrawAttributes.color(), PorterDuff.Mode.SRC_IN));
            } else {
                mBitMapColorMask.setColorFilter(null);
            }
            // The stamp bitmap is decoded and scaled to a square of stampWidth on every stroke
            // start, so a brush change applies from the next stroke; e.g. a stamp width setting of
            // 2 gives a 30 by 30 stamp.
            mBitmapBrush = BitmapFactory.decodeResource(getResources(),
                    onDrawAttributes.getStampId());

            mBitmapBrush = Bitmap.createScaledBitmap(mBitmapBrush,
                    onDrawAttributes.stampWidth(),
                    onDrawAttributes.stampWidth(), false);

            // The first stamp is centred on the touch-down point.
            positions.add(new PointF2D(lastPoint.x
                    - (onDrawAttributes.stampWidth() / 2), lastPoint.y
                    - (onDrawAttributes.stampWidth() / 2)));
        }
        pathPaint.setAlpha(onDrawAttributes.getAlpha());

    }

    /**
     * @property touch_move
     * @description Line from last point to the new point
     */
    private void touch_move(float x, float y) {
        circleX = x;
        circleY = y;
        float dx = Math.abs(x - lastPoint.x);
        float dy = Math.abs(y - lastPoint.y);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Path2D gets the new point, the previous point and their midpoint; e.g. from (10,10)
            // to (20,30) the midpoint is (15,20).
            mPath.quadTo(x, y, lastPoint.x, lastPoint.y, (lastPoint.x + x) / 2,
                    (lastPoint.y + y) / 2);
            if (onDrawAttributes.isCustomBrush()) {
                // Non-painting custom brushes are throttled: a stamp is added only when no
                // cooldown is running, then a thread sleeps mPaintingIntervalBrush (100 ms) and
                // clears the flag. Painting brushes add a stamp on every accepted move instead.
                if (!onDrawAttributes.isPainting() && !mIsPaintingCustomBrush) {
                    mIsPaintingCustomBrush = true;
                    positions.add(new PointF2D(
                            x - (onDrawAttributes.stampWidth() / 2), y
                            - (onDrawAttributes.stampWidth() / 2)));
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                sleep(mPaintingIntervalBrush);
                                mIsPaintingCustomBrush = false;
                            } catch (InterruptedException e) {
                            }
                            super.run();
                        }

                    }.start();
                } else {
                    if (onDrawAttributes.isPainting())
                        positions.add(new PointF2D(x
                                - (onDrawAttributes.stampWidth() / 2), y
                                - (onDrawAttributes.stampWidth() / 2)));

                }
            }
            // lastPoint moves only on accepted moves, so small jitters add up until they pass the
            // tolerance.
            lastPoint.x = x;
            lastPoint.y = y;

            if (onDrawAttributes.isRubber()) {
                // erase the path directly on the bitmap canvas
                pathPaint.setXfermode(porterDuffXfermodeClear);
                // The whole path so far is redrawn with CLEAR on each move, so pixels under the
                // eraser vanish while the finger is still moving, not only at touch_up.
                mCanvas.drawPath(mPath, pathPaint);
                // The mode is reset at once so that the preview drawn in onDraw does not use
                // CLEAR.
                pathPaint.setXfermode(null);
            }
        }
    }

    /**
     * @property touch_up
     * @description Adjust Path & Paint respect the last position and draw in
     * Canvas(bitmap)
     */
    private void touch_up() {
        try {

            mPath.lineTo(lastPoint.x, lastPoint.y);
            // hide the eraser preview circle
            circleRadius = 0;

            // Sets the stroke width back to the delegate width times the scale left in matrix by
            // createPaint, e.g. 5 times 2 gives 10.
            matrix.getValues(matrixTransformedValues);
            float scaleX = matrixTransformedValues[Matrix.MSCALE_X];
            pathPaint.setStrokeWidth(onDrawAttributes.strokeWidth() * scaleX);
            // When the view size differs from the bitmap's, a new blank bitmap of the view size
            // replaces it and becomes the displayed image; mBitmap must already be set by
            // setmBitmap.
            if (getWidth() > 0 && getHeight() > 0) {
                if (mBitmap.getWidth() != getWidth() || mBitmap.getHeight() != getHeight()) {
                    mBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                    mCanvas = new Canvas(mBitmap);
                    setImageBitmap(mBitmap);
                }
            }
            // commit the path to our offscreen
            if (onDrawAttributes.isCustomBrush()) {
                // A final stamp is added at the lift point before all stamps are drawn into the
                // bitmap.
                positions.add(new PointF2D(lastPoint.x
                        - (onDrawAttributes.stampWidth() / 2), lastPoint.y
                        - (onDrawAttributes.stampWidth() / 2)));
                for (PointF2D pos : positions)
                    mCanvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(),
                            mBitMapColorMask);
            } else {
                // Rubber strokes are committed with CLEAR, so they erase bitmap pixels.
                if (onDrawAttributes.isRubber())
                    pathPaint.setXfermode(porterDuffXfermodeClear);
                mCanvas.drawPath(mPath, pathPaint);
            }
            invalidate();

            // The delegate gets a copy of the positions and a copy of the paint, because positions
            // is cleared and pathPaint reused right after this.
            if (onDrawAttributes.isCustomBrush()) {
                ArrayList<PointF2D> listPoints = new ArrayList<>(positions);
                int color = onDrawAttributes.color();
                int alpha = onDrawAttributes.getAlpha();
                int resourceID = onDrawAttributes.getStampId();
                int size = onDrawAttributes.stampWidth();
                Boolean isPainitng = onDrawAttributes.isPainting();

                onDrawAttributes.onBrushDrawn(listPoints, color, alpha, resourceID, size, isPainitng, getContext());
            } else {
                onDrawAttributes.onLineDrawn(mPath.toArrayList(),
                        new Paint(pathPaint));
            }
            // Resets the transfer mode, the path and the stamps so the next stroke starts empty.
            pathPaint.setXfermode(null);
            mPath.reset();
            positions.clear();

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * @property createPaint
     * @description Create new paint with the palette custom properties
     */
    public void createPaint() {
        // With a reference size, the stroke width is scaled by the view-to-reference width ratio;
        // e.g. a 1080-wide view over a 540-wide reference doubles a width of 5 to 10. Without one,
        // the width is used unscaled and matrix keeps its previous scale.
        Size2D size = onDrawAttributes.referenceSize();
        float strokeWidth = onDrawAttributes.strokeWidth();
        if (size != null) {
            float mBitmapWidth = size.getWidth();
            float mBitmapHeight = size.getHeight();
            float width = getWidth();
            float height = getHeight();
            float scaleRatioX = width / mBitmapWidth;
            float scaleRatioY = height / mBitmapHeight;
            matrix.setScale(scaleRatioX, scaleRatioY);
            matrix.getValues(matrixTransformedValues);
            float scaleX = matrixTransformedValues[Matrix.MSCALE_X];
            strokeWidth = strokeWidth * scaleX;
        }


        // DEFAULT Paint options for all drawers
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        // Custom Paint options for all drawers
        pathPaint.setColor(onDrawAttributes.color());
        pathPaint.setStrokeWidth(strokeWidth);
        pathPaint.setStyle(onDrawAttributes.getStrokeStyle());
        pathPaint.setStrokeJoin(onDrawAttributes.getJoinStyle());
        pathPaint.setAntiAlias(true);
        pathPaint.setAlpha(onDrawAttributes.getAlpha());
    }

    /**
     * Discards only the stroke in progress; pixels already committed to the bitmap stay.
     */
    public void clearDraw() {
        mPath.reset();
    }

    public synchronized void setOnDrawAttributes(onDrawAttributes delegate) {
        this.onDrawAttributes = delegate;
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    /**
     * Installs the bitmap that strokes are committed to and shows it as the view's image; it must
     * be called before the first stroke is committed.
     */
    public void setmBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mCanvas = new Canvas(mBitmap);
        setImageBitmap(mBitmap);
    }

    public boolean isDrawEnable() {
        return drawEnable;
    }

    public void setDrawEnable(boolean drawEnable) {
        this.drawEnable = drawEnable;
    }


    /**
     * Contract the view relies on: the query methods are read at each stroke start, move and lift,
     * and the two callbacks receive each finished stroke.
     */
    public interface onDrawAttributes {

        void onLineDrawn(final ArrayList<PointF2D> points,
                         final Paint pathPaint);

        void onBrushDrawn(final ArrayList<PointF2D> positions,
                          final int color, final int opacity,
                          final int resourceID, final int brushSize,
                          final Boolean isPainting, Context ctx);

        float strokeWidth();

        int color();

        int getAlpha();

        Paint.Style getStrokeStyle();

        Paint.Join getJoinStyle();

        boolean isCustomBrush();

        boolean isRubber();

        Boolean isPainting();

        int getStampId();

        int stampWidth();

        Size2D referenceSize();

    }

    /**
     * Recycles the bitmap and drops the reference; a later commit needs setmBitmap again.
     */
    public void destroyBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

}
