/*
 * Receives broadcasts fired from file-transfer notification actions. It reads the transfer id and
 * file path from the intent extras. It calls FileTransferAPI to accept or reject, depending on the
 * action string, and logs each call. Any other action is ignored.
 */
package com.calmetra.wmc.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.ReportManagerAPI;

/**
 * NotificationBroadcastReceiver class
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // If the extra is missing, the id is -1. That value is passed on to FileTransferAPI
        // without any check.
        final int ftID = intent.getIntExtra("notification_ft_id", -1);
        // Null if the extra is absent. Only the accept path uses it; reject needs just the id.
        final String ftFilePath = intent.getStringExtra("notification_ft_file_path");

        // Null or empty actions fall through, so the receiver does nothing for them.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("notification_ft_accept")) {
                // Accept file transfer
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NotificationBroadcastReceiver acceptFileTransfer: " + ftID);
                FileTransferAPI.acceptFileTransfer(ftID, ftFilePath);
            } else if (action.equals("notification_ft_reject")) {
                // Reject file transfer
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "NotificationBroadcastReceiver rejectFileTransfer: " + ftID);
                FileTransferAPI.rejectFileTransfer(ftID);
            }
        }
    }
}
