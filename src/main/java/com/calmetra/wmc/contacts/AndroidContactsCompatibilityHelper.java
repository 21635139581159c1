package com.calmetra.wmc.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;

/**
 * Class used to help building backwards-compatible code.
 * 
 * This class checks the support of certain features of the Android Contacts Content Provider
 * so the application can run seamlessly in multiple devices with different Android versions.
 */
public class AndroidContactsCompatibilityHelper {

    private static final String TAG = "AndroidContactsCompatibilityHelper";

    /**
     * Name of the {@link Contacts} column holding the raw contact used
     * for the display name.
     */
    public static final String NAME_RAW_CONTACT_ID = "name_raw_contact_id";

    /**
     * Used to determine whether the {@link Data} table is capable of
     * identifying numbers efficiently.
     */
    private static Boolean sHasDataHasPhoneNumbers = null;

    /**
     * Determines whether the {@link Data} table is capable of identifying
     * phone numbers efficiently.
     *
     * @return Whether the {@link Data#HAS_PHONE_NUMBER} column exists.
     */
    public static boolean hasDataHasPhoneNumbers() {
        // Null means not probed yet. After the first call, the stored answer is returned without
        // querying.
        if (sHasDataHasPhoneNumbers != null) {
            return sHasDataHasPhoneNumbers.booleanValue();
        }
        // Default to false
        sHasDataHasPhoneNumbers = false;

        ContentResolver cr = WmcApplication.getContext().getContentResolver();
        // A null projection returns every column, so the column index shows whether the column
        // exists.
        Cursor cursor = cr.query(Data.CONTENT_URI, null, null, null, null);
        // A null cursor leaves the answer false, and that answer is kept without retrying.
        if (cursor != null) {
            // getColumnIndex returns -1 when the column is absent.
            sHasDataHasPhoneNumbers = cursor.getColumnIndex(Data.HAS_PHONE_NUMBER) >= 0;
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hasDataHasPhoneNumbers: Is " + Data.HAS_PHONE_NUMBER + " available? " + sHasDataHasPhoneNumbers);
        if (!sHasDataHasPhoneNumbers) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "hasDataHasPhoneNumbers: " + Data.HAS_PHONE_NUMBER + " is not available");
        }

        return sHasDataHasPhoneNumbers;
    }

    /**
     * Used to determine whether the {@link Contacts} table is capable of
     * identifying display names efficiently.
     */
    private static Boolean sHasNameRawContactId = null;

    /**
     * Determines whether the {@link Contacts} table is capable of identifying
     * display names efficiently.
     *
     * @return Whether the {@link #NAME_RAW_CONTACT_ID} column exists.
     */
    public static boolean hasNameRawContactId() {
        // Same one-time probe as hasDataHasPhoneNumbers, against the Contacts table.
        if (sHasNameRawContactId != null) {
            return sHasNameRawContactId.booleanValue();
        }
        // Default to false
        sHasNameRawContactId = false;

        ContentResolver cr = WmcApplication.getContext().getContentResolver();
        Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            sHasNameRawContactId = cursor.getColumnIndex(NAME_RAW_CONTACT_ID) >= 0;
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hasNameRawContactId: Is " + NAME_RAW_CONTACT_ID + " available? " + sHasNameRawContactId);
        if (!sHasNameRawContactId) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "hasNameRawContactId: " + NAME_RAW_CONTACT_ID + " is not available");
        }

        return sHasNameRawContactId;
    }
}
