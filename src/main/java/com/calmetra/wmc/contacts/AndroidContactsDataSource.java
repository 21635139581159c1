package com.calmetra.wmc.contacts;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilitiesValues;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.CapabilityServiceMimetype;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.sync.entities.AggregationExceptionList;
import com.calmetra.wmc.contacts.sync.entities.RawContact;
import com.calmetra.wmc.contacts.sync.entities.RawContactList;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the Android contacts provider for the RCS features. It caches the RCS
 * raw-contacts, the phone raw-contacts and the keep-together rules. startContactSyncCache fills
 * the caches and the sync methods only read them; deleteRcsEntries and updateContactCapabilities
 * reload only the parts they use.
 */
public class AndroidContactsDataSource {

    private static final String TAG = "AndroidContactsDataSource";

    // Maximum number of selection arguments used in a single query
    private static final int SQLITE_MAX_VARIABLE_NUMBER = 900;

    /**
     * If SIM contacts need to be included in the contacts database
     */
    private static final boolean INCLUDE_SIM_CONTACTS = false;

    /**
     * List of account types of SIM contacts
     */
    private static final String[] SIM_ACCOUNT_TYPES = new String[]{
            "com.android.contacts.sim",
            "com.anddroid.contacts.sim",
            "vnd.sec.contact.sim",
    };

    private ContentResolver mContentResolver;

    /**
     * RCS raw-contacts keyed by raw-contact ID, each holding the DATA1 values of its capability
     * rows as stored.
     */
    private RawContactList mJoynRawContacts = new RawContactList();

    /**
     * Phone raw-contacts keyed by raw-contact ID, each holding its valid numbers in international
     * format. Filled together with mPhoneContactIds, so both share the same keys.
     */
    private RawContactList mPhoneRawContacts = new RawContactList();

    /**
     * Keep-together pairs only, written by loadAggregationExceptions.
     */
    private AggregationExceptionList mAggExceptions = new AggregationExceptionList();

    /**
     * Phone raw-contact ID to contact ID. Several raw-contacts may map to one contact, and
     * getMissingRcsRawContacts relies on that to pick one raw-contact per contact.
     */
    private Map<Long, Long> mPhoneContactIds = new HashMap<>();

    public AndroidContactsDataSource() {
        Context ctx = WmcApplication.getContext();
        this.mContentResolver = ctx.getContentResolver();
    }

    /**
     * Returns a map with all phone numbers of each contact (key=Contact ID)
     *
     * @param includeHidden {@code true} to include hidden contacts. {@code false} otherwise.
     * @return {@link Map} with a set of {@link PhoneNumber} for each contact ID
     */
    public Map<Long, Set<PhoneNumber>> getAllPhoneNumbersById(boolean includeHidden) {
        // A contact appears only if at least one of its numbers passes isValidNumber, so an absent
        // key means no usable numbers. Duplicates collapse by PhoneNumber equality.
        Map<Long, Set<PhoneNumber>> result = new HashMap<>();

        String selection = null;
        String[] selectionargs = null;
        if (!includeHidden) {
            // Hidden contacts are those outside any visible group; includeHidden only drops this
            // filter.
            selection = Phone.IN_VISIBLE_GROUP + "=?";
            selectionargs = new String[]{"1"};
        }

        Cursor numbersCursor = mContentResolver.query(Phone.CONTENT_URI, new String[]{
                Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL,
        }, selection, selectionargs, null);

        if (numbersCursor != null) {
            if (numbersCursor.moveToFirst()) {
                do {
                    Long contactId = numbersCursor.getLong(0);
                    String number = numbersCursor.getString(1);

                    if (PhoneNumberUtils.isValidNumber(number)) {
                        if (!result.containsKey(contactId)) {
                            result.put(contactId, new HashSet<PhoneNumber>());
                        }
                        // Indexes 2 and 3 follow the projection order above.
                        result.get(contactId).add(new PhoneNumber(number, numbersCursor.getShort(2), numbersCursor.getString(3)));
                    }

                } while (numbersCursor.moveToNext());
            }

            if (!numbersCursor.isClosed()) {
                numbersCursor.close();
            }
        }

        return result;
    }

    /**
     * Returns a map with all emails of each contact (key=Contact ID)
     *
     * @param includeHidden {@code true} to include hidden contacts. {@code false} otherwise.
     * @return {@link Map} with a set of {@link Email} for each contact ID
     */
    public Map<Long, Set<Email>> getAllEmailsById(boolean includeHidden) {
        // Same shape as getAllPhoneNumbersById, but an email only needs to be non-empty; no format
        // check is made.
        Map<Long, Set<Email>> result = new HashMap<>();

        String selection = null;
        String[] selectionargs = null;
        if (!includeHidden) {
            selection = CommonDataKinds.Email.IN_VISIBLE_GROUP + "=?";
            selectionargs = new String[]{"1"};
        }

        Cursor emailsCursor = mContentResolver.query(CommonDataKinds.Email.CONTENT_URI, new String[]{
                CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA, CommonDataKinds.Email.TYPE,
                CommonDataKinds.Email.LABEL,
        }, selection, selectionargs, null);

        if (emailsCursor != null) {
            if (emailsCursor.moveToFirst()) {
                do {
                    Long contactId = emailsCursor.getLong(0);
                    String email = emailsCursor.getString(1);

                    if (!TextUtils.isEmpty(email)) {
                        if (!result.containsKey(contactId)) {
                            result.put(contactId, new HashSet<Email>());
                        }
                        result.get(contactId).add(new Email(email, emailsCursor.getShort(2), emailsCursor.getString(3)));
                    }

                } while (emailsCursor.moveToNext());
            }

            if (!emailsCursor.isClosed()) {
                emailsCursor.close();
            }
        }

        return result;
    }

