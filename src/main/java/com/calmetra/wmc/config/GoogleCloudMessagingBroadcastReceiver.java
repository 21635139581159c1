package com.calmetra.wmc.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * <p>Class that must be registered in AndroidManifest.xml by adding
 * <receiver android:name=".GoogleCloudMessagingBroadcastReceiver"
 * android:permission="com.google.android.c2dm.permission.SEND" >
 * </receiver>
 * The receiver must be protected with "com.google.android.c2dm.permission.SEND" so that only
 * the Google Cloud Messaging system can send messages to the receiver. Without this permission,
 * it is possible that other applications could send the receiver faked messages, which
 * could be a security concern.
 */
public class GoogleCloudMessagingBroadcastReceiver extends WakefulBroadcastReceiver {

    private static String TAG = "GoogleCloudMessagingBroadcastReceiver";

    /**
     * This method is called whenever a messages is received from the Google Cloud
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //Log the message arrival
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Google Cloud Message received");
        //We will start a GoogleCloudMessagingIntentService that will handle the message.
        //It extends IntentService, which automatically stops itself when it is done.
        ComponentName comp = new ComponentName(context.getPackageName(), GoogleCloudMessagingIntentService.class.getName());
        //Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // The same intent, now aimed at the service, carries the message extras to it. The wake
        // lock taken here is released by completeWakefulIntent in the service. The result code
        // reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
