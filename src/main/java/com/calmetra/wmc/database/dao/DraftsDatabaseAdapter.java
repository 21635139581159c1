/*
 * Reads and writes drafts in the Drafts table, whose rows hold a peer, a message and a timestamp,
 * through one process-wide instance. Every query method is synchronized on that instance, fetches
 * the writable database from DatabaseHelper and runs only if it is open; otherwise it usually logs
 * a warning and returns an empty list, null, false or 0. Timestamps are stored as the decimal
 * string of Date.getTime() milliseconds and parsed back by cursorToObject, which every read uses
 * to turn a row into a Draft. Peer-keyed reads, updates and deletes match the peer column by exact
 * string, and the URI variants use the URI's username.
 */
package com.calmetra.wmc.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.database.DatabaseHelper;
import com.calmetra.wmc.database.entities.Draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Drafts table database adapter.
 *
 */
public class DraftsDatabaseAdapter implements IDatabaseAdapter {
    private static final String TAG = "DraftsDatabaseAdapter";

    /**
     * Shared helper; each method asks it for the database on every call instead of caching one
     * here.
     */
    private final DatabaseHelper databaseHelper;
    private final Context mContext;

    private static DraftsDatabaseAdapter mAdapterInstance = null;

    /**
     * Drafts columns in the order cursorToObject reads by index: _id at 0, peer at 1, draft_msg at
     * 2, timestamp at 3.
     */
    private String[] allColumns = {"_id", "peer", "draft_msg", "timestamp"};

