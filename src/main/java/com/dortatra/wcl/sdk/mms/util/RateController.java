package com.dortatra.wcl.sdk.mms.util;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the times of the MMS sent in the last hour.
 */
public class RateController {
	private static final long ONE_HOUR = 60 * 60 * 1000L;
	private static RateController sInstance;
	private final Deque<Long> mSent = new ArrayDeque<Long>();

	private RateController(Context context) {
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new RateController(context);
		}
	}

	public static synchronized RateController getInstance() {
		return sInstance;
	}

	/**
	 * Records a sent message.
	 */
	public synchronized void update() {
		long now = System.currentTimeMillis();
		mSent.addLast(now);
		while (!mSent.isEmpty() && mSent.peekFirst() < now - ONE_HOUR) {
			mSent.removeFirst();
		}
	}
}
