/*
 * Stand-in for the system SMS/MMS store (content://mms, content://mms-sms/pending and content://sms), which
 * Robolectric doesn't have: MMS messages, their addresses and parts in SQLite, part data in files, and SMS messages
 * with their box as type, in the provider's columns. Register with
 * Robolectric.buildContentProvider(MmsProviderStandIn.class).create(info) where info.authority is "mms;mms-sms;sms".
 */
package com.dortatra.wcl.sdk.mms.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class MmsProviderStandIn extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("inbox", "sent", "drafts", "outbox");
    private static final List<String> SMS_BOXES = Arrays.asList("inbox", "sent", "draft", "outbox", "failed", "queued");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("create table pdu (_id integer primary key autoincrement, thread_id integer default 1, date integer,"
                        + " msg_box integer, read integer default 0, seen integer default 0, m_id text, sub text, sub_cs integer,"
                        + " ct_t text, ct_l text, exp integer, m_cls text, m_type integer, v integer, m_size integer, pri integer,"
                        + " rr integer, d_rpt integer, tr_id text, resp_st integer, st integer, read_status integer)");
                d.execSQL("create table addr (_id integer primary key autoincrement, msg_id integer, address text, type integer,"
                        + " charset integer)");
                d.execSQL("create table part (_id integer primary key autoincrement, mid integer, seq integer, ct text, name text,"
                        + " chset integer, cid text, cl text, fn text, _data text, text text)");
                d.execSQL("create table pending (_id integer primary key autoincrement, proto_type integer, msg_id integer,"
                        + " msg_type integer, err_type integer default 0, err_code integer, retry_index integer default 0,"
                        + " due_time integer default 0, last_try integer)");
                d.execSQL("create table sms (_id integer primary key autoincrement, thread_id integer default 1, address text,"
                        + " person integer, date integer, date_sent integer default 0, protocol integer, read integer default 0,"
                        + " seen integer default 0, status integer default -1, type integer, subject text, body text,"
                        + " service_center text, locked integer default 0, error_code integer default 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table, and the where clause for the uri with its value when it has one. */
    private String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ("sms".equals(uri.getAuthority())) {
            if (s.isEmpty()) {
                return new String[] { "sms", null };
            }
            String last = s.get(s.size() - 1);
            return SMS_BOXES.contains(last) ? new String[] { "sms", "type = ?", String.valueOf(SMS_BOXES.indexOf(last) + 1) }
                    : new String[] { "sms", "_id = ?", String.valueOf(Long.parseLong(last)) };
        }
        if ("mms-sms".equals(uri.getAuthority())) {
            return new String[] { "pending", null };
        }
        if (s.isEmpty()) {
            return new String[] { "pdu", null };
        }
        if (s.size() == 1 && BOXES.contains(s.get(0))) {
            return new String[] { "pdu", "msg_box = ?", String.valueOf(BOXES.indexOf(s.get(0)) + 1) };
        }
        if (s.size() == 2 && "part".equals(s.get(0))) {
            return new String[] { "part", "_id = ?", String.valueOf(Long.parseLong(s.get(1))) };
        }
        if (s.size() == 2 && ("addr".equals(s.get(1)) || "part".equals(s.get(1)))) {
            return new String[] { s.get(1), "addr".equals(s.get(1)) ? "msg_id = ?" : "mid = ?",
                    String.valueOf(Long.parseLong(s.get(0))) };
        }
        return new String[] { "pdu", "_id = ?", String.valueOf(Long.parseLong(s.get(s.size() - 1))) };
    }

    private static String and(String a, String b) {
        return a == null ? b : b == null ? a : "(" + a + ") and (" + b + ")";
    }

    /** The uri's value first, then the callers' own selection args. */
    private static String[] args(String[] t, String[] selectionArgs) {
        if (t.length < 3) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = t[2];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return db.query(t[0], projection, and(t[1], selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        List<String> s = uri.getPathSegments();
        if ("pdu".equals(t[0]) && s.size() == 1) {
            v.put("msg_box", BOXES.indexOf(s.get(0)) + 1);
        }
        if ("sms".equals(t[0]) && s.size() == 1) {
            v.put("type", SMS_BOXES.indexOf(s.get(0)) + 1);
        }
        long id = db.insert(t[0], null, v);
        if (id < 0) {
            return null;
        }
        if ("part".equals(t[0])) {
            return Uri.parse("content://mms/part/" + id);
        }
        if ("addr".equals(t[0])) {
            return Uri.parse("content://mms/" + s.get(0) + "/addr/" + id);
        }
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.update(t[0], values, and(t[1], selection), args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.delete(t[0], and(t[1], selection), args(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Part data (content://mms/part/ID) lives in a file named after the part. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(new File(getContext().getFilesDir(), "mms_parts"), uri.getLastPathSegment());
        file.getParentFile().mkdirs();
        ContentValues v = new ContentValues(1);
        v.put("_data", file.getPath());
        db.update("part", v, "_id = ?", new String[] { uri.getLastPathSegment() });
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
