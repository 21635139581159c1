package com.dortatra.wcl.sdk.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sync.NativeMMS;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.PduComposer;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduParser;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.SendConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Sends the m-send-req stored at the uri to the MMS centre; on its OK the message gets its message
 * id and moves to the sent box. The native side is told TRANSFERRED or FAILED.
 */
public class SendTransaction extends Transaction implements Runnable {
    private static final String TAG = "SendTransaction";

    private final Uri mSendReqURI;

    public SendTransaction(Context context, int serviceId, TransactionSettings settings, String uri) {
        super(context, serviceId, settings);
        mSendReqURI = Uri.parse(uri);
        mId = uri;
    }

    @Override
    public int getType() {
        return SEND_TRANSACTION;
    }

    @Override
    public void process() {
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        String to = null;
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            SendReq req = (SendReq) persister.load(mSendReqURI);
            if (req.getTo() != null && req.getTo().length > 0) {
                to = req.getTo()[0].getString();
            }
            long date = System.currentTimeMillis() / 1000L;
            req.setDate(date);
            byte[] response = sendPdu(new PduComposer(mContext, req).make());
            GenericPdu pdu = new PduParser(response).parse();
            if (!(pdu instanceof SendConf)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "No m-send-conf in the answer for " + mSendReqURI);
                return;
            }
            SendConf conf = (SendConf) pdu;
            ContentValues values = new ContentValues(2);
            values.put("resp_st", conf.getResponseStatus());
            if (conf.getMessageId() != null) {
                values.put("m_id", new String(conf.getMessageId()));
            }
            mContext.getContentResolver().update(mSendReqURI, values, null, null);
            if (conf.getResponseStatus() != PduHeaders.RESPONSE_STATUS_OK) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Send refused: " + conf.getResponseStatus());
                return;
            }
            mTransactionState.setContentUri(persister.move(mSendReqURI, Telephony.Mms.Sent.CONTENT_URI));
            mTransactionState.setHistoryTimestamp(date * 1000L);
            mTransactionState.setState(TransactionState.SUCCESS);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Sending " + mSendReqURI + " failed: " + e, e);
        } finally {
            boolean ok = mTransactionState.getState() == TransactionState.SUCCESS;
            if (!ok) {
                mTransactionState.setContentUri(mSendReqURI);
            }
            reportStatus(to, ok ? NativeMMS.State.TRANSFERRED : NativeMMS.State.FAILED);
            finish(ok ? TransactionState.SUCCESS : TransactionState.FAILED);
        }
    }
}
