// Stand-in for the GPUImage 1.x library (jp.co.cyberagent.android.gpuimage), which is not served:
// filters are kept but not applied; the image is shown and saved as it is.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the image it is given, as it is (the filter set is kept, not applied).
 */
public class GPUImageView extends ImageView {
    private GPUImageFilter mFilter;
    private Bitmap mBitmap;
    private int mRenderWidth;
    private int mRenderHeight;

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    /**
     * Sizes the view to the given dimensions.
     */
    public void setRenderDimensions(int width, int height) {
        mRenderWidth = width;
        mRenderHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRenderWidth > 0 && mRenderHeight > 0) {
            setMeasuredDimension(mRenderWidth, mRenderHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void requestRender() {
        invalidate();
    }

    /**
     * A copy of the image shown (no filter is applied), or null when there is none.
     */
    public Bitmap getBitmapWithFilterApplied() {
        return mBitmap == null ? null : mBitmap.copy(mBitmap.getConfig() != null ? mBitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Saves the image as a JPEG in the Pictures folder (Pictures/folderName/fileName) and tells the
     * listener its Uri on the main thread (null when it could not be saved).
     */
    public void saveToPictures(final String folderName, final String fileName, final GPUImage.OnPictureSavedListener listener) {
        final Bitmap bitmap = getBitmapWithFilterApplied();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                if (bitmap != null) {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                    File file = new File(folder, fileName);
                    try {
                        folder.mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } finally {
                            out.close();
                        }
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        uri = null;
                    }
                }
                final Uri saved = uri;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPictureSaved(saved);
                        }
                    });
                }
            }
        }).start();
    }
}
