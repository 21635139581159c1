package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.TokenInfo;
import com.dortatra.wcl.sdk.mms.TokenManager;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.PduHeaders;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.ReadRecInd;

/**
 * Hands a stored MMS (or a read report) to TransactionService to be sent.
 */
public class MmsMessageSender {
    private static final String TAG = "MmsMessageSender";

    private final Context mContext;
    private final Uri mMessageUri;
    private final long mMessageSize;

    public MmsMessageSender(Context context, Uri location, long messageSize) {
        mContext = context;
        mMessageUri = location;
        mMessageSize = messageSize;
    }

    /**
     * Starts the send transaction of the message; its status goes to the native side under the MMS
     * id the token stands for.
     */
    public boolean sendMessage(long token) {
        TokenInfo info = TokenManager.getByToken(token);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendMessage " + mMessageUri + " size:" + mMessageSize);
        Intent service = new Intent(mContext, TransactionService.class);
        service.putExtras(new TransactionBundle(Transaction.SEND_TRANSACTION, mMessageUri.toString(),
                info != null ? info.getMmsId() : null).getBundle());
        return mContext.startService(service) != null;
    }

    /**
     * Stores a read report of the message for its sender in the outbox and starts its transaction.
     */
    public static void sendReadRec(Context context, String to, String messageId, int status) {
        ReadRecInd readRec = new ReadRecInd(new EncodedStringValue("insert-address-token"), messageId.getBytes(),
                PduHeaders.CURRENT_MMS_VERSION, status, new EncodedStringValue[] { new EncodedStringValue(to) });
        readRec.setDate(System.currentTimeMillis() / 1000);
        try {
            Uri uri = PduPersister.getPduPersister(context).persist(readRec, Telephony.Mms.Outbox.CONTENT_URI);
            Intent service = new Intent(context, TransactionService.class);
            service.putExtras(new TransactionBundle(Transaction.READREC_TRANSACTION, uri.toString(), null).getBundle());
            context.startService(service);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sendReadRec | " + e);
        }
    }
}
