package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageView that also plays animated GIFs (stickers). A still image is shown as a bitmap; an
 * animation is drawn frame by frame, fitted into mWidth x mHeight.
 */
public class GifView extends ImageView {

    private static final String TAG = "GifView";

    /**
     * Size the image is shown at, in pixels
     */
    public int mWidth;

    public int mHeight;

    private Movie mMovie;

    private boolean mFill;

    private long mMovieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the image file at path: played when it is an animation, else decoded to about
     * width x height.
     *
     * @param fill true stretches the image over the whole size
     */
    public void setImagePath(String path, int width, int height, boolean fill) {
        mWidth = width;
        mHeight = height;
        Movie movie = null;
        try {
            InputStream in = new FileInputStream(path);
            byte[] data = streamToBytes(in);
            movie = Movie.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "setImagePath | " + e.getMessage());
        }
        if (movie != null && movie.duration() > 0) {
            setImageMovie(movie, fill);
        } else {
            setScaleType(fill ? ScaleType.FIT_XY : ScaleType.CENTER_INSIDE);
            setImageBitmap(ImageResizer.decodeSampledBitmapFromFile(path, width, height));
        }
    }

    /**
     * Plays an animation in place of the image.
     */
    public void setImageMovie(Movie movie, Boolean fill) {
        mMovie = movie;
        mFill = fill != null && fill;
        mMovieStart = 0;
        super.setImageDrawable(null);
        requestLayout();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mMovie = null;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        mMovie = null;
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null && mWidth > 0 && mHeight > 0) {
            setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));

        float sx = (float) getWidth() / mMovie.width();
        float sy = (float) getHeight() / mMovie.height();
        if (!mFill) {
            sx = sy = Math.min(sx, sy);
        }
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * sx) / 2f, (getHeight() - mMovie.height() * sy) / 2f);
        canvas.scale(sx, sy);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }

    /**
     * Reads a stream to its end and closes it.
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "streamToBytes | " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        return os.toByteArray();
    }
}
