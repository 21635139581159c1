package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortatra.wcl.ReportManagerAPI;

import wit.com.google.android.mms.ContentType;

/**
 * Receives the WAP push of an MMS notification and hands its data to TransactionService as a
 * notification transaction.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";
    static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    static final String WAP_PUSH_DELIVER = "android.provider.Telephony.WAP_PUSH_DELIVER";

    private Context mContext;

    public PushReceiver() {
    }

    public PushReceiver(Context context) {
        mContext = context;
    }

    /**
     * Listens for MMS WAP pushes for as long as the context lives.
     */
    public void enablePushReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WAP_PUSH_RECEIVED);
        filter.addAction(WAP_PUSH_DELIVER);
        try {
            filter.addDataType(ContentType.MMS_MESSAGE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        mContext.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((WAP_PUSH_RECEIVED.equals(intent.getAction()) || WAP_PUSH_DELIVER.equals(intent.getAction()))
                && ContentType.MMS_MESSAGE.equals(intent.getType())) {
            byte[] data = intent.getByteArrayExtra("data");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MMS push received, " + (data == null ? 0 : data.length) + " bytes");
            if (data != null) {
                Intent service = new Intent(context, TransactionService.class);
                service.putExtra(TransactionBundle.TRANSACTION_TYPE, Transaction.NOTIFICATION_TRANSACTION);
                service.putExtra(TransactionBundle.PUSH_DATA, data);
                context.startService(service);
            }
        }
    }
}
