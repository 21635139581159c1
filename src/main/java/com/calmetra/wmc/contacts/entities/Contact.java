package com.calmetra.wmc.contacts.entities;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Address book contact: names, numbers, e-mails and organizations, from the phone's address book,
 * NAB or a vCard. equals and hashCode follow the content, so a changed contact is told apart from
 * the cached one.
 */
public class Contact extends BaseContact implements Parcelable, Cloneable {

    protected String mLookupKey;
    protected boolean mStarred;
    protected Uri mCustomRingtone;
    protected List<PhoneNumber> mNumbers = new ArrayList<PhoneNumber>();
    protected List<Email> mEmails = new ArrayList<Email>();
    protected List<String> mOrganizations = new ArrayList<String>();
    protected boolean mIsMyProfile;

    public Contact() {
        super();
    }

    public Contact(long id) {
        super(id);
    }

    public Contact(long id, String lookupKey, String displayName) {
        this(id, lookupKey, displayName, false);
    }

    public Contact(long id, String lookupKey, String displayName, boolean starred) {
        this(id, lookupKey, displayName, starred, null);
    }

    public Contact(long id, String lookupKey, String displayName, boolean starred, Uri customRingtone) {
        super(id);
        mLookupKey = lookupKey;
        mStarred = starred;
        mCustomRingtone = customRingtone;
        setNames(displayName);
    }

    public Contact(long id, String lookupKey, String displayName, boolean starred, Uri customRingtone,
                   List<PhoneNumber> numbers, List<Email> emails, List<String> organizations) {
        this(id, lookupKey, displayName, starred, customRingtone);
        setNumbers(numbers);
        setEmails(emails);
        setOrganizations(organizations);
    }

    public Contact(NABContact nabContact) {
        super(nabContact.getId());
        mStarred = nabContact.getStarred();
        mIsMyProfile = nabContact.getIsMyProfile();
        mFirstName = nabContact.getFirstName();
        mSurname = nabContact.getSurname();
        if (TextUtils.isEmpty(nabContact.getDisplayName())) {
            setDisplayName();
        } else {
            mDisplayName = nabContact.getDisplayName();
        }
        if (nabContact.getNumbers() != null) {
            for (NABContactAddr addr : nabContact.getNumbers()) {
                addNumber(new PhoneNumber(addr));
            }
        }
        if (nabContact.getEmails() != null) {
            for (NABContactAddr addr : nabContact.getEmails()) {
                addEmail(new Email(addr));
            }
        }
        setOrganizations(nabContact.getOrganizations());
    }

    /**
     * A contact from a received vCard: name (N, or FN when there is no N), numbers and e-mails
     * (typed by the card's type names, HOME, CELL, WORK, FAX...) and organizations.
     */
    public Contact(VCard vCard) {
        super();
        List<VCardProperty> names = vCard.getProperties(VCardProperty.VCARD_NAME);
        if (!names.isEmpty()) {
            List<String> parts = names.get(0).getValues();
            mFirstName = valueAt(parts, VCardProperty.NameFields.Firstname.ordinal());
            mSurname = valueAt(parts, VCardProperty.NameFields.Lastname.ordinal());
            setDisplayName();
        } else {
            setNames(vCard.getName());
        }
        for (VCardProperty number : vCard.getProperties(VCardProperty.VCARD_TELEPHONE)) {
            addNumber(new PhoneNumber(number.getValue(), typeOf(number, PHONE_TYPES, PhoneNumber.getDefaultType()), null));
        }
        for (VCardProperty email : vCard.getProperties(VCardProperty.VCARD_EMAIL)) {
            addEmail(new Email(email.getValue(), typeOf(email, EMAIL_TYPES, Email.getDefaultType()), null));
        }
        for (VCardProperty organization : vCard.getProperties(VCardProperty.VCARD_ORGANIZATION)) {
            addOrganization(organization.getValue());
        }
    }

    private static String valueAt(List<String> values, int index) {
        return values.size() > index ? values.get(index) : "";
    }

    /** vCard type names of the phone's number types (ContactsContract's Phone.TYPE_*, by number) */
    private static final String[] PHONE_TYPES = {"", "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "", "", "CAR", "",
            "ISDN", "", "FAX", "", "", "", "WORK,CELL", "WORK,PAGER"};
    /** vCard type names of the phone's e-mail types (ContactsContract's Email.TYPE_*, by number) */
    private static final String[] EMAIL_TYPES = {"", "HOME", "WORK", "", "CELL"};

