/*
 * Stores and looks up the link between a message's local (native) id and its network id, per
 * message type and with a timestamp, in the sqlite table sync_smsmms of a per-user database file.
 * The constructor fixes the file name, and open() must run before any data method, since each of
 * them throws SyncDatabaseException while the database handle is null. save writes a single row,
 * updating a found row or else inserting, while saveSms and saveMms insert whole lists in one
 * transaction. The getters turn rows back into SyncInfo objects, and getNativeIds returns the
 * sorted positive ids for a type.
 */
package com.dortatra.wcl.sdk.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for persisting synchronization data into sqlite.
 */
public class SyncDataSource {

	// -------------------
	// Constants
	// -------------------
	private static final String TAG = "SyncDataSource";

	/**
	 * Base file name; the constructor may append an underscore and the IMSI to it.
	 */
	private static final String DATABASE_NAME = "sync_smsmms.db";

	// -------------------
	// Attributes
	// -------------------
	private SQLiteDatabase database;

	/**
	 * Helper that hands out the writable database in open() and releases it in close().
	 */
	private SyncDB mSyncDB;

	/**
	 * Projection shared by every query below.
	 */
	private String[] allColumns = { "type", "nativeId", "networkId", "timestamp", };

	// -------------------
	// Constructors
	// -------------------
	public SyncDataSource(Context context) {
		// The name is fixed here, e.g. sync_smsmms.db_<imsi>, or just sync_smsmms.db in
		// single-user mode or when no IMSI is available.
		String userDatabaseName = UserDatabaseUtils.getInstance()
				.getUserDatabaseWithSuffix(DATABASE_NAME);
		mSyncDB = new SyncDB(context,userDatabaseName);
	}

	// -------------------
	// Methods
	// -------------------
	public void open() throws SQLException {
		// Every data method checks this handle, so calling any of them before open() throws
		// SyncDatabaseException.
		database = mSyncDB.getWritableDatabase();
	}

	public void close() {
		mSyncDB.close();
	}

	public void save(int type, long nativeId, String networkId, boolean nativeIdPreferred, long timestamp) throws SyncDatabaseException {
		if(database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		// The lookup key is chosen from the flags: a positive nativeId with nativeIdPreferred
		// looks up by type and nativeId; otherwise a non-null networkId without the preference
		// looks up by networkId. Any other combination, e.g. nativeId 0 with nativeIdPreferred
		// true, does no lookup and always inserts.
		SyncInfo existing = null;
		String whereClause = null;
		String[] whereArgs = null;
		if(nativeId > 0 && nativeIdPreferred) {
			// A timestamp bound of 0 matches any stored row whose timestamp is not negative.
			existing = getByNativeId(type, nativeId, 0);
			whereClause = "type = " + type + " and nativeId = '" + nativeId + "'";
		} else if(networkId != null && !nativeIdPreferred) {
			existing = getByNetworkId(networkId);
			whereClause = "type = " + type + " and networkId = ?";
			whereArgs = new String[] { networkId };
		}
		
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("timestamp", timestamp);
		values.put("nativeId", nativeId);
		if(networkId != null) {
			values.put("networkId", networkId);
		} else {
			// An explicit null is needed so that an update clears a previously stored network id.
			values.putNull("networkId");
		}
		
		int updated = 0;
		// The update runs only when a matching row was found.
		if(existing != null && whereClause != null) { //update
			updated = database.update("sync_smsmms", values, whereClause, whereArgs);
		}
		// Inserts when no row was found, or when the update matched no rows.
		if(updated == 0) { //insert
			database.insert("sync_smsmms", null, values);
		}
	}

	public void saveSms(int type, List<NativeSMS> list) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}

