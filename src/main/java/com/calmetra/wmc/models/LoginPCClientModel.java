/*
 * Login result holding a SIP identity and a list of OneNet phone numbers, on top of the inherited
 * status code and success flag, and able to travel in an Android parcel. writeToParcel and
 * readFromParcel move four values in the same fixed order: status code, success, identity, number
 * list. A change to one method needs the same change in the other, or later fields are read from
 * the wrong positions. CREATOR rebuilds instances through the parcel constructor.
 */
package com.calmetra.wmc.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.utils.ParcelUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginPCClientModel extends ServerResponse implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String sipIdentity = null;
    /**
     * Stays null until setOneNetNumbers is called or readFromParcel fills it; getNumbers returns
     * this list itself, so callers share and can modify it.
     */
    private ArrayList<OneNetPhoneNumber> mNumbers;

    public LoginPCClientModel() {
        super();
    }

    public LoginPCClientModel(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public String getSipIdentity() {
        return this.sipIdentity;
    }

    public void setSipIdentity(String sipIdentity) {
        this.sipIdentity = sipIdentity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here defines the parcel layout that readFromParcel follows.
        ParcelUtils.writeInteger(super.stausCode, dest);
        ParcelUtils.writeBoolean(super.success, dest);
        ParcelUtils.writeString(this.sipIdentity, dest);
        ParcelUtils.writeList(mNumbers, dest);
    }

    protected void readFromParcel(Parcel in) {
        super.stausCode = ParcelUtils.readInteger(in);
        super.success = ParcelUtils.readBoolean(in);
        this.sipIdentity = ParcelUtils.readString(in, null);
        // The cast is unchecked, so the list is only typed as OneNetPhoneNumber because of the
        // class passed to readList.
        mNumbers = (ArrayList<OneNetPhoneNumber>) ParcelUtils
                .readList(in, OneNetPhoneNumber.class);
    }

    public static final Parcelable.Creator<LoginPCClientModel> CREATOR = new Parcelable.Creator<LoginPCClientModel>() {
        @Override
        public LoginPCClientModel createFromParcel(Parcel source) {
            return new LoginPCClientModel(source);
        }

        @Override
        public LoginPCClientModel[] newArray(int size) {
            return new LoginPCClientModel[size];
        }
    };

    /**
     * Sets the OneNet phone numbers
     */
    public void setOneNetNumbers(ArrayList<OneNetPhoneNumber> readXmlOneNetPhoneNumbers) {
        mNumbers = readXmlOneNetPhoneNumbers;
    }

    /**
     * Returns the OneNet phone numbers
     */
    public ArrayList<OneNetPhoneNumber> getNumbers() {
        return mNumbers;
    }
}
