package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level cache of bitmaps: a memory cache of a share of the application's memory, and a disk
 * cache (DiskLruCache) in the application's cache folder. Keys are the images' data strings
 * (paths, coordinates), hashed for the disk.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private static final int DISK_CACHE_INDEX = 0;

    private final ImageCacheParams mCacheParams;

    private LruCache<String, Bitmap> mMemoryCache;

    private DiskLruCache mDiskLruCache;

    private final Object mDiskCacheLock = new Object();

    private boolean mDiskCacheStarting = true;

    /**
     * What an ImageWorker's cache holds, and where
     */
    public static class ImageCacheParams {

        /**
         * The largest disk cache the settings offer, in bytes
         */
        private static final int MAX_CACHE_SIZE = 1024 * 1024 * 50;

        private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

        private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;

        /**
         * In kilobytes
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * In bytes
         */

        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

        public File diskCacheDir;

        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

        public int compressQuality = 70;

        /**
         * @param diskCacheDirectoryName name of the folder in the application's cache folder
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sizes the memory cache as a share (0.01 to 0.8) of the memory the application may use.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        /**
         * @param size in bytes
         */
        public void setDiskCacheSize(int size) {
            diskCacheSize = size;
        }

        public static int getMaxCacheSize() {
            return MAX_CACHE_SIZE;
        }
    }

    public ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        // Sized in kilobytes
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, mCacheParams.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * @param uniqueName name of the folder in the application's cache folder
     */
    public ImageCache(Context context, String uniqueName) {
        this(new ImageCacheParams(context, uniqueName));
    }

    /**
     * Opens the disk cache. It does disk work, so it should not run on the main thread; readers of
     * the disk cache wait for it.
     */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File diskCacheDir = mCacheParams.diskCacheDir;
                if (diskCacheDir != null) {
                    diskCacheDir.mkdirs();
                    if (getUsableSpace(diskCacheDir) > mCacheParams.diskCacheSize && mCacheParams.diskCacheSize > 0) {
                        try {
                            mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                        } catch (IOException e) {
                            mCacheParams.diskCacheDir = null;
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    /**
     * Adds a bitmap to both caches.
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(data, bitmap);

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            bitmap.compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
                            editor.commit();
                            out = null;
                        }
                    } else {
                        snapshot.close();
                    }
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "addBitmapToCache - " + e);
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
        }
    }

    public Bitmap getBitmapFromMemCache(String data) {
        return data == null ? null : mMemoryCache.get(data);
    }

    /**
     * Reads a bitmap from the disk cache, waiting for it to open.
     *
     * @return the bitmap, or null when it isn't there
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                DiskLruCache.Snapshot snapshot = null;
                try {
                    snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        InputStream in = snapshot.getInputStream(DISK_CACHE_INDEX);
                        return BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    if (snapshot != null) {
                        snapshot.close();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Empties both caches and opens an empty disk cache.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
        synchronized (mDiskCacheLock) {
            mDiskCacheStarting = true;
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.delete();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "clearCache - " + e);
                }
                mDiskLruCache = null;
            }
        }
        initDiskCache();
    }

    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "flush - " + e);
                }
            }
        }
    }

    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                        mDiskLruCache = null;
                    }
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * @return the folder uniqueName in the application's cache folder (external when mounted)
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * @return the MD5 of key in hex: a file name that the disk cache accepts
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode()).replace('-', '_');
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode()).replace('-', '_');
        }
    }
}
