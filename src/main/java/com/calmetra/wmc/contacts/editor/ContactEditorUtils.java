/*
 * Converts contact phone and email type codes into display labels, and supplies the type codes the
 * editor can offer. The contacts data source in preferences chooses between Android provider
 * constants and NABContactAddr.AddrType ordinals. In NAB mode the label methods turn an ordinal
 * back into its enum and then into an Android constant before asking PhoneNumber or Email for the
 * text. The NAB arrays hold the same ordinals, so a code picked from them can be passed straight
 * back.
 */
package com.calmetra.wmc.contacts.editor;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dortatra.wcl.NABContactAddr;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.Preferences;

public class ContactEditorUtils {

    /**
     * Cached enum values, indexed by ordinal to turn a NAB type code back into its constant. A
     * code outside 0 to length minus one throws ArrayIndexOutOfBoundsException.
     */
    private static final NABContactAddr.AddrType[] addrTypeValues = NABContactAddr.AddrType.values();

    /**
     * Get the phone type formatted text
     *
     * @param phoneType   Phone type
     * @param phoneLabel Phone label (if exists)
     * @return Phone type formatted text
     */
    public static String getPhoneTypeLabel(int phoneType, String phoneLabel) {
        // In NAB mode the ordinal of ADDR_TYPE_FAX becomes ADDR_TYPE_FAX, then
        // Phone.TYPE_FAX_WORK, and that constant is labelled. With any other source, phoneType is
        // passed through as an Android constant.
        return PhoneNumber.getTypeLabel(Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB ? toAndroidPhoneType(addrTypeValues[phoneType]) : phoneType, phoneLabel);
    }

    /**
     * Get the email type formatted text
     *
     * @param emailType   Email type
     * @param emailLabel Email label (if exists)
     * @return Email type formatted text
     */
    public static String getEmailTypeLabel(int emailType, String emailLabel) {
        return Email.getTypeLabel(Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB ? toAndroidEmailType(addrTypeValues[emailType]) : emailType, emailLabel);
    }

    /**
     * Fax maps to the work fax constant and a fixed line to the main number. Any constant not
     * listed falls back to TYPE_OTHER.
     */
    private static int toAndroidPhoneType(NABContactAddr.AddrType addrType) {
        switch (addrType) {
            case ADDR_TYPE_HOME:
                return Phone.TYPE_HOME;
            case ADDR_TYPE_WORK:
                return Phone.TYPE_WORK;
            case ADDR_TYPE_MOBILE:
                return Phone.TYPE_MOBILE;
            case ADDR_TYPE_FAX:
                return Phone.TYPE_FAX_WORK;
            case ADDR_TYPE_FIXED:
                return Phone.TYPE_MAIN;
            case ADDR_TYPE_OTHER:
                return Phone.TYPE_OTHER;
            default:
                return Phone.TYPE_OTHER;
        }
    }

    /**
     * Fax, other and every constant not listed, including fixed, become TYPE_OTHER.
     */
    private static int toAndroidEmailType(NABContactAddr.AddrType addrType) {
        switch (addrType) {
            case ADDR_TYPE_HOME:
                return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            case ADDR_TYPE_WORK:
                return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            case ADDR_TYPE_MOBILE:
                return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
            case ADDR_TYPE_OTHER:
            case ADDR_TYPE_FAX:
                return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
            default:
                return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
    }

    /**
     * Returns the shared static array itself, so a caller that changes its elements changes later
     * results. A data source other than ANDROID or NAB yields an empty array.
     */
    public static int[] getPhoneTypes() {
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                return PhoneType.ANDROID;
            case NAB:
                return PhoneType.NAB;
            default:
                return new int[0];
        }
    }

    public static int[] getEmailTypes() {
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                return EmailType.ANDROID;
            case NAB:
                return EmailType.NAB;
            default:
                return new int[0];
        }
    }

    /**
     * The NAB list holds ordinals, which is what getEmailTypeLabel indexes in NAB mode.
     */
    private static class EmailType {
        public static int[] ANDROID = {ContactsContract.CommonDataKinds.Email.TYPE_HOME, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, ContactsContract.CommonDataKinds.Email.TYPE_WORK, ContactsContract.CommonDataKinds.Email.TYPE_OTHER};
        public static int[] NAB = {NABContactAddr.AddrType.ADDR_TYPE_HOME.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_MOBILE.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_WORK.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_OTHER.ordinal()};
    }

    /**
     * NAB offers only home, mobile, work, fax and other, so fixed is never offered, although
     * getPhoneTypeLabel can still label it.
     */
    private static class PhoneType {
        public static int[] ANDROID = {Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_CALLBACK, Phone.TYPE_CAR, Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX, Phone.TYPE_RADIO, Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER, Phone.TYPE_ASSISTANT, Phone.TYPE_MMS};
        public static int[] NAB = {NABContactAddr.AddrType.ADDR_TYPE_HOME.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_MOBILE.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_WORK.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_FAX.ordinal(), NABContactAddr.AddrType.ADDR_TYPE_OTHER.ordinal()};
    }
}
