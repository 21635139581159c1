package com.calmetra.wmc.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.calmetra.wmc.utils.BitmapUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image Loader used to load file thumbnails.
 */
public class ImageLoader {

    /** Image loader log tag */
    private static final String TAG = "ImageLoader";
    /** Images maximum size */
    private int IMAGE_MAX_SIZE = 256;
    /** Number of threads used to load images */
    private int mNumberThreads = 5;
    /** Application context */
    Context mcontext = null;
    /** Memory cache */
    ImageMemoryCache imageMemoryCache = new ImageMemoryCache();
    /** Clears WeakHashMap entries when their keys are no longer in use */
    Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /** Thread pool that loads the images in the background **/
    ExecutorService executorService;
    /** Default image resource id shown while loading or when an image can't be loaded */
    int defaultImgId = 0;

    /**
     * The pool size is read from mNumberThreads only here, so the thread count is fixed once the
     * loader exists.
     */
    public ImageLoader(Context context) {
        mcontext = context;
        executorService = Executors.newFixedThreadPool(mNumberThreads);
    }

    public int getDefaultImageId() {
        return defaultImgId;
    }

    public void setDefaultImageResourceId(int id) {
        defaultImgId = id;
    }

    public void setMaxSize(int value) {
        IMAGE_MAX_SIZE = value;
    }

    public void setLimit(long size) {
        imageMemoryCache.setLimit(size);
    }

    public void setNumberTasks(int value) {
        mNumberThreads = value;
    }

    /**
     * Displays image giving the file and imageView to load
     * 
     * @param file
     * @param imageView
     */
    public void displayImage(File file, ImageView imageView) {
        if (imageView != null && file != null && file.exists()) {
            String path = file.getPath();
            // Records the latest path for this view, so an older queued load for the same view
            // sees the mismatch and drops its result. Entries go away once the view is no longer
            // referenced.
            imageViews.put(imageView, path);
            Bitmap bmp = imageMemoryCache.get(path);
            if (bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                queuePhoto(file, imageView);
                // The placeholder shows until BitmapDisplayer delivers the decoded bitmap on the
                // UI thread.
                imageView.setImageResource(defaultImgId);
            }
        }
    }

    private void queuePhoto(File file, ImageView imageView) {
        ImageToLoad p = new ImageToLoad(file, imageView);
        executorService.submit(new ImagesLoader(p));
    }

