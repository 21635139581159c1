package com.dortatra.wcl.sdk.mms.transaction;

import android.os.Bundle;

/**
 * What a request to TransactionService carries: the transaction type, the message uri or the
 * push data, the native side's id of the message and, optionally, the connection settings.
 */
public class TransactionBundle {
    public static final String TRANSACTION_TYPE = "type";
    public static final String URI = "uri";
    public static final String LOCAL_ID = "localId";
    public static final String PUSH_DATA = "mms-push-data";
    public static final String MMSC_URL = "mmsc-url";
    public static final String PROXY_ADDRESS = "proxy-address";
    public static final String PROXY_PORT = "proxy-port";

    private final Bundle mBundle;

    public TransactionBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public TransactionBundle(int transactionType, String uri, String localId) {
        mBundle = new Bundle();
        mBundle.putInt(TRANSACTION_TYPE, transactionType);
        mBundle.putString(URI, uri);
        mBundle.putString(LOCAL_ID, localId);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public int getTransactionType() {
        return mBundle.getInt(TRANSACTION_TYPE);
    }

    public String getUri() {
        return mBundle.getString(URI);
    }

    public String getLocalId() {
        return mBundle.getString(LOCAL_ID);
    }

    public byte[] getPushData() {
        return mBundle.getByteArray(PUSH_DATA);
    }

    public String getMmscUrl() {
        return mBundle.getString(MMSC_URL);
    }

    public String getProxyAddress() {
        return mBundle.getString(PROXY_ADDRESS);
    }

    public int getProxyPort() {
        return mBundle.getInt(PROXY_PORT, -1);
    }
}
