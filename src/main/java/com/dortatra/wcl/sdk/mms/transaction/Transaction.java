package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.sync.NativeMMS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * One exchange with the MMS centre (send, retrieve, notification answer, read report). It runs on
 * its own thread and tells its observers (TransactionService) when it is done.
 */
public abstract class Transaction extends Observable {
    private static final String TAG = "Transaction";

    public static final int NOTIFICATION_TRANSACTION = 0;
    public static final int RETRIEVE_TRANSACTION = 1;
    public static final int SEND_TRANSACTION = 2;
    public static final int READREC_TRANSACTION = 3;

    private static final int HTTP_TIMEOUT = 60 * 1000;

    protected final Context mContext;
    private final int mServiceId;
    /** What makes two transactions the same (the message uri or its content location). */
    protected String mId;
    protected TransactionSettings mTransactionSettings;
    protected final TransactionState mTransactionState = new TransactionState();
    private String mLocalId;

    protected Transaction(Context context, int serviceId, TransactionSettings settings) {
        mContext = context;
        mServiceId = serviceId;
        mTransactionSettings = settings;
    }

    public abstract int getType();

    /** Starts the work on a thread of its own. */
    public abstract void process();

    public TransactionState getState() {
        return mTransactionState;
    }

    public int getServiceId() {
        return mServiceId;
    }

    public TransactionSettings getConnectionSettings() {
        return mTransactionSettings;
    }

    public void setConnectionSettings(TransactionSettings settings) {
        mTransactionSettings = settings;
    }

    /** The native side's id of the message. */
    public String getLocalId() {
        return mLocalId;
    }

    public void setLocalId(String localId) {
        mLocalId = localId;
    }

    /** False when the message to work on could not be found. */
    public boolean isValid() {
        return mId != null;
    }

    public boolean isEquivalent(Transaction transaction) {
        return transaction != null && getClass().equals(transaction.getClass()) && mId != null
                && mId.equals(transaction.mId);
    }

    /** Drops a transaction that won't run: it fails and no longer reports to the service. */
    public void release(Observer service) {
        detach(service);
        mTransactionState.setState(TransactionState.FAILED);
    }

    /** Ends the transaction: records the result and tells the observers. */
    protected void finish(int state) {
        mTransactionState.setState(state);
        notifyObservers();
    }

    /** Tells the native side the new state of the message. */
    protected void reportStatus(String peer, NativeMMS.State state) {
        try {
            MmsModule.getInstance().processMmsStatusChange(getLocalId(), peer, state);
        } catch (RuntimeException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "reportStatus | " + e, e);
        }
    }

    /** POSTs the PDU to the MMS centre and returns its answer. */
    protected byte[] sendPdu(byte[] pdu) throws IOException {
        return http(mTransactionSettings.getMmscUrl(), pdu);
    }

    /** GETs the PDU at the url (a content location). */
    protected byte[] getPdu(String url) throws IOException {
        return http(url, null);
    }

    private byte[] http(String url, byte[] post) throws IOException {
        if (TextUtils.isEmpty(url)) {
            throw new IOException("No MMS centre URL");
        }
        Proxy proxy = mTransactionSettings.isProxySet()
                ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mTransactionSettings.getProxyAddress(), mTransactionSettings.getProxyPort()))
                : Proxy.NO_PROXY;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            conn.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
            if (post != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
                conn.setFixedLengthStreamingMode(post.length);
                OutputStream out = conn.getOutputStream();
                out.write(post);
                out.close();
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error: " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": serviceId=" + mServiceId + " id=" + mId;
    }
}
