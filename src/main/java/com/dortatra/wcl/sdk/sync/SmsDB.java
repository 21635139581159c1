package com.dortatra.wcl.sdk.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.dortatra.wcl.COMLib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Wrapper around the native SMS content provider.
 */
class SmsDB implements BaseColumns {

	/*
	 * Constants
	 */

	private static final String TAG = "SmsDB";

	// Hard codings
	private static final String ADDRESS = "address";
	private static final String BODY = "body";
	private static final String DATE = "date";
	private static final String PROTOCOL = "protocol";
	private static final String READ = "read";
	private static final String SEEN = "seen";
	private static final String STATUS = "status";
	private static final String TYPE = "type";

	// Columns to be fetched
	private static final String[] SQL_COLUMNS_BASE = new String[] {
		ADDRESS,
		BODY,
		DATE,
		READ,
		SEEN,
		STATUS,
		TYPE,
	};
	/**
	 * getSince reads this projection by index: address 0, body 1, date 2, read 3, seen 4, status
	 * 5, type 6, _id 7. Reordering these entries changes what each of those reads returns.
	 */
	private static final String[] SQL_COLUMNS_ALL = new String[] {
		ADDRESS,
		BODY,
		DATE,
		READ,
		SEEN,
		STATUS,
		TYPE,
		_ID,
	};

	// Message type
	private static final int TYPE_ALL = 0;
	private static final int TYPE_INBOX = 1;
	private static final int TYPE_SENT = 2;
	private static final int TYPE_DRAFT = 3;
	private static final int TYPE_OUTBOX = 4;
	private static final int TYPE_FAILED = 5;
	private static final int TYPE_QUEUED = 6;

	// Query conditions
	private static final String SQL_WHERE_SINCE = TYPE + " IN (" + TYPE_INBOX + "," + TYPE_SENT + "," + TYPE_FAILED + ") AND " + DATE + " > ?";

	// Selection matching up to SQL_WHERE_ID_NUMENTRIES ids
	private static final int SQL_WHERE_ID_NUMENTRIES = 10;
	private static final String _SQL_WHERE_ID_MULTIPLE_ARGS = "?,";
	/**
	 * This expands to "_id IN (?,?,?,?,?,?,?,?,?,?)": nine "?," pieces plus a closing "?)" make
	 * ten placeholders, matching SQL_WHERE_ID_NUMENTRIES, so a selection-args array for it needs
	 * exactly ten entries.
	 */
	private static final String SQL_WHERE_ID_MULTIPLE = _ID + " IN (" + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + _SQL_WHERE_ID_MULTIPLE_ARGS + "?)";

	// Query sort orders
	private static final String SQL_SORT_ID_ASC = _ID + " ASC";
	private static final String SQL_SORT_DATE_ASC = DATE + " ASC";

	// Message state
	private static final int STATUS_NONE = -1;
	private static final int STATUS_COMPLETE = 0;
	private static final int STATUS_PENDING = 32;
	private static final int STATUS_FAILED = 64;

	// Content
	private static final Uri PROVIDER_URI = Uri.parse("content://sms");

	/*
	 * Members
	 */

	private static ContentResolver sResolver;

	/*
	 * Constructor/Destructor
	 */

	private SmsDB() {
	}

	/*
	 * Initialization
	 */

	static void init() {
		// Until this runs, sResolver is null and every other method here would fail on it.
		sResolver = COMLib.getContext().getContentResolver();
	}

	/*
	 * SQL wrapper
	 */

	/**
	 * Save/update one message.
	 * 
	 * @param msg
	 * @return success
	 */
	static boolean set(NativeSMS msg) {
		// Set to false only when the insert fails; the update count is not checked.
		boolean success = true;

		// Save/update
		final ContentValues values = msg.toContentValues();
		if (msg.isNew()) {
			final Uri insertedURI = sResolver.insert(PROVIDER_URI, values);
			if (insertedURI != null) {
				// insert returns the new row's URI, and parseId takes its trailing number as the
				// native id.
				msg.setNativeId(ContentUris.parseId(insertedURI));
			} else {
				success = false;
			}
		} else {
			// The updated-row count is ignored, so an update that matches no row still returns
			// true.
			sResolver.update(ContentUris.withAppendedId(PROVIDER_URI, msg.getNativeId()), values, null, null);
		}

		return success;
	}

