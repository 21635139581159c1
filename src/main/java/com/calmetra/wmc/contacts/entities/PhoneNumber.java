/*
 * Represents a phone number as a contact point, keeping a type code and an optional custom label
 * and delegating the raw, normalized and international forms to a library PhoneNumber built from
 * the stored string. sameAs accepts a string equal to any of the three forms. equals requires the
 * exact same class and then applies sameAs to the other's international form, and hashCode uses
 * the international form. Labels resolve like email labels but with phone texts, and the RCS and
 * registration checks ask the capabilities manager about this number. Subclasses report themselves
 * through getPhoneNumberType and extend the Parcel layout of value, type and label.
 */
package com.calmetra.wmc.contacts.entities;

import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

public class PhoneNumber implements IContactPoint {
    private static final String TAG = "PhoneNumber";
    private com.dortatra.wcl.PhoneNumber mApiPhoneNumber;
    private int mType;
    private String mCustomLabel;

    public static enum PhoneNumberType{
        PHONENUMBER,
        ONENETPHONENUMBER,
        QUEUENUMBER
    }

    public PhoneNumber(URI contact) {
        // Only the URI's username part becomes the number.
        this(contact.getUsername(), PhoneNumber.getDefaultType(), null);
    }

    public PhoneNumber(String number) {
        this(number, PhoneNumber.getDefaultType(), null);
    }

    public PhoneNumber(String number, int type, String customLabel) {
        this.mApiPhoneNumber = new com.dortatra.wcl.PhoneNumber(number);
        this.mType = type;
        this.mCustomLabel = customLabel;
    }

    public PhoneNumber(Parcel source) {
        this.mApiPhoneNumber = new com.dortatra.wcl.PhoneNumber(source.readString());
        // Reads value, type and label in the order writeToParcel writes them; the type passes
        // through a short cast.
        this.mType = (short) source.readInt();
        this.mCustomLabel = source.readString();
    }

    public PhoneNumber(NABContactAddr addr) {
        this(addr.getValue(), addr.getTypeOrdinal(), addr.getLabel());
    }

    @Override
    public ContactPointType getIContactPointType() {
        return ContactPointType.CONTACT_POINT_PHONE;
    }

    @Override
    public String getValue() {
        return mApiPhoneNumber.getNumber();
    }

    @Override
    public String getNormalizedValue() {
        return mApiPhoneNumber.getNormalized();
    }

    @Override
    public String getInternationalValue() {
        return mApiPhoneNumber.getInternational();
    }

    /**
     * Returns null, after logging a warning, when the library rejects the number or the URI
     * constructor throws IllegalArgumentException, so callers must handle null.
     */
    public URI toUri() {
        URI uri = null;

        if (PhoneNumberUtils.isValidNumber(getValue())) {
            try {
                uri = new URI(getValue());
            } catch (IllegalArgumentException ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + getValue());
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid phone number: " + getValue());
        }
        return uri;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getLabel() {
        return getTypeLabel(mType, mCustomLabel);

    }

    public static String getTypeLabel(int type, String customLabel) {
        if (TextUtils.isEmpty(customLabel)) {
            // With no custom label, a negative type gets the generic phone text, and other types
            // get the platform's localized text for that code.
            if (type < 0) {
                return WmcApplication.getContext().getResources().getString(R.string.contact_detail_type_phone);
            }

            CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(WmcApplication.getContext().getResources(), type, "");
            return label.toString();
        }

        return customLabel;
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public static int getDefaultType() {
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;

            case NAB:
                return NABContactAddr.AddrType.ADDR_TYPE_HOME.ordinal();

            default:
                return 0;
        }
    }

    @Override
    public boolean sameAs(String otherValue) {
        // Matches if otherValue equals the raw, normalized or international form, so a differently
        // formatted string still matches when it equals one of the derived forms.
        return (getValue().equals(otherValue) || getNormalizedValue().equals(otherValue) || getInternationalValue().equals(otherValue));
    }

    public boolean isRcs() {
        // A null capabilities result counts as not RCS; isRegistered follows the same rule.
        Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(this, false, null);
        return capabilities != null && capabilities.isRCSe();
    }

    public boolean isRegistered() {
        Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(this, false, null);
        return capabilities != null && capabilities.isRegistered();
    }

    @Override
    public String toString() {
        return "value: " + getValue() + ", normalizedValue: " + getNormalizedValue() + ", internationalValue: " + getInternationalValue();
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        // Only the international form feeds the hash; if it is null the result is 31.
        result = prime * result + ((getInternationalValue() == null) ? 0 : getInternationalValue().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument returns false.
        if (obj == null) {
            if (this == null)
                return true;
            else
                return false;
        } else if (this == obj)
            return true;

        // Exact class comparison, so a base PhoneNumber never equals a OneNet or queue number
        // holding the same digits.
        if (getClass() != obj.getClass())
            return false;

        PhoneNumber other = (PhoneNumber) obj;

        return sameAs(other.getInternationalValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getValue());
        dest.writeInt(getType());
        dest.writeString(mCustomLabel);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }

        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            return new PhoneNumber(source);
        }
    };

    /**
     * Subclasses override this so callers can tell the variants apart.
     */
    public PhoneNumberType getPhoneNumberType(){
        return PhoneNumberType.PHONENUMBER;
    }
}
