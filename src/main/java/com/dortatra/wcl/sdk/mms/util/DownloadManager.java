package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;

/**
 * Holds the context the MMS downloads run with.
 */
public class DownloadManager {
	private static DownloadManager sInstance;
	private final Context mContext;

	private DownloadManager(Context context) {
		mContext = context;
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadManager(context);
		}
	}

	public static synchronized DownloadManager getInstance() {
		return sInstance;
	}
}
