package com.calmetra.wmc.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.IConnectivityListener;
import com.calmetra.wmc.utils.Preferences;

import java.io.IOException;

import pt.vodafone.ephoneonenet.R;

/**
 * Responsible for Google Cloud Messaging service registration
 */
public class GoogleCloudMessagingManager {

    /**
     * Used as the log tag for registration failures.
     */
    private static String TAG = "GoogleCloudMessagingManager";

    private IConnectivityListener connectivityListener;

    /**
     * Class constructor
     */
    public GoogleCloudMessagingManager() {
        // GoogleCloudMessaging.register performs network I/O and blocks, so the whole
        // check-and-register path runs on a new thread rather than on the caller's.
        if (shouldRegister()) {
            // Register to the Google Cloud Messaging service to receive push notifications
            new Thread(new Runnable() {
                @Override
                public void run() {
                    registerGoogleCloudMessaging(WmcApplication.getContext());
                }
            }).start();
        }
    }

    /**
     * Register the application to the Google Cloud Messaging service in order to receive
     * push notifications
     *
     * @param context application context
     */
    public void registerGoogleCloudMessaging(Context context) {
        String regId = null;
        String regVers = null;
        String appVers = null;

        regId = PlatformService.getNotificationToken();
        regVers = PlatformService.getNotificationVersion();
        appVers = context.getString(R.string.app_name_version);
        // A new registration is requested when no token is stored, or when the stored token was
        // saved under a different app_name_version. Token and version are stored together, and
        // only after a non-empty id comes back.
        if (TextUtils.isEmpty(regId) || !TextUtils.equals(regVers, appVers)) {
            regId = registerOnServer(context);
            if (TextUtils.isEmpty(regId)) {
                // On failure nothing is stored and the preference and tag stay as they were. The
                // retry comes from the connectivity listener set up in registerOnServer.
                return;
            }
            PlatformService.setNotificationToken(regId);
            PlatformService.setNotificationVersion(appVers);
        }
        // Mark Google Cloud Messaging notifications as enabled. If the key is already found in the
        // shared preferences then its value will be updated
        Preferences.putBoolean(WmcApplication.getContext(),
                "google_cloud_messaging_notifications", true);

        // configure notification tag to enable push dispatching
        PlatformService.setNotificationTag("+u.wit.gcm");
    }

    /**
     * Register on the server of Google Cloud Messaging
     *
     * @param context application context
     * @return {@link String} with the registration id.
     */
    private String registerOnServer(Context context) {
        String registration;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        try {
            registration = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "Could not register application on Google Cloud Messaging");
            // While the field is set, repeated failures do not create or subscribe a second
            // listener.
            if (connectivityListener == null) {
                connectivityListener = new IConnectivityListener() {
                    @Override
                    public void onConnectivityChanged(boolean connected, boolean reconnecting) {
                        if (connected) {
                            // Retries the full path, including the token and version check, not
                            // just the server call.
                            registerGoogleCloudMessaging(WmcApplication.getContext());
                        }
                    }
                };
                ControlManager.getInstance().subscribeConnectivityChanges(connectivityListener);
            }
            // Null makes registerGoogleCloudMessaging return without storing anything.
            return null;
        }
        if (connectivityListener != null) {
            ControlManager.getInstance().unsubscribeConnectivityChanges(connectivityListener);
            connectivityListener = null;
        }
        return registration;
    }

    /**
     * Unregister the application from the Google Cloud Messaging service in order to not receive
     * push notifications
     */
    public void unregisterGoogleCloudMessaging() {
        // Token and version are kept. After re-enabling, shouldRegister returns true because the
        // tag is empty, and registerGoogleCloudMessaging then skips the server call and only sets
        // the tag again.
        if (connectivityListener != null) {
            ControlManager.getInstance().unsubscribeConnectivityChanges(connectivityListener);
            connectivityListener = null;
        }
        PlatformService.setNotificationTag("");
        Preferences.putBoolean(WmcApplication.getContext(),
                "google_cloud_messaging_notifications", false);
    }

    /**
     * True only when notifications are enabled in preferences and the tag is empty, the token is
     * empty, or the token belongs to another version.
     */
    private boolean shouldRegister() {
        boolean shouldRegister = Preferences.isGoogleCloudNotificationsEnabled();
        if (shouldRegister) {
            String regId = null;
            String regVers = null;
            String appVers = null;

            String tag = PlatformService.getNotificationTag();
            if (TextUtils.isEmpty(tag)) {
                return true;
            }
            regId = PlatformService.getNotificationToken();
            regVers = PlatformService.getNotificationVersion();
            appVers = WmcApplication.getContext()
                                    .getString(R.string.app_name_version);
            if (TextUtils.isEmpty(regId) || !TextUtils.equals(regVers, appVers)) {
                return true;
            }
        }
        return false;
    }
}