		String sql = "insert into sync_smsmms(type,nativeId,networkId,timestamp) values (?,?,?,?)";
		SQLiteStatement insert = null;
		try {
			// The whole list goes into one transaction; endTransaction commits only if
			// setTransactionSuccessful was reached, so a failure on any row rolls back the whole
			// batch and is logged rather than thrown. An empty list commits nothing.
			database.beginTransaction();
			// One compiled statement is reused for every row, with each parameter bound again per
			// row.
			insert = database.compileStatement(sql);

			for (NativeSMS info : list) {
				insert.bindLong(1, type);
				// The native id is bound as text, the same form the quoted nativeId comparisons
				// elsewhere use.
				insert.bindString(2, String.valueOf(info.getNativeId()));

				final String networkId = info.getNetworkId();
				if (networkId != null) {
					insert.bindString(3, networkId);
				} else {
					// Binding null explicitly keeps the previous row's network id from carrying
					// over on the reused statement.
					insert.bindNull(3);
				}
				insert.bindLong(4, info.getTimestamp());
				insert.execute();
			}
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error saving list: " + ex);
		} finally {
			if (insert != null) {
				insert.close();
			}
			database.endTransaction();
		}
		
	}

	/**
	 * Same batch insert as saveSms, for NativeMMS items.
	 */
	public void saveMms(int type, List<NativeMMS> list) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		String sql = "insert into sync_smsmms(type,nativeId,networkId,timestamp) values (?,?,?,?)";
		SQLiteStatement insert = null;
		try {
			database.beginTransaction();
			insert = database.compileStatement(sql);

			for (NativeMMS info : list) {
				insert.bindLong(1, type);
				insert.bindString(2, String.valueOf(info.getNativeId()));

				final String networkId = info.getNetworkId();
				if (networkId != null) {
					insert.bindString(3, networkId);
				} else {
					insert.bindNull(3);
				}
				insert.bindLong(4, info.getTimestamp());
				insert.execute();
			}
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error saving list: " + ex);
		} finally {
			if (insert != null) {
				insert.close();
			}
			database.endTransaction();
		}
		
	}
	
	/**
	 * Matches on networkId alone, whatever the type, and returns the first row with its stored
	 * type, or null if there is none.
	 */
	public SyncInfo getByNetworkId(String networkId) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		SyncInfo ret = null;
		Cursor cursor = database.query("sync_smsmms", allColumns, "networkId = ?", new String[] { String.valueOf(networkId) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					long nativeId = cursor.getLong(cursor.getColumnIndex("nativeId"));
					long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
					int msgType = cursor.getInt(cursor.getColumnIndex("type"));

					ret = new SyncInfo(msgType, nativeId, networkId, timestamp);
				}
			} catch (Exception ex) {
				// Read errors are logged, and null is returned in that case.
				ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error retrieving by networkId: " + ex);
			} finally {
				cursor.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the first row with this type and native id and a timestamp at or after the bound, or
	 * null if there is none or reading fails.
	 */
	public SyncInfo getByNativeId(int type, long nativeId, long timestamp) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		SyncInfo ret = null;
		Cursor cursor = database.query("sync_smsmms", allColumns, "type = " + type + " and nativeId = '" + nativeId
				+ "' and timestamp >=" + timestamp, null, null, null, null);
		if (cursor == null) {
			return ret;
		}

		try {
			if (cursor.moveToFirst()) {
				String networkId = cursor.getString(cursor.getColumnIndex("networkId"));
				long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				ret = new SyncInfo(type, nativeId, networkId, timeStamp);
			}
		} catch (Exception ex) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error retrieving by nativeId: " + ex);
		} finally {
			cursor.close();
		}

		return ret;
	}

	/**
	 * Returns every matching row: an empty list when none match, and null when the query gives no
	 * cursor or reading fails.
	 */
	public List<SyncInfo> getListByNativeId(int type, long nativeId, long timestamp) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		List<SyncInfo> list = null;
		Cursor cursor = database.query("sync_smsmms", allColumns, "type = " + type + " and nativeId"
				+ " = '" + nativeId + "' and timestamp >=" + timestamp, null, null, null, null);

		if(cursor == null) {
			return list;
		}
		
		list = new ArrayList<SyncInfo>();
		try {
			while (cursor.moveToNext()) {
				String networkId = cursor.getString(cursor.getColumnIndex("networkId"));
				long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
				SyncInfo ret = new SyncInfo(type, nativeId, networkId, timeStamp);
				list.add(ret);
			}
		} catch (Exception ex) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error retrieving by nativeId: " + ex);
			// A partly filled list is dropped, so callers never see half a result.
			list = null;
		} finally {
			cursor.close();
		}

		return list;
	}

	/**
	 * Removes every row for this type and native id.
	 */
	public void deleteByNativeId(int type, long nativeId) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		String whereClause = "type = " + type + " and nativeId = '" + nativeId + "'";
		database.delete("sync_smsmms", whereClause, null);
	}

	/**
	 * Returns a list of all the nativeIds stored in the database sorted from lowest to highest.
	 * 
	 * @param type the SMS/MMS type
	 * @return Returns the list of nativeIds or null if corruption occurs.
	 * @throws SyncDatabaseException 
	 */
	public List<Long> getNativeIds(int type) throws SyncDatabaseException {
		if (database == null) {
			throw new SyncDatabaseException("Sync database not initialized");
		}
		
		long start = System.currentTimeMillis();
		List<Long> list = new ArrayList<Long>();
		// Rows come sorted by nativeId, ascending.
		Cursor cursor = database.query("sync_smsmms", allColumns, "type = " + type, null, null, null, "nativeId asc");
		if (cursor == null) {
			return null;
		}

		try {
			// Note: Even though cursor is ordered the ids are still checked
			// to be strictly increasing.
			long nativeId = 0;
			long tmpId = 0;
			try {
				// Ids of zero or less are skipped, a strictly larger id is appended, an equal id
				// is a duplicate that is logged and skipped, and a smaller id gives null. E.g.
				// stored ids 0, 3, 3, 5 give [3, 5] with one warning.
				while (cursor.moveToNext()) {
					tmpId = cursor.getLong(cursor.getColumnIndex("nativeId"));
					// Non-positive ids are skipped
					if (tmpId > 0) {
						if (tmpId > nativeId) {
							nativeId = tmpId;
							list.add(Long.valueOf(nativeId));
						} else {
							ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "getLocalIds | mismatch id:" + tmpId + " lastId:" + nativeId);
							if (tmpId != nativeId) {
								// Returning here still runs the finally block, which closes the
								// cursor.
								return null;
							}
						}
					}
				}
			} catch (Exception ex) {
				// Unlike the single-row getters, read errors here are rethrown to the caller.
				throw new SyncDatabaseException(ex);
			}
		} finally {
			cursor.close();
		}

		// The elapsed time is used only in the trace log.
		long duration = System.currentTimeMillis() - start;
		ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "getLocalIds | returning:" + list.size() + " duration:" + duration);

		return list;
	}

}
