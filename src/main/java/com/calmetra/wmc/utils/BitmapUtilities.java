package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.sketch.Size2D;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Bitmap helpers: decoding at a size, EXIF rotation, scaling, thumbnails, files and the effects of
 * the sketch editor.
 */
public class BitmapUtilities {

    private static final String TAG = "BitmapUtilities";

    private static final int JPEG_QUALITY = 85;

    private BitmapUtilities() {
    }

    // ##########################################################################
    // Decoding

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        return ImageResizer.decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
    }

    /**
     * Decodes a stream at about reqWidth x reqHeight; the stream is read twice, so it must
     * support mark/reset or be re-openable: it is buffered here.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream in, int reqWidth, int reqHeight,
            Bitmap.Config config) {
        if (in == null) {
            return null;
        }
        try {
            byte[] data = readAll(in);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageResizer.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "decodeSampledBitmapFromStream | " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes a file at about reqWidth x reqHeight.
     */
    public static Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
        return ImageResizer.decodeSampledBitmapFromFile(file.getAbsolutePath(), reqWidth, reqHeight);
    }

    /**
     * @return the options holding the size of the image file (nothing is decoded)
     */
    public static BitmapFactory.Options getBitMapFactoryOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * @return the size of the image as stored (index 0) and as shown, after its EXIF rotation
     * (index 1)
     */
    public static ArrayList<Size2D> decodeImageSizeFromFile(String path) {
        BitmapFactory.Options options = getBitMapFactoryOptions(new File(path));
        ArrayList<Size2D> sizes = new ArrayList<Size2D>();
        sizes.add(new Size2D(options.outWidth, options.outHeight));
        int degrees = getExifRotation(path);
        if (degrees == 90 || degrees == 270) {
            sizes.add(new Size2D(options.outHeight, options.outWidth));
        } else {
            sizes.add(new Size2D(options.outWidth, options.outHeight));
        }
        return sizes;
    }

    public static Size2D decodeImageSizeFromStream(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        try {
            in.close();
        } catch (IOException e) {
            // nothing to do
        }
        return new Size2D(options.outWidth, options.outHeight);
    }

    public static Bitmap getBitmapFromAsset(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getBitmapFromAsset | " + e);
            return null;
        }
    }

    /**
     * Decodes a photo of width x height with its largest side brought down to about maxSize.
     */
    public static Bitmap scalePhotoToMaximumSize(String path, int width, int height, int maxSize) {
        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        int reqWidth = Math.round(width * ratio);
        int reqHeight = Math.round(height * ratio);
        Bitmap bitmap = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
        if (bitmap == null) {
            return null;
        }
        return createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * Decodes a photo at about width x height and turns it by orientation degrees.
     */
    public static Bitmap getScaledBitmapWithRotation(String path, int width, int height, int orientation) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height);
        if (bitmap == null) {
            return null;
        }
        bitmap = createScaledBitmap(bitmap, width, height, true);
        return rotateBitmap(bitmap, orientation);
    }

    // ##########################################################################
    // Rotation

    private static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Turns a bitmap decoded from path upright.
     *
     * @param degrees the rotation to apply, or -1 to read it from the file's EXIF data
     */
    public static Bitmap handleRotation(String path, Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        int rotation = degrees == -1 ? getExifRotation(path) : degrees;
        return rotateBitmap(bitmap, rotation);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Adds to matrix the rotation of the file's EXIF data, when rotate is true.
     */
    public static Matrix getExifMatrix(String path, Matrix matrix, boolean rotate) {
        if (rotate) {
            int degrees = getExifRotation(path);
            if (degrees != 0) {
                matrix.postRotate(degrees);
            }
        }
        return matrix;
    }

    // ##########################################################################
    // Scaling and effects

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), filter);
    }

    public static Bitmap scaleWithRatio(Bitmap bitmap, float ratio) {
        return createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * @return the view drawn into a bitmap, scaled by scaleX and scaleY
     */
    public static Bitmap getBitmapFromView(View view, float scaleX, float scaleY) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(view.getWidth() * scaleX)),
                Math.max(1, Math.round(view.getHeight() * scaleY)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scaleX, scaleY);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * @return a copy of the image drawn at ratio of its size over its own silhouette in color, so
     * that it shows an outline of that colour
     */
    public static Bitmap createHighlightedBitmap(Bitmap image, float ratio, int color) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, 0, 0, outline);
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio, image.getWidth() / 2f, image.getHeight() / 2f);
        canvas.drawBitmap(image, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * @return a copy of the image with every visible pixel in color
     */
    public static Bitmap changeImageColor(int color, Bitmap image) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(image, 0, 0, paint);
        return result;
    }

    /**
     * @throws IllegalArgumentException when (x, y) is outside the bitmap
     */
    public static int getPixcelColorFromImage(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(x, y);
    }

    public static boolean compareBitmaps(Bitmap first, Bitmap second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.sameAs(second);
    }

    /**
     * @return {width, height} of a notification's large icon
     */
    public static int[] getLargeIconNotificationSize() {
        Resources res = Resources.getSystem();
        return new int[] {res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)};
    }

    // ##########################################################################
    // Files

    /**
     * Writes the bitmap as JPEG to path, creating its folder.
     *
     * @return true when written
     */
    public static boolean storeBitmapToFolder(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "storeBitmapToFolder | " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Writes the bitmap as fileName in StorageManager's temporary folder.
     */
    public static void storeBitmapToTemporaryFolder(Context context, Bitmap bitmap, String fileName) {
        storeBitmapToFolder(bitmap, StorageManager.getInstance().getTemporaryFilesPath() + fileName);
    }

    /**
     * @return the bitmap stored as fileName in StorageManager's temporary folder, or null
     */
    public static Bitmap getBitmapFromTemporaryFolder(Context context, String fileName) {
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Makes a JPEG thumbnail of an image or video file in folder, its largest side at most
     * maxSize pixels.
     *
     * @return the thumbnail's path, or null when none could be made
     */
    public static String createThumbnail(String filePath, String folder, int maxSize) {
        Bitmap bitmap;
        if (MimeTypeUtils.isVideoMediaType(filePath)) {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        } else {
            bitmap = handleRotation(filePath, decodeSampledBitmapFromFile(filePath, maxSize, maxSize), -1);
        }
        if (bitmap == null) {
            return null;
        }
        float ratio = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        bitmap = scaleWithRatio(bitmap, ratio);
        String path = folder + "thumb_" + new File(filePath).getName() + ".jpg";
        return storeBitmapToFolder(bitmap, path) ? path : null;
    }

    /**
     * Recompresses a file transfer thumbnail until it fits the configured maximum size.
     *
     * @return the thumbnail's path, or null when it can't be made small enough
     */
    public static String prepareFileTransferThumbnail(String thumbnailPath) {
        if (thumbnailPath == null) {
            return null;
        }
        File file = new File(thumbnailPath);
        int maxBytes = ConfigurationCache.INSTANCE.getFileTransferThumbnailMaxSize();
        if (file.length() <= maxBytes) {
            return file.exists() ? thumbnailPath : null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
        if (bitmap == null) {
            return null;
        }
        for (int quality = 70; quality >= 10; quality -= 15) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= maxBytes) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        out.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    return thumbnailPath;
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "prepareFileTransferThumbnail | " + e);
                    return null;
                }
            }
        }
        return null;
    }
}
