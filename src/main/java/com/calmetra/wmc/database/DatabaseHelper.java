package com.calmetra.wmc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's own SQLite database (the chat drafts), one helper per process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "wmc.db";

    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE_DRAFTS = "CREATE TABLE Drafts ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "peer TEXT NOT NULL, "
            + "draft_msg TEXT, "
            + "timestamp TEXT)";

    private static DatabaseHelper sInstance = null;

    private SQLiteDatabase mDatabase = null;

    private DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context);
        }
        return sInstance;
    }

    /**
     * @return the database, opened once and kept open until finish
     */
    public synchronized SQLiteDatabase getMyWritableDatabase() {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Closes the database; the next getInstance opens it again.
     */
    public static synchronized void finish() {
        if (sInstance != null) {
            sInstance.close();
            sInstance.mDatabase = null;
            sInstance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DRAFTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }
}
