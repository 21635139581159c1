package com.dortatra.wcl.sdk.platform;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

/**
 * Finds the file of the ringtone to play for a caller: the contact's own ringtone, or else the
 * default one.
 */
class RingtoneHelper {

	/**
	 * Returns the path of the ringtone file, or null when it can't be resolved to a file.
	 */
	public static String getRingtoneFilePath(Context context, String number) {
		Uri ringtone = null;
		if (number != null && number.length() > 0) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { ContactsContract.PhoneLookup.CUSTOM_RINGTONE }, null, null, null);
				if (c != null && c.moveToFirst() && c.getString(0) != null) {
					ringtone = Uri.parse(c.getString(0));
				}
			} catch (Exception e) {
				ringtone = null;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		if (ringtone == null) {
			ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		}
		if (ringtone == null) {
			return null;
		}
		if ("file".equals(ringtone.getScheme())) {
			return ringtone.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			return (c != null && c.moveToFirst()) ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
