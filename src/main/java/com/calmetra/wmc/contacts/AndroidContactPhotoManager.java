package com.calmetra.wmc.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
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
 * Android contact photo manager implementation
 * 
 */
public class AndroidContactPhotoManager implements IMemoryStateListener {

    private static final String TAG = "AndroidContactPhotoManager";

    // Default contact photo (generic one). This must be the same across the application, so we do
    // not create it every time the get photo method is called
    private ContactPhotoBitmap mDefaultPhoto;

    // Contacts that have default photo (set here to avoid unnecessary calls to loadPhoto
    // method)
    private Set<Long> mDefaultPhotoContacts;

    // Current default photo resource id
    private int mDefaultPhotoResourceId = -1;

    // Flag that indicates if the low priority load photo requests are going to be discarded
    private boolean mDiscardLowPriorityRequests = false;

    // App context
    private Context mContext = WmcApplication.getContext();

    // DataSource to load contact photos from the address book
    private AndroidContactsDataSource mContactsDataSource;

    private PhotoLoaderHandler mHandler;

    // Images cache
    private CustomLruCache mMemoryCache;

    /**
     * Photo loads run on a dedicated background HandlerThread. The handler holds this manager only
     * through a weak reference.
     */
    public AndroidContactPhotoManager(AndroidContactsDataSource contactsDataSource) {
        this.mDefaultPhotoContacts = Collections.synchronizedSet(new HashSet<Long>());

        // Set datasource to load the photos from the address book
        mContactsDataSource = contactsDataSource;

        // Init handler
        HandlerThread ht = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        mHandler = new PhotoLoaderHandler(ht.getLooper(), this);

        // Calculate memory available for cache
        // Use 1/8th of the available memory for this memory cache.
        final int maxSize = (Utils.getMemClass(mContext) * 1024 * 1024) / 8;
        // Example: a memory class of 64 MB gives 64 * 1024 * 1024 / 8 = 8,388,608 bytes of cache.
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Initializing photo cache. Max size: "
                + maxSize + " bytes");

        // Init the cache
        mMemoryCache = new CustomLruCache(maxSize);

        // Load default photo
        refreshDefaultPhoto();

