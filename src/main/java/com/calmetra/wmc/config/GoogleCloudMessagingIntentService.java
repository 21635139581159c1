package com.calmetra.wmc.config;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.control.ControlManager;

/**
 * <p>This class extends from an IntentService that automatically manages all worker threads,
 * which makes it simpler to send messages from the GoogleCloudMessagingBroadcastReceiver (on the main thread of the application)
 * to this worker thread.
 * This service stops itself after handling all pending messages.
 */
public class GoogleCloudMessagingIntentService extends IntentService {

    public static final String TAG = "GoogleCloudMessagingIntentService";

    public static final int NOTIFICATION_ID = 1;

    //Empty constructor is required to instantiate this class on demand
    public GoogleCloudMessagingIntentService() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    /**
     * This method is called whenever a message is received from Google Cloud
     *
     * @param intent Google Cloud message object
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        //Check google cloud message type
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();
        // With empty extras nothing is logged or started, but the wake lock is still released
        // below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Google Cloud Message error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Google Cloud Message deletion: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Google Cloud Message message: " + extras.toString());
                // Only a regular message can start JoynService, and only when ControlManager
                // reports it still needs initialising. Send errors and deletions are just logged.
                if (ControlManager.getInstance().requiresInit()) {
                    //Start Joyn service
                    Intent intentService = new Intent(getApplicationContext(), JoynService.class);
                    startService(intentService);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver
        GoogleCloudMessagingBroadcastReceiver.completeWakefulIntent(intent);
    }
}
