package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;

/**
 * A contact's avatar and whether it is the default (placeholder) photo.
 */
public class ContactPhotoBitmap {

    private Bitmap mAvatar;
    private boolean mIsDefault;

    public ContactPhotoBitmap(Bitmap avatar, boolean isDefault) {
        mAvatar = avatar;
        mIsDefault = isDefault;
    }

    public Bitmap getAvatar() {
        return mAvatar;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Size of the bitmap in bytes (0 without one), as the photo caches weigh their entries.
     */
    public int getBitmapSize() {
        return mAvatar == null ? 0 : mAvatar.getByteCount();
    }

    /**
     * Takes the other photo's bitmap and default flag.
     */
    public void update(ContactPhotoBitmap other) {
        if (other != null) {
            mAvatar = other.mAvatar;
            mIsDefault = other.mIsDefault;
        }
    }
}
