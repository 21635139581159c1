/*
 * Extends PhoneNumber with OneNet data: a FAC string, a group name, a device type string and a
 * selection flag. Constructors pass the base data to PhoneNumber and set only some of the extras;
 * the one built from a NABContactAddr leaves all of them null or false. Parceling appends fac,
 * group name, type and a selected byte after the base fields. Equality adds null-safe checks of
 * the three strings on top of base equality while ignoring the selection flag. Display helpers
 * replace numbers starting with "PC" by a localized e-phone string.
 */
package com.calmetra.wmc.contacts.entities;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import com.dortatra.wcl.CallQueueDefinitions;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;

import pt.vodafone.ephoneonenet.R;

/**
 * Class use to store the information from OneNet contacts
 *
 */
public class OneNetPhoneNumber extends PhoneNumber {

    /** OneNet flag*/
	private String mFac;
    /** Contains the group name in the queue */
    private String mGroupName;
    /**
     * Device type of the queue line (FX, MB, PC)
     */
    private String mOneNetType;
    /** Used to store if the line is selected or not */
    private boolean mSelected;

    /**
     * Device type strings are matched against these names exactly, so only "FX", "MB" and "PC" map
     * to a known call queue type.
     */
    public static enum DeviceType{
    	FX,MB,PC
    }

    public OneNetPhoneNumber(URI contact, String fac, String name, boolean selected) {
        super(contact);
        mFac = fac;
        mGroupName = name;
        mSelected = selected;
    }

    public OneNetPhoneNumber(String number, String fac, String name, boolean selected) {
        super(number);
        this.mFac = fac;
        this.mGroupName = name;
        this.mSelected = selected;
    }

    public OneNetPhoneNumber(String number, int type, String customLabel, String fac, String name, boolean selected) {
        super(number, type, customLabel);
        this.mFac = fac;
        this.mGroupName = name;
        this.mSelected = selected;
    }

    /**
     * Base fields come first, then the extras in exactly the order writeToParcel appends them.
     */
    public OneNetPhoneNumber(Parcel source) {
        super(source);
    	this.mFac = source.readString();
        this.mGroupName = source.readString();
        this.mOneNetType = source.readString();
        this.mSelected = source.readByte() != 0;
    }
    
    public OneNetPhoneNumber(NABContactAddr addr) {
        super(addr);
    }

    /**
     * This and the next constructor leave mSelected false.
     */
    public OneNetPhoneNumber(URI contact, String fac, String name, String type) {
        super(contact);
        this.mFac = fac;
        this.mGroupName = name;
        this.mOneNetType = type;
    }

    public OneNetPhoneNumber(String number, String fac, String name, String type) {
        super(number);
        this.mFac = fac;
        this.mGroupName = name;
        this.mOneNetType = type;
    }

    /**
     * Only constructor that sets both the selection flag and the device type.
     */
    public OneNetPhoneNumber(String number, String fac, String name, boolean selected, String mType) {
        super(number);
        this.mFac = fac;
        this.mGroupName = name;
        this.mSelected = selected;
        this.mOneNetType = mType;
    }

