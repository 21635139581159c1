package com.calmetra.wmc.contacts.standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone's address book (the ContactsContract provider, authority
 * com.android.contacts), which Robolectric does not have. It keeps contacts, raw contacts, data
 * rows and aggregation exceptions in an in-memory SQLite database and answers only the URIs the
 * app uses: contacts (by id, by lookup key, photo), raw_contacts, data (phones, emails),
 * phone_lookup, aggregation_exceptions and an empty profile. Every raw contact gets a contact of
 * its own; a KEEP_TOGETHER aggregation exception joins the second raw contact's contact into the
 * first one's. Writes notify Data.CONTENT_URI, as the real provider does.
 * Install it with {@link #install()} (tests, the start), then add contacts with {@link #addContact}.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_LOOKUP = 3;
    private static final int CONTACTS_LOOKUP_ID = 4;
    private static final int CONTACTS_ID_PHOTO = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int RAW_CONTACTS_ID = 7;
    private static final int DATA = 8;
    private static final int DATA_ID = 9;
    private static final int PHONES = 10;
    private static final int EMAILS = 11;
    private static final int PHONE_LOOKUP = 12;
    private static final int AGG_EXCEPTIONS = 13;
    private static final int PROFILE = 14;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "aggregation_exceptions", AGG_EXCEPTIONS);
        MATCHER.addURI(a, "profile", PROFILE);
        MATCHER.addURI(a, "profile/*", PROFILE);
    }

    private SQLiteDatabase mDb;

    /**
     * Registers a fresh, empty address book for ContactsContract.AUTHORITY.
     */
    public static ContactsProviderStandIn install() {
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a phone contact (one raw contact of a phone account, its name and numbers) the way
     * the phone's contacts app would. Returns the contact id.
     */
    public static long addContact(Context context, String firstName, String surname, String... numbers) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.example.phone")
                .withValue(RawContacts.ACCOUNT_NAME, "Phone").build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, firstName)
                .withValue(StructuredName.FAMILY_NAME, surname).build());
        for (String number : numbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }
        try {
            long rawId = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
            Cursor c = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId),
                    new String[]{RawContacts.CONTACT_ID}, null, null, null);
            c.moveToFirst();
            long contactId = c.getLong(0);
            c.close();
            return contactId;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT)");
        mDb.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0,"
                + " aggregation_mode INTEGER NOT NULL DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        data.append(", data15 BLOB)");
        mDb.execSQL(data.toString());
        mDb.execSQL("CREATE TABLE agg_exceptions(_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        String ofContact = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id";
        mDb.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
                + " c.starred AS starred, c.custom_ringtone AS custom_ringtone,"
                + " COALESCE((SELECT COALESCE(d.data1, TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, '')))"
                + ofContact + " AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY r._id, d._id LIMIT 1),"
                + " (SELECT d.data1" + ofContact + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1))"
                + " AS display_name,"
                + " CAST(EXISTS(SELECT 1" + ofContact + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER)"
                + " AS has_phone_number,"
                + " (SELECT d._id" + ofContact + " AND d.mimetype = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                + "' ORDER BY d._id LIMIT 1) AS photo_id,"
                + " CAST(1 AS INTEGER) AS in_visible_group FROM contacts c");
        mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type,"
                + " r.account_name AS account_name, r.deleted AS deleted, c.lookup AS lookup, c.display_name AS display_name,"
                + " c.starred AS starred, c.custom_ringtone AS custom_ringtone, c.has_phone_number AS has_phone_number,"
                + " c.in_visible_group AS in_visible_group"
                + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON r.contact_id = c._id");
        return true;
    }

    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return where == null ? selection : where + " AND (" + selection + ")";
    }

    private static String[] args(String[] selectionArgs, String... extra) {
        List<String> all = new ArrayList<>(Arrays.asList(extra));
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return mDb.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS_ID:
                return mDb.query("view_contacts", projection, and("_id = ?", selection),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return mDb.query("view_contacts", projection, and("lookup = ?", selection),
                        args(selectionArgs, uri.getPathSegments().get(2)), null, null, sortOrder);
            case CONTACTS_ID_PHOTO:
                return mDb.query("view_data", projection, and("contact_id = ? AND mimetype = ?", selection),
                        args(selectionArgs, uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE),
                        null, null, "_id");
            case RAW_CONTACTS:
                return mDb.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case RAW_CONTACTS_ID:
                return mDb.query("raw_contacts", projection, and("_id = ?", selection),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            case DATA:
                return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA_ID:
                return mDb.query("view_data", projection, and("_id = ?", selection),
                        args(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            case PHONES:
                return mDb.query("view_data", projection, and("mimetype = ?", selection),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case EMAILS:
                return mDb.query("view_data", projection, and("mimetype = ?", selection),
                        args(selectionArgs, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE), null, null, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            case AGG_EXCEPTIONS:
                return mDb.query("agg_exceptions", projection, selection, selectionArgs, null, null, sortOrder);
            case PROFILE:
                return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Contacts with a number that matches the given one loosely (as the phone does)
     */
    private Cursor phoneLookup(String number, String[] projection) {
        Set<String> ids = new HashSet<>();
        Cursor phones = mDb.query("view_data", new String[]{"contact_id", "data1"}, "mimetype = ?",
                new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                ids.add(phones.getString(0));
            }
        }
        phones.close();
        StringBuilder in = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        in.append(")");
        return mDb.query("view_contacts", projection, ids.isEmpty() ? "0" : in.toString(),
                ids.isEmpty() ? null : ids.toArray(new String[0]), null, null, null);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case DATA_ID: {
                Cursor c = mDb.query("data", new String[]{"mimetype"}, "_id = ?",
                        new String[]{uri.getLastPathSegment()}, null, null, null);
                String type = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                return type;
            }
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("starred", 0);
                long contactId = mDb.insertOrThrow("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                long rawId = mDb.insertOrThrow("raw_contacts", null, raw);
                contact.put("lookup", "lookup-" + rawId);
                mDb.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId);
                break;
            }
            case DATA:
                result = ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insertOrThrow("data", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        notifyChanged(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                count = mDb.update("contacts", values, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                count = mDb.update("contacts", values, and("_id = ?", selection), args(selectionArgs, uri.getLastPathSegment()));
                break;
            case RAW_CONTACTS:
                count = mDb.update("raw_contacts", values, selection, selectionArgs);
                break;
            case DATA:
            case DATA_ID: {
                String where = MATCHER.match(uri) == DATA_ID ? and("_id = ?", selection) : selection;
                String[] whereArgs = MATCHER.match(uri) == DATA_ID ? args(selectionArgs, uri.getLastPathSegment()) : selectionArgs;
                List<String> ids = ids("view_data", "_id", where, whereArgs);
                count = 0;
                for (String id : ids) {
                    count += mDb.update("data", values, "_id = ?", new String[]{id});
                    mDb.execSQL("UPDATE data SET data_version = data_version + 1 WHERE _id = ?", new Object[]{id});
                }
                break;
            }
            case AGG_EXCEPTIONS:
                count = aggregate(values.getAsInteger(AggregationExceptions.TYPE),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        notifyChanged(uri);
        return count;
    }

    /**
     * Keeps the rule; KEEP_TOGETHER moves the second raw contact's contact into the first's
     */
    private int aggregate(int type, long rawId1, long rawId2) {
        mDb.delete("agg_exceptions", "(raw_contact_id1 = ? AND raw_contact_id2 = ?) OR (raw_contact_id1 = ? AND raw_contact_id2 = ?)",
                new String[]{String.valueOf(rawId1), String.valueOf(rawId2), String.valueOf(rawId2), String.valueOf(rawId1)});
        ContentValues rule = new ContentValues();
        rule.put("type", type);
        rule.put("raw_contact_id1", rawId1);
        rule.put("raw_contact_id2", rawId2);
        mDb.insert("agg_exceptions", null, rule);
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            List<String> target = ids("raw_contacts", "contact_id", "_id = ?", new String[]{String.valueOf(rawId1)});
            List<String> source = ids("raw_contacts", "contact_id", "_id = ?", new String[]{String.valueOf(rawId2)});
            if (!target.isEmpty() && !source.isEmpty() && !target.get(0).equals(source.get(0))) {
                ContentValues move = new ContentValues();
                move.put("contact_id", Long.valueOf(target.get(0)));
                mDb.update("raw_contacts", move, "contact_id = ?", new String[]{source.get(0)});
                deleteOrphanContacts();
            }
        }
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> rawIds;
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
                rawIds = ids("raw_contacts", "_id", "contact_id = ?", new String[]{uri.getLastPathSegment()});
                break;
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                rawIds = ids("raw_contacts", "_id", "contact_id IN (SELECT _id FROM contacts WHERE lookup = ?)",
                        new String[]{uri.getPathSegments().get(2)});
                break;
            case RAW_CONTACTS:
                rawIds = ids("raw_contacts", "_id", selection, selectionArgs);
                break;
            case RAW_CONTACTS_ID:
                rawIds = ids("raw_contacts", "_id", and("_id = ?", selection), args(selectionArgs, uri.getLastPathSegment()));
                break;
            case DATA:
            case DATA_ID: {
                String where = MATCHER.match(uri) == DATA_ID ? and("_id = ?", selection) : selection;
                String[] whereArgs = MATCHER.match(uri) == DATA_ID ? args(selectionArgs, uri.getLastPathSegment()) : selectionArgs;
                int count = 0;
                for (String id : ids("view_data", "_id", where, whereArgs)) {
                    count += mDb.delete("data", "_id = ?", new String[]{id});
                }
                notifyChanged(uri);
                return count;
            }
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        for (String rawId : rawIds) {
            mDb.delete("data", "raw_contact_id = ?", new String[]{rawId});
            mDb.delete("raw_contacts", "_id = ?", new String[]{rawId});
        }
        deleteOrphanContacts();
        notifyChanged(uri);
        return rawIds.size();
    }

    private void deleteOrphanContacts() {
        mDb.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
    }

    private List<String> ids(String table, String column, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<>();
        Cursor c = mDb.query(table, new String[]{column}, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return ids;
    }

    private void notifyChanged(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        if (!Data.CONTENT_URI.equals(uri)) {
            resolver.notifyChange(Data.CONTENT_URI, null);
        }
    }
}
