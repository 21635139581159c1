package com.dortatra.wcl.sdk.plugin.session;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the plugin_sessions table used by PluginSessionStorage (flags stored as "true"/"false").
 */
class PluginSessionDbHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	public PluginSessionDbHelper(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table plugin_sessions (sessionId text primary key, userId text, title text,"
				+ " subtitle text, mimetype text, notified text, closed text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists plugin_sessions");
		onCreate(db);
	}
}
