package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sync.NativeMMS;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.NotifyRespInd;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * Handles a notification of a waiting message: it is stored in the inbox (when it came as push
 * data), answered as deferred (the download waits for the native side to ask for it) and handed to
 * the native side.
 */
public class NotificationTransaction extends Transaction implements Runnable {
    private static final String TAG = "NotificationTransaction";

    private Uri mUri;
    private NotificationInd mNotificationInd;

    public NotificationTransaction(Context context, int serviceId, TransactionSettings settings, String uri) {
        super(context, serviceId, settings);
        mUri = Uri.parse(uri);
        try {
            mNotificationInd = (NotificationInd) PduPersister.getPduPersister(context).load(mUri);
            mId = new String(mNotificationInd.getContentLocation());
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "No notification at " + uri + ": " + e);
        }
    }

    public NotificationTransaction(Context context, int serviceId, TransactionSettings settings, NotificationInd ind) {
        super(context, serviceId, settings);
        mNotificationInd = ind;
        mId = ind.getContentLocation() != null ? new String(ind.getContentLocation()) : null;
        try {
            mUri = PduPersister.getPduPersister(context).persist(ind, Telephony.Mms.Inbox.CONTENT_URI);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Can't store the notification: " + e);
            mId = null;
        }
    }

    @Override
    public int getType() {
        return NOTIFICATION_TRANSACTION;
    }

    @Override
    public void process() {
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        try {
            sendPdu(new PduComposer(mContext, new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                    mNotificationInd.getTransactionId(), PduHeaders.STATUS_DEFERRED)).make());
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Notification answer failed: " + e);
        }
        mTransactionState.setContentUri(mUri);
        mTransactionState.setHistoryTimestamp(System.currentTimeMillis());
        try {
            MmsModule.getInstance().processIncomingMms(mUri, getLocalId(), NativeMMS.State.TRANSFERRED);
        } catch (RuntimeException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "processIncomingMms | " + e, e);
        }
        finish(TransactionState.SUCCESS);
    }
}
