/*
 * Fills each cell of an emoticon grid with either a sticker read from a file path (an item whose
 * first expression is ".png") or a built-in emoticon drawable resource, loading both off the main
 * thread with AsyncTasks. Each load puts an AsyncDrawable placeholder into the recycled cell that
 * weakly references the task filling it. A finished task applies its still bitmap or drawable only
 * if the cell's current drawable still points back to that same task, so a cell rebound to another
 * position drops the older result. Still sticker bitmaps are shared through the LruCache handed in
 * by the caller and keyed by file path, while stickers that decode as an animated Movie bypass the
 * cache.
 */
package com.calmetra.wmc.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Holds the emoticon list by reference and reads it by position. The bitmap cache is whatever
 * EmoticonGrid.getMemoryCache() returned when the page built this adapter.
 */
public class EmoticonCellGridViewAdapter extends BaseAdapter {
    private List<Emoticon> mEmoticons;
    private LayoutInflater mInflater;
    private LruCache<String, Bitmap> mMemoryCache;

    public EmoticonCellGridViewAdapter(LruCache<String,Bitmap> mMemoryCache,List<Emoticon> mEmoticons) {
        this.mEmoticons = mEmoticons;
        // The inflater is built from the application context, not the hosting activity, so cells
        // are inflated with that context.
        mInflater = LayoutInflater.from(WmcApplication.getContext());
        this.mMemoryCache = mMemoryCache;
    }

    @Override
    public int getCount(){
        return mEmoticons.size();
    }

    @Override
    public Emoticon getItem(int position){
        return mEmoticons.get(position);
    }