        // Register for low memory notifications
        WmcApplication.getInstance().subscribeMemoryStateListener(this);
    }

    /**
     * Adds the photo in photos' cache.
     * 
     * @param contactId Contact identifier
     * @param photo Contact photo. If null will be set the default photo
     * @return true is the new photo fits on cache and false otherwise
     */
    private boolean add(long contactId, Bitmap photo) {

        boolean hasSpace = true;

        // A null bitmap marks the contact as using the default photo and drops any cached bitmap.
        // get() then returns the default without scheduling another load.
        if (photo == null) {
            mDefaultPhotoContacts.add(contactId);
            // If the cache has a photo for this contact, it is removed
            ContactPhotoBitmap mPhoto = mMemoryCache.get(contactId);
            if (mPhoto != null) {
                mMemoryCache.remove(contactId);
            }
        } else {
            if (mDefaultPhotoContacts.contains(contactId)) {
                mDefaultPhotoContacts.remove(contactId);
            }
            ContactPhotoBitmap mPhoto = new ContactPhotoBitmap(photo, false);
            // Free space is checked before put. The photo is stored either way and older entries
            // may be evicted, but a false result makes loadPhoto start discarding low priority
            // requests.
            hasSpace = mMemoryCache.hasFreeSpace(mPhoto);
            mMemoryCache.put(contactId, mPhoto);
        }
        return hasSpace;
    }

    /**
     * Used to get the photo of the given contact. If the photo is not loaded yet and a callback is
     * given, the photo load is scheduled.
     * 
     * @param contactId Contact identifier
     * @return ContactPhotoBitmap instance of the contact. In case of there is no photo loaded for
     *         the contact provided, the default photo will be returned.
     */
    public ContactPhotoBitmap get(long contactId, boolean highestPriority,
            IContactPhotoLoadedCallback cb) {

        ContactPhotoBitmap photo = null;

        // Negative ids never trigger a load and always get the default photo.
        if (contactId < 0) {
            photo = mDefaultPhoto;
        } else if (mDefaultPhotoContacts.contains(contactId)) {
            photo = mDefaultPhoto;
        } else if (mMemoryCache.get(contactId) != null) {
            // If there is a photo for the given contact, it is returned.
            photo = mMemoryCache.get(contactId);
            if (photo == null) {
                photo = mDefaultPhoto;
            }
        } else {
            // Without a callback nothing is scheduled, and the caller only gets the default photo.
            if (cb != null) {
                mHandler.scheduleLoadContactPhoto(contactId, highestPriority, cb);
            }
            // The default photo is returned at once. The callback reports when the real photo is
            // cached.
            photo = mDefaultPhoto;
        }

        return photo;
    }

    /**
     * Method used to refresh the default contact photo to its actual form, taken from the current
     * theme attribute.
     */
    public void refreshDefaultPhoto() {
        int resId = AbstractFragActivity.getAttributeId(R.attr.drawableDefaultContactAvatar);
        // If default on actual is the same that already exists, then don't do anything
        if (resId != mDefaultPhotoResourceId) {
            // Decoding happens only when the theme resource changes. The initial -1 makes the
            // first call always decode.
            mDefaultPhotoResourceId = resId;
            mDefaultPhoto = new ContactPhotoBitmap(BitmapFactory.decodeResource(
                    mContext.getResources(),
                    mDefaultPhotoResourceId), true);
        }
    }

    /**
     * Method used to schedule a reload of a given contact photo. If the contact does not have a
     * photo, then the contact is marked as using the default one.
     * 
     * @param contactId Contact identifier
     */
    public void refreshPhoto(long contactId) {
        // No priority and no callback, so a refresh within 500 ms of an earlier request for the
        // same contact is dropped.
        mHandler.scheduleLoadContactPhoto(contactId, false, null);
    }

    public void refreshPhoto(long contactId, boolean highestPriority, IContactPhotoLoadedCallback cb) {
        mHandler.scheduleLoadContactPhoto(contactId, highestPriority, cb);
    }

    private void loadPhoto(long contactId, boolean highestPriority, IContactPhotoLoadedCallback cb) {
        // If we have highest priority
        // or the memory cache has space left,
        // then we load the image
        if (!mDiscardLowPriorityRequests || highestPriority) {
            // Runs on the handler thread. Once a photo did not fit, only prioritized requests
            // reach the address book until onLowMemory resets the flag.
            Bitmap bitmap = mContactsDataSource.getContactPhoto(contactId);
            mDiscardLowPriorityRequests = !add(contactId, bitmap);
            // Discarded requests never reach this point, so their callbacks are not invoked.
            if (cb != null) {
                cb.onPhotoLoaded(contactId);
            }
        }
    }

    /**
     * This method receives Application's onLowMemory() call when there is a high memory pressure
     * state. In this method, the manager evicts all entries of the photos memory cache. This is
     * done to release all contact photo bitmaps (except the default image of course).
     */
    @Override
    public void onLowMemory() {
        // size() is in bytes because sizeOf is overridden.
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Cleaning contact photos cache: "
                + mMemoryCache.size() + " bytes will be released");

        mMemoryCache.evictAll();
        // The cache is empty again, so low priority requests can be loaded again
        mDiscardLowPriorityRequests = false;

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onLowMemory: " + mMemoryCache.toString());
    }

    // Custom LRU cache
    // Overrides sizeOf method so the cache size is measured in bytes
    private static class CustomLruCache extends LruCache<Long, ContactPhotoBitmap> {

        public CustomLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, ContactPhotoBitmap value) {
            // Entries are weighed by bitmap byte size, so maxSize() and size() are byte counts.
            return value.getBitmapSize();
        }

        /**
         * The returned value is the difference between the maximum size of the cache and the size
         * used
         * 
         * @return the available space in the cache in bytes
         */
        private int getFreeSpace() {
            return maxSize() - size();
        }

        /**
         * @param photo Bitmap to verify if will fit in cache
         * @return true if the specified ContactPhotoBitmap object can fit on the available cache
         *         space
         */
        public boolean hasFreeSpace(ContactPhotoBitmap photo) {
            // sizeOf ignores the key. The comparison is strict, so a bitmap exactly the size of
            // the free space counts as not fitting.
            return getFreeSpace() > sizeOf(Long.valueOf(-1), photo);
        }
    }

    /** Data to be exchanged between the message passed by PhotoLoader handler */
    private static class ContactLoaderParam {

        /** ID of the contact that will be used to query the source of information */
        public long contactId;

        /** Define the priority of the request */
        public boolean prioritize;

        /** Callback to notify when the photo is loaded */
        public IContactPhotoLoadedCallback cb;

        public ContactLoaderParam(IContactPhotoLoadedCallback cb, long contactId,
                boolean prioritize) {
            this.cb = cb;
            this.contactId = contactId;
            this.prioritize = prioritize;
        }

        @Override
        public int hashCode() {
            // The hash uses only contactId. Example: contactId 5 gives 31 * 1 + 5 = 36.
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
            // Equality ignores callback and priority, so all requests for one contact share a
            // single throttle entry in mLastRequests.
            if (contactId != other.contactId)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "ContactLoaderParam [contactId=" + contactId + ", prioritize=" + prioritize
                    + "]";
        }
    }

    /**
     * Handler used to manage multiple requests to load the same contact photo
     */
    private static class PhotoLoaderHandler extends Handler {

        /** Message id for this thread */
        private static final int MESSAGE_LOAD_PHOTO = 1;

        /** Last request timestamp for each contact */
        private Map<ContactLoaderParam, Long> mLastRequests = new HashMap<ContactLoaderParam, Long>();

        /** Parent reference */
        private WeakReference<AndroidContactPhotoManager> mParent;

        /** Minimum time in milliseconds between similar non prioritized requests */
        private final int mMinTimeBetweenRequests = 500;

        /** Value to return when the key is not found on the mLastRequests map */
        private final long mKeyNotFoundValue = mMinTimeBetweenRequests + 1;

        /**
         * Constructor
         * 
         * @param looper Looper of the photo loader thread
         */
        public PhotoLoaderHandler(Looper looper, AndroidContactPhotoManager parent) {
            super(looper);
            mParent = new WeakReference<AndroidContactPhotoManager>(parent);
        }

        /**
         * Schedules the load of the given photo sorted by its priority according to prioritize
         * param
         * 
         * @param contactId Contact id
         * @param prioritize True if the request is a priority (will notify before the others), false
         *            otherwise
         */
        public void scheduleLoadContactPhoto(long contactId, boolean prioritize,
                IContactPhotoLoadedCallback cb) {

            // Non-prioritized requests for a contact seen within the last 500 ms are dropped. An
            // unknown contact uses 501 as its last time, far in the past, so it always passes.
            ContactLoaderParam param = new ContactLoaderParam(cb, contactId, prioritize);

            if (!prioritize) {
                long lastRequest = mKeyNotFoundValue;
                if (mLastRequests.containsKey(param)) {
                    lastRequest = mLastRequests.get(param);
                }
                if ((System.currentTimeMillis() - lastRequest) < mMinTimeBetweenRequests) {
                    return;
                }
            }

            // Prioritized requests also refresh the timestamp and suppress a normal request that
            // follows within 500 ms. Entries are never removed, so the map keeps one entry per
            // contact ever requested.
            mLastRequests.put(param, System.currentTimeMillis());

            Message msg = obtainMessage(MESSAGE_LOAD_PHOTO, param);
            if (prioritize) {
                // Prioritized loads run ahead of every queued request.
                sendMessageAtFrontOfQueue(msg);
            } else {
                sendMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LOAD_PHOTO:
                    // msg.obj is always the ContactLoaderParam set in scheduleLoadContactPhoto.
                    ContactLoaderParam param = (ContactLoaderParam) msg.obj;
                    // Call parent to load the photo
                    mParent.get().loadPhoto(param.contactId, param.prioritize, param.cb);
                    break;
            }
        }
    }

}
