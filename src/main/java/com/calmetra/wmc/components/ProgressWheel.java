/*
 * Draws a circular progress ring around the view's centred text: a full rim arc, a bar arc and a
 * filled inner circle, with the text set to the value plus a suffix. In determinate mode
 * setProgress maps a value against mTotalProgress to a sweep in degrees. In spin mode a Handler
 * message loop advances a fixed-length bar and redraws until it is stopped. Sizes and colours come
 * from XML attributes in the constructor, but the rectangles and paints are rebuilt only in
 * onAttachedToWindow, so they reflect the field values at attach time.
 */
package com.calmetra.wmc.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;

import pt.vodafone.ephoneonenet.R;

/**
 * The ProgressWheel class.
 */
@SuppressLint("HandlerLeak")
public class ProgressWheel extends FontTextView {

    // Sizes (with defaults)
    private int mFullRadius = 100;
    private int mCircleRadius = 80;
    private int mBarLength = 60;
    private int mBarWidth = 20;
    private int mRimWidth = 20;
    /**
     * The getPadding overrides below return these fields, so every padding query on this class
     * sees them instead of the view's own padding.
     */
    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;

    // Colors (with defaults)
    private int mBarColor = 0xAA000000;
    private int mCircleColor = 0x00000000;
    private int mRimColor = 0xAADDDDDD;

    // Paints
    private Paint mBarPaint = new Paint();
    private Paint mCirclePaint = new Paint();
    private Paint mRimPaint = new Paint();

    // Rectangles
    private RectF mRectBounds = new RectF();
    private RectF mCircleBounds = new RectF();

