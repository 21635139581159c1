package com.dortatra.wcl.sdk.mms.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Content resolver queries that log a database error and answer null instead of throwing.
 */
public class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";

	public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Catch a SQLiteException when query: " + e);
			return null;
		}
	}
}