    @Override
    public long getItemId(int position){
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent){

        View view = null;

        // Stickers are recognised by a first expression exactly equal to ".png".
        // EmoticonGridPageFragment uses the same test to route taps to onSelectSticker.
        // getExpressions() must return at least one element.
        if(mEmoticons.get(position).getExpressions()[0].equals(".png")) {
            GifView gifView;
            if (convertView == null) {
                // No parent is passed, so the root's layout params are not resolved against the
                // grid. The cast requires the root of sticker_grid_cell to be a GifView.
                gifView = (GifView) mInflater.inflate(R.layout.sticker_grid_cell,null);
                view = (View) gifView;

            }else{
                // A recycled view is cast to GifView, so this grid must hand back only sticker
                // cells here.
                gifView = (GifView) convertView;
                view = (View) gifView;
            }
            // Both sizes use the same dimension, so sticker cells are square, and fill=false
            // selects CENTER_INSIDE scaling.
            loadStickerBitmap(gifView,
                              mEmoticons.get(position).getPath(),
                              WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                              WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.chat_sticker_grid_cell_size),
                              false);
        }else {



            ImageView imageView;
            if (convertView == null) {
                imageView = (ImageView) mInflater.inflate(R.layout.emoticons_table_cell, parent, false);
                view = (View) imageView;
            } else {
                imageView = (ImageView) convertView;
                view = (View) imageView;
            }
            Emoticon emoticon = mEmoticons.get(position);
            loadEmoticonDrawable(imageView, emoticon.getResourceId());
        }
        return view;
    }

    /**
     * Emoticons are not cached. Each bind starts a fresh task behind a placeholder with no bitmap,
     * so the cell is blank until the drawable arrives. Swapping in the new placeholder detaches
     * any earlier EmoticonWorkerTask from the view, and that task's result is then dropped in its
     * onPostExecute.
     */
    private void loadEmoticonDrawable(ImageView imageView, int resourceID){
        EmoticonWorkerTask task = new EmoticonWorkerTask(imageView, resourceID);
        final AsyncDrawable asyncDrawable =
                new AsyncDrawable(
                        WmcApplication.getContext().getResources(),
                        null, task);
        imageView.setImageDrawable(asyncDrawable);
        task.execute();
    }


    /**
     * Returns null when the view is null, when its drawable is no longer an AsyncDrawable because
     * a result was already applied, or when the weakly held task has been collected.
     */
    private static EmoticonWorkerTask getEmoticonWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getEmoticonWorkerTask();
            }
        }
        return null;
    }


    /**
     * The size fields are written to the GifView before any image is set, on both the cache-hit
     * path and, through the task's constructor, the miss path.
     */
    private void loadStickerBitmap(GifView imageView, String path,int width,int height,Boolean fill){
           Bitmap bitmap;
        // When this view is already loading the same path, nothing is done and the running task is
        // left to finish.
        if(cancelPotentialWork(path,imageView)){
            bitmap = getBitmapFromMemCache(path);
            if (bitmap != null) {
                imageView.mHeight = height;
                imageView.mWidth = width;
                if(fill){
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }else{
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                imageView.setImageBitmap(bitmap);
            } else {
                // On a cache miss, a spinner placeholder tied to the new task is shown until the
                // task finishes.
                BitmapWorkerTask task = new BitmapWorkerTask(imageView,path,width,height,fill);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(
                                WmcApplication.getContext().getResources(),
                                BitmapFactory.decodeResource(
                                        WmcApplication.getContext().getResources(),
                                        R.drawable.joyn_ic_spinner),task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute();

            }
        }
    }

    /**
     * Returns true when the view has no sticker task, or when its task is for a different path, in
     * which case that task is cancelled first. Paths are compared ignoring case. For example, a
     * task loading "/s/a.PNG" blocks a new request for "/s/a.png" and keeps running.
     */
    private static boolean cancelPotentialWork(final String path, final ImageView imageView) {

        boolean disallowWorkTask = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mPath;
            if (!bitmapData.equalsIgnoreCase(path)) {
                // A task cancelled here gets onCancelled rather than onPostExecute from AsyncTask,
                // so it cannot overwrite the new load.
                bitmapWorkerTask.cancel(true);
            } else {
                disallowWorkTask = false;
            }
        }

        return disallowWorkTask;
    }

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


    /**
     * Skips null bitmaps and keys that are already present. A failed decode therefore leaves no
     * entry, and a second decode of the same path does not replace the first bitmap. Called from
     * the background thread.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * Placeholder drawable that remembers which task owns the cell. Each instance sets only the
     * reference matching the constructor used, and the other stays null. Weak references keep the
     * drawable from holding a finished task alive.
     */
    private static class AsyncDrawable extends BitmapDrawable {


        private WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
        private WeakReference<EmoticonWorkerTask> emoticonWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }


        public AsyncDrawable(Resources res, Bitmap bitmap, EmoticonWorkerTask emoticonWorkerTask) {
            super(res, bitmap);
            emoticonWorkerTaskReference =
                    new WeakReference<>(emoticonWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }

        public EmoticonWorkerTask getEmoticonWorkerTask() {
            return emoticonWorkerTaskReference.get();
        }


    }

    /**
     * Loads one sticker file. The Integer params passed to execute are not used.
     */
    private class BitmapWorkerTask extends AsyncTask<Integer,Void,Bitmap>{

        private final WeakReference<GifView> imageViewReference;

        private int mWidth,mHeight;

        private String mPath;

        private Movie mMovie;

        private Boolean mFill;



        public BitmapWorkerTask(GifView imageView,String path,int width,int height,Boolean fill){

            mMovie = null;
            imageViewReference = new WeakReference<>(imageView);
            mWidth = width;
            mHeight = height;
            mPath = path;
            mFill = fill;
            // Writes the target size into the GifView right away, on the UI thread, before the
            // decode starts.
            imageView.mHeight = height;
            imageView.mWidth = width;



        }

        @Override
        protected void onPreExecute() {
            if (imageViewReference.get() != null) {
                if (mFill) {
                    imageViewReference.get().setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    imageViewReference.get().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            }
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {

            // Cleared so that onPostExecute sees a Movie only if this run decoded one.
            mMovie = null;
            try {
                InputStream in = new FileInputStream(mPath);
                GifView gView = imageViewReference.get();
                byte[] data = GifView.streamToBytes(in);

                // Movie.decodeByteArray returns null for data it cannot treat as a movie. Such
                // files fall through to the bitmap decode below. A non-null Movie makes this
                // method return no bitmap, and onPostExecute shows the Movie instead.
                mMovie = Movie.decodeByteArray(data, 0, data.length);
                if (mMovie != null) {
                    return null;
                }


            } catch (FileNotFoundException ignored) {
                ignored.printStackTrace();
            }
            // Decodes a bitmap downsampled toward mWidth by mHeight through ImageResizer and
            // stores it under the path. The return value is read back from the cache, so it is
            // null when the decode produced nothing.
            if(getBitmapFromMemCache(mPath) == null){

                addBitmapToMemoryCache(mPath,
                                       ImageResizer.decodeSampledBitmapFromFile(mPath,
                                                                                mWidth,
                                                                                mHeight));


            }
            return getBitmapFromMemCache(mPath);

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
            }
            if (imageViewReference != null) {
                GifView imageView = imageViewReference.get();
                BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                if(mMovie != null && imageView != null){
                    imageView.setImageMovie(mMovie,mFill);
                }else {
                    // A still bitmap is applied only while the view's placeholder still belongs to
                    // this task, so a recycled cell keeps the image of its newer load.
                    if (this == bitmapWorkerTask && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }


    /**
     * Loads one drawable resource off the UI thread. Nothing is cached, so every bind reloads its
     * resource.
     */
    private class EmoticonWorkerTask extends AsyncTask<Integer,Void,Drawable>{

        private final WeakReference<ImageView> imageViewReference;

        private int mResourceID;


        public EmoticonWorkerTask(ImageView imageView, int resourceID){

            imageViewReference = new WeakReference<>(imageView);
            mResourceID = resourceID;

        }

        @Override
        protected Drawable doInBackground(Integer... params) {

            return WmcApplication.getContext().getResources().getDrawable(mResourceID);

        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (isCancelled()) {
            }
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                EmoticonWorkerTask emoticonWorkerTask =
                        getEmoticonWorkerTask(imageView);

                // All three conditions must hold: the view is still alive, its placeholder still
                // refers to this task, and the resource produced a drawable.
                if (this == emoticonWorkerTask && imageView != null && drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }
    }
}