    // Animation
    // The number of degrees the bar advances on each spin step
    private int mSpinSpeed = 2;
    // The number of milliseconds to wait inbetween each draw
    private int mDelayMillis = 0;
    /**
     * Message 0 drives the spin loop. Every message redraws, and while mIsSpinning is true it
     * advances mProgress and queues the next message, so one message keeps the loop going until
     * stopSpinning or detach removes it.
     */
    private Handler mSpinHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handle spinning.
            invalidate();
            if (mIsSpinning) {
                mProgress += mSpinSpeed;
                // Wraps only once the offset passes 360: with mSpinSpeed 2 the values go 358, 360,
                // then 362 is reset to 0 before the next draw.
                if (mProgress > 360) {
                    mProgress = 0;
                }

                // With mDelayMillis 0 the next step is queued at once, so the loop runs as fast as
                // the handler's looper delivers messages.
                mSpinHandler.sendEmptyMessageDelayed(0, mDelayMillis);
            }
        };
    };
    private boolean mIsSpinning = false;

    // Default progress
    private long mTotalProgress = 100;
    /**
     * Held in degrees, not in caller units. It is 0 to 360 as a determinate sweep from the top, or
     * the moving start offset of the bar while spinning.
     */
    private long mProgress = 0;
    private String mTextSuffix = "";

    /**
     * Constructs the {@link ProgressWheel}.
     *
     * @param context Application context.
     * @param attrs   Attributes from the layout.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Centres the text inside the ring.
        setGravity(Gravity.CENTER);

        // Initialise the mainview, and obtain XML attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);

        parseAttributes(a);
        // Recycled only after parseAttributes has read every value it needs.
        a.recycle();

        // Starts at 74 of mTotalProgress; with a total of 100 this gives a 266 degree sweep and
        // the text 74 plus the suffix.
        setProgress(74);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Bounds and paints are built only here, so later width or colour setters take effect at
        // the next attach. setRimShader is the exception, because it writes to the rim paint
        // directly.
        setupBounds();
        setupPaints();
        invalidate();
        if (mIsSpinning) {
            // Clears any queued step before restarting, so a re-attach never leaves two message
            // chains advancing the bar at once.
            mSpinHandler.removeMessages(0);
            mSpinHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop without clearing mIsSpinning, so onAttachedToWindow resumes spinning on
        // re-attach.
        mSpinHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    /**
     * Sets up the widget paints
     */
    private void setupPaints() {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);

        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);

        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Style.FILL);
    }

    /**
     * Set the bounds of the component
     */
    private void setupBounds() {
        // getPaddingTop and the other three getters are overridden in this class to return these
        // same fields. These assignments therefore keep the stored values (5 by default, or
        // whatever the setters stored) rather than the padding from the layout.
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();

        // The layout params' width and height are used as pixel sizes, so these rectangles fit
        // only when the layout gives exact dimensions; MATCH_PARENT and WRAP_CONTENT are negative
        // constants.
        mRectBounds = new RectF(
                mPaddingLeft,
                mPaddingTop,
                (getLayoutParams().width - mPaddingRight),
                (getLayoutParams().height - mPaddingBottom)
        );

        // Arcs are drawn on this rectangle. It is inset by mBarWidth so that the stroke, which is
        // centred on the path, stays inside the padding: width 200, padding 5 and bar 20 give left
        // 25 and right 175.
        mCircleBounds = new RectF(
                mPaddingLeft + (mBarWidth),
                mPaddingTop + (mBarWidth),
                (getLayoutParams().width - mPaddingRight) - (mBarWidth),
                (getLayoutParams().height - mPaddingBottom) - (mBarWidth)
        );

        // Integer division: (200 - 5 - 20) / 2 = 87, and then mCircleRadius = 87 - 20 + 1 = 68.
        mFullRadius = (getLayoutParams().width - mPaddingRight - mBarWidth) / 2;
        mCircleRadius = mFullRadius - mBarWidth + 1;
    }

    /**
     * Parse the attributes passed to the view from the XML
     *
     * @param a The attributes to parse (indexes into R.styleable.ProgressWheel)
     */
    private void parseAttributes(TypedArray a) {

        // Indexes are positions in R.styleable.ProgressWheel. Each read falls back to the current
        // field value when the attribute is absent.
        mBarWidth = (int) a.getDimension(8, mBarWidth);

        mRimWidth = (int) a.getDimension(3, mRimWidth);

        mSpinSpeed = (int) a.getDimension(4, mSpinSpeed);

        mDelayMillis = a.getInteger(5, mDelayMillis);

        mBarColor = a.getColor(1, mBarColor);

        mBarLength = (int) a.getDimension(9, mBarLength);

        // The suffix is replaced only when the attribute is present; otherwise the field default
        // stays.
        if (a.hasValue(0)) {
            setTextSuffix(a.getString(0));
        }

        mRimColor = a.getColor(2, mRimColor);

        mCircleColor = a.getColor(6, mCircleColor);

        mTotalProgress = a.getInteger(10, (int) mTotalProgress);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A start of 360 is the same angle as 0, and a sweep of 360 closes the ring. The rim is
        // drawn first, so the bar lies on top of it.
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (mIsSpinning) {
            // Angles run clockwise from 3 o'clock, so subtracting 90 starts at 12 o'clock. The bar
            // is a fixed segment of mBarLength degrees whose start moves with mProgress.
            canvas.drawArc(mCircleBounds, mProgress - 90, mBarLength, false, mBarPaint);
        } else {
            // Sweeps mProgress degrees clockwise from the top, for example 266 for 74 of 100, or a
            // full ring at 360.
            canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
        }
        // The centre adds mRimWidth to the padding, while mCircleBounds is inset by mBarWidth, so
        // the fill lines up with the arcs when the two widths are equal, as with the defaults. It
        // is drawn after super.onDraw, so a non-transparent mCircleColor covers the text; the
        // default is fully transparent.
        canvas.drawCircle(
                mCircleBounds.width() / 2 + (mRimWidth) + mPaddingLeft,
                mCircleBounds.height() / 2 + (mRimWidth) + mPaddingTop, mCircleRadius, mCirclePaint);
    }

    /**
     * Reset the count (in increment mode)
     */
    public void resetCount() {
        mProgress = 0;
        // Text and arc go back to zero together, and the suffix is kept.
        setText("0" + mTextSuffix);
        invalidate();
    }

    /**
     * Turn off spin mode
     */
    public void stopSpinning() {
        mIsSpinning = false;
        // Resets the offset so that a later spin() starts the bar from the top.
        mProgress = 0;
        mSpinHandler.removeMessages(0);
    }

    /**
     * Puts the view on spin mode
     */
    public void spin() {
        mIsSpinning = true;
        // One message is enough to start the loop, because the handler re-queues itself while
        // mIsSpinning is true.
        mSpinHandler.sendEmptyMessage(0);
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(float progress) {
        // -1 means there is no separate display value, so the text shows the rounded progress.
        setProgress(progress, -1);
    }

    /**
     * Set the progress to a specific value
     * and change the text
     */
    public void setProgress(float progress, long newValue) {
        // Leaves spin mode. The message sent at the end then only redraws, because the handler
        // skips the advance when mIsSpinning is false.
        mIsSpinning = false;
        // Values at or above the total clamp to a full ring, and the text shows the total or
        // newValue: total 100 with progress 150 gives 360 degrees and the text 100.
        if (progress >= mTotalProgress) {
            mProgress = 360;
            setText((newValue == -1 ? mTotalProgress : newValue) + mTextSuffix);
        } else {
            // With total 100, progress 74 gives round(266.4) = 266 degrees, and the text shows
            // round(74) = 74 unless newValue is given.
            mProgress = Math.round(360 * progress / mTotalProgress);
            setText((newValue == -1 ? Math.round(progress) : newValue) + mTextSuffix);
        }
        mSpinHandler.sendEmptyMessage(0);
    }

    public long getTotalProgress() {
        return mTotalProgress;
    }

    public void setTotalProgress(long totalProgress) {
        // Affects only later setProgress calls; the current sweep is not recomputed.
        this.mTotalProgress = totalProgress;
    }

    public String getTextSuffix() {
        return mTextSuffix;
    }

    public void setTextSuffix(String textSuffix) {
        this.mTextSuffix = textSuffix;
    }

    public int getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        // Overwritten by setupBounds at the next attach.
        this.mCircleRadius = circleRadius;
    }

    public int getBarLength() {
        return mBarLength;
    }

    public void setBarLength(int mBarLength) {
        this.mBarLength = mBarLength;
    }

    public int getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(int barWidth) {
        // Read by setupBounds and setupPaints, so the new width applies at the next attach.
        this.mBarWidth = barWidth;
    }

    @Override
    public int getPaddingTop() {
        return mPaddingTop;
    }

    public void setPaddingTop(int mPaddingTop) {
        this.mPaddingTop = mPaddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return mPaddingBottom;
    }

    public void setPaddingBottom(int mPaddingBottom) {
        this.mPaddingBottom = mPaddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return mPaddingLeft;
    }

    public void setPaddingLeft(int mPaddingLeft) {
        this.mPaddingLeft = mPaddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return mPaddingRight;
    }

    public void setPaddingRight(int mPaddingRight) {
        this.mPaddingRight = mPaddingRight;
    }

    public int getBarColor() {
        return mBarColor;
    }

    public void setBarColor(int mBarColor) {
        this.mBarColor = mBarColor;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
    }

    public int getRimColor() {
        return mRimColor;
    }

    public void setRimColor(int mRimColor) {
        this.mRimColor = mRimColor;
    }

    public Shader getRimShader() {
        return mRimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        // Writes straight to the rim paint, so the shader is used on the next draw without
        // re-attaching.
        this.mRimPaint.setShader(shader);
    }

    public int getSpinSpeed() {
        return mSpinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        // Degrees per spin step. The handler reads it on each step, so a change applies to the
        // next one.
        this.mSpinSpeed = spinSpeed;
    }

    public int getRimWidth() {
        return mRimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.mRimWidth = rimWidth;
    }

    public int getDelayMillis() {
        return mDelayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.mDelayMillis = delayMillis;
    }
}
