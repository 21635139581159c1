package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread, through an ImageCache. Until an image is
 * ready its view shows the placeholder set for its kind; when it is ready the view gets the
 * image, the click listeners and the related views are shown, and the layout listener is told.
 * Subclasses make the bitmaps (processBitmap).
 */
public abstract class ImageWorker {

    private static final String TAG = "ImageWorker";

    private static final int FADE_IN_TIME = 200;

    /**
     * Kinds of image a chat shows
     */
    public enum ImageType {
        LOCAL_IMAGE, LOCAL_VIDEO, LOCAL_VIDEO_MMS, MMS, LOCATION_MAP, VCARD_AVATAR
    }

    /**
     * Told when an image has been laid out in its view, e.g. to keep a list scrolled to its end
     */
    public interface EventImageWorkerLayoutUpdate {
        void onEventPreviewLayoutSet();
    }

    private ImageCache mImageCache;

    private ImageCache.ImageCacheParams mImageCacheParams;

    private boolean mExitTasksEarly = false;

    protected boolean mPauseWork = false;

    private final Object mPauseWorkLock = new Object();

    protected Resources mResources;

    private Bitmap mLoadingLocationBitmap;

    private Bitmap mLoadingLocalBitmap;

    private Bitmap mLoadingVideoBitmap;

    private Bitmap mLoadingVCardBitmap;

    private Bitmap mLoadingFileDefaultBitmap;

    private EventImageWorkerLayoutUpdate mLayoutListener;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    // ##########################################################################
    // Loading

    public void loadLocalImage(String path, boolean forceDownload, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, boolean cropCenter, View... views) {
        loadImage(path, null, -1, ImageType.LOCAL_IMAGE, null, forceDownload, cropCenter, clickListener,
                longClickListener, views);
    }

    public void loadLocalVideoImage(String path, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, View... views) {
        loadImage(path, null, -1, ImageType.LOCAL_VIDEO, null, false, false, clickListener, longClickListener,
                views);
    }

    public void loadLocalVideo(String path, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, View imageView, View... views) {
        loadImage(path, null, -1, ImageType.LOCAL_VIDEO_MMS, null, false, false, clickListener,
                longClickListener, prepend(imageView, views));
    }

    public void loadMMSImage(String path, byte[] data, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, ImageView imageView, View... views) {
        loadImage(path, null, -1, ImageType.MMS, data, false, false, clickListener, longClickListener,
                prepend(imageView, views));
    }

    public void loadLocationImage(String key, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, ImageView imageView) {
        loadImage(key, null, -1, ImageType.LOCATION_MAP, null, false, false, clickListener, longClickListener,
                imageView);
    }

    public void loadVCardAvatarImage(String path, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, ImageView imageView) {
        loadVCardAvatarImage(path, null, -1, clickListener, longClickListener, imageView);
    }

    /**
     * @param avatarHash tells apart the avatars of the vCards in one file
     * @param vcardIndex position of the vCard in the file; -1 for the first
     */
    public void loadVCardAvatarImage(String path, String avatarHash, int vcardIndex,
            View.OnClickListener clickListener, View.OnLongClickListener longClickListener, ImageView imageView) {
        loadImage(path, avatarHash, vcardIndex, ImageType.VCARD_AVATAR, null, false, false, clickListener,
                longClickListener, imageView);
    }