    /** The type whose names are all among the property's types (the one with most names), else the default type */
    private static int typeOf(VCardProperty property, String[] types, int defaultType) {
        List<String> names = new ArrayList<String>();
        for (VCardParam param : property.getParams()) {
            names.add(param.getValue().trim().toUpperCase(Locale.ROOT));
        }
        int type = defaultType;
        int most = 0;
        for (int i = 0; i < types.length; i++) {
            List<String> wanted = Arrays.asList(types[i].split(","));
            if (!types[i].isEmpty() && wanted.size() > most && names.containsAll(wanted)) {
                type = i;
                most = wanted.size();
            }
        }
        return type;
    }

    public Contact(Parcel source) {
        super(source.readLong());
        mLookupKey = source.readString();
        mDisplayName = source.readString();
        mFirstName = source.readString();
        mSurname = source.readString();
        mStarred = source.readInt() == 1;
        mIsMyProfile = source.readInt() == 1;
        mCustomRingtone = source.readParcelable(Uri.class.getClassLoader());
        source.readList(mNumbers, PhoneNumber.class.getClassLoader());
        source.readList(mEmails, Email.class.getClassLoader());
        source.readStringList(mOrganizations);
    }

    /**
     * Splits a display name into first name (the first word) and surname (the rest). A phone
     * number is kept whole as the first name.
     */
    @Override
    protected void setNames(String fullName) {
        if (TextUtils.isEmpty(fullName)) {
            mDisplayName = "";
            mFirstName = "";
            mSurname = "";
            return;
        }
        mDisplayName = fullName;
        String name = fullName.replaceAll("\\s+", " ").trim();
        int space = name.indexOf(' ');
        if (space < 0 || com.dortatra.wcl.PhoneNumberUtils.isValidNumber(fullName)) {
            mFirstName = name;
            mSurname = "";
        } else {
            mFirstName = name.substring(0, space);
            mSurname = name.substring(space + 1);
        }
    }

