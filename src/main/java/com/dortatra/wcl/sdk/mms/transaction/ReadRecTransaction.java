package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadRecInd;

/**
 * Sends the read report stored at the uri to the MMS centre and moves it to the sent box.
 */
public class ReadRecTransaction extends Transaction implements Runnable {
    private static final String TAG = "ReadRecTransaction";

    private final Uri mReadReportURI;

    public ReadRecTransaction(Context context, int serviceId, TransactionSettings settings, String uri) {
        super(context, serviceId, settings);
        mReadReportURI = Uri.parse(uri);
        mId = uri;
    }

    @Override
    public int getType() {
        return READREC_TRANSACTION;
    }

    @Override
    public void process() {
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        int state = TransactionState.FAILED;
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            ReadRecInd ind = (ReadRecInd) persister.load(mReadReportURI);
            sendPdu(new PduComposer(mContext, ind).make());
            mTransactionState.setContentUri(persister.move(mReadReportURI, Telephony.Mms.Sent.CONTENT_URI));
            state = TransactionState.SUCCESS;
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Read report " + mReadReportURI + " failed: " + e);
            mTransactionState.setContentUri(mReadReportURI);
        } finally {
            finish(state);
        }
    }
}
