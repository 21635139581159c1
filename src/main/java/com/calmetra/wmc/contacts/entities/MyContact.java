/*
 * Contact subclass for the user's own profile: each non-Parcel constructor sets the inherited
 * mIsMyProfile flag to true, and the class adds an optional photo bitmap that travels through a
 * Parcel after all superclass fields.
 */
package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MyContact extends Contact {

    private Bitmap mPhoto;

    public MyContact() {
        this.mIsMyProfile = true;
    }

    public MyContact(long id, String lookupKey, String displayName) {
        super(id, lookupKey, displayName);
        this.mIsMyProfile = true;
    }

    public MyContact(long id, String lookupKey, String displayName,
                      boolean starred, Uri customRingtone, List<PhoneNumber> numbers,
                      List<Email> emails, List<String> organizations, Bitmap photo) {
        super(id, lookupKey, displayName, starred, customRingtone, numbers, emails,
                organizations);
        this.mIsMyProfile = true;
        this.mPhoto = photo;
    }

    public MyContact(Parcel source) {
        super(source);
        // The photo is read after the superclass has consumed its fields, mirroring writeToParcel,
        // which writes those first and the photo last.
        mPhoto = source.readParcelable(getClass().getClassLoader());
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        this.mPhoto = photo;
    }

    /** Parcelable interface methods */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mPhoto, flags);
    }

    /**
     * Its own CREATOR makes unparceling rebuild a MyContact with its photo instead of a plain
     * Contact.
     */
    public static final Parcelable.Creator<MyContact> CREATOR = new Parcelable.Creator<MyContact>() {
        public MyContact createFromParcel(Parcel in) {
            return new MyContact(in);
        }

        public MyContact[] newArray(int size) {
            return new MyContact[size];
        }
    };
}
