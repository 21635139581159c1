/*
 * Holds a digest string from a server response, plus the inherited success flag, and carries both
 * through Android parcels. writeToParcel writes the success flag then the digest, and
 * readFromParcel reads them back in that same order. The two methods must therefore change
 * together. The inherited status code is not part of the parcel.
 */
package com.calmetra.wmc.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.utils.ParcelUtils;

import java.io.Serializable;

public class DigestPasswordModel extends ServerResponse implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String digest = null;

    public DigestPasswordModel() {
        super();
    }

    /**
     * Used by CREATOR to rebuild an instance; the field defaults from this() are overwritten by
     * readFromParcel.
     */
    public DigestPasswordModel(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public String getDigest() {
        return this.digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeBoolean(super.success, dest);
        ParcelUtils.writeString(this.digest, dest);
    }

    /**
     * Must read fields in exactly the order writeToParcel wrote them.
     */
    protected void readFromParcel(Parcel in) {
        super.success = ParcelUtils.readBoolean(in);
        this.digest = ParcelUtils.readString(in, null);
    }

    public static final Parcelable.Creator<DigestPasswordModel> CREATOR = new Parcelable.Creator<DigestPasswordModel>() {
        @Override
        public DigestPasswordModel createFromParcel(Parcel source) {
            return new DigestPasswordModel(source);
        }

        @Override
        public DigestPasswordModel[] newArray(int size) {
            return new DigestPasswordModel[size];
        }
    };
}