    @Override
    protected void setDisplayName() {
        String first = mFirstName == null ? "" : mFirstName;
        String surname = mSurname == null ? "" : mSurname;
        mDisplayName = (first + " " + surname).replaceAll("\\s+", " ").trim();
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public Uri getCustomRingtone() {
        return mCustomRingtone;
    }

    public ContactReference getReference() {
        return new ContactReference(mId, mLookupKey);
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
    }

    public boolean isMyProfile() {
        return mIsMyProfile;
    }

    /** A contact is RCS when one of its numbers is. */
    public boolean isRcs() {
        return !getRcsNumbers().isEmpty();
    }

    public List<PhoneNumber> getNumbers() {
        return mNumbers;
    }

    public int getNumbersCount() {
        return mNumbers.size();
    }

    public List<String> getNumberValues() {
        List<String> values = new ArrayList<String>();
        for (PhoneNumber number : mNumbers) {
            values.add(number.getValue());
        }
        return values;
    }

    public List<PhoneNumber> getNumbersExcluding(List<PhoneNumber> excluded) {
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        for (PhoneNumber number : mNumbers) {
            if (excluded == null || !excluded.contains(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public int getNumbersCountExcluding(List<PhoneNumber> excluded) {
        return getNumbersExcluding(excluded).size();
    }

    public List<PhoneNumber> getRcsNumbers() {
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        for (PhoneNumber number : mNumbers) {
            if (number.isRcs()) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public void addNumber(PhoneNumber number) {
        mNumbers.add(number);
    }

    public boolean hasNumber(PhoneNumber number) {
        return mNumbers.contains(number);
    }

    public void setNumbers(List<PhoneNumber> numbers) {
        mNumbers = numbers == null ? new ArrayList<PhoneNumber>() : new ArrayList<PhoneNumber>(numbers);
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    public List<String> getEmailValues() {
        List<String> values = new ArrayList<String>();
        for (Email email : mEmails) {
            values.add(email.getValue());
        }
        return values;
    }

    public int getEmailsCount() {
        return mEmails.size();
    }

    public void addEmail(Email email) {
        mEmails.add(email);
    }

    public void setEmails(List<Email> emails) {
        mEmails = emails == null ? new ArrayList<Email>() : new ArrayList<Email>(emails);
    }

    public List<String> getOrganizations() {
        return mOrganizations;
    }

    public int getOrganizationsCount() {
        return mOrganizations.size();
    }

    public void addOrganization(String organization) {
        mOrganizations.add(organization);
    }

    public void setOrganizations(List<String> organizations) {
        mOrganizations = organizations == null ? new ArrayList<String>() : new ArrayList<String>(organizations);
    }

    /**
     * The contact as a vCard: N and FN, one TEL per number and one EMAIL per e-mail (each with its
     * type's vCard type names, VOICE or INTERNET for a type that has none) and one ORG per organization.
     */
    public VCard toVCard(Context context) {
        VCard vCard = new VCard();
        vCard.addProperty(new VCardProperty(VCardProperty.VCARD_NAME,
                escape(mSurname) + ";" + escape(mFirstName), null));
        vCard.addProperty(new VCardProperty("FN", escape(mDisplayName), null));
        for (PhoneNumber number : mNumbers) {
            vCard.addProperty(new VCardProperty(VCardProperty.VCARD_TELEPHONE, escape(number.getValue()), typeParams(PHONE_TYPES, number.getType(), "VOICE")));
        }
        for (Email email : mEmails) {
            vCard.addProperty(new VCardProperty(VCardProperty.VCARD_EMAIL, escape(email.getValue()), typeParams(EMAIL_TYPES, email.getType(), "INTERNET")));
        }
        for (String organization : mOrganizations) {
            vCard.addProperty(new VCardProperty(VCardProperty.VCARD_ORGANIZATION, escape(organization), null));
        }
        return vCard;
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace(";", "\\;");
    }

    /** The type's vCard type names; a type that has none gets the vCard's general type (VOICE, INTERNET) */
    private static List<VCardParam> typeParams(String[] types, int type, String general) {
        List<VCardParam> params = new ArrayList<VCardParam>();
        String names = type >= 0 && type < types.length && !types[type].isEmpty() ? types[type] : general;
        for (String name : names.split(",")) {
            params.add(new VCardParam(name, VCardParam.VCardParamGroup.Type));
        }
        return params;
    }

    @Override
    public Contact clone() {
        try {
            Contact copy = (Contact) super.clone();
            copy.mNumbers = new ArrayList<PhoneNumber>(mNumbers);
            copy.mEmails = new ArrayList<Email>(mEmails);
            copy.mOrganizations = new ArrayList<String>(mOrganizations);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + (mLookupKey == null ? 0 : mLookupKey.hashCode());
        result = prime * result + (mDisplayName == null ? 0 : mDisplayName.hashCode());
        result = prime * result + (mFirstName == null ? 0 : mFirstName.hashCode());
        result = prime * result + (mSurname == null ? 0 : mSurname.hashCode());
        result = prime * result + (mStarred ? 1231 : 1237);
        result = prime * result + (mCustomRingtone == null ? 0 : mCustomRingtone.hashCode());
        result = prime * result + mNumbers.hashCode();
        result = prime * result + mEmails.hashCode();
        result = prime * result + mOrganizations.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Contact other = (Contact) obj;
        return mId == other.mId && mStarred == other.mStarred
                && TextUtils.equals(mLookupKey, other.mLookupKey)
                && TextUtils.equals(mDisplayName, other.mDisplayName)
                && TextUtils.equals(mFirstName, other.mFirstName)
                && TextUtils.equals(mSurname, other.mSurname)
                && (mCustomRingtone == null ? other.mCustomRingtone == null : mCustomRingtone.equals(other.mCustomRingtone))
                && mNumbers.equals(other.mNumbers) && mEmails.equals(other.mEmails)
                && mOrganizations.equals(other.mOrganizations);
    }

    @Override
    public String toString() {
        return "id: " + mId + ", lookupKey: " + mLookupKey + ", displayName: " + mDisplayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field order here is the order the Parcel constructor reads them back. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mLookupKey);
        dest.writeString(mDisplayName);
        dest.writeString(mFirstName);
        dest.writeString(mSurname);
        dest.writeInt(mStarred ? 1 : 0);
        dest.writeInt(mIsMyProfile ? 1 : 0);
        dest.writeParcelable(mCustomRingtone, flags);
        dest.writeList(mNumbers);
        dest.writeList(mEmails);
        dest.writeStringList(mOrganizations);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
