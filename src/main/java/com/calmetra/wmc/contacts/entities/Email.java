/*
 * Represents one email address as a contact point, keeping the address string, a numeric type code
 * and an optional custom label. The raw, normalized and international values are all the same
 * unchanged string, and equals, hashCode and sameAs look only at that string, so type and label
 * never affect matching. Labels resolve in order: a non-empty custom label, then a generic email
 * string for negative types, then the platform's text for the type code. Parceling writes address,
 * type and label, and the Parcel constructor reads them back in that order.
 */
package com.calmetra.wmc.contacts.entities;

import android.os.Parcel;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortatra.wcl.NABContactAddr;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

public class Email implements IContactPoint {

    private String mEmail;
    private int mType;
    private String mCustomLabel;

    public Email(String email) {
        // The default type depends on the configured contacts data source, so the stored code
        // follows either the Android or the NAB numbering.
        this(email, Email.getDefaultType(), null);
    }

    public Email(String email, int type, String customLabel) {
        this.mEmail = email;
        this.mType = type;
        this.mCustomLabel = customLabel;
    }

    public Email(Parcel source) {
        this.mEmail = source.readString();

        // Reads the three fields in the same order writeToParcel writes them; the int passes
        // through a short cast before being stored.
        this.mType = (short) source.readInt();
        this.mCustomLabel = source.readString();
    }

    public Email(NABContactAddr addr) {
        this(addr.getValue(), addr.getTypeOrdinal(), addr.getLabel());
    }

    @Override
    public ContactPointType getIContactPointType() {
        return ContactPointType.CONTACT_POINT_EMAIL;
    }

    @Override
    public String getValue() {
        return mEmail;
    }

    @Override
    public String getNormalizedValue() {
        return mEmail;
    }

    @Override
    public String getInternationalValue() {
        return mEmail;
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
            if(type < 0) {
                return WmcApplication.getContext().getResources().getString(R.string.contact_detail_type_email);
            }

            // The empty label argument means the platform returns its own localized text for this
            // type code.
            CharSequence label= ContactsContract.CommonDataKinds.Email.getTypeLabel(WmcApplication.getContext().getResources(), type, "");
            return label.toString();
        }

        return customLabel;
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public static int getDefaultType() {
        switch(Preferences.getContactsDataSource()) {
            case ANDROID:
                return ContactsContract.CommonDataKinds.Email.TYPE_HOME;

            case NAB:
                return NABContactAddr.AddrType.ADDR_TYPE_HOME.ordinal();

            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return "value: " + getValue();
    }

    @Override
    public boolean sameAs(String otherValue) {
        // Exact, case-sensitive comparison with the stored address; for example "Bob@host" and
        // "bob@host" do not match.
        return (getValue().equals(otherValue));
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        // Only the address feeds the hash, which keeps it in line with equals; a null address
        // hashes to 31.
        result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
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

        Email other = (Email) obj;
        if (mEmail == null) {
            if (other.mEmail != null)
                return false;
        } else if (!mEmail.equals(other.mEmail))
            return false;

        return true;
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

    public static final Creator<Email> CREATOR = new Creator<Email>() {

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }

        @Override
        public Email createFromParcel(Parcel source) {
            return new Email(source);
        }
    };
}
