/*
 * Keeps an SQLite table that maps each synced entry's network id to its native id and timestamp,
 * per entry type, and queues pending SMS set and delete operations in the same rows. Every static
 * method reaches the database through sInstance, which the package-private constructor sets, so a
 * SyncDB must be constructed before any of them is called. Sync code reads id and timestamp pairs,
 * fills native ids into entries by network id, and writes rows one by one or in batched
 * transactions. The operation methods move a row between no operation, a pending set and a pending
 * delete. deletePendingOperations then clears those marks and drops placeholder rows.
 */
package com.dortatra.wcl.sdk.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static façade over one SQLiteOpenHelper instance; the nested SyncTable holds the schema, the SQL
 * text and the operation codes.
 */
public class SyncDB extends SQLiteOpenHelper {

    private final static String TAG = "SyncDB";
    /**
     * Version 3 matches the schema in SQL_CREATE; onUpgrade brings databases at version 1 or 2 up
     * to it.
     */
    private final static int DATABASE_VERSION = 3;
    /**
     * Assigned by each constructor call, so the most recently built helper serves all static
     * methods.
     */
    private static SyncDB sInstance;

    // API

    static ArrayList<IdTimestamp> getIdTimestamp(SyncEntry.Type type) {
        // Returns every row of the given type as native id and timestamp pairs, ordered by native
        // id ascending, or an empty list when there are none.
        final ArrayList<IdTimestamp> idTimestampList = new ArrayList<IdTimestamp>();
        final SQLiteDatabase db = sInstance.getReadableDatabase();
        final Cursor cursor = db.query(SyncTable.TABLE_NAME,
                SyncTable.SQL_COLUMNS_NATIVEID_TIMESTAMP, SyncTable.SQL_WHERE_TYPE, SyncTable.where(type), null, null,
                SyncTable.SQL_ORDER_NATIVEID_ASC);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                idTimestampList.ensureCapacity(cursor.getCount());
                do {
                    // Column 0 is the native id and column 1 the timestamp, in the order of
                    // SQL_COLUMNS_NATIVEID_TIMESTAMP.
                    idTimestampList.add(new IdTimestamp(cursor.getLong(0), cursor.getLong(1)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return idTimestampList;
    }

    static long getNativeId(SyncEntry.Type type, String networkId) {
        // The table has no unique constraint, so the query is limited to one row and returns
        // whichever match comes first; -1 means no row matched.
        final SQLiteDatabase db = sInstance.getReadableDatabase();
        final Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID,
                SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, networkId), null, null, null, "1");
        try {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }

    static void fillNativeId(SyncEntry.Type type, SyncEntry syncEntry) {
        // Same lookup as getNativeId, but it writes the result into the entry and leaves the entry
        // untouched when no row matches.
        final SQLiteDatabase db = sInstance.getReadableDatabase();
        final Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NATIVEID,
                SyncTable.SQL_WHERE_TYPE_NETWORKID, SyncTable.where(type, syncEntry.getNetworkId()), null, null, null,
                "1");
        try {
            if (cursor != null && cursor.moveToFirst())
                syncEntry.setNativeId(cursor.getLong(0));
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    static void fillNativeIds(SyncEntry.Type type, List<? extends SyncEntry> syncEntryList) {
        // Looks up native ids for many entries in batches of SQL_WHERE_NATIVEID_NUMENTRIES network
        // ids per query. With 23 entries, queries run after entries 10 and 20; the last 3 go in
        // slots 1 to 3 and slots 4 to 10 are padded with "-1" before the final query. An empty
        // list runs no query.
        final HashMap<String, SyncEntry> map = new HashMap<String, SyncEntry>();
        final SQLiteDatabase db = sInstance.getReadableDatabase();
        Cursor cursor = null;
        try {
            final String nativeIds[] = new String[1 + SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES];
            int idx = 0;
            // Slot 0 binds the type placeholder; slots 1 to NUMENTRIES bind the IN list.
            nativeIds[0] = Integer.toString(type.ordinal());
            for (final SyncEntry smsmms : syncEntryList) {
                // Results are matched back through this map, so if two entries share a network id
                // only the later one receives the native id.
                map.put(smsmms.getNetworkId(), smsmms);
                // idx % NUMENTRIES + 1 cycles through slots 1 to 10; each full batch overwrites
                // the previous one.
                nativeIds[idx % (SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES) + 1] = smsmms.getNetworkId();
                if (++idx % (SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES) == 0) {
                    cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID,
                            SyncTable.SQL_WHERE_TYPE_NATIVEID_MULTIPLE, nativeIds, null, null, null);
                    if (cursor != null) {
                        processCursorNativeId(cursor, map);
                        cursor.close();
                        // Clearing the reference keeps the finally block from closing this cursor
                        // a second time.
                        cursor = null;
                    }
                }
            }
            if (idx % SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES != 0) {
                // Unused slots of the last partial batch must still be bound, because the IN list
                // always has ten placeholders.
                for (int i = idx % SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES; i < SyncTable.SQL_WHERE_NATIVEID_NUMENTRIES; ++i)
                    nativeIds[1 + i] = "-1";
                cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID_NATIVEID,
                        SyncTable.SQL_WHERE_TYPE_NATIVEID_MULTIPLE, nativeIds, null, null, null);
                // This cursor stays open until the finally block closes it.
                processCursorNativeId(cursor, map);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    static void add(SyncEntry.Type type, SyncEntry smsmms) {
        // Inserts one row without operation columns, so they stay NULL and getOperationType
        // reports OPERATION_NONE for it.
        final ContentValues values = new ContentValues();
        values.put(SyncTable.NETWORKID, smsmms.getNetworkId());
        values.put(SyncTable.TIMESTAMP, smsmms.getTimestamp());
        values.put(SyncTable.TYPE, type.ordinal());
        values.put(SyncTable.NATIVEID, smsmms.getNativeId());
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.insert(SyncTable.TABLE_NAME, null, values);
    }

    static void update(SyncEntry.Type type, SyncEntry syncEntry) {
        // Finds the row by type and native id and rewrites only its network id and timestamp; the
        // native id itself cannot change here.
        final ContentValues values = new ContentValues();
        values.put(SyncTable.NETWORKID, syncEntry.getNetworkId());
        values.put(SyncTable.TIMESTAMP, syncEntry.getTimestamp());
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NATIVEID,
                SyncTable.where(type, syncEntry.getNativeId()));
    }

    static void add(SyncEntry.Type type, List<? extends SyncEntry> syncEntryList) {
        // All inserts share one transaction and one compiled statement. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            final SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_INSERT);
            for (final SyncEntry syncEntry : syncEntryList) {
                // Bind indices follow the column order in SQL_INSERT: type, native id, network id,
                // timestamp.
                stmt.bindLong(1, type.ordinal());
                stmt.bindLong(2, syncEntry.getNativeId());
                stmt.bindString(3, syncEntry.getNetworkId());
                stmt.bindLong(4, syncEntry.getTimestamp());
                stmt.executeInsert();
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static void update(SyncEntry.Type type, List<? extends SyncEntry> syncEntryList) {
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            final SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_UPDATE);
            for (final SyncEntry syncEntry : syncEntryList) {
                // Indices 1 and 2 fill the SET clause of SQL_UPDATE, and 3 and 4 fill its WHERE
                // clause.
                stmt.bindString(1, syncEntry.getNetworkId());
                stmt.bindLong(2, syncEntry.getTimestamp());
                stmt.bindLong(3, type.ordinal());
                stmt.bindLong(4, syncEntry.getNativeId());
                stmt.execute();
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static void delete(SyncEntry.Type type, List<Long> nativeIdList) {
        // Deletes every row matching each native id of this type in one transaction; ids with no
        // row are skipped silently.
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.beginTransaction();
        try {
            final SQLiteStatement stmt = db.compileStatement(SyncTable.SQL_DELETE);
            for (long nativeId : nativeIdList) {
                stmt.bindLong(1, type.ordinal());
                stmt.bindLong(2, nativeId);
                stmt.execute();
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void addSetOperation(NativeSMS sms) {
        // Queues a set operation carrying the serialized SMS. A missing row gets a new placeholder
        // row, and a row with no operation is marked SET. A row already marked SET only has its
        // data replaced. A row marked DELETE matches no case and is left unchanged.
        try {
            final int operationType = getOperationType(SyncEntry.Type.SMS, sms.getNetworkId());
            final ContentValues values = new ContentValues();
            values.put(SyncTable.OPERATIONDATA, sms.serialize());
            switch (operationType) {
                case SyncTable.OPERATION_NOTFOUND:
                    values.put(SyncTable.TYPE, SyncEntry.Type.SMS.ordinal());
                    values.put(SyncTable.NETWORKID, sms.getNetworkId());
                    // deletePendingOperations removes rows whose native id is -1, so placeholders
                    // inserted here are dropped once pending operations are cleared.
                    values.put(SyncTable.NATIVEID, -1); // Bogus value for now
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_SET);
                    sInstance.getWritableDatabase().insert(SyncTable.TABLE_NAME, null, values);
                    break;
                case SyncTable.OPERATION_NONE:
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_SET);
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID,
                            SyncTable.where(SyncEntry.Type.SMS, sms.getNetworkId()));
                    break;
                case SyncTable.OPERATION_SET:
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID,
                            SyncTable.where(SyncEntry.Type.SMS, sms.getNetworkId()));
                    break;
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers get no signal that the operation was
            // not queued.
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
    }

    public static void addDeleteOperation(String smsNetworkId) {
        // Only an existing row with no operation or a pending set becomes a pending delete, and
        // its data is cleared. An unknown network id or a row already marked DELETE is left as is.
        try {
            final int operationType = getOperationType(SyncEntry.Type.SMS, smsNetworkId);
            switch (operationType) {
                case SyncTable.OPERATION_NONE:
                case SyncTable.OPERATION_SET:
                    final ContentValues values = new ContentValues(2);
                    values.put(SyncTable.OPERATIONTYPE, SyncTable.OPERATION_DELETE);
                    values.putNull(SyncTable.OPERATIONDATA);
                    sInstance.getWritableDatabase().update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_NETWORKID,
                            SyncTable.where(SyncEntry.Type.SMS, smsNetworkId));
                    break;
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
    }

    public static ArrayList<NativeSMS> getPendingSetOperations(SyncEntry.Type type) {
        // Collects the SMS payloads of all rows of this type marked SET. Blobs that fail to
        // deserialize are logged and skipped. On an exception, the entries read so far are
        // returned.
        final ArrayList<NativeSMS> smsList = new ArrayList<>();
        try {
            final SQLiteDatabase db = sInstance.getReadableDatabase();
            final Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_OPERATIONDATA, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE,
                    SyncTable.where(type, SyncTable.OPERATION_SET), null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    smsList.ensureCapacity(cursor.getCount());
                    do {
                        final NativeSMS sms = new NativeSMS();
                        if (sms.deserialize(cursor.getBlob(0))) {
                            smsList.add(sms);
                        } else {
                            ReportManagerAPI.error(TAG, "Failed to deserialize SMS");
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
        return smsList;
    }

    public static ArrayList<String> getPendingDeleteOperations(SyncEntry.Type type) {
        // Returns the network ids of rows of this type marked DELETE; on an exception, the ids
        // read so far are returned.
        final ArrayList<String> smsNetworkIdList = new ArrayList<>();
        try {
            final SQLiteDatabase db = sInstance.getReadableDatabase();
            final Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_NETWORKID, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE,
                    SyncTable.where(type, SyncTable.OPERATION_DELETE), null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    smsNetworkIdList.ensureCapacity(cursor.getCount());
                    do {
                        smsNetworkIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
        return smsNetworkIdList;
    }

    public static void deletePendingOperations(SyncEntry.Type type) {
        // Within one transaction, clears the operation columns on pending set and delete rows and
        // then deletes the placeholder rows with native id -1. If any step throws, all three roll
        // back together.
        try {
            final SQLiteDatabase db = sInstance.getWritableDatabase();
            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.putNull(SyncTable.OPERATIONTYPE);
                values.putNull(SyncTable.OPERATIONDATA);
                db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_SET));
                db.update(SyncTable.TABLE_NAME, values, SyncTable.SQL_WHERE_TYPE_OPERATIONTYPE, SyncTable.where(type, SyncTable.OPERATION_DELETE));
                db.delete(SyncTable.TABLE_NAME, SyncTable.SQL_WHERE_TYPE_NATIVEID, SyncTable.where(type, -1));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
        }
    }

    // Internal

    private static int getOperationType(SyncEntry.Type type, String smsNetworkId) {
        // Maps the row for this network id to an operation code: OPERATION_NOTFOUND if there is no
        // row, OPERATION_NONE if op_type is NULL, otherwise the stored code.
        final SQLiteDatabase db = sInstance.getReadableDatabase();
        final Cursor cursor = db.query(SyncTable.TABLE_NAME, SyncTable.SQL_COLUMNS_OPERATIONTYPE, SyncTable.SQL_WHERE_TYPE_NETWORKID,
                SyncTable.where(type, smsNetworkId), null, null, null, "1");
        int operationType = SyncTable.OPERATION_NOTFOUND;
        try {
            // A row without an operation type has no pending operation
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    operationType = SyncTable.OPERATION_NONE;
                } else {
                    // In this class only OPERATION_SET and OPERATION_DELETE are ever written to
                    // op_type.
                    operationType = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return operationType;
    }

    private static void processCursorNativeId(Cursor cursor, HashMap<String, SyncEntry> map) {
        // Column 0 is the network id and column 1 the native id, in the order of
        // SQL_COLUMNS_NETWORKID_NATIVEID. A row whose network id is not in the map is logged and
        // skipped.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final String networkId = cursor.getString(0);
                SyncEntry mapSmsMms = map.get(networkId);
                if (mapSmsMms != null) {
                    mapSmsMms.setNativeId(cursor.getLong(1));
                } else {
                    ReportManagerAPI.error(TAG, "SyncEntry not found | networkId=" + networkId);
                }
            } while (cursor.moveToNext());
        }
    }

    SyncDB(Context context, String name) {
        // Passes a null cursor factory; SQLiteOpenHelper opens the file and runs onCreate or
        // onUpgrade only on the first getReadableDatabase or getWritableDatabase call.
        super(context, name, null, DATABASE_VERSION);
        sInstance = this;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh table already has both operation columns, so no upgrade step applies to it.
        db.execSQL(SyncTable.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases fall through: from version 1 both columns are added, and from version 2 only
        // op_data. An error adding op_data is logged and ignored, so the upgrade still finishes.
        switch (oldVersion) {
            case 1:
                db.execSQL(SyncTable.SQL_UPGRADE_1);
            case 2:
                try {
                    db.execSQL(SyncTable.SQL_UPGRADE_2);
                } catch (SQLiteException e) {
                    ReportManagerAPI.error(TAG, "SQLite lite error=" + e.getMessage());
                }
        }
    }

    // TABLE definition

    public final static class SyncTable {

        /**
         * Column names shared by the SQL strings below and by the ContentValues keys in SyncDB.
         */
        public static final String TABLE_NAME = "sync_smsmms";
        public static final String TYPE = "type";
        public static final String NATIVEID = "nativeId";
        public static final String NETWORKID = "networkId";
        public static final String TIMESTAMP = "timestamp";
        public static final String OPERATIONTYPE = "op_type";
        public static final String OPERATIONDATA = "op_data";

        /**
         * There is no primary key or unique constraint, so duplicate rows are possible; this is
         * why the lookups limit themselves to one row.
         */
        private static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + TYPE + " INTEGER, " + NATIVEID + " INTEGER, " + NETWORKID
                + " TEXT, " + TIMESTAMP + " INTEGER," + OPERATIONTYPE + " INTEGER," + OPERATIONDATA + " BLOB);";
        private static final String SQL_UPGRADE_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + OPERATIONTYPE + " INTEGER;";
        private static final String SQL_UPGRADE_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + OPERATIONDATA + " BLOB;";

        private static final String SQL_ORDER_NATIVEID_ASC = NATIVEID + " ASC";
        private static final String SQL_WHERE_TYPE = TYPE + "=?";
        private static final String SQL_WHERE_TYPE_NETWORKID = TYPE + "=? AND " + NETWORKID + "=?";
        private static final String SQL_WHERE_TYPE_NATIVEID = TYPE + "=? AND " + NATIVEID + "=?";
        public static final String SQL_WHERE_TYPE_OPERATIONTYPE = TYPE + "=? AND " + OPERATIONTYPE + "=?";
        /**
         * This must equal the number of ? placeholders in the IN list of
         * SQL_WHERE_TYPE_NATIVEID_MULTIPLE, because fillNativeIds sizes and pads its arguments
         * from it.
         */
        private static final int SQL_WHERE_NATIVEID_NUMENTRIES = 10;
        private static final String SQL_WHERE_TYPE_NATIVEID_MULTIPLE = TYPE + "=? AND " + NETWORKID + " IN (?,?,?,?,?,?,?,?,?,?)";
        private static final String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (" + TYPE + "," + NATIVEID + "," + NETWORKID + "," + TIMESTAMP + ") VALUES (?,?,?,?);";
        private static final String SQL_UPDATE = "UPDATE " + TABLE_NAME + " SET " + NETWORKID + "=?," + TIMESTAMP + "=? WHERE " + TYPE + "=?" + " AND " + NATIVEID
                + "=?";
        private static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE " + TYPE + "=?" + " AND " + NATIVEID + "=?";

        private static final String[] SQL_COLUMNS_ALL = new String[] { NATIVEID, NETWORKID, TIMESTAMP };
        private static final String[] SQL_COLUMNS_NETWORKID = new String[] { NETWORKID };
        private static final String[] SQL_COLUMNS_NETWORKID_NATIVEID = new String[] { NETWORKID, NATIVEID };
        private static final String[] SQL_COLUMNS_NATIVEID = new String[] { NATIVEID };
        private static final String[] SQL_COLUMNS_NATIVEID_TIMESTAMP = new String[] { NATIVEID, TIMESTAMP };
        public static final String[] SQL_COLUMNS_OPERATIONTYPE = new String[] { OPERATIONTYPE };
        public static final String[] SQL_COLUMNS_OPERATIONDATA = new String[] { OPERATIONDATA };

        /**
         * OPERATION_NOTFOUND and OPERATION_NONE are never stored: the first stands for a missing
         * row and the second for a NULL op_type.
         */
        private static final int OPERATION_NOTFOUND = -1;
        private static final int OPERATION_NONE = 0;
        private static final int OPERATION_SET = 1;
        private static final int OPERATION_DELETE = 2;

        /**
         * Types are stored by enum ordinal, so reordering SyncEntry.Type constants would remap
         * existing rows to other types.
         */
        private static String[] where(SyncEntry.Type type) {
            return new String[] { String.valueOf(type.ordinal()) };
        }

        private static String[] where(SyncEntry.Type type, String networkId) {
            return new String[] { String.valueOf(type.ordinal()), networkId };
        }

        private static String[] where(SyncEntry.Type type, long nativeId) {
            return new String[] { String.valueOf(type.ordinal()), String.valueOf(nativeId) };
        }

        /**
         * The private constructor means SyncTable only holds constants and helpers and cannot be
         * instantiated.
         */
        private SyncTable() {
        }
    }
}
