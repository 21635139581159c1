package com.calmetra.wmc.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * Builds one ContentProviderOperation batch that rewrites an existing contact's name,
 * organizations, numbers, e-mails and photo, applied by commit(). The name row is updated in
 * place; the other kinds are deleted from the contact and written again from the Contact, into
 * its first raw contact that is not one of the app's own (RCS) raw contacts.
 */
public class AndroidContactUpdateOperationBuilder extends AndroidContactCreationOperationBuilder {

    private static final String TAG = "AndroidContactUpdateOperationBuilder";

    private final long mContactId;
    private final long mRawContactId;

    public AndroidContactUpdateOperationBuilder(ContentResolver contentResolver, Contact contact,
                                                Bitmap contactPhoto, AndroidContactsDataSource dataSource) {
        super(contentResolver, contact, contactPhoto);
        // The contact ID may have changed since the contact was read: resolve it by lookup key
        long contactId = dataSource.getIdFromUri(dataSource.getContactUri(contact.getId(), contact.getLookupKey()));
        mContactId = contactId == -1 ? contact.getId() : contactId;
        mRawContactId = getRawContactId();
    }

    private long getRawContactId() {
        long rawContactId = -1;
        Cursor cursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0 AND ("
                        + RawContacts.ACCOUNT_TYPE + " IS NULL OR " + RawContacts.ACCOUNT_TYPE + "!=?)",
                new String[]{String.valueOf(mContactId), "pt.vodafone.ephoneonenet"},
                RawContacts._ID + " ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (rawContactId == -1) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "No raw-contact found for contact " + mContactId);
        }
        return rawContactId;
    }

    private String contactSelection() {
        return Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
    }

    private String[] contactSelectionArgs(String mimetype) {
        return new String[]{String.valueOf(mContactId), mimetype};
    }

    private void deleteRows(String mimetype) {
        if (mRawContactId != -1) {
            mOperations.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(contactSelection(), contactSelectionArgs(mimetype)).build());
        }
    }

    private void insertRow(android.content.ContentValues values) {
        if (mRawContactId != -1) {
            mOperations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, mRawContactId).withValues(values).build());
        }
    }

    public AndroidContactUpdateOperationBuilder updateName() {
        boolean exists = false;
        Cursor cursor = mContentResolver.query(Data.CONTENT_URI, new String[]{Data._ID},
                contactSelection(), contactSelectionArgs(StructuredName.CONTENT_ITEM_TYPE), null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        if (exists) {
            mOperations.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
                    .withSelection(contactSelection(), contactSelectionArgs(StructuredName.CONTENT_ITEM_TYPE))
                    .withValues(getContactNameValues()).build());
        } else {
            insertRow(getContactNameValues());
        }
        return this;
    }

    public AndroidContactUpdateOperationBuilder updateOrganizations() {
        deleteRows(Organization.CONTENT_ITEM_TYPE);
        for (String organization : mContact.getOrganizations()) {
            insertRow(getOrganizationValues(organization));
        }
        return this;
    }

    public AndroidContactUpdateOperationBuilder updatePhoneNumbers() {
        deleteRows(Phone.CONTENT_ITEM_TYPE);
        for (PhoneNumber number : mContact.getNumbers()) {
            insertRow(getPhoneNumberValues(number));
        }
        return this;
    }

    public AndroidContactUpdateOperationBuilder updateEmails() {
        deleteRows(Email.CONTENT_ITEM_TYPE);
        for (com.calmetra.wmc.contacts.entities.Email email : mContact.getEmails()) {
            insertRow(getEmailValues(email));
        }
        return this;
    }

    /**
     * Without a bitmap the photo is removed.
     */
    public AndroidContactUpdateOperationBuilder updatePhoto() {
        deleteRows(Photo.CONTENT_ITEM_TYPE);
        if (mContactPhoto != null) {
            insertRow(getPhotoValues());
        }
        return this;
    }
}
