package com.calmetra.wmc.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Builds one ContentProviderOperation batch that inserts a raw contact and its data rows, applied
 * by commit(). Each create method returns this so steps can be chained. createRawContact must run
 * first so the raw contact insert sits at index 0.
 */
public class AndroidContactCreationOperationBuilder {

    private static final String TAG = "AndroidContactsEditorHelper";
    // Operations array
    protected ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>(); 
    // Current raw contact operation index on operations array
    private int mRawContactOperationIndex = 0;
    protected ContentResolver mContentResolver;
    protected Contact mContact;
    protected Bitmap mContactPhoto;

    public AndroidContactCreationOperationBuilder(ContentResolver contentResolver,
            Contact contact, Bitmap contactPhoto) {
        mContentResolver = contentResolver;
        mContact = contact;
        mContactPhoto = contactPhoto;
    }

    /**
     * Applies pending changes / new creations to address book
     * 
     * @return true if success, false otherwise
     */
    public boolean commit() {

        try {
            // All operations go in one applyBatch call, so data rows can refer back to the raw
            // contact inserted earlier in the same call.
            ContentProviderResult[] result = mContentResolver.applyBatch(
                    ContactsContract.AUTHORITY, mOperations);
            // An empty operation list yields no results and is reported as failure. The list is
            // not cleared here, so a second commit applies the same operations again.
            if (result != null && result.length > 0) {
                return true;
            }
        } catch (RemoteException e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "commit: Failed to commit changes: "
                    + e.getLocalizedMessage());
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "commit: Failed to commit changes: "
                    + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            ReportManagerAPI
                    .log(LogLevel.LL_ERROR, TAG, "commit: Unknown error commiting changes: "
                            + e.getLocalizedMessage());
        }

        // Every caught exception ends here after being logged, and the batch is reported as
        // failed.
        return false;

    }

    /**
     * Adds RawContact operation. This operation creates an empty RawContact. Actual creation of
     * details must be attached to this creation with their respective backward reference & index.
     * 
     * @see ContactsContract.RawContacts#AGGREGATION_MODE_DISABLED
     */
    public AndroidContactCreationOperationBuilder createRawContact() {

        // Null account type and name create a local raw contact with no sync account. Disabled
        // aggregation keeps the provider from merging it with other contacts.
        mOperations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        // Data rows take their raw contact id from the result of this operation index through
        // withValueBackReference. This holds only while the raw contact insert is the first entry
        // in mOperations.
        mRawContactOperationIndex = 0;

        return this;

    }

    /**
     * Returns ContentValues to insert/update contact name raw entity
     */
    protected ContentValues getContactNameValues() {

        ContentValues values = new ContentValues();
        values.put(android.provider.ContactsContract.Data.MIMETYPE,
                android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                mContact.getDisplayName());
        values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                mContact.getFirstName());
        values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                mContact.getSurname());

        return values;

    }

    /**
     * Adds structured name operation. This operation creates a new detail entry attached to the
     * raw contact.
     * 
     * @see ContactsContract.CommonDataKinds.StructuredName#CONTENT_ITEM_TYPE
     */
    public AndroidContactCreationOperationBuilder createName() {

        // Display, given and family names go into a single StructuredName data row linked to the
        // raw contact.
        mOperations.add(ContentProviderOperation
                .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        mRawContactOperationIndex).withValues(getContactNameValues()).build());

        return this;
    }

    /**
     * Returns ContentValues to insert/update contact organization raw entity
     */
    protected ContentValues getOrganizationValues(String organization) {
        ContentValues values = new ContentValues();
        values.put(android.provider.ContactsContract.Data.MIMETYPE,
                android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY,
                organization);
        return values;
    }

    /**
     * Adds all organizations operation using on ContentProviderOperation. This operation creates
     * organization detail entries and sets always the defined organizations.
     * 
     * @see ContactsContract.CommonDataKinds.Organization#CONTENT_ITEM_TYPE
     */
    public AndroidContactCreationOperationBuilder createOrganizations() {

        // One Organization data row per entry; an empty list adds no operations.
        for (String organization : mContact.getOrganizations()) {

            mOperations.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            mRawContactOperationIndex).withValues(getOrganizationValues(organization))
                    .build());
        }
        return this;
    }

    /**
     * Returns ContentValues to insert/update contact phone number raw entity
     */
    protected ContentValues getPhoneNumberValues(PhoneNumber number) {

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getValue());
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, number.getType());
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL, number.getCustomLabel());

        return values;
    }

    /**
     * Adds all phone numbers operation using on ContentProviderOperation. This operation creates
     * phone number detail entries and sets always the defined phone numbers.
     * 
     * @see ContactsContract.CommonDataKinds.Phone#CONTENT_ITEM_TYPE
     */
    public AndroidContactCreationOperationBuilder createPhoneNumbers() {

        // One Phone data row per number, each carrying its own type and custom label.
        for (PhoneNumber number : mContact.getNumbers()) {
            mOperations.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            mRawContactOperationIndex).withValues(getPhoneNumberValues(number))
                    .build());
        }

        return this;
    }

    /**
     * Returns ContentValues to insert/update contact email raw entity
     */
    protected ContentValues getEmailValues(Email email) {

        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getValue());
        values.put(ContactsContract.CommonDataKinds.Email.TYPE, email.getType());
        values.put(ContactsContract.CommonDataKinds.Email.LABEL, email.getCustomLabel());
        return values;
    }

    /**
     * Adds all emails operation using on ContentProviderOperation. This operation creates email
     * detail entries and sets always the defined email.
     * 
     * @see {@link ContactsContract.CommonDataKinds.Email#CONTENT_ITEM_TYPE}
     */
    public AndroidContactCreationOperationBuilder createEmails() {

        // One Email data row per address; an empty list adds no operations.
        for (Email email : mContact.getEmails()) {
            mOperations.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                            mRawContactOperationIndex).withValues(getEmailValues(email)).build());
        }

        return this;
    }

    /**
     * Returns ContentValues to insert/update contact photo raw entity
     */
    protected ContentValues getPhotoValues() {

        // Callers must check for a photo first; createPhoto only calls this when a bitmap is set.
        if (mContactPhoto == null) {
            throw new IllegalArgumentException("Contact photo cannot be null");
        }

        // Convert the profile bitmap into a byte array
        ByteArrayOutputStream photoStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        mContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, photoStream);

        ContentValues values = new ContentValues();
        // The photo row is not marked as primary or super primary for the contact.
        values.put(ContactsContract.Data.IS_PRIMARY, 0);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        values.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photoStream.toByteArray());

        return values;
    }

    /**
     * Adds photo operation. This operation creates the contact photo entry. If no photo is set,
     * this operation is ignored.
     * 
     * @see {@link ContactsContract.CommonDataKinds.Photo#CONTENT_ITEM_TYPE}
     */
    public AndroidContactCreationOperationBuilder createPhoto() {

        // Only add the operation if the bitmap is set
        if (mContactPhoto != null) {
            // With no bitmap no operation is added, so getPhotoValues never throws from this path.
            mOperations
                    .add(ContentProviderOperation
                            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                    mRawContactOperationIndex).withValues(getPhotoValues())
                            .build());
        }

        return this;
    }

}
