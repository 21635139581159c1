package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.IMemoryStateListener;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Facilities to efficiently load and cache contact avatars<br/> <br/>
 * <p>
 * Structure: <br/>
 * One HandlerThread and one {@link PhotoLoaderHandler}<br/> <br/>
 *
 * Logic flow: <br/>
 *   1) {@link NABContactPhotoManager#scheduleAdd} is called passing the
 * contactId, whether is prioritized or not, the photo path and the
 * callback.<br/>
 *   2) The {@link PhotoLoaderHandler} receives this parameters from the main thread<br/>
 *   3) {@link PhotoLoaderHandler} verifies if there is a similar photo request issued by the main thread in the
 * last 500 milliseconds<br/>
 *   4) If such request was issued then {@link PhotoLoaderHandler} will prevent sending the photo
 * request to the secondary thread{@link PhotoLoaderHandler}<br/>
 *   5) If a new request was received or if this is a prioritized request, the {@link PhotoLoaderHandler} forwards the request to the secondary thread<br/>
 *   
 */
public class NABContactPhotoManager implements IMemoryStateListener {

    private static final String TAG = "NABContactPhotoManager";

    private Context mContext;
    private CustomLruCache mMemoryCache;

    private PhotoLoaderHandler mHandler;

    private ContactPhotoBitmap mDefaultPhoto;
    private Set<Long> mDefaultPhotoContacts = Collections.synchronizedSet(new HashSet<Long>());
    private int mDefaultPhotoResourceId = -1;
    private boolean mDiscardLowPriorityRequests = false;

    private LongSparseArray<String> mPhotoPathCache;