    // ------------------ PARCEL --------------------------- //
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mFac);
        dest.writeString(mGroupName);
        dest.writeString(mOneNetType);
        // Writes 1 or 0; the Parcel constructor treats any nonzero byte as true.
        dest.writeByte((byte) (mSelected ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        // The base check requires the exact same class, so a OneNetPhoneNumber never equals a
        // QueuePhoneNumber with identical fields.
        boolean phoneEqual = super.equals(o);
        boolean faceEqual = false;
        boolean groupNameEqual = false;
        boolean onenetTypeEqual = false;
        if(o instanceof OneNetPhoneNumber) {
            OneNetPhoneNumber f = (OneNetPhoneNumber) o;
            // Null-safe match: two nulls count as equal, while null against a value does not; the
            // same rule applies to group name and type.
            if (this.mFac != null && this.mFac.equals(f.getFac())) {
                faceEqual = true;
            } else if (this.mFac == null && f.getFac() == null) {
                faceEqual = true;
            }
            if (this.mGroupName != null && this.mGroupName.equals(f.getGroupName())){
                groupNameEqual = true;
            } else if(this.mGroupName == null && f.getGroupName() == null) {
                groupNameEqual = true;
            }
            if (this.mOneNetType != null && this.mOneNetType.equals(f.getOneNetType())) {
                onenetTypeEqual = true;
            } else if (this.mOneNetType == null && f.getOneNetType() == null) {
                onenetTypeEqual = true;
            }

            // mSelected is not compared, so toggling selection leaves equality unchanged.
            return phoneEqual && faceEqual && groupNameEqual && onenetTypeEqual;
        }

        return false;
    }

    @Override
    public String toString() {
        return super.toString()+" FAC: "+mFac+" TYPE: "+mOneNetType+" GROUP NAME: "+mGroupName+" ISSELECTED: "+mSelected+"\n";
    }

    public String getFac() {
        return mFac;
    }

    public void setFac(String fac) {
        this.mFac = fac;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public String getOneNetType() {
        return mOneNetType;
    }

    /**
     * A null or empty type, and any string other than the exact enum names (for example lowercase
     * "fx"), gives UNKNOWN.
     */
    public CallQueueDefinitions.CallQueueDeviceType getOneNetCallQueueType(){
    	if(TextUtils.isEmpty(mOneNetType)){
    		return CallQueueDefinitions.CallQueueDeviceType.CALLQUEUE_DEVICE_TYPE_UNKNOWN;
    	}
    	else if(mOneNetType.equals(DeviceType.FX.toString())){
    		return CallQueueDefinitions.CallQueueDeviceType.CALLQUEUE_DEVICE_TYPE_FIX;
    	}
    	else if(mOneNetType.equals(DeviceType.MB.toString())){
    		return CallQueueDefinitions.CallQueueDeviceType.CALLQUEUE_DEVICE_TYPE_MOBILE;
    	}
    	else if(mOneNetType.equals(DeviceType.PC.toString())){
    		return CallQueueDefinitions.CallQueueDeviceType.CALLQUEUE_DEVICE_TYPE_PC;
    	}
    	return CallQueueDefinitions.CallQueueDeviceType.CALLQUEUE_DEVICE_TYPE_UNKNOWN;
    }

    public void setGroupName(String name) {
        this.mGroupName = name;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    /**
     * For example, value "PC1" yields the e-phone string whatever the group, value "912" with
     * group "Sales" yields "912 Sales", and an empty group leaves "912".
     */
    public CharSequence getOneNetNumber() {
        String number = getValue();
        if (number.startsWith("PC")) {
            number = WmcApplication.getContext().getString(R.string.e_phone);
        } else if(!TextUtils.isEmpty(mGroupName)){
            number += " "+mGroupName;
        }

        return number;
    }

    /**
     * Unlike getOneNetNumber, this tolerates a null value and never appends the group name; a "PC"
     * value uses the given context, falls back to the application context, and yields null if
     * neither is available.
     */
    public String getValueDescription(Context context) {
        String description = null;

        if(getValue() != null && getValue().startsWith("PC")){
            if(context != null){
                description = context.getString(R.string.e_phone);
            }
            else{
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "null context... ");
                if(WmcApplication.getContext() != null){
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "use wmccontext...");
                    description = WmcApplication.getContext().getString(R.string.e_phone);
                }
            }
        }
        else{
            description = getValue();
        }

        return description;
    }

    /** Parcelable interface methods */
    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            return new OneNetPhoneNumber(source);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new OneNetPhoneNumber[size];
        }
    };

    private static final String TAG = "OneNetPhoneNumber";

    @Override
    public PhoneNumberType getPhoneNumberType() {
        // Lets callers tell this subclass apart without instanceof checks.
        return PhoneNumber.PhoneNumberType.ONENETPHONENUMBER;
    }
}