    private DraftsDatabaseAdapter(Context context) {
        mContext = context;
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized on the class, so two first callers cannot build two adapters; the Context from
     * the first call is kept, and later arguments are ignored.
     */
    public static synchronized DraftsDatabaseAdapter getInstance(Context aContext) {
        if (mAdapterInstance == null) {
            mAdapterInstance = new DraftsDatabaseAdapter(aContext);
        }
        return mAdapterInstance;
    }

    @Override
    public synchronized List<?> readAll() throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        List<Draft> draftsList = new ArrayList<Draft>();
        String selectQuery = "SELECT  * FROM Drafts";

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false on an empty result, so no rows leave the list empty rather than
            // null, which is also what a closed database returns.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    Draft draft = (Draft) cursorToObject(cursor);
                    draftsList.add(draft);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => readAll() - attempted to read while the database is closed");
        }
        return draftsList;
    }

    @Override
    public synchronized void create(Object obj) throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        Draft draft = (Draft) obj;
        String insertQuery = "INSERT INTO Drafts('peer', 'draft_msg', 'timestamp')  VALUES (?,?,?)";

        if (db.isOpen()) {
            // The peer is written as getPeer().toString() and the timestamp as a millisecond
            // string; for example, a Date 1000 ms after the epoch is stored as "1000", and
            // cursorToObject reads it back as the same Date.
            db.execSQL(insertQuery, new Object[]{draft.getPeer().toString(), draft.getmMessage(),
                    new String("" + draft.getmTimestamp().getTime())});
        } else if (draft != null) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => create() - peer: " + draft.getPeer()
                + " msg: " + draft.getmMessage() + " timestamp: " + draft.getmTimestamp());
        }

    }

    public synchronized void create(URI draft_peer, String draft_msg, Date time) throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        String insertQuery = "INSERT INTO Drafts('peer', 'draft_msg', 'timestamp')  VALUES (?,?,?)";

        if (db.isOpen()) {
            // The peer column receives the username, as read(URI) and delete(URI) match it, and
            // the timestamp uses the same millisecond string form as create(Object).
            db.execSQL(insertQuery, new Object[]{draft_peer.getUsername(), draft_msg, new String("" + time.getTime())});
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => create() - attempted to write while the database is closed");
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => create() - peer: " + draft_peer
                    + " msg: " + draft_msg + " timestamp: " + time);
        }

    }

    @Override
    public synchronized Object read(int id) throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        Draft draft = null;
        if (db.isOpen()) {
            String selectQuery = "SELECT * FROM Drafts WHERE _id = ?";
            // The int id is bound as a string argument; when no row matches, the method returns
            // null.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{new String("" + id)});

            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                draft = (Draft) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => read() - attempted to read while the database is closed");
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => read() - id: " + id);
        }

        return draft;
    }

    public synchronized Object read(String draft_peer) throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        Draft draft = null;
        String selectQuery = "SELECT * FROM Drafts WHERE peer = ?";

        if (db.isOpen()) {
            // If several rows share this peer, only the first row the cursor returns becomes the
            // result.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{draft_peer});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                draft = (Draft) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => read() - attempted to read while the database is closed");
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => read() - peer: " + draft_peer);
        }
        return draft;
    }

    public synchronized Object read(URI draft_peer) throws IllegalStateException {
        // A null URI or username returns null before the database is fetched, so nothing is logged
        // for it.
        if (draft_peer == null || draft_peer.getUsername() == null) {
            return null;
        }

        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        Draft draft = null;
        String selectQuery = "SELECT * FROM Drafts WHERE peer = ?";

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{draft_peer.getUsername()});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                draft = (Draft) cursorToObject(cursor);
            }
            cursor.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => read() - attempted to read while the database is closed");
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => read() - peer: " + draft_peer);
        }
        return draft;
    }

    @Override
    public synchronized void update(Object obj) throws IllegalStateException {
        Draft draft = (Draft) obj;
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();

        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("peer", draft.getPeer());
            values.put("draft_msg", draft.getmMessage());
            values.put("timestamp", new String("" + draft.getmTimestamp().getTime()));

            // Rows are matched by the draft's own peer, so an update can change the message and
            // timestamp but cannot move a draft to another peer; every row with that peer gets the
            // same values.
            db.update("Drafts", values, "peer = ?", new String[]{draft.getPeer().toString()});
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => update() - attempted to write while the database is closed");
        }
    }

    @Override
    public synchronized boolean delete(Object obj) throws IllegalStateException {
        int rowsAffected = 0;
        Draft draft = (Draft) obj;
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        String deleteQuery = "DELETE FROM Drafts WHERE peer = ?";

        if (db.isOpen()) {
            SQLiteStatement statement = db.compileStatement(deleteQuery);
            statement.bindString(1, draft.getPeer());
            rowsAffected = statement.executeUpdateDelete();
            statement.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => delete() - attempted to write while the database is closed");
            if (obj != null) {
                ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                        "DraftsDatabaseAdapter => delete() - peer: " + ((Draft) obj).getPeer());
            }
        }

        // executeUpdateDelete returns the number of rows removed, and the result is true only for
        // exactly one; no match gives false, and so do two rows with the same peer, even though
        // both were deleted.
        return rowsAffected == 1;
    }

    public synchronized boolean delete(String peer) throws IllegalStateException {
        int rowsAffected = 0;

        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        String deleteQuery = "DELETE FROM Drafts WHERE peer = ?";

        if (db.isOpen()) {
            SQLiteStatement statement = db.compileStatement(deleteQuery);
            // A null peer makes bindString throw IllegalArgumentException rather than delete
            // nothing.
            statement.bindString(1, peer);
            rowsAffected = statement.executeUpdateDelete();
            statement.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => delete() - attempted to write while the database is closed");
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "DraftsDatabaseAdapter => delete() - peer: " + peer);
        }

        return rowsAffected == 1;
    }

    public synchronized boolean delete(URI peer) throws IllegalStateException {
        int rowsAffected = 0;
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        String deleteQuery = "DELETE FROM Drafts WHERE peer = ?";

        if (db.isOpen()) {
            SQLiteStatement statement = db.compileStatement(deleteQuery);
            // The username is the key, the same one that create(URI, ...) stores and read(URI)
            // looks up.
            statement.bindString(1, peer.getUsername());
            rowsAffected = statement.executeUpdateDelete();
            statement.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsAdapter => delete() - attempted to write while the database is closed");
        }

        return rowsAffected == 1;
    }

    @Override
    public synchronized int count() throws IllegalStateException {
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        // The row count comes from a cursor over every row rather than from COUNT(*).
        String countQuery = "SELECT * FROM Drafts";
        int numberOfEntries = 0;

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery(countQuery, null);
            numberOfEntries = cursor.getCount();
            cursor.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsDatabaseAdapter => count() - attempted to access to a closed database");
        }
        return numberOfEntries;
    }

    @Override
    public synchronized int deleteAll() throws IllegalStateException {
        int numberOfEntries = 0;
        SQLiteDatabase db = databaseHelper.getMyWritableDatabase();
        String deleteQuery = "DELETE FROM Drafts";

        if (db.isOpen()) {
            SQLiteStatement statement = db.compileStatement(deleteQuery);
            numberOfEntries = statement.executeUpdateDelete();
            statement.close();
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "DraftsAdapter => deleteAll() - attempted to access to a closed database");
        }

        // This is the number of rows deleted, or 0 when the database is closed.
        return numberOfEntries;
    }

    @Override
    public Object cursorToObject(Cursor cursor) {
        // Reading by position relies on SELECT * returning the columns in the order listed in
        // allColumns; the _id at index 0 is not copied into the Draft.
        String peer = cursor.getString(1);
        String message = cursor.getString(2);
        // Long.parseLong throws NumberFormatException for a null or non-numeric timestamp string,
        // and that exception passes out of every read method that calls this.
        Date timestamp = new Date(Long.parseLong(cursor.getString(3)));

        Draft draft = new Draft(peer, message, timestamp);
        return draft;
    }
}
