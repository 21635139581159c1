package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sync.NativeMMS;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.AcknowledgeInd;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;

/**
 * Fetches the message a stored notification points at, stores it in the inbox in place of the
 * notification, acknowledges it and hands it to the native side.
 */
public class RetrieveTransaction extends Transaction implements Runnable {
    private static final String TAG = "RetrieveTransaction";

    private final Uri mUri;
    private String mFrom;

    public RetrieveTransaction(Context context, int serviceId, TransactionSettings settings, String uri) {
        super(context, serviceId, settings);
        mUri = Uri.parse(uri);
        try {
            NotificationInd ind = (NotificationInd) PduPersister.getPduPersister(context).load(mUri);
            mId = ind.getContentLocation() != null ? new String(ind.getContentLocation()) : null;
            mFrom = ind.getFrom() != null ? ind.getFrom().getString() : null;
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "No notification at " + uri + ": " + e);
        }
    }

    @Override
    public int getType() {
        return RETRIEVE_TRANSACTION;
    }

    @Override
    public void process() {
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        Uri message = null;
        try {
            GenericPdu pdu = new PduParser(getPdu(mId)).parse();
            if (!(pdu instanceof RetrieveConf)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "No m-retrieve-conf at " + mId);
                return;
            }
            RetrieveConf conf = (RetrieveConf) pdu;
            message = PduPersister.getPduPersister(mContext).persist(conf, Telephony.Mms.Inbox.CONTENT_URI);
            mContext.getContentResolver().delete(mUri, null, null);
            mTransactionState.setContentUri(message);
            mTransactionState.setHistoryTimestamp(System.currentTimeMillis());
            mTransactionState.setState(TransactionState.SUCCESS);
            try {
                sendPdu(new PduComposer(mContext, new AcknowledgeInd(PduHeaders.CURRENT_MMS_VERSION, conf.getTransactionId())).make());
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Acknowledge failed: " + e);
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Retrieving " + mId + " failed: " + e, e);
        } finally {
            if (mTransactionState.getState() == TransactionState.SUCCESS) {
                try {
                    MmsModule.getInstance().processIncomingMms(message, getLocalId(), NativeMMS.State.TRANSFERRED);
                } catch (RuntimeException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "processIncomingMms | " + e, e);
                }
                finish(TransactionState.SUCCESS);
            } else {
                mTransactionState.setContentUri(mUri);
                reportStatus(mFrom, NativeMMS.State.FAILED);
                finish(TransactionState.FAILED);
            }
        }
    }
}