    /**
     * Returns all contacts
     *
     * @param includeHidden {@code true} to include hidden contacts. {@code false} otherwise.
     * @return A map with all contacts and it's IDs
     */
    public Map<Long, Contact> getAllContacts(boolean includeHidden) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "getAllContacts: Reading contacts from database...");
        long time = System.currentTimeMillis();

        Map<Long, Contact> contacts = new HashMap<>();

        // HAS_PHONE_NUMBER is always required, so contacts with no phone number never appear.
        // includeHidden only drops the visible-group condition.
        String selection = Contacts.HAS_PHONE_NUMBER + "=?";
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add("1");

        if (!includeHidden) {
            selection += " AND " + Contacts.IN_VISIBLE_GROUP + "=?";
            selectionArgs.add("1");
        }

        // Projection order must match getMinimalContact: _ID, LOOKUP_KEY, DISPLAY_NAME, STARRED at
        // indexes 0 to 3.
        Cursor cCursor = mContentResolver.query(Contacts.CONTENT_URI, new String[]{
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED,
        }, selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);

        if (cCursor != null) {
            if (cCursor.moveToFirst()) {
                do {
                    Contact c = getMinimalContact(cCursor);
                    contacts.put(c.getId(), c);
                } while (cCursor.moveToNext());
            }

            if (!cCursor.isClosed()) {
                cCursor.close();
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getAllContacts: " + contacts.size() + " contacts read in " + (System.currentTimeMillis() - time) + " ms");

        return contacts;
    }

    /**
     * Returns all IDs of contacts having at least 1 phone number
     */
    private Set<String> getContactIdsWithPhoneNumbers() {
        // IDs are kept as strings because loadContactPhotosDataVersion binds them directly as
        // selection arguments.
        Set<String> contactIds = new HashSet<>();

        Cursor cCursor = mContentResolver.query(Contacts.CONTENT_URI, new String[]{
                Contacts._ID,
        }, Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"}, null);

        if (cCursor != null) {
            if (cCursor.moveToFirst()) {
                do {
                    contactIds.add(String.valueOf(cCursor.getLong(0)));
                } while (cCursor.moveToNext());
            }

            if (!cCursor.isClosed()) {
                cCursor.close();
            }
        }

        return contactIds;
    }

    /**
     * Returns a contact's details from the given contact ID and lookup-key
     *
     * @param contactId Contact ID
     * @param lookupkey Contact's Lookup Key
     * @return The contact having the given ID
     */
    public Contact getContact(long contactId, String lookupkey) {
        // Without a lookup key the contact cannot be re-resolved, so null is returned rather than
        // querying by contactId alone.
        if (TextUtils.isEmpty(lookupkey)) return null;

        // The stored ID may be stale after contacts were joined or split. The lookup key maps it
        // to the current one, and -1 means it could not be resolved.
        long latestContactId = getLatestContactId(contactId, lookupkey);
        if (latestContactId == -1) return null;

        Contact contact = null;
        String inSelection = Data.CONTACT_ID + "=?";
        String[] inargs = new String[]{
                String.valueOf(latestContactId)
        };

        // The indexes used below follow this projection: getFullContact reads 0 to 4, and the loop
        // reads 5 to 12.
        Cursor dataCursor = mContentResolver.query(Data.CONTENT_URI, new String[]{
                Data.CONTACT_ID,
                Data.LOOKUP_KEY,
                Data.DISPLAY_NAME,
                Data.STARRED,
                Data.CUSTOM_RINGTONE,
                Data.MIMETYPE,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                CommonDataKinds.Email.DATA,
                CommonDataKinds.Email.TYPE,
                CommonDataKinds.Email.LABEL,
                Organization.COMPANY,
        }, inSelection, inargs, null);

        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                // Contact-level columns repeat on every Data row, so the first row builds the
                // Contact. The loop then adds one field per row by mimetype and ignores other
                // mimetypes.
                contact = getFullContact(dataCursor);
                do {
                    String mimetype = dataCursor.getString(5);

                    if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                        String number = dataCursor.getString(6);

                        if (PhoneNumberUtils.isValidNumber(number)) {
                            contact.addNumber(new PhoneNumber(number, dataCursor.getShort(7), dataCursor.getString(8)));
                        }
                    } else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        String email = dataCursor.getString(9);

                        if (!TextUtils.isEmpty(email)) {
                            contact.addEmail(new Email(email, dataCursor.getShort(10), dataCursor.getString(11)));
                        }
                    } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                        String organization = dataCursor.getString(12);

                        if (!TextUtils.isEmpty(organization)) {
                            contact.addOrganization(organization);
                        }
                    }
                } while (dataCursor.moveToNext());
            }

            if (!dataCursor.isClosed()) {
                dataCursor.close();
            }
        }

        // Null when the key cannot be resolved or the contact has no Data rows.
        return contact;
    }

    /**
     * Returns a list of contacts having the given phone number
     *
     * @param phoneNumber Contact phone number for query
     * @return The list of contact having the given phone number
     */
    public List<Contact> getContact(String phoneNumber) {
        // Returns null, not an empty list, for an empty number; the same holds when nothing
        // matches.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        List<Contact> contacts = null;
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        // PhoneLookup matches by number rather than exact text. Its _ID is the contact ID, so
        // getMinimalContact can read this cursor like a Contacts one.
        Cursor contactCursor = mContentResolver.query(uri,
                new String[]{Contacts._ID,
                        Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME,
                        Contacts.STARRED
                }
                , null, null, null);

        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                contacts = new ArrayList<>();
                do {
                    contacts.add(getMinimalContact(contactCursor));
                } while (contactCursor.moveToNext());
            }

            if (!contactCursor.isClosed()) {
                contactCursor.close();
            }
        }

        return contacts;
    }

    /**
     * Returns user's profile information
     */
    @SuppressLint("InlinedApi")
    public MyContact getMyProfile() {
        // Minimum API required to get profile information
        if (!Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // The Profile URI needs at least this SDK level.
            return null;
        }

        MyContact myContact = null;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getMyProfile: Reading profile info from database...");

        Cursor dataCursor = mContentResolver.query(Uri.withAppendedPath(Profile.CONTENT_URI, Contacts.Data.CONTENT_DIRECTORY), new String[]{
                Profile._ID,
                Profile.LOOKUP_KEY,
                Profile.DISPLAY_NAME,
                GroupMembership.MIMETYPE,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.LABEL,
                CommonDataKinds.Email.DATA,
                CommonDataKinds.Email.TYPE,
                CommonDataKinds.Email.LABEL,
                Organization.COMPANY,
                CommonDataKinds.Photo.PHOTO,
        }, null, null, null);

        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                long id = dataCursor.getLong(0);
                String lookupKey = dataCursor.getString(1);
                String displayName = dataCursor.getString(2);

                // A profile row without a lookup key or display name gives no profile at all.
                if (lookupKey == null || displayName == null) {
                    dataCursor.close();
                    return null;
                }

                myContact = new MyContact(id, lookupKey, displayName);
                do {
                    String mimetype = dataCursor.getString(3);

                    if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
                        String number = dataCursor.getString(4);

                        if (PhoneNumberUtils.isValidNumber(number)) {
                            myContact.addNumber(new PhoneNumber(number, dataCursor.getShort(5), dataCursor.getString(6)));
                        }

                    } else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        String email = dataCursor.getString(7);

                        if (!TextUtils.isEmpty(email)) {
                            myContact.addEmail(new Email(email, dataCursor.getShort(8), dataCursor.getString(9)));
                        }

                    } else if (mimetype.equals(Organization.CONTENT_ITEM_TYPE)) {
                        String organization = dataCursor.getString(10);

                        if (!TextUtils.isEmpty(organization)) {
                            myContact.addOrganization(organization);
                        }

                    } else if (mimetype.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                        byte[] photoBytes = dataCursor.getBlob(11);

                        if (photoBytes != null) {
                            // Determine the image size
                            final Options options = new Options();
                            // The first pass only fills outWidth and outHeight, so
                            // calculateInSampleSize can choose a downscale factor before pixels
                            // are allocated. A byte array needs no rewind between passes.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
                            options.inSampleSize = calculateInSampleSize(options);
                            options.inJustDecodeBounds = false;
                            Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
                            myContact.setPhoto(photo);
                        } else {
                            // A photo row without a blob makes the whole method return null,
                            // discarding the numbers and emails already read.
                            dataCursor.close();
                            return null;
                        }
                    }
                } while (dataCursor.moveToNext());
            }

            if (!dataCursor.isClosed()) {
                dataCursor.close();
            }
        }

        return myContact;
    }

    /**
     * Creates a minimal instance of a contact instance from the given Cursor's current position.
     * The cursor must provide the contact's fields queried from {@link Contacts} table
     */
    private Contact getMinimalContact(Cursor dataCursor) {
        // STARRED equal to 1 marks a favourite; any other value reads as false.
        return new Contact(dataCursor.getLong(0), dataCursor.getString(1), dataCursor.getString(2),
                dataCursor.getInt(3) == 1);
    }

    /**
     * Creates an instance of a contact instance from the given Cursor's current position.
     * The cursor must provide the contact's fields queried from {@link Data} table
     */
    private Contact getFullContact(Cursor dataCursor) {
        // CUSTOM_RINGTONE is null when the contact has none, and then no Uri is created.
        String customRingtone = dataCursor.getString(4);
        return new Contact(dataCursor.getLong(0), dataCursor.getString(1),
                dataCursor.getString(2), dataCursor.getInt(3) == 1,
                customRingtone == null ? null : Uri.parse(customRingtone));
    }

    /**
     * True unless some raw-contact with a phone row on this contact lies outside the SIM account
     * types. A contact with no phone rows, or a null cursor, counts as SIM. A deleted or absent
     * raw-contact counts as non-SIM, since isSimRawContact returns false for it.
     */
    public boolean isSimContact(long id) {
        boolean result = true;

        Cursor c = mContentResolver.query(Phone.CONTENT_URI, new String[]{Phone.RAW_CONTACT_ID}, Phone.CONTACT_ID + "=?", new String[]{String.valueOf(id)}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (!isSimRawContact(c.getLong(0))) {
                        result = false;
                        break;
                    }
                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Returns -1 when the lookup throws or yields a URI outside the contacts authority. When the
     * key matches nothing, getContactUri falls back to the lookup URI built from contactId, whose
     * last segment is contactId itself.
     */
    private long getLatestContactId(long contactId, String lookupKey) {
        long latestContactId = -1;

        Uri lookupUri = getContactUri(contactId, lookupKey);
        if (lookupUri != null && Contacts.CONTENT_URI.getAuthority().equals(lookupUri.getAuthority())) {
            latestContactId = getIdFromUri(lookupUri);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getLatestContactId: Invalid Lookup URI: " + lookupUri);
        }

        return latestContactId;
    }

    /**
     * Returns the contact Uri from the given lookup key. If the lookup key
     * matches a contact but contact ID is different from {@code contactId}, then the Uri returned will
     * have the refreshed contact ID
     *
     * @param contactId Contact's ID
     * @param lookupKey Contact lookup key
     * @return A contact Uri or {@code null} if it wasn't found
     */
    public Uri getContactUri(long contactId, String lookupKey) {
        // lookupContact gives the current contact URI, or null when the key matches nothing. In
        // that case the lookup URI is returned so callers still get a URI. Any exception becomes
        // null.
        Uri contactUri;
        try {
            Uri lookupUri = Contacts.getLookupUri(contactId, lookupKey);
            contactUri = Contacts.lookupContact(mContentResolver, lookupUri);

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getContactUri: Lookup URI=" + lookupUri + "; Contact URI=" + contactUri);

            if (contactUri == null) {
                contactUri = lookupUri;
            }
        } catch (Exception e) {
            contactUri = null;
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getContactUri: Failed trying to lookup contact: " + e.getMessage() + "; lookupKey=" + lookupKey);
        }
        return contactUri;
    }

    /**
     * Extract the contact or raw-contact ID from the given Uri instance
     *
     * @param contactDataUri Uri to get the ID
     * @return Contact or raw-contact ID or {@code -1} if it wasn't found
     */
    public long getIdFromUri(Uri contactDataUri) {
        long result = -1;

        // getType is asked of the provider, so only URIs it reports as a single contact or single
        // raw-contact are parsed. For both .../contacts/42 and .../contacts/lookup/<key>/42 the
        // last segment is 42.
        if (contactDataUri != null && Contacts.CONTENT_URI.getAuthority().equals(contactDataUri.getAuthority())) {
            String type = mContentResolver.getType(contactDataUri);
            if (Contacts.CONTENT_ITEM_TYPE.equals(type)
                    || RawContacts.CONTENT_ITEM_TYPE.equals(type)) {
                try {
                    // A non-numeric last segment throws NumberFormatException, which leaves the
                    // result at -1.
                    result = Long.valueOf(contactDataUri.getLastPathSegment());
                } catch (NumberFormatException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getLastContactId: Invalid URI: " + contactDataUri);
                }
            }
        }

        return result;
    }

    /**
     * Extracts a Data's phone number from Data Uri
     */
    public String getNumberFromDataUri(Uri dataUri) {
        // DATA1 is the number column only for phone rows; for another mimetype this returns that
        // row's DATA1 as is. Null when the URI matches no row.
        String number = null;

        if (dataUri != null) {
            Cursor dataCursor = mContentResolver.query(dataUri, new String[]{
                    Data.DATA1
            }, null, null, null);

            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    number = dataCursor.getString(0);
                }

                if (!dataCursor.isClosed()) {
                    dataCursor.close();
                }
            }
        }

        return number;
    }

    /**
     * Extracts a contact ID from a Data URI
     *
     * @param dataUri Uri where contact ID will be extracted from
     * @return The contact ID or {@code -1} if it wasn't found
     */
    public long getContactIdFromDataUri(Uri dataUri) {
        long contactId = -1;

        if (dataUri != null) {
            Cursor dataCursor = mContentResolver.query(dataUri, new String[]{
                    Data.CONTACT_ID
            }, null, null, null);

            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    contactId = dataCursor.getLong(0);
                }

                if (!dataCursor.isClosed()) {
                    dataCursor.close();
                }
            }
        }

        return contactId;
    }

    /**
     * Extracts the MIME-TYPE from a Data URI
     *
     * @param dataUri Uri where the MIME-TYPE will be extracted from
     * @return MIME-TYPE of the given Data URI
     */
    public String getMimeTypeFromDataUri(Uri dataUri) {
        String mimeType = null;

        if (dataUri != null) {
            Cursor dataCursor = mContentResolver.query(dataUri, new String[]{
                    Data.MIMETYPE
            }, null, null, null);

            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    mimeType = dataCursor.getString(0);
                }

                if (!dataCursor.isClosed()) {
                    dataCursor.close();
                }
            }
        }

        return mimeType;
    }

    /**
     * Extracts the contact ID from a raw-contact Uri
     */
    public long getContactIdFromRawContactUri(Uri rawContactUri) {
        long contactId = -1;

        if (rawContactUri != null) {
            // Data.CONTACT_ID and RawContacts.CONTACT_ID name the same column, so this projection
            // works on a raw-contact URI.
            Cursor dataCursor = mContentResolver.query(rawContactUri, new String[]{
                    Data.CONTACT_ID
            }, null, null, null);

            if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    contactId = dataCursor.getLong(0);
                }

                if (!dataCursor.isClosed()) {
                    dataCursor.close();
                }
            }
        }

        return contactId;
    }

    /**
     * Open and decode the contact photo from a given contact ID
     *
     * @param contactId contact ID from which the photo will be openned
     * @return Bitmap containing the contact photo
     */
    public Bitmap getContactPhoto(long contactId) {
        Bitmap contactAlbum = null;

        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        InputStream photoDataStream = null;
        try {
            photoDataStream = Contacts.openContactPhotoInputStream(mContentResolver, contactUri);
        } catch (IllegalStateException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getContactPhoto: Failed to get contact photo: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getContactPhoto: Failed to get contact photo. The contact may not exist: " + e.getMessage());
        }

        // openContactPhotoInputStream yields null when the contact has no photo. Decoding is then
        // skipped and null is returned.
        if (photoDataStream != null) {
            // The bounds-only decode consumes the stream. Marking with the largest read limit lets
            // reset() rewind to the start for the real decode.
            photoDataStream.mark(Integer.MAX_VALUE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(photoDataStream, null, options);

            // Go back
            try {
                photoDataStream.reset();
            } catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getContactPhoto: Failed to get contact photo: " + e.getMessage());
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            contactAlbum = BitmapFactory.decodeStream(photoDataStream, null, options);
            try {
                photoDataStream.close();
            } catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "getContactPhoto: Failed to close contact photo stream: " + e.getMessage());
            }
        }

        return contactAlbum;
    }

    private int calculateInSampleSize(Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example with a 100x100 avatar: height 400 and width 250 give round(4.0)=4 and
        // round(2.5)=3, so inSampleSize is 3. Height 300 and width 50 give 3 and 1, so 1. A ratio
        // can round to 0 (width 40 against 100); BitmapFactory decodes any inSampleSize below 1 at
        // full size.
        if (height > ContactUtils.sAvatarHeight || width > ContactUtils.sAvatarWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) ContactUtils.sAvatarHeight);
            final int widthRatio = Math.round((float) width / (float) ContactUtils.sAvatarWidth);
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Load contacts photo data version
     *
     * @return Photo map with the contact ID as map key and data version as map value
     */
    public Map<Long, Long> loadContactPhotosDataVersion() {
        Map<Long, Long> photoIds = new HashMap<>();

        Cursor photosCursor = null;
        // The compatibility helper decides whether Data rows can be filtered by HAS_PHONE_NUMBER
        // directly. Otherwise the contact IDs with numbers are fetched first and bound as an IN
        // list.
        if (AndroidContactsCompatibilityHelper.hasDataHasPhoneNumbers()) {
            photosCursor = mContentResolver.query(Data.CONTENT_URI, new String[]{
                            Photo.CONTACT_ID,
                            Photo.DATA_VERSION,
                    },
                    Data.MIMETYPE + "=? AND " + Phone.HAS_PHONE_NUMBER + "=?", new String[]{
                            CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                            "1"
                    }
                    , Data._ID);
        } else {
            Set<String> contactIdsWithPhoneNumbers = getContactIdsWithPhoneNumbers();
            if (contactIdsWithPhoneNumbers != null && !contactIdsWithPhoneNumbers.isEmpty()) {

                String[] projection = new String[]{
                        Photo.CONTACT_ID,
                        Photo.DATA_VERSION,
                };
                String sort = Data._ID;

                // Each query binds the mimetype plus up to SQLITE_MAX_VARIABLE_NUMBER contact IDs.
                // Below the limit one query is enough; at or above it the IDs are split.
                if (contactIdsWithPhoneNumbers.size() < SQLITE_MAX_VARIABLE_NUMBER) {

                    // LinkedHashSet keeps insertion order, so the mimetype stays first to match
                    // the first placeholder and the IDs follow in IN-list order.
                    Set<String> selectionArgsSet = new LinkedHashSet<>();
                    selectionArgsSet.add(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    selectionArgsSet.addAll(contactIdsWithPhoneNumbers);

                    StringBuilder selection = new StringBuilder()
                            .append(Data.MIMETYPE)
                            .append("=? AND ")
                            .append(Photo.CONTACT_ID).append(" IN (");

                    for (int i = 0; i < contactIdsWithPhoneNumbers.size(); i++) {
                        selection.append("?, ");
                    }
                    // Drops the trailing ", " left by the loop. The ID set is non-empty here, so
                    // at least one "?" remains.
                    selection.delete(selection.length() - 2, selection.length());
                    selection.append(")");

                    String[] selectionArgs = selectionArgsSet.toArray(new String[selectionArgsSet.size()]);

                    photosCursor = mContentResolver.query(Data.CONTENT_URI
                            , projection
                            , selection.toString()
                            , selectionArgs
                            , sort);
                } else {

                    // Example: 2000 IDs give ceil(2000 / 900) = 3 queries, covering indexes 0-899,
                    // 900-1799 and 1800-1999. Exactly 900 IDs give a single query.
                    int numQueries = (int) Math.ceil(contactIdsWithPhoneNumbers.size() / (float) SQLITE_MAX_VARIABLE_NUMBER);
                    Cursor[] cursors = new Cursor[numQueries];

                    String[] contactIdsWithPhoneNumbersArr = contactIdsWithPhoneNumbers.toArray(new String[contactIdsWithPhoneNumbers.size()]);

                    for (int i = 0; i < numQueries; ++i) {

                        Set<String> selectionArgsSet = new LinkedHashSet<>();
                        selectionArgsSet.add(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                        int start = i * SQLITE_MAX_VARIABLE_NUMBER;
                        int end = start + SQLITE_MAX_VARIABLE_NUMBER > contactIdsWithPhoneNumbersArr.length
                                ? contactIdsWithPhoneNumbersArr.length : start + SQLITE_MAX_VARIABLE_NUMBER;

                        StringBuilder selection = new StringBuilder()
                                .append(Data.MIMETYPE)
                                .append("=? AND ")
                                .append(Photo.CONTACT_ID).append(" IN (");

                        for (int j = start; j < end; j++) {
                            selection.append("?, ");
                            selectionArgsSet.add(contactIdsWithPhoneNumbersArr[j]);
                        }
                        selection.delete(selection.length() - 2, selection.length());
                        selection.append(")");

                        String[] selectionArgs = selectionArgsSet.toArray(new String[selectionArgsSet.size()]);

                        cursors[i] = mContentResolver.query(Data.CONTENT_URI
                                , projection
                                , selection.toString()
                                , selectionArgs
                                , sort);
                    }

                    // Each sub-cursor covers a disjoint set of contacts, so merging without a
                    // global sort still keeps each contact's rows in _ID order.
                    photosCursor = new MergeCursor(cursors);
                }
            }
        }

        if (photosCursor != null) {
            if (photosCursor.moveToFirst()) {
                do {
                    // A contact with several photo rows keeps the DATA_VERSION of the last row
                    // read, which under the _ID sort is its highest-_ID photo row. An empty ID set
                    // leaves the cursor null and the map empty.
                    photoIds.put(photosCursor.getLong(0), photosCursor.getLong(1));
                } while (photosCursor.moveToNext());
            }

            if (!photosCursor.isClosed()) {
                photosCursor.close();
            }
        }

        return photoIds;
    }

    /**
     * Update contact's favourite value
     *
     * @param favourite {@code true} if the contact should be set as favourite. {@code false} otherwise.
     * @param contactId Contact's ID to update
     * @param lookupkey Contact's lookup key
     */
    public void setContactStarred(boolean favourite, long contactId, String lookupkey) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setContactStarred: Set starred value to " + favourite + "; Lookup key=" + lookupkey + "; Contact ID=" + contactId);

        // An empty lookup key, or one that cannot be resolved, makes this a no-op. The update
        // targets the current contact ID, not the given one.
        if (TextUtils.isEmpty(lookupkey)) {
            return;
        }

        long latestContactId = getLatestContactId(contactId, lookupkey);
        if (latestContactId != -1) {
            String selection = Contacts._ID + "=?";
            String[] selectionargs = new String[]{
                    String.valueOf(latestContactId)
            };

            ContentValues values = new ContentValues();
            values.put(Contacts.STARRED, (favourite ? 1 : 0));

            int rowsUpdated = mContentResolver.update(Contacts.CONTENT_URI, values, selection, selectionargs);

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setContactStarred: Number of rows updated " + rowsUpdated);
        }
    }

    /**
     * Deletes all entries associated with the given lookup key. If the lookup key
     * matches a contact but contact ID is different from {@code contactId}, then the given latest
     * contact ID is used on delete operation
     *
     * @param contactId Contact's ID
     * @param lookupKey Contact's lookup key
     * @return The number of rows deleted
     */
    public int deleteContact(long contactId, String lookupKey) {
        int rowsDeleted = 0;

        // getContactUri can return the lookup URI even when the key matched nothing, so the delete
        // still runs against the contact it encodes. Deleting a contact URI deletes all its
        // raw-contacts.
        Uri contactUri = getContactUri(contactId, lookupKey);
        if (contactUri != null) {
            rowsDeleted = mContentResolver.delete(contactUri, null, null);
        }

        return rowsDeleted;
    }

    /**
     * Add a new contact
     *
     * @param contact {@link Contact} to add
     * @param photo   {@link Bitmap} of contact's avatar
     * @return {@code true} if the Contact was added with success. {@code false} otherwise.
     */
    public boolean addContact(Contact contact, Bitmap photo) {
        return (new AndroidContactCreationOperationBuilder(mContentResolver, contact, photo))
                .createRawContact()
                .createName()
                .createOrganizations()
                .createPhoneNumbers()
                .createEmails()
                .createPhoto()
                .commit();
    }

    /**
     * Update an existing contact
     *
     * @param contact       {@link Contact} to update
     * @param contactAvatar {@link Bitmap} of contact's avatar
     * @return {@code true} if the contact update was completed with success. {@code false} otherwise.
     */
    public boolean updateContact(Contact contact, Bitmap contactAvatar) {
        return (new AndroidContactUpdateOperationBuilder(mContentResolver, contact, contactAvatar, this))
                .updateName()
                .updateOrganizations()
                .updatePhoneNumbers()
                .updateEmails()
                .updatePhoto()
                .commit();
    }

    /**
     * Generate a cache with all existing joyn contacts and the aggregation rules of the phone
     * contacts (SIM contacts and joyn contacts are excluded)
     */
    public void startContactSyncCache() {
        long init = System.currentTimeMillis();
        // The three caches must all be loaded before deleteDisaggregatedRawContacts or
        // createMissingRawContacts, which only read them and never reload.
        loadJoynRawContacts();
        loadPhoneRawContacts();
        loadAggregationExceptions();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contacts sync cache ready in " + (System.currentTimeMillis() - init) + " ms");
    }

    /**
     * Delete disaggregated raw-contacts
     */
    public void deleteDisaggregatedRawContacts() {
        // An entry without numbers means delete the whole raw-contact. An entry with numbers means
        // delete only those numbers' rows.
        RawContactList disaggregatedIds = getDisaggregatedRcsRawContacts();
        if (disaggregatedIds != null && !disaggregatedIds.isEmpty()) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (int i = 0; i < disaggregatedIds.size(); i++) {
                RawContact rawContact = disaggregatedIds.valueAt(i);
                ContentProviderOperation.Builder bldr;
                if (!rawContact.hasNumbers()) {
                    // No specific numbers listed. Delete the whole contact
                    bldr = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
                    bldr.withSelection(RawContacts._ID + "=?", new String[]{
                            String.valueOf(rawContact.getId())
                    });
                    ops.add(bldr.build());
                } else {
                    // Delete numbers associated with this RCS contact
                    for (String number : rawContact.getNumbers()) {
                        // Phone.NUMBER is DATA1, so this removes every row of the raw-contact
                        // whose DATA1 equals the number, whatever its mimetype. The RCS capability
                        // rows keep the number in DATA1, which is where loadJoynRawContacts reads
                        // it.
                        bldr = ContentProviderOperation.newDelete(Data.CONTENT_URI);
                        bldr.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Phone.NUMBER + "=?", new String[]{
                                String.valueOf(rawContact.getId()),
                                number
                        });
                        ops.add(bldr.build());
                    }
                }
            }

            // All deletes go in one batch. -1 means the batch failed, and nothing is logged then.
            int deletedRows = applyDeleteOperations(ops);
            if (deletedRows != -1) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteDisaggregatedRawContacts: " + deletedRows + " disaggregated raw-contacts were deleted");
            }
        }
    }

    /**
     * Create missing raw-contacts and associated data
     */
    public void createMissingRawContacts() {
        // Keyed by phone raw-contact ID. An entry whose RCS raw-contact doesn't exist is one to
        // create first.
        RawContactList missingRcsRawContacts = getMissingRcsRawContacts();

        // Create missing raw-contact or number
        for (int i = 0; i < missingRcsRawContacts.size(); i++) {
            long phoneRawContactId = missingRcsRawContacts.keyAt(i);
            RawContact joynRawContact = missingRcsRawContacts.get(phoneRawContactId);
            long joynRawContactId = joynRawContact.getId();
            // When creation fails, createRcsRawContact returns -1. createDataEntries then refuses
            // -1 through joynRawContactExists, so a failed creation adds no rows.
            if (!joynRawContact.exists()) {
                // RCS raw-contact doesn't exist. Let's create it
                joynRawContactId = createRcsRawContact(phoneRawContactId, joynRawContact.getNumbersAsArray());
            }

            // Create data entries for this RCS raw-contact
            createMissingDataEntries(joynRawContactId, joynRawContact.getNumbersAsArray());
        }
    }

    /**
     * Get all disaggregated RCS raw-contacts
     */
    private RawContactList getDisaggregatedRcsRawContacts() {
        long init = System.currentTimeMillis();
        RawContactList disaggregatedRawContacts = new RawContactList();

        for (int i = 0; i < mJoynRawContacts.size(); i++) {

            long rcsRawContactId = mJoynRawContacts.keyAt(i);

            // getAggregatedRawContactId gives a negative value when the RCS raw-contact has no
            // keep-together rule. Each branch below that finds no cached partner queues the whole
            // raw-contact, with no numbers attached, for deletion.
            long phoneRawContactId = mAggExceptions.getAggregatedRawContactId(rcsRawContactId);
            if (phoneRawContactId < 0) {
                // RCS raw-contact has no aggregation rule
                disaggregatedRawContacts.add(rcsRawContactId);

            } else if (!mPhoneRawContacts.containsKey(phoneRawContactId)) {
                // Aggregated phone raw-contact is not cached
                disaggregatedRawContacts.add(rcsRawContactId);

            } else if (!mPhoneContactIds.containsKey(phoneRawContactId)) {
                // Contact ID of the aggregated phone raw-contact is not cached
                disaggregatedRawContacts.add(rcsRawContactId);

            } else {
                // Check the disaggregated numbers against those of every raw-contact of the contact
                Set<String> joynNumbers = mJoynRawContacts.getNumbers(rcsRawContactId);
                Set<String> phoneNumbers = getContactNumbers(mPhoneContactIds.get(phoneRawContactId));

                Set<String> disaggregatedNumbers = new HashSet<>();
                for (String rcsNumber : joynNumbers) {
                    // contains is an exact string match. Phone numbers here were put in
                    // international format by loadPhoneRawContacts, while RCS numbers are DATA1 as
                    // stored, so the same number written another way counts as disaggregated.
                    if (!phoneNumbers.contains(rcsNumber)) {
                        disaggregatedNumbers.add(rcsNumber);
                    }
                }

                if (!disaggregatedNumbers.isEmpty()) {
                    // Example: RCS numbers {A, B} against phone numbers {A} queue only B. Against
                    // {C}, both are gone and the whole raw-contact is queued.
                    if (disaggregatedNumbers.size() == joynNumbers.size()) {
                        // All numbers of this RCS raw-contacts were disaggregated from the phone contact. Delete whole raw-contact
                        disaggregatedRawContacts.add(rcsRawContactId);

                    } else {
                        // Disaggregated RCS numbers
                        for (String rcsNumber : disaggregatedNumbers) {
                            disaggregatedRawContacts.add(rcsRawContactId, rcsNumber);
                        }
                    }
                }
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getDisaggregatedRcsRawContacts: " + disaggregatedRawContacts.size() + " disaggregated raw-contacts found in " + (System.currentTimeMillis() - init) + " ms");
        return disaggregatedRawContacts;
    }

    /**
     * Get the phone raw-contact numbers that have no matching RCS raw-contact entry.
     * SIM contacts are excluded from this list
     *
     * @return {@link RawContactList} keyed by phone raw-contact ID. Entries with a joyn raw-contact ID
     * of {@code -1} need a new RCS raw-contact along with data entries; the others only need the missing
     * data entries
     */
    private RawContactList getMissingRcsRawContacts() {
        long init = System.currentTimeMillis();
        Set<Long> rawContactsProcessed = new HashSet<>();
        RawContactList missingRawContacts = new RawContactList();

        for (int i = 0; i < mPhoneRawContacts.size(); i++) {
            long phoneRawContactId = mPhoneRawContacts.keyAt(i);
            RawContact phoneRawContact = mPhoneRawContacts.get(phoneRawContactId);

            // loadPhoneRawContacts fills this map together with mPhoneRawContacts, so every cached
            // phone raw-contact passes this check.
            if (mPhoneContactIds.containsKey(phoneRawContactId)) {
                // Cached phone ID exists
                long contactId = mPhoneContactIds.get(phoneRawContactId);

                // If the contact has several raw-contacts only one of them is used
                if (Collections.frequency(mPhoneContactIds.values(), contactId) > 1) {
                    // Get the first raw-contact of this contact
                    phoneRawContactId = Utils.getFirstKeyByValue(mPhoneContactIds, contactId, -1L);
                    // -1L is the default passed to getFirstKeyByValue and is not a cached
                    // raw-contact ID, so containsKey rejects it. rawContactsProcessed makes the
                    // chosen raw-contact of a contact be handled once, with the numbers of all
                    // raw-contacts of that contact; later raw-contacts of that contact are skipped.
                    if (!mPhoneRawContacts.containsKey(phoneRawContactId) || rawContactsProcessed.contains(phoneRawContactId)) {
                        // Skip raw-contacts that aren't cached or were already processed
                        continue;
                    }
                    rawContactsProcessed.add(phoneRawContactId);
                    phoneRawContact = new RawContact(phoneRawContactId);
                    phoneRawContact.getNumbers().addAll(getContactNumbers(contactId));
                }

                // A negative value means no keep-together rule exists for this phone raw-contact.
                long joynRawContactId = mAggExceptions.getAggregatedRawContactId(phoneRawContactId);
                for (String number : phoneRawContact.getNumbers()) {
                    // Per number: no rule, or an RCS partner that is not cached, means a new RCS
                    // raw-contact (joyn ID -1). An existing partner that lacks the number only
                    // needs data rows for it.
                    if (joynRawContactId < 0) {
                        // No aggregation found. Let's create the missing raw-contact
                        missingRawContacts.add(phoneRawContactId, -1, number);
                    } else if (!mJoynRawContacts.containsKey(joynRawContactId)) {
                        // Aggregated RCS raw-contact is not cached
                        missingRawContacts.add(phoneRawContactId, -1, number);
                    } else if (!mJoynRawContacts.get(joynRawContactId).hasNumber(number)) {
                        missingRawContacts.add(phoneRawContactId, joynRawContactId, number);
                    }
                }
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getMissingRcsRawContacts: " + missingRawContacts.size() + " missing raw-contacts found in " + (System.currentTimeMillis() - init) + " ms");
        return missingRawContacts;
    }

    /**
     * Numbers of all cached phone raw-contacts of the given contact
     */
    private Set<String> getContactNumbers(long contactId) {
        Set<String> numbers = new HashSet<>();
        for (Map.Entry<Long, Long> entry : mPhoneContactIds.entrySet()) {
            if (entry.getValue() == contactId) {
                numbers.addAll(mPhoneRawContacts.getNumbers(entry.getKey()));
            }
        }
        return numbers;
    }

    /**
     * Load all aggregation exceptions from the contact database
     */
    private void loadAggregationExceptions() {
        // Cleared first so repeated loads replace the rules rather than accumulate them.
        mAggExceptions.clear();

        // Only keep-together rules are read, the only type createAggregation writes.
        Cursor cursor = mContentResolver.query(
                AggregationExceptions.CONTENT_URI,
                new String[]{
                        AggregationExceptions.RAW_CONTACT_ID1,
                        AggregationExceptions.RAW_CONTACT_ID2
                }, AggregationExceptions.TYPE + "=?", new String[]{
                        String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER)
                }, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    mAggExceptions.add(cursor.getLong(0), cursor.getLong(1));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Load the phone numbers of each phone raw-contact into the cache, along with
     * the contact ID of each raw-contact. SIM and joyn contacts are excluded
     */
    private void loadPhoneRawContacts() {
        mPhoneRawContacts.clear();
        mPhoneContactIds.clear();

        // Get raw-contacts of valid phone accounts
        StringBuilder selection = new StringBuilder()
                .append(RawContacts.DELETED + "=? ")
                .append("AND ")
                .append(RawContacts.ACCOUNT_TYPE + " IS NOT NULL ")
                .append("AND " + RawContacts.ACCOUNT_TYPE + "!=?");
        // Arguments follow the placeholder order: DELETED, the RCS account type, then one per SIM
        // account type.
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add("0"); // Exclude deleted contacts
        selectionArgs.add("pt.vodafone.ephoneonenet"); // Exclude joyn contacts

        // With INCLUDE_SIM_CONTACTS false, SIM raw-contacts never enter the cache, so no RCS
        // raw-contacts are created for them.
        if (!INCLUDE_SIM_CONTACTS) {
            for (String simAccountType : SIM_ACCOUNT_TYPES) {
                selection.append(" AND " + RawContacts.ACCOUNT_TYPE + "!=?");
                selectionArgs.add(simAccountType);
            }
        }

        Cursor cursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[]{
                RawContacts._ID
        }, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);

        Set<Long> nonJoynRawContactIds = new HashSet<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    nonJoynRawContactIds.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Sort by raw-contact ID so raw-contacts with lower IDs are processed first
        String order = Phone.RAW_CONTACT_ID + " ASC";

        // All phone rows are read and filtered in memory against nonJoynRawContactIds, instead of
        // binding the IDs, which avoids the selection-argument limit.
        cursor = mContentResolver.query(
                Phone.CONTENT_URI,
                new String[]{
                        Phone.RAW_CONTACT_ID,
                        Phone.NUMBER,
                        Phone.CONTACT_ID
                },
                null, null, order
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long phoneRawContactId = cursor.getLong(0);
                    if (!nonJoynRawContactIds.contains(phoneRawContactId)) {
                        continue;
                    }

                    String number = cursor.getString(1);
                    long contactId = cursor.getLong(2);

                    // Raw-contacts without a valid number never enter either map. Numbers are
                    // stored in international format so later comparisons use one form.
                    if (PhoneNumberUtils.isValidNumber(number)) {
                        number = PhoneNumberUtils.toInternationalFormat(number);
                        mPhoneRawContacts.add(phoneRawContactId, number);
                        mPhoneContactIds.put(phoneRawContactId, contactId);
                    }
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Load all existing joyn contacts. It also stores the phone numbers associated
     * with each raw-contact
     */
    private void loadJoynRawContacts() {
        // Only live raw-contacts of the RCS account type become keys. Raw-contacts deleted through
        // the resolver keep DELETED=1 until synced, and the filter hides them.
        mJoynRawContacts.clear();

        // Get all raw-contact IDs
        Cursor idsCursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=?", new String[]{"pt.vodafone.ephoneonenet", "0"}, null);
        if (idsCursor != null) {
            if (idsCursor.moveToFirst()) {
                do {
                    mJoynRawContacts.add(idsCursor.getLong(0));
                } while (idsCursor.moveToNext());
            }

            if (!idsCursor.isClosed()) {
                idsCursor.close();
            }
        }

        // Get all numbers
        Set<CapabilityService> services = CapabilityService
                .getServices(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER);
        StringBuilder selection = new StringBuilder();
        int index = 0;
        List<String> selectionArgs = new ArrayList<>();
        // Each available service adds its mimetype for both states, giving "mimetype=? OR
        // mimetype=?..." with one argument per placeholder.
        for (boolean state : new boolean[]{
                true, false
        }) {
            for (CapabilityService service : services) {
                CapabilityServiceMimetype mimeType = service.getMimetypeInfo(state);
                if (mimeType != null && mimeType.isAvailable()) {
                    if (index++ > 0) {
                        selection.append(" OR ");
                    }
                    selection.append(Data.MIMETYPE + "=?");
                    selectionArgs.add(mimeType.getMimetype());
                }
            }
        }

        // Get numbers associated with joyn raw-contacts
        Cursor numberCursor = mContentResolver.query(
                Data.CONTENT_URI,
                new String[]{
                        Data.RAW_CONTACT_ID,
                        Data.DATA1,
                }, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null
        );

        if (numberCursor != null) {
            if (numberCursor.moveToFirst()) {
                do {
                    long id = numberCursor.getLong(0);
                    // The capability query is not restricted by raw-contact, so rows of
                    // raw-contacts outside the first pass are ignored here.
                    if (mJoynRawContacts.containsKey(id)) {
                        mJoynRawContacts.get(id).addNumber(numberCursor.getString(1));
                    }
                } while (numberCursor.moveToNext());
            }

            if (!numberCursor.isClosed()) {
                numberCursor.close();
            }
        }
    }

    /**
     * Get all raw-contact IDs associated with the given number
     *
     * @param number Phone number to match contacts
     * @return The list of matching raw-contact IDs
     */
    private Collection<Long> getPhoneRawContactIds(String number) {
        // Returns null for an empty number.
        if (TextUtils.isEmpty(number)) return null;
        Map<Long, Long> phoneRawContactIds = new HashMap<>();

        Uri phonesUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor phonesCursor = mContentResolver.query(phonesUri, new String[]{
                PhoneLookup.LOOKUP_KEY,
                PhoneLookup._ID
        }, null, null, null);

        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                do {
                    String lookupKey = phonesCursor.getString(0);
                    long contactId = phonesCursor.getLong(1);
                    contactId = getLatestContactId(contactId, lookupKey);

                    // Skip contacts that were already processed
                    if (!phoneRawContactIds.containsKey(contactId)) {
                        Cursor dataCursor = mContentResolver.query(Phone.CONTENT_URI, new String[]{
                                Phone.RAW_CONTACT_ID
                        }, Phone.CONTACT_ID + "=?", new String[]{
                                String.valueOf(contactId)
                        }, null);

                        if (dataCursor != null) {
                            if (dataCursor.moveToFirst()) {
                                do {
                                    long rawContactId = dataCursor.getLong(0);
                                    // Keeps the first non-SIM raw-contact with any phone row on
                                    // the contact. It need not be the raw-contact holding the
                                    // looked-up number.
                                    if (!phoneRawContactIds.containsKey(contactId)) {
                                        if (!isSimRawContact(rawContactId)) {
                                            phoneRawContactIds.put(contactId, rawContactId);
                                        }
                                    }

                                } while (dataCursor.moveToNext());
                            }

                            if (!dataCursor.isClosed()) {
                                dataCursor.close();
                            }
                        }
                    }
                } while (phonesCursor.moveToNext());
            }

            if (!phonesCursor.isClosed()) {
                phonesCursor.close();
            }
        }

        return phoneRawContactIds.values();
    }

    /**
     * The name is read through the contact, because the display name is chosen at contact level.
     * Returns null when the raw-contact or its contact row is absent.
     */
    private String getDisplayNameFromRawId(long rawId) {
        String result = null;

        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
        if (rawContactUri != null) {
            Cursor c = mContentResolver.query(rawContactUri, new String[]{RawContacts.CONTACT_ID}, null, null, null);
            long contactId = -1;
            if (c != null) {
                if (c.moveToFirst()) {
                    contactId = c.getLong(0);
                }

                if (!c.isClosed()) {
                    c.close();
                }
            }

            // Get contact details
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            if (contactUri != null) {
                c = mContentResolver.query(contactUri, new String[]{Contacts.DISPLAY_NAME}, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        result = c.getString(0);
                    }

                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks if the given raw-contact is a SIM related contact
     *
     * @param id SIM Raw-Contact ID
     * @return {@code true} if the inserted raw-contact is SIM contact. {@code false} otherwise.
     */
    private boolean isSimRawContact(long id) {
        boolean result = false;

        // Deleted or absent raw-contacts give false, so they never count as SIM.
        Cursor c = mContentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.ACCOUNT_TYPE}, RawContacts._ID + "=? AND " + RawContacts.DELETED + "=?", new String[]{String.valueOf(id), "0"}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                String accountType = c.getString(0);
                result = isSimAccountType(accountType);
            }

            if (!c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Checks if the given account type is a SIM account type
     *
     * @param accountType Name of the account type
     * @return {@code true} if the given account type is SIM. {@code false} otherwise.
     */
    private boolean isSimAccountType(String accountType) {
        // An empty account type, or the text "null" in any case, counts as SIM along with the
        // listed types. Raw-contacts without an account are therefore treated like SIM contacts.
        return TextUtils.isEmpty(accountType) || "null".equalsIgnoreCase(accountType) || Arrays.asList(SIM_ACCOUNT_TYPES).contains(accountType);
    }

    /**
     * Create RCS raw-contact for a given phone number. This method creates the raw-contact,
     * inserts the NAME row and creates the aggregation rule with the native raw-contact
     *
     * @param nativeRawId Raw-contact ID of the native contact
     * @param rcsNumber   Phone number(s) of the raw-contact to be created
     * @return The ID of the created raw-contact or {@code -1} if it wasn't created
     */
    private long createRcsRawContact(long nativeRawId, String... rcsNumber) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createRcsRawContact: Creating a new RCS raw-contact for number(s) " + Arrays.toString(rcsNumber) + " (native raw-contact ID = " + nativeRawId + ")");

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);

        builder.withValue(RawContacts.ACCOUNT_TYPE, "pt.vodafone.ephoneonenet");
        builder.withValue(RawContacts.ACCOUNT_NAME, Values.ACCOUNT_NAME);
        // The raw-contact is inserted alone first, because its new ID is needed for the name row
        // and for the keep-together rule created below.
        builder.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);
        operationList.add(builder.build());

        long rcsRawId = -1;
        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);

            if (result != null && result.length > 0) {
                // The insert result URI ends with the new raw-contact ID.
                rcsRawId = ContentUris.parseId(result[0].uri);
            }
        } catch (RemoteException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to add contact: " + e);
            return -1;
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to add contact: " + e);
            return -1;
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Unknown error adding contact: " + e);
            return -1;
        }

        if (rcsRawId == -1) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: RCS Contact not created");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createRcsRawContact: RCS contact created: id=" + rcsRawId);

            // Raw-contact created. Insert the NAME field
            List<Map<String, String>> dataValues = new ArrayList<>();
            List<String> mimetypes = new ArrayList<>();

            mimetypes.add(StructuredName.CONTENT_ITEM_TYPE);
            // The name row copies the display name of the native raw-contact's contact, so the RCS
            // raw-contact carries the same name.
            dataValues.add(ContactUtils.getDataValues(getDisplayNameFromRawId(nativeRawId)));
            List<Long> insertedIds = createDataEntries(rcsRawId, mimetypes, dataValues);

            // insertedIds follows batch order, so index 0 is the name row. An empty list also
            // covers createDataEntries rejecting the raw-contact.
            if (!insertedIds.isEmpty() && insertedIds.get(0) > 0) {
                // Create the aggregation rule
                if (!createAggregation(nativeRawId, rcsRawId)) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to create contact aggregation. Raw-contact " + rcsRawId + " will be deleted");
                    // Rolled back so no RCS raw-contact is left without a keep-together rule.
                    // getDisaggregatedRcsRawContacts would mark such a raw-contact for deletion
                    // anyway.
                    deleteRawContact(rcsRawId);
                    rcsRawId = -1;
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createRcsRawContact: Data entries inserted: " + insertedIds);
                }
            } else {
                // Delete empty contact
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to create data rows. Raw-contact " + rcsRawId + " will be deleted");
                // Same rollback when the name row could not be written.
                deleteRawContact(rcsRawId);
                rcsRawId = -1;
            }
        }

        return rcsRawId;
    }

    /**
     * Create missing Data entries in the RCS raw-contact
     *
     * @param rcsRawContactId Joyn raw-contact ID
     * @param rcsNumbers      Phone numbers of this RCS raw-contact
     * @return The row IDs of the inserted entries
     */
    private List<Long> createMissingDataEntries(long rcsRawContactId, String... rcsNumbers) {
        List<Map<String, String>> dataValues = new ArrayList<>();
        List<String> mimetypes = new ArrayList<>();

        Set<CapabilityService> services = CapabilityService.getServices(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER);

        // One row per number, per state (true then false), per available service mimetype.
        // Example: 2 numbers and 3 available mimetypes over both states give 6 rows. mimetypes and
        // dataValues stay index-aligned, as createDataEntries requires.
        for (String number : rcsNumbers) {
            for (boolean state : new boolean[]{
                    true, false
            }) {
                for (CapabilityService service : services) {
                    CapabilityServiceMimetype mimeType = service.getMimetypeInfo(state);
                    if (mimeType != null && mimeType.isAvailable()) {
                        mimetypes.add(mimeType.getMimetype());
                        dataValues.add(ContactUtils.getDataValues(number, service.getSummaryText(
                                state, number), service.getDetailsText(state, number)));
                    }
                }
            }
        }

        return createDataEntries(rcsRawContactId, mimetypes, dataValues);
    }

    /**
     * Create an aggregation rule that keeps the native and the RCS raw-contacts together
     *
     * @param nativeRawContactId Native raw-contact ID
     * @param wmcRawContactId    RCS raw-contact ID
     * @return A boolean indicating if the aggregation was created with success.
     */
    private boolean createAggregation(long nativeRawContactId, long wmcRawContactId) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        // Aggregation exceptions are written with an update on AggregationExceptions, not an
        // insert; the provider sets the rule for this pair.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);

        builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);

        // The first id is the native raw-contact
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, nativeRawContactId);

        // The second id is the RCS raw-contact
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, wmcRawContactId);

        operationList.add(builder.build());

        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);

            // Any non-empty result counts as success. The affected row count is not checked.
            if (result != null && result.length > 0) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createAggregation: Contact aggregation created: Native raw-contact=" + nativeRawContactId + "; RCS raw-contact=" + wmcRawContactId);
                return true;
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Failed to add the contact aggregation");
            }

        } catch (RemoteException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Failed to add the contact aggregation: " + e);
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Failed to add the contact aggregation: " + e);
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Unknown error adding the contact aggregation: " + e);
        }

        return false;
    }

    /**
     * Add data entries to a specified raw-contact
     *
     * @param rawContactId Raw-Contact ID to insert the data entries
     * @param mimetypes    List of all MIME-TYPES to be inserted in the entry
     * @param values       Values to insert associated with the MIME-TYPES.
     *                     It is a list since the order must correspond with the {@link List} of Mime-types.
     * @return A list with all inserted row IDs
     */
    private List<Long> createDataEntries(long rawContactId, List<String> mimetypes, List<Map<String, String>> values) {
        List<Long> insertedIds = new ArrayList<>();

        // Stops rows being written into a phone raw-contact, a deleted one, or the -1 from a
        // failed creation. An empty list is returned then.
        if (!joynRawContactExists(rawContactId)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "createDataEntries: raw-contact " + rawContactId + " is not a valid joyn raw-contact. Data entries won't be created");
            return insertedIds;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < mimetypes.size(); i++) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "createDataEntries: Creating data entry for raw-contact " + rawContactId + " (mimetype = " + mimetypes.get(i) + ")");
            ContentProviderOperation.Builder bldr = ContentProviderOperation.newInsert(Data.CONTENT_URI);

            bldr.withValue(Data.RAW_CONTACT_ID, rawContactId);
            bldr.withValue(Data.MIMETYPE, mimetypes.get(i));

            Map<String, String> values1 = values.get(i);
            for (String key : values1.keySet()) {
                // Skipping these keys keeps the values map from overriding the raw-contact or
                // mimetype set just above.
                if (key == null || key.equals(Data.RAW_CONTACT_ID) || key.equals(Data.MIMETYPE)) {
                    // Values must not contain RAW_CONTACT_ID and/or MIME-TYPE
                    continue;
                }
                bldr.withValue(key, values1.get(key));
            }

            ops.add(bldr.build());
        }

        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (result != null) {
                for (ContentProviderResult resultEntry : result) {
                    Uri dataUri = resultEntry.uri;
                    // The new row ID is the last path segment of each result URI. A non-numeric
                    // segment is logged and skipped, so the list can be shorter than the batch.
                    String[] tokens = dataUri.toString().split("/");
                    try {
                        long id = Long.parseLong(tokens[tokens.length - 1]);
                        insertedIds.add(id);
                    } catch (NumberFormatException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createDataEntries: Failed to obtain inserted ID from table Data: " + e);
                    }
                }
            }
        } catch (RemoteException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createDataEntries: Failed to create Data entries: " + e);
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createDataEntries: Failed to create Data entries: " + e);
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createDataEntries: Unknown error creating Data entries: " + e);
        }

        return insertedIds;
    }

    /**
     * Checks if the given contact-ID is a valid joyn raw-contact
     *
     * @param rawContactId contact ID to check
     * @return {@code true} if the contact ID is a joyn raw-contact. {@code false} otherwise.
     */
    private boolean joynRawContactExists(long rawContactId) {
        boolean result = false;

        // Negative IDs, including -1, return false without a query.
        if (rawContactId < 0) {
            return result;
        }

        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        if (rawContactUri != null) {
            // A row comes back only if the raw-contact is live and of the RCS account type.
            Cursor c = mContentResolver.query(rawContactUri, new String[]{RawContacts._ID}, RawContacts.DELETED + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[]{"0", "pt.vodafone.ephoneonenet"}, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }

                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Delete joyn raw-contacts or numbers from all RCS raw-contacts that match the given number.
     * The matching RCS raw-contacts that have only one number will be totally deleted. The
     * ones that have more than one number will have the matching number deleted.
     *
     * @param rcsNumber Phone number of the contact to delete
     * @return Number of entries deleted.
     */
    public int deleteRcsEntries(String rcsNumber) {
        // Reloads mJoynRawContacts, replacing whatever startContactSyncCache had cached there.
        int rowsDeleted = 0;

        // Load all existing joyn contacts
        loadJoynRawContacts();

        if (!mJoynRawContacts.isEmpty()) {
            Set<CapabilityService> services = CapabilityService
                    .getServices(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER);
            StringBuilder baseSelection = new StringBuilder("(");
            List<String> baseSelectionArgs = new ArrayList<>();
            int index = 0;
            for (boolean state : new boolean[]{
                    true, false
            }) {
                for (CapabilityService service : services) {
                    CapabilityServiceMimetype mimeType = service.getMimetypeInfo(state);
                    if (mimeType != null && mimeType.isAvailable()) {
                        if (index++ > 0) {
                            baseSelection.append(" OR ");
                        }
                        baseSelection.append(Data.MIMETYPE + "=?");
                        baseSelectionArgs.add(mimeType.getMimetype());
                    }
                }
            }

            // The parentheses keep the OR chain as one group, e.g. "(mimetype=? OR mimetype=?) AND
            // raw_contact_id=? AND data1=?". Arguments follow in that order.
            baseSelection.append(")");

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            for (int i = 0; i < mJoynRawContacts.size(); i++) {
                long rawContactId = mJoynRawContacts.keyAt(i);

                RawContact rawContact = mJoynRawContacts.get(rawContactId);
                if (rawContact.hasNumber(rcsNumber)) {
                    // A raw-contact whose only number is this one is deleted whole. Otherwise only
                    // this number's capability rows go.
                    if (rawContact.getNumbersCount() == 1) {
                        // Delete the whole raw-contact
                        ContentProviderOperation.Builder bldr = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);

                        bldr.withSelection(RawContacts._ID + "=?", new String[]{
                                String.valueOf(rawContactId)
                        });
                        ops.add(bldr.build());
                    } else {
                        ContentProviderOperation.Builder bldr = ContentProviderOperation.newDelete(Data.CONTENT_URI);

                        StringBuilder selection = new StringBuilder(baseSelection);
                        selection.append(" AND " + Data.RAW_CONTACT_ID + "=? AND " + Phone.NUMBER + "=?");
                        List<String> selectionArgs = new ArrayList<>(baseSelectionArgs);
                        selectionArgs.add(String.valueOf(rawContactId));
                        selectionArgs.add(rcsNumber);

                        bldr.withSelection(
                                selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
                        ops.add(bldr.build());
                    }
                }
            }

            if (!ops.isEmpty()) {
                // The count is the number of applied operations (one per raw-contact or per
                // number), not rows. It is -1 if the batch failed.
                rowsDeleted = applyDeleteOperations(ops);
                if (rowsDeleted != -1) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteRcsRawContacts: " + rowsDeleted + " entries deleted");
                }
            }
        }

        return rowsDeleted;
    }

    /**
     * Create/Update or delete all existing joyn contacts data entries from given RCS number
     *
     * @param number       Number to associate with data entries
     * @param capabilities Capabilities to update
     */
    public void updateContactCapabilities(String number, Capabilities capabilities) {

        // Get the phone raw-contacts matching this number and update their RCS raw-contacts
        Collection<Long> phoneRawContactIds = getPhoneRawContactIds(number);
        // Reloaded so the rules written by earlier createRcsRawContact calls are seen.
        loadAggregationExceptions();

        for (long phoneRawContactId : phoneRawContactIds) {
            long rcsRawContactId = mAggExceptions.getAggregatedRawContactId(phoneRawContactId);
            // Also true for a negative ID (no rule), or for a rule pointing at a deleted or
            // non-RCS raw-contact.
            if (!joynRawContactExists(rcsRawContactId)) {
                // Create a new raw-contact associated with this number
                rcsRawContactId = createRcsRawContact(phoneRawContactId, number);
            }

            // With -1 from a failed creation, no rows are found and createDataEntries refuses to
            // insert, so nothing changes.
            updateContactCapabilities(rcsRawContactId, capabilities, number);
        }
    }

    /**
     * Create/Update or delete all existing joyn contacts data entries from given raw contact ID.
     * The data to create/update or delete is determined by the given capabilities
     *
     * @param rcsRawId     Raw-Contact ID to update
     * @param capabilities Capabilities to update
     */
    private void updateContactCapabilities(long rcsRawId, Capabilities capabilities, String number) {
        // The raw-contact is removed only when nothing is added, every row for this number is
        // deleted, and the raw-contact carries no other number. With two numbers, only this
        // number's rows go.
        Map<CapabilityServiceMimetype, CapabilityService> missingMimeTypes = new HashMap<>();
        Set<Long> deletableDataEntries = new HashSet<>();

        // Rows are grouped by number, so only this number's rows are compared; other numbers on
        // the raw-contact stay untouched.
        Map<String, Map<String, Long>> allMimeTypesAvailable = getMimeTypesAvailable(rcsRawId);
        Map<String, Long> mimeTypesAvailable;
        if (allMimeTypesAvailable.containsKey(number)) {
            mimeTypesAvailable = allMimeTypesAvailable.get(number);
        } else {
            mimeTypesAvailable = new HashMap<>();
        }
        Set<CapabilityService> services = CapabilityService
                .getServices(CapabilitiesValues.CapabilityServiceSource.PHONE_NUMBER);

        for (boolean state : new boolean[]{
                true, false
        }) {
            for (CapabilityService service : services) {
                CapabilityServiceMimetype mimeTypeInfo = service.getMimetypeInfo(state);
                if (mimeTypeInfo != null && mimeTypeInfo.isAvailable()) {
                    String mimeType = mimeTypeInfo.getMimetype();
                    // Example: the number's rows hold mimetype A (row 10) and B (row 11).
                    // Capabilities with A and C add C and delete row 11.
                    if (capabilities.hasMimeType(mimeType)) {
                        // If the value doesn't exist, let's add it
                        if (!mimeTypesAvailable.containsKey(mimeType)) {
                            // Keyed by mimetype info so its own state later selects the matching
                            // summary and details text.
                            missingMimeTypes.put(mimeTypeInfo, service);
                        }
                    } else if (mimeTypesAvailable.containsKey(mimeType)) {
                        // If the mimeType is not supported anymore, remove the entry
                        deletableDataEntries.add(mimeTypesAvailable.get(mimeType));
                    }
                }
            }
        }

        // Delete entries of unsupported mime types
        if (!deletableDataEntries.isEmpty()) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            for (long dataID : deletableDataEntries) {
                ContentProviderOperation.Builder bldr = ContentProviderOperation.newDelete(Data.CONTENT_URI);
                bldr.withSelection(Data._ID + "=?", new String[]{
                        String.valueOf(dataID)
                });
                ops.add(bldr.build());
            }

            int rowsDeleted = applyDeleteOperations(ops);
            if (rowsDeleted != -1) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateContactCapabilities: " + rowsDeleted + " entries deleted");
            }
        }

        // Add missing mimetypes
        if (!missingMimeTypes.isEmpty()) {
            List<Map<String, String>> dataValues = new ArrayList<>();
            List<String> mimetypes = new ArrayList<>();

            for (CapabilityServiceMimetype mimeTypeInfo : missingMimeTypes.keySet()) {
                // Add how the service is provided at the time
                mimetypes.add(mimeTypeInfo.getMimetype());
                boolean state = mimeTypeInfo.getState();
                CapabilityService service = missingMimeTypes.get(mimeTypeInfo);
                dataValues.add(ContactUtils.getDataValues(number, service.getSummaryText(state, number), service.getDetailsText(state, number)));
            }

            // Insert all missing mimetype entries
            createDataEntries(rcsRawId, mimetypes, dataValues);
        } else if (deletableDataEntries.size() == mimeTypesAvailable.size() && allMimeTypesAvailable.size() == 1
                && allMimeTypesAvailable.containsKey(number)) {
            // Delete the raw-contact if all its entries were deleted and it has a single number
            deleteRawContact(rcsRawId);
        }
    }

    /**
     * Get a {@link Map} with all existing numbers of the given raw contact ID
     * and it's mime types
     *
     * @param rcsRawContactId Raw-Contact ID to get its numbers
     * @return Map with numbers as keys and a map of mime types to data row IDs as values
     */
    private Map<String, Map<String, Long>> getMimeTypesAvailable(long rcsRawContactId) {
        Map<String, Map<String, Long>> supportedMimeTypes = new HashMap<>();

        // The StructuredName row is excluded because its DATA1 holds the name, not a number. A
        // later row with the same number and mimetype overwrites the earlier row ID.
        Cursor c = mContentResolver.query(Data.CONTENT_URI, new String[]{Data.DATA1, Data.MIMETYPE, Data._ID}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "!=?", new String[]{String.valueOf(rcsRawContactId), StructuredName.CONTENT_ITEM_TYPE}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String number = c.getString(0);
                    if (!supportedMimeTypes.containsKey(number)) {
                        supportedMimeTypes.put(number, new HashMap<String, Long>());
                    }
                    supportedMimeTypes.get(number).put(c.getString(1), c.getLong(2));
                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }
        }

        return supportedMimeTypes;
    }

    /**
     * Delete the contact having the given Raw-Contact ID
     *
     * @param rawContactId contact ID to delete
     * @return {@code true} if the contact was successfully deleted. {@code false} otherwise.
     */
    private boolean deleteRawContact(long rawContactId) {
        // Deleting through RawContacts without the sync-adapter flag only sets DELETED=1. The
        // queries here filter on DELETED=0, so such raw-contacts drop out at once.
        int count = mContentResolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[]{
                String.valueOf(rawContactId)
        });

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteRawContact: " + count + " raw-contacts deleted");

        return count > 0;
    }

    /**
     * Delete all joyn raw-contacts
     *
     * @return {@code true} if any raw-contact was deleted. {@code false} otherwise.
     */
    public boolean deleteAllRcsRawContacts() {
        long init = System.currentTimeMillis();

        // Only live RCS raw-contacts are matched. Returns true when at least one was deleted.
        int count = mContentResolver.delete(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=?", new String[]{"pt.vodafone.ephoneonenet", "0"});

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteAllRcsRawContacts: " + count + " raw-contacts deleted in " + (System.currentTimeMillis() - init) + " ms");

        return count > 0;
    }

    /**
     * Update all mime types entries with the correct current user language
     */
    public void updateMimetypeDescriptions() {
        // Service texts are refreshed first so getSummaryText and getDetailsText return the
        // current language.
        CapabilitiesManager.getInstance().setServiceTexts();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (boolean state : new boolean[]{true, false}) {
            // Covers every service, not just the phone-number ones. It updates DATA2 and DATA3 of
            // all rows with that mimetype, across all raw-contacts, in one batch.
            for (CapabilityService service : CapabilityService.values()) {
                CapabilityServiceMimetype mimeType = service.getMimetypeInfo(state);
                if (mimeType != null && mimeType.isAvailable()) {
                    ContentValues values = new ContentValues();
                    values.put(Data.DATA2, service.getSummaryText(state));
                    values.put(Data.DATA3, service.getDetailsText(state));
                    ContentProviderOperation.Builder bldr = ContentProviderOperation
                            .newUpdate(Data.CONTENT_URI)
                            .withSelection(Data.MIMETYPE + "=?",
                                    new String[]{mimeType.getMimetype()}).withValues(values);
                    ops.add(bldr.build());
                }
            }
        }

        if (!ops.isEmpty()) {
            try {
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "updateMimetypeDescriptions: Failed to update Data entries: " + e);
            } catch (OperationApplicationException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "updateMimetypeDescriptions: Failed to update Data entries: " + e);
            }
        }
    }

    /**
     * Apply batch of delete operations defined in {@code ops}
     *
     * @param ops {@link ContentProviderOperation} defined by the Android Contacts sync frameworks
     * @return The number of applied operations or {@code -1} on failure
     */
    private int applyDeleteOperations(ArrayList<ContentProviderOperation> ops) {
        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (result != null) {
                // The number of operations applied, which is not the number of rows removed.
                return result.length;
            }
        } catch (RemoteException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "deleteDisaggregatedRawContacts: Failed to delete entries from the contacts DB: " + e);
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "deleteDisaggregatedRawContacts: Failed to delete entries from the contacts DB: " + e);
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "deleteDisaggregatedRawContacts: Unknown error deleting entries from the contacts DB: " + e);
        }

        return -1;
    }
}
