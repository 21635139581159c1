/*
 * Shows the image thumbnails of one Sketch asset category and marks one selected cell. The
 * constructor lists the names under "<category>/image_thumbnails" on the UI thread, and getView
 * inflates or reuses a cell, then passes the thumbnail path to loadBitmap. loadBitmap serves a hit
 * from the in-memory LRU cache. On a miss it starts a BitmapWorkerTask and puts an AsyncDrawable
 * holding a weak link to that task into the ImageView, so a later bind of the same recycled view
 * can find and cancel the older task. Worker threads add decoded bitmaps to the shared cache, and
 * setAlphaPosition picks which cell gets the border.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import pt.vodafone.ephoneonenet.R;

public class SimpleImageAdapter extends BaseAdapter {
    private static final String TAG = "SimpleImageAdapter";
    private Sketch context = null;
    private AssetManager assetManager = null;
    private String[] imageNames = null;
    private String category = null;
    /**
     * Selected cell index; -1 means no selection has been made yet, and Integer.MAX_VALUE is
     * handled by setAlpha as "clear every border".
     */
    private int mSelectedPosition = -1;
    private Bitmap mPlaceHolderBitmap = null;
    /**
     * Keyed by asset path; both the capacity and the size of each entry are in kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Only getnStamps and setnStamps touch this value.
     */
    private int nStamps;

    public SimpleImageAdapter(Sketch context,
            String categoryName) {
        this.context = context;
        this.assetManager = this.context.getAssets();
        this.category = categoryName;
        // Starts empty so that getCount returns 0 until the UI-thread runnable below has listed
        // the assets.
        this.imageNames = new String[] {};

        // The listing and notifyDataSetChanged go through runOnUiThread, so observers hear about
        // the change on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getImageNames();
                notifyDataSetChanged();
            }
        });

        // Initialize Memory Cache (sizes in kilobytes)
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        // Uses an eleventh of the heap limit, e.g. a 64 MB limit gives 65536 KB / 11 = 5957 KB of
        // cache.
        final int cacheSize = maxMemory / 11;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must be in kilobytes to match cacheSize. A 100x100 ARGB_8888 bitmap has 400 row
                // bytes, so 400*100/1024 = 39 KB; integer division counts bitmaps under 1 KB as 0.
                return ((bitmap.getRowBytes() * bitmap.getHeight()) / 1024);
            }
        };
    }

    /**
     * Replaces the name list and refreshes the attached views.
     */
    private void setImageNames(String[] imageNames) {
        this.imageNames = imageNames;

        notifyDataSetChanged();
    }

    /**
     * Lists the thumbnail file names; getItem builds full-image paths from the same names under
     * "image", so each thumbnail must share its file name with its full image. On IOException the
     * trace is printed and the previous names are kept.
     */
    private void getImageNames() {
        try {
            this.imageNames = this.assetManager.list(this.category + File.separator
                    + "image_thumbnails");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public int getCount() {
        return this.imageNames.length;
    }

    @Override
    public String getItem(int position) {
        // Re-lists the assets when asked for an item before any names are known, e.g. before the
        // constructor's runnable has run.
        if (this.imageNames == null || this.imageNames.length == 0) {
            getImageNames();
        }

        // With category "animals" and name "cat.png" this yields "animals/image/cat.png" on
        // Android, where the separator is "/".
        return this.imageNames.length < position
                ? null
                : this.category + File.separator + "image" + File.separator
                        + this.imageNames[position];
    }

    public String getItemThumbnail(int position) {
        return this.imageNames.length < position
                ? null
                : this.category + File.separator + "image_thumbnails" + File.separator
                        + this.imageNames[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from the file name, so it stays the same for an asset wherever it
        // appears in the list.
        return this.imageNames[position].hashCode();
    }

    @Override
    public View getView(int position, View convertedView, ViewGroup parent) {

        ImageView imageView = null;
        try {
            // A recycled cell is reused as is, so any state not reset below (image, background)
            // carries over from its previous position.
            if (convertedView == null) {

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertedView = inflater.inflate(R.layout.sketch_toolbox_image, null);
            }

            imageView = (ImageView) convertedView.findViewById(R.id.iv_toolbox_image);
            // Tags the view with the file name of the position it now shows.
            imageView.setTag(this.imageNames[position]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            loadBitmap(getItemThumbnail(position), imageView);

            setAlpha(position, convertedView);
        }
        catch (NullPointerException e) {
            // A NullPointerException anywhere in the binding is printed, and the view is returned
            // in whatever state it reached.
            e.printStackTrace();
        }
        return convertedView;
    }

    public void setAlphaPosition(int position) {
        mSelectedPosition = position;
        // Rebinds every visible cell so that the old and the new selection both redraw their
        // backgrounds.
        notifyDataSetChanged();
    }

    /**
     * With -1 the background is left untouched. Otherwise the selected cell gets the border and
     * every other cell loses it. Integer.MAX_VALUE matches no position and also clears the borders
     * that recycled views still carry.
     */
    private void setAlpha(int pos, View convertedView) {

        if (mSelectedPosition != -1) {
            if (mSelectedPosition == pos) {
                convertedView.setBackgroundResource(R.drawable.sketch_object_border);
                convertedView.setPadding(0, 0, 0, 0);
            } else {
                convertedView.setBackgroundResource(R.drawable.sketch_object_no_border);
                convertedView.setPadding(0, 0, 0, 0);
            }
            if (mSelectedPosition == Integer.MAX_VALUE) {
                convertedView.setBackgroundResource(R.drawable.sketch_object_no_border);
                convertedView.setPadding(0, 0, 0, 0);
            }
        }
    }

    public void loadBitmap(String resId, ImageView imageView) {
        // Returns false when this view's task is already loading this same path, so the view keeps
        // its pending load.
        if (cancelPotentialWork(resId, imageView)) {
            final Bitmap bitmap = getBitmapFromMemCache(resId);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(
                        context.getResources(),
                        mPlaceHolderBitmap,
                        task);
                // The drawable is set before execute so that getBitmapWorkerTask can find this
                // view's task from the moment the task starts.
                imageView.setImageDrawable(asyncDrawable);
                task.execute(resId);
            }
        }
    }

    /**
     * Decodes one asset off the UI thread. The weak reference keeps a pending task from holding on
     * to a view that has been discarded.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set only once doInBackground starts, so cancelPotentialWork sees null for a task that
         * has not run yet.
         */
        private String data;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            Bitmap im = null;
            InputStream in = null;
            try {
                in = assetManager.open(data);
                im = BitmapFactory.decodeStream(in);
                // Caches the result from the background thread; the support LruCache synchronizes
                // its get and put.
                addBitmapToMemoryCache(data, im);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return im;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap from a failed open or decode leaves the placeholder drawable in place.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Links a view to its loading task: the view holds this drawable, and the drawable holds the
     * task weakly.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Compares paths by reference, so a task counts as the same work only when it was started with
     * the very same String object. In every other case a running task is cancelled with
     * interruption and true is returned.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
            else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable (e.g. after
     * onPostExecute set the final bitmap), or once the task has been garbage-collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key stays; later decodes of the same path do not replace
        // it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Sketch context) {
        // Affects later inflation and resource lookups; assetManager still comes from the
        // constructor's context.
        this.context = context;
    }

    public int getnStamps() {
        return nStamps;
    }

    public void setnStamps(int nStamps) {
        this.nStamps = nStamps;
    }

}
