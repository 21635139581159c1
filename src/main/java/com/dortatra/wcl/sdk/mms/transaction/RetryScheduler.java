package com.dortatra.wcl.sdk.mms.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dortatra.wcl.ReportManagerAPI;

import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Wakes TransactionService when the next pending MMS is due.
 */
public class RetryScheduler {
    private static final String TAG = "RetryScheduler";

    public static void setRetryAlarm(Context context) {
        Cursor cursor = PduPersister.getPduPersister(context).getPendingMessages(Long.MAX_VALUE);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                long retryAt = cursor.getLong(cursor.getColumnIndexOrThrow("due_time"));
                Intent service = new Intent(TransactionService.ACTION_ONALARM, null, context, TransactionService.class);
                PendingIntent operation = PendingIntent.getService(context, 0, service,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, retryAt, operation);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "Next retry is scheduled at " + retryAt);
            }
        } finally {
            cursor.close();
        }
    }
}
