package com.calmetra.wmc.media.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.content.UriMatcher;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the phone's media store (the MediaStore provider, authority media), in place of
 * Robolectric's fake, which scans no files. It keeps a row per file in an in-memory SQLite table
 * (_id, _data, _display_name, title, mime_type, media_type) and answers the images, video and audio
 * collections and their items on any volume, and files. A file scanned (MediaStore.scanFile) gets a
 * row, or keeps the one it has, and its content URI back; a row inserted without _data gets a new
 * file in the phone's public folder for its kind, as the phone's store picks one; an item opens as
 * its file, and a deleted row takes its file with it.
 * Install it with {@link #install()} (tests, the start).
 */
public class MediaStoreStandIn extends ContentProvider {

    /** The collections (matched as their index, their items as index + ITEM), their media types and folders. */
    private static final String[] PATHS = {"file", "images/media", "audio/media", "video/media"};
    private static final int[] TYPES = {FileColumns.MEDIA_TYPE_NONE, FileColumns.MEDIA_TYPE_IMAGE,
            FileColumns.MEDIA_TYPE_AUDIO, FileColumns.MEDIA_TYPE_VIDEO};
    private static final String[] FOLDERS = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES};
    private static final int ITEM = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[i], i);
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + PATHS[i] + "/#", i + ITEM);
        }
    }

    private SQLiteDatabase mDb;

    /** Registers a fresh, empty media store for MediaStore.AUTHORITY. */
    public static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            return null;
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, match, args);
        if (selection != null) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return mDb.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** The rows a URI names: its collection's kind, and the item's id. */
    private static String where(Uri uri, int match, List<String> args) {
        String where = "1";
        if (match % ITEM != 0) {
            where += " AND media_type = ?";
            args.add(String.valueOf(TYPES[match % ITEM]));
        }
        if (match >= ITEM) {
            where += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        return where;
    }

    @Override
    public String getType(Uri uri) {
        String path = MATCHER.match(uri) >= ITEM ? path(uri) : null;
        return path == null ? null : mimeType(path);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match < 0 || match >= ITEM) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        if (row.getAsString(FileColumns.DATA) == null) {
            String name = row.getAsString(FileColumns.DISPLAY_NAME);
            File dir = Environment.getExternalStoragePublicDirectory(FOLDERS[match]);
            dir.mkdirs();
            File file = new File(dir, name != null ? name : "media");
            for (int n = 1; file.exists(); n++) {
                file = new File(dir, n + "_" + (name != null ? name : "media"));
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
            row.put(FileColumns.DATA, file.getPath());
        }
        String path = row.getAsString(FileColumns.DATA);
        if (row.getAsString(FileColumns.DISPLAY_NAME) == null) {
            row.put(FileColumns.DISPLAY_NAME, new File(path).getName());
        }
        if (row.getAsString(FileColumns.MIME_TYPE) == null) {
            row.put(FileColumns.MIME_TYPE, mimeType(path));
        }
        row.put(FileColumns.MEDIA_TYPE, match != 0 ? TYPES[match] : mediaType(row.getAsString(FileColumns.MIME_TYPE)));
        long id = mDb.insert("files", null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor rows = query(uri, new String[] {FileColumns._ID, FileColumns.DATA}, selection, selectionArgs, null);
        if (rows == null) {
            return 0;
        }
        int count = 0;
        try {
            while (rows.moveToNext()) {
                new File(rows.getString(1)).delete();
                count += mDb.delete("files", "_id = ?", new String[] {rows.getString(0)});
            }
        } finally {
            rows.close();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = MATCHER.match(uri) >= ITEM ? path(uri) : null;
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** MediaStore.scanFile: the file gets its row (or keeps the one it has); answers its content URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        String mime = mimeType(file.getPath());
        int type = mediaType(mime);
        int kind = 0;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                kind = i;
            }
        }
        Uri collection = Uri.parse("content://" + MediaStore.AUTHORITY + "/" + MediaStore.VOLUME_EXTERNAL + "/" + PATHS[kind]);
        long id;
        Cursor known = mDb.query("files", new String[] {FileColumns._ID}, "_data = ?", new String[] {file.getPath()}, null, null, null);
        try {
            id = known.moveToFirst() ? known.getLong(0) : -1;
        } finally {
            known.close();
        }
        if (id < 0) {
            ContentValues row = new ContentValues();
            row.put(FileColumns.DATA, file.getPath());
            row.put(FileColumns.MIME_TYPE, mime);
            Uri added = insert(collection, row);
            id = added == null ? -1 : ContentUris.parseId(added);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, id < 0 ? null : ContentUris.withAppendedId(collection, id));
        return out;
    }

    /** The file of an item, or null. */
    private String path(Uri uri) {
        Cursor c = query(uri, new String[] {FileColumns.DATA}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static String mimeType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        return mime != null ? mime : "application/octet-stream";
    }

    private static int mediaType(String mime) {
        if (mime.startsWith("image/")) {
            return FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mime.startsWith("video/")) {
            return FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mime.startsWith("audio/")) {
            return FileColumns.MEDIA_TYPE_AUDIO;
        }
        return FileColumns.MEDIA_TYPE_NONE;
    }
}