    /**
     * @see NABContactPhotoManager
     */
    public NABContactPhotoManager() {
        mPhotoPathCache = new LongSparseArray<String>();
        mContext = WmcApplication.getContext();

        // Initialize decoding thread and corresponding handler
        final HandlerThread thread = new HandlerThread("NABContactPhotoManager", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mHandler = new PhotoLoaderHandler(thread.getLooper(), this);

        // Calculate default cache memory usage (1/8 of available memory)
        final int cacheSize = Utils.getMemClass(mContext) * 1024 * 1024 / 8;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Initializing photo cache. Max size: " + cacheSize + " bytes");
        mMemoryCache = new CustomLruCache(cacheSize);

        refreshDefaultPhoto();

        WmcApplication.getInstance().subscribeMemoryStateListener(this);
    }

    /**
     * Returns false only when a decoded bitmap did not fit into the remaining cache space. A null
     * bitmap always returns true, marks the contact as having no photo and drops any cached entry,
     * so get() serves the default photo.
     */
    private boolean add(long contactId, Bitmap bitmap) {
        boolean hasFreeSpace = true;
        if (bitmap == null) {
            // Store cached result as well for future reference
            mDefaultPhotoContacts.add(contactId);
            // Clear from memory cache
            ContactPhotoBitmap cacheResult = mMemoryCache.get(contactId);
            if (cacheResult != null) {
                mMemoryCache.remove(contactId);
            }
        } else {
            if (mDefaultPhotoContacts.contains(contactId)) {
                mDefaultPhotoContacts.remove(contactId);
            }
            // Add bitmap.
            ContactPhotoBitmap cachePhoto = new ContactPhotoBitmap(bitmap, false);
            // Check if there is still free space available
            hasFreeSpace = mMemoryCache.hasFreeSpace(cachePhoto);
            // Put it on cache
            mMemoryCache.put(contactId, cachePhoto);
        }

        return hasFreeSpace;
    }

    /**
     * Returns the respective {@link ContactPhotoBitmap} to use at the request
     *
     * @param contactId
     *            the contact id
     * @param prioritize
     *            whether the photo request should be prioritized or not
     * @param callback
     *            the callback for when the photo is loaded
     * @return the {@link ContactPhotoBitmap} for the requested contactId
     */
    public ContactPhotoBitmap get(long contactId, boolean prioritize, IContactPhotoLoadedCallback callback) {

        // Negative ids and contacts known to have no photo never touch the cache.
        if (contactId < 0 || mDefaultPhotoContacts.contains(contactId)) {
            return mDefaultPhoto;
        } else {
            // Emergency state might have happened, just make sure that the
            // photo is not null
            ContactPhotoBitmap photo = mMemoryCache.get(contactId);
            return photo != null ? photo : mDefaultPhoto;
        }

    }

    public String getPath(long contactId) {
        synchronized (mPhotoPathCache) {
            return mPhotoPathCache.get(contactId, null);
        }
    }

    public void scheduleAdd(long contactId, boolean prioritize, String path, IContactPhotoLoadedCallback callback) {
        // Low-Priority photo requests are discarded when currently on low
        // memory conditions
        if (!mDiscardLowPriorityRequests || (mDiscardLowPriorityRequests && prioritize)) {
            mHandler.scheduleDecodeContactPhoto(contactId, prioritize, path, callback);
        }
    }

    public void refreshDefaultPhoto() {
        int defaultPhotoRid = AbstractFragActivity.getAttributeId(R.attr.drawableDefaultContactAvatar);
        // The bitmap is decoded again only when the themed attribute resolves to a different
        // resource.
        if (defaultPhotoRid != mDefaultPhotoResourceId) {
            mDefaultPhotoResourceId = defaultPhotoRid;
            mDefaultPhoto = new ContactPhotoBitmap(BitmapFactory.decodeResource(mContext.getResources(), mDefaultPhotoResourceId), true);
        }
    }

    private void loadPhoto(long contactId, boolean prioritize, String path, IContactPhotoLoadedCallback callback) {
        // Low-Priority photo requests are discarded when currently on low
        // memory conditions
        if (!mDiscardLowPriorityRequests || (mDiscardLowPriorityRequests && prioritize)) {
            // Runs on the handler thread. decodeFile returns null for a missing or undecodable
            // file, which add() treats as "no photo".
            Bitmap contactPhoto = BitmapFactory.decodeFile(path);

            // Discard mode turns on as soon as one photo does not fit, and turns off again once a
            // later photo fits.
            mDiscardLowPriorityRequests = !add(contactId, contactPhoto);
            // The path is stored even when decoding failed.
            synchronized (mPhotoPathCache) {
                mPhotoPathCache.put(contactId, path);
            }

            if (callback != null) {
                callback.onPhotoLoaded(contactId);
            }
        }
    }

    /**
     * Model of the message being sent to the secondary thread
     * 
     * @see NABContactPhotoManager
     */
    private static class ContactLoaderParam {

        public IContactPhotoLoadedCallback cb;
        public long contactId;
        public boolean prioritize;
        public String path;

        public ContactLoaderParam(IContactPhotoLoadedCallback cb, long contactId, boolean prioritize, String path) {
            this.cb = cb;
            this.contactId = contactId;
            this.prioritize = prioritize;
            this.path = path;
        }

        /**
         * Equality and hash use only contactId, so mLastRequests keeps one timestamp per contact
         * whatever the path, priority or callback.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (contactId ^ (contactId >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ContactLoaderParam other = (ContactLoaderParam) obj;
            if (contactId != other.contactId)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "ContactLoaderParam [contactId=" + contactId + ", prioritize=" + prioritize + "]";
        }
    }

    /**
     * The secondary thread that will load the contact photos from file
     * 
     */
    private static class PhotoLoaderHandler extends Handler {

        private final int mMinTimeBetweenRequests = 500;
        /**
         * Stands in for the last request time of an unseen contact. With it, the elapsed time is
         * currentTimeMillis() - 501, far above 500, so the first request is never throttled.
         */
        private final long mKeyNotFoundValue = mMinTimeBetweenRequests + 1;

        private static final int MESSAGE_LOAD_PHOTO = 1;
        private Map<ContactLoaderParam, Long> mLastRequests;
        private WeakReference<NABContactPhotoManager> mParent;


        public PhotoLoaderHandler(Looper looper, NABContactPhotoManager parent) {
            super(looper);
            mLastRequests = new HashMap<ContactLoaderParam, Long>();
            mParent = new WeakReference<NABContactPhotoManager>(parent);
        }

        public void scheduleDecodeContactPhoto(long contactId, boolean prioritize, String path, IContactPhotoLoadedCallback callback) {

            ContactLoaderParam params = new ContactLoaderParam(callback, contactId, prioritize, path);

            // Prioritized requests skip the throttle but still refresh the contact's timestamp
            // below.
            if (!prioritize) {
                long loadLastRequestMillis = mLastRequests.containsKey(params) ? mLastRequests.get(params) : mKeyNotFoundValue;
                if (System.currentTimeMillis() - loadLastRequestMillis < mMinTimeBetweenRequests) {
                    // Prevent sending a new request for the same contact photo
                    // if the last one happened
                    // less than 500 milliseconds ago
                    return;
                }
            }

            mLastRequests.put(params, System.currentTimeMillis());
            Message msg = obtainMessage(MESSAGE_LOAD_PHOTO, params);
            if (prioritize) {
                // Every prioritized message goes to the front, so several pending prioritized
                // loads run newest first, ahead of all normal ones.
                this.sendMessageAtFrontOfQueue(msg);
            } else {
                this.sendMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOAD_PHOTO) {
                ContactLoaderParam params = (ContactLoaderParam) msg.obj;
                mParent.get().loadPhoto(params.contactId, params.prioritize, params.path, params.cb);
            }
        }
    }

    /**
     * Cache used to store contact photos in memory, limited by the total
     * size in bytes of the stored photos
     * 
     */
    private static class CustomLruCache extends LruCache<Long, ContactPhotoBitmap> {

        public CustomLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, ContactPhotoBitmap value) {
            // Cache size and maxSize are counted in the units returned by getBitmapSize(), bytes
            // per the class comment.
            return value.getBitmapSize();
        }

        private int getFreeSpace() {
            return maxSize() - size();
        }

        public boolean hasFreeSpace(ContactPhotoBitmap cachePhoto) {
            // sizeOf ignores the key, so any value works here. The comparison is strict: a photo
            // exactly filling the remaining space counts as not fitting.
            return getFreeSpace() > sizeOf(-1L, cachePhoto);
        }
    }

    @Override
    public void onLowMemory() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Cleaning contact photos cache: " + mMemoryCache.size() + " bytes will be released");
        // Contacts in mDefaultPhotoContacts are kept, so they still resolve to the default photo
        // without reloading.
        mMemoryCache.evictAll();

        // From here on only prioritized requests load, until a decoded photo fits again.
        mDiscardLowPriorityRequests = true;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onLowMemory: " + mMemoryCache.toString());

    }
}