    private Bitmap getBitmap(File file) {
        Bitmap bitmap = null;
        if (!FileManager.isImageFile(file)) return bitmap;
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            FileInputStream input = new FileInputStream(file);
            BitmapFactory.decodeStream(input, null, o);
            input.close();

            // find the correct scale value
            int scale = 1;
            // Worked example: IMAGE_MAX_SIZE 256 and a largest side of 1000 give
            // log(0.256)/log(0.5) ≈ 1.97, which rounds to 2, so the scale is 4 and the side
            // becomes 250. Because of the rounding, a side of 300 gives scale 1 and stays above
            // the maximum.
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)Math.pow(2, (int)Math.round(Math.log(IMAGE_MAX_SIZE
                        / (double)Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The first stream was consumed by the bounds pass, so a new stream is opened for the
            // real decode.
            input = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(input, null, o2);
            input.close();

            bitmap = BitmapUtilities.handleRotation(file.getPath(), bitmap, -1);

        } catch (IOException e) {}
        // Null means the file is not an image or could not be decoded, and callers then show
        // defaultImgId.
        return bitmap;
    }

    /**
     * Checks if the imageView is being reused by comparing the path with the one associated to imageToLoad.file
     * 
     * @param imageToLoad
     * @return boolean
     */
    private boolean imageViewReused(ImageToLoad imageToLoad) {
        String path = imageViews.get(imageToLoad.imageView);
        // The view counts as reused when it has no mapping or is now bound to another path.
        boolean reused = path == null || !path.equals(imageToLoad.file == null ? null : imageToLoad.file.getPath());
        return reused;
    }

    /**
     * Keeps images loaded
     */
    private class ImageMemoryCache {

        private static final String TAG = "ImageMemoryCache";

        /** Map to keep images loaded, in access order */
        private Map<String, Bitmap> cache = Collections
                .synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        /** Current size of the cached bitmaps in bytes */
        private long size = 0;
        /** Limit size of memory cache */
        private long limit = 1000000;

        public ImageMemoryCache() {
            // use 25% of available heap size
            setLimit(Runtime.getRuntime().maxMemory() / 4);
        }

        public void setLimit(long new_limit) {
            limit = new_limit;
        }

        public Bitmap get(String id) {
            if (!cache.containsKey(id)) return null;
            return cache.get(id);
        }

        public void put(String id, Bitmap bitmap) {
            synchronized (cache) {
            try {
                // When an entry is replaced, its old bytes are subtracted so that size counts only
                // the entries currently held.
                if (cache.containsKey(id)) size -= getSizeInBytes(cache.get(id));
                cache.put(id, bitmap);
                // A null bitmap adds 0 bytes, and get() returns null for it, so that file is
                // queued again on the next display.
                size += getSizeInBytes(bitmap);
                checkSize();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            }
        }

        private void checkSize() {
            if (size > limit) {
                // first clear least recently used images
                Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Bitmap> entry = iter.next();
                    size -= getSizeInBytes(entry.getValue());
                    iter.remove();
                    if (size <= limit) break;
                }
            }
        }

        public void clear() {
            if (cache != null) {
                synchronized (cache) {
                    cache.clear();
                    size = 0;
                }
            }
        }

        long getSizeInBytes(Bitmap bitmap) {
            if (bitmap == null) return 0;
            // Example: 100x100 pixels with 400 row bytes gives 40000. The product is computed as
            // an int before it is widened.
            return (long)(bitmap.getRowBytes() * bitmap.getHeight());
        }
    }

    /**
     * Represents a file to be loaded
     */
    class ImageToLoad {

        public File file;
        public ImageView imageView;

        public ImageToLoad(File file, ImageView i) {
            this.file = file;
            imageView = i;
        }
    }

    /**
     * Loads bitmap images
     */
    class ImagesLoader implements Runnable {

        ImageToLoad imageToLoad;

        ImagesLoader(ImageToLoad imageToLoad) {
            this.imageToLoad = imageToLoad;
        }

        @Override
        public void run() {
            // Skips the decode entirely if the view was rebound while this task waited in the
            // queue.
            if (imageViewReused(imageToLoad)) return;
            if (imageToLoad.file == null) return;
            Bitmap bmp = getBitmap(imageToLoad.file);
            // The result is cached even if the view has moved on, so a later display of this path
            // hits the cache.
            imageMemoryCache.put(imageToLoad.file.getPath(), bmp);
            if (imageViewReused(imageToLoad)) return;
            BitmapDisplayer bd = new BitmapDisplayer(bmp, imageToLoad);
            // mcontext must be an Activity, or this cast throws.
            Activity a = (Activity)mcontext;
            a.runOnUiThread(bd);
        }
    }

    /**
     * Used to display bitmap in the UI thread
     */
    class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageToLoad imageToLoad;

        public BitmapDisplayer(Bitmap b, ImageToLoad img) {
            bitmap = b;
            imageToLoad = img;
        }

        @Override
        public void run() {
            // Checked again on the UI thread, because the view may be rebound between posting and
            // running.
            if (imageViewReused(imageToLoad)) return;
            if (bitmap != null) {
                imageToLoad.imageView.setImageBitmap(bitmap);
            } else {
                imageToLoad.imageView.setImageResource(defaultImgId);
            }
        }
    }

    /**
     * Clears the memory cache
     */
    public void clearCache() {
        if (imageMemoryCache != null) {
            imageMemoryCache.clear();
        }
    }
}