    private static View[] prepend(View first, View[] rest) {
        View[] all = new View[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /**
     * Shows the image of data in the first ImageView of views: at once when it is in the memory
     * cache, else after a background task made it.
     */
    protected void loadImage(String data, String avatarHash, int vcardIndex, ImageType imageType, byte[] imageBytes,
            boolean forceDownload, boolean cropCenter, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, View... views) {
        if (data == null) {
            return;
        }
        ImageView imageView = null;
        for (View view : views) {
            if (view instanceof ImageView) {
                imageView = (ImageView) view;
                break;
            }
        }
        if (imageView == null) {
            return;
        }

        String cacheKey = imageType == ImageType.VCARD_AVATAR && avatarHash != null ? data + avatarHash : data;
        Bitmap bitmap = null;
        if (mImageCache != null && !forceDownload) {
            bitmap = mImageCache.getBitmapFromMemCache(cacheKey);
        }

        if (bitmap != null) {
            cancelPotentialWork(cacheKey, imageView);
            imageView.setImageBitmap(bitmap);
            onImageSet(imageView, clickListener, longClickListener, views);
        } else if (cancelPotentialWork(cacheKey, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(cacheKey, data, avatarHash, vcardIndex, imageType,
                    imageBytes, forceDownload, cropCenter, clickListener, longClickListener, imageView, views);
            imageView.setImageDrawable(new AsyncDrawable(mResources, getLoadingBitmap(imageType), task));
            task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
        }
    }

    private void onImageSet(ImageView imageView, View.OnClickListener clickListener,
            View.OnLongClickListener longClickListener, View[] views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
        if (clickListener != null) {
            imageView.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            imageView.setOnLongClickListener(longClickListener);
        }
        if (mLayoutListener != null) {
            mLayoutListener.onEventPreviewLayoutSet();
        }
    }

    private Bitmap getLoadingBitmap(ImageType imageType) {
        switch (imageType) {
            case LOCATION_MAP:
                return mLoadingLocationBitmap;
            case LOCAL_IMAGE:
            case MMS:
                return mLoadingLocalBitmap;
            case LOCAL_VIDEO:
            case LOCAL_VIDEO_MMS:
                return mLoadingVideoBitmap;
            case VCARD_AVATAR:
                return mLoadingVCardBitmap;
            default:
                return mLoadingFileDefaultBitmap;
        }
    }

    /**
     * Makes the bitmap of data; runs on a background thread.
     */
    protected abstract Bitmap processBitmap(String data, String avatarHash, int vcardIndex, ImageType imageType,
            byte[] imageBytes, boolean forceDownload, boolean cropCenter);

    // ##########################################################################
    // Placeholders

    private Bitmap decodeResource(int resId) {
        return resId > 0 ? BitmapFactory.decodeResource(mResources, resId) : null;
    }

    public void setLoadingLocationImage(int resId) {
        mLoadingLocationBitmap = decodeResource(resId);
    }

    public void setLoadingLocalImage(int resId) {
        mLoadingLocalBitmap = decodeResource(resId);
    }

    public void setLoadingVideo(int resId) {
        mLoadingVideoBitmap = decodeResource(resId);
    }

    public void setLoadingVCardImage(int resId) {
        mLoadingVCardBitmap = decodeResource(resId);
    }

    public void setLoadingFileDefaultImage(int resId) {
        mLoadingFileDefaultBitmap = decodeResource(resId);
    }

    public void subscriveEventImageWorkerLayoutUpdate(EventImageWorkerLayoutUpdate listener) {
        mLayoutListener = listener;
    }

    // ##########################################################################
    // Cache

    /**
     * Gives the worker an image cache; its disk cache opens in the background.
     *
     * @param fragmentManager kept for the callers; the cache belongs to this worker
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        mImageCache = new ImageCache(mImageCacheParams);
        new CacheAsyncTask().executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, MESSAGE_INIT_DISK_CACHE);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    /**
     * While true, running tasks stop as soon as they can and their images are not shown
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * While true, tasks wait before making their bitmaps (e.g. while a list is flung)
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private static final int MESSAGE_CLEAR = 0;

    private static final int MESSAGE_INIT_DISK_CACHE = 1;

    private static final int MESSAGE_FLUSH = 2;

    private static final int MESSAGE_CLOSE = 3;

    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    protected void flushCacheInternal() {
        final ImageCache cache = mImageCache;
        if (cache != null) {
            cache.flush();
        }
    }

    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            mImageCache = null;
        }
    }

    /**
     * Empties the caches; runs on the calling thread.
     */
    public void clearCache() {
        clearCacheInternal();
    }

    public void flushCache() {
        new CacheAsyncTask().executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, MESSAGE_FLUSH);
    }

    public void closeCache() {
        new CacheAsyncTask().executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, MESSAGE_CLOSE);
    }

    private class CacheAsyncTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            switch (params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
                default:
                    break;
            }
            return null;
        }
    }

    // ##########################################################################
    // Tasks

    /**
     * Cancels the task loading another image into imageView.
     *
     * @return false when the same image is already being loaded there
     */
    private static boolean cancelPotentialWork(String key, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (key == null || !key.equals(task.mKey)) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final String mKey;

        private final String mData;

        private final String mAvatarHash;

        private final int mVcardIndex;

        private final ImageType mImageType;

        private final byte[] mImageBytes;

        private final boolean mForceDownload;

        private final boolean mCropCenter;

        private final View.OnClickListener mClickListener;

        private final View.OnLongClickListener mLongClickListener;

        private final WeakReference<ImageView> mImageViewReference;

        private final View[] mViews;

        BitmapWorkerTask(String key, String data, String avatarHash, int vcardIndex, ImageType imageType,
                byte[] imageBytes, boolean forceDownload, boolean cropCenter, View.OnClickListener clickListener,
                View.OnLongClickListener longClickListener, ImageView imageView, View[] views) {
            mKey = key;
            mData = data;
            mAvatarHash = avatarHash;
            mVcardIndex = vcardIndex;
            mImageType = imageType;
            mImageBytes = imageBytes;
            mForceDownload = forceDownload;
            mCropCenter = cropCenter;
            mClickListener = clickListener;
            mLongClickListener = longClickListener;
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mViews = views;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
            }

            Bitmap bitmap = null;
            final ImageCache cache = mImageCache;
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly
                    && !mForceDownload) {
                bitmap = cache.getBitmapFromDiskCache(mKey);
            }
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                try {
                    bitmap = processBitmap(mData, mAvatarHash, mVcardIndex, mImageType, mImageBytes, mForceDownload,
                            mCropCenter);
                } catch (RuntimeException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "processBitmap - " + e);
                }
            }
            if (bitmap != null && cache != null) {
                cache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled() || mExitTasksEarly) {
                bitmap = null;
            }
            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                setImageBitmap(imageView, bitmap);
                onImageSet(imageView, mClickListener, mLongClickListener, mViews);
            }
        }

        /**
         * @return the view, while it still waits for this task's image
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            return this == getBitmapWorkerTask(imageView) ? imageView : null;
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageDrawable(new BitmapDrawable(mResources, bitmap));
        imageView.setAlpha(0f);
        imageView.animate().alpha(1f).setDuration(FADE_IN_TIME);
    }

    /**
     * Placeholder drawable that remembers the task loading the image in its place
     */
    private static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        BitmapWorkerTask getBitmapWorkerTask() {
            return mTaskReference.get();
        }
    }
}
