package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileDescriptor;

/**
 * ImageWorker that makes its bitmaps by decoding image files at about the size they are shown,
 * with the decoding and cropping helpers the rest of the application shares.
 */
public class ImageResizer extends ImageWorker {

    /**
     * Largest side of an image decoded with decodeFile(String), in pixels
     */
    private static final int DECODE_FILE_MAX_SIZE = 1024;

    protected int mImageWidth;

    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        setImageSize(imageWidth, imageHeight);
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    @Override
    protected Bitmap processBitmap(String data, String avatarHash, int vcardIndex, ImageType imageType,
            byte[] imageBytes, boolean forceDownload, boolean cropCenter) {
        Bitmap bitmap = decodeSampledBitmapFromFile(data, mImageWidth, mImageHeight);
        return cropCenter && bitmap != null ? cropCenterBitmap(bitmap) : bitmap;
    }

    /**
     * Decodes an image file at the smallest power-of-two reduction that still covers
     * reqWidth x reqHeight.
     *
     * @return the bitmap, or null when the file can't be decoded
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
            int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Decodes an image file with its largest side brought down to about DECODE_FILE_MAX_SIZE.
     */
    public static Bitmap decodeFile(String filename) {
        return decodeSampledBitmapFromFile(filename, DECODE_FILE_MAX_SIZE, DECODE_FILE_MAX_SIZE);
    }

    /**
     * @return the largest power of two that keeps both sides at least the requested size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * @return the largest centred square of the bitmap
     */
    public static Bitmap cropCenterBitmap(Bitmap bitmap) {
        return cropCenterBitmap(bitmap, null, false);
    }

    /**
     * @param matrix transformation (e.g. the EXIF rotation) applied to the square, or null
     * @param filter true filters the transformed pixels
     * @return the largest centred square of the bitmap, transformed by matrix
     */
    public static Bitmap cropCenterBitmap(Bitmap bitmap, Matrix matrix, boolean filter) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        if (size == width && size == height && (matrix == null || matrix.isIdentity())) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, (width - size) / 2, (height - size) / 2, size, size, matrix, filter);
    }

    /**
     * @return the bitmap scaled, keeping its proportions, to the given height
     */
    public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
        if (bitmap.getHeight() == height || bitmap.getHeight() == 0) {
            return bitmap;
        }
        int width = Math.max(1, Math.round((float) bitmap.getWidth() * height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * @return the drawable as a size x size bitmap drawable
     */
    public static Drawable resizeDrawable(Drawable drawable, int size, Context context) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