	/**
	 * Save/update multiple messages.
	 * 
	 * @param msgList
	 * @return success
	 */
	static boolean set(List<NativeSMS> msgList) {
		boolean success = true;

		// Operations are added in the same order as msgList, which lets the result loop below
		// match results to messages by position.
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(msgList.size());
		{
			for (final NativeSMS msg : msgList) {
				final ContentValues values = msg.toContentValues();

				final ContentProviderOperation.Builder builder;
				if (msg.isNew()) {
					builder = ContentProviderOperation.newInsert(PROVIDER_URI);
				} else {
					builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PROVIDER_URI, msg.getNativeId()));
				}

				operationList.add(builder.withValues(values).build());
			}
		}

		ContentProviderResult[] operationResult = null;
		try {
			// If either exception is thrown, operationResult stays null and the method returns
			// false without writing back any ids.
			operationResult = sResolver.applyBatch(PROVIDER_URI.getAuthority(), operationList);
		} catch (final RemoteException e) {
			Log.e(TAG, "Failed to save multiple SMS", e);
		} catch (final android.content.OperationApplicationException e) {
			Log.e(TAG, "Failed to save multiple SMS", e);
		}

		success = false;
		if (operationResult != null) {
			// If the result count differs from the message count, the batch is treated as failed
			// and no ids are assigned.
			if (operationResult.length == msgList.size()) {
				success = true;

				int pos = 0;
				for (final NativeSMS msg : msgList) {
					if (msg.isNew()) {
						// The result at index pos belongs to the message at pos, and for an insert
						// its uri ends with the new row id.
						msg.setNativeId(ContentUris.parseId(operationResult[pos].uri));
					}
					++pos;
				}
			}
		}

		return success;
	}

	/**
	 * Retrieve all <id/timestamps>
	 * 
	 * @return list of id/timestamp pairs, sorted by id
	 */
	static ArrayList<IdTimestamp> getIdTimestamp() {
		final ArrayList<IdTimestamp> result = new ArrayList<IdTimestamp>();

		Cursor cursor = null;
		try {
			// Only _id (column 0) and date (column 1) are fetched, in ascending id order.
			cursor = sResolver.query(PROVIDER_URI, new String[] { _ID, DATE }, null, null, SQL_SORT_ID_ASC);
			if ((cursor != null) && cursor.moveToFirst()) {
				result.ensureCapacity(cursor.getCount());

				do {
					result.add(new IdTimestamp(cursor.getLong(0), cursor.getLong(1)));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Retrieve native inbox, sent and failed SMS since a timestamp, up to a limit.
	 * 
	 * @param sinceMillis
	 * @param limit
	 * @param markAsRead treat every message as read
	 * @return List<NativeSMS>
	 */
	static ArrayList<NativeSMS> getSince(long sinceMillis, int limit, boolean markAsRead) {
		// limit is also the initial capacity, so a negative limit makes this constructor throw
		// IllegalArgumentException.
		final ArrayList<NativeSMS> result = new ArrayList<NativeSMS>(limit);

		Cursor cursor = null;
		try {
			// The match on date is strictly greater, so with sinceMillis 1000 a row dated exactly
			// 1000 is excluded; rows come back oldest first.
			cursor = sResolver.query(PROVIDER_URI, SQL_COLUMNS_ALL, SQL_WHERE_SINCE, new String[] { String.valueOf(sinceMillis) }, SQL_SORT_DATE_ASC);
			if ((cursor != null) && cursor.moveToFirst()) {
				do {
					final NativeSMS msg = new NativeSMS();

					msg.setPeer(cursor.getString(0));
					msg.setContent(cursor.getString(1));
					msg.setTimestamp(cursor.getLong(2));
					// Both the message timestamp and the state timestamp come from the single date
					// column.
					msg.setStateTimestamp(cursor.getLong(2));
					msg.setDisplayed(cursor.getInt(4) == 1);
					// A new random UUID is made on every read, so two calls give the same row
					// different network ids.
					msg.setNetworkId(UUID.randomUUID().toString());
					msg.setNativeId(cursor.getLong(7));

					final int type = cursor.getInt(6);
					msg.setIncoming(type == TYPE_INBOX);

					boolean read = true;
					if (!markAsRead) {
						// The read column counts as read when it is nonzero; with markAsRead,
						// every message counts as read.
						read = cursor.getInt(3) != 0;
					}

					switch (type) {
						case TYPE_INBOX:
							if (read) {
								msg.setState(NativeSMS.State.DISPLAYED);
							} else {
								msg.setState(NativeSMS.State.TRANSFERRED);
							}
							break;
						case TYPE_SENT:
							// Status 0 gives DISPLAYED or DELIVERED depending on read. Values of
							// 64 and above give FAILED. Anything else, such as -1 or 32, gives
							// TRANSFERRED.
							final int status = cursor.getInt(5);
							if (status == STATUS_COMPLETE) {
								if (read) {
									msg.setState(NativeSMS.State.DISPLAYED);
								} else {
									msg.setState(NativeSMS.State.DELIVERED);
								}
							} else if (status >= STATUS_FAILED) {
								msg.setState(NativeSMS.State.FAILED);
							} else {
								msg.setState(NativeSMS.State.TRANSFERRED);
							}
							break;
						case TYPE_FAILED:
							msg.setState(NativeSMS.State.FAILED);
							break;
						// The selection admits only types 1, 2 and 5, so this branch runs only if
						// the provider returns some other type, and the state is then left unset.
						default:
							break;
					}

					// The limit check runs after each add. With limit 3, rows at positions 0, 1
					// and 2 are added, then the position reaches 3 and the loop stops. With limit
					// 0, the first row is still added.
					result.add(msg);
				} while (cursor.moveToNext() && (cursor.getPosition() < limit));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
}
