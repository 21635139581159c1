package com.dortatra.wcl.sdk.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * While MMS wait for the network, starts TransactionService (to work through them) once the MMS
 * network is available.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    private static MmsSystemEventReceiver sInstance;

    public static synchronized void registerForConnectionStateChanges(Context context) {
        if (sInstance == null) {
            sInstance = new MmsSystemEventReceiver();
            context.registerReceiver(sInstance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unRegisterForConnectionStateChanges(Context context) {
        if (sInstance != null) {
            try {
                context.unregisterReceiver(sInstance);
            } catch (IllegalArgumentException e) {
                // Not registered with this context.
            }
            sInstance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mms = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        if (mms != null && mms.isAvailable()) {
            context.startService(new Intent(context, TransactionService.class));
        }
    }
}
