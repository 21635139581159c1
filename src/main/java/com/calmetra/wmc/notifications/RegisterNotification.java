/*
 * Adds nothing to Notification. Each of its eight constructors passes its arguments unchanged to
 * the matching Notification constructor. It therefore inherits the bold-title clustered string as
 * is.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

/**
 * Register Notification
 */
public class RegisterNotification extends Notification {

    public RegisterNotification(int id, StatusNotificationID type) {
        super(id, type);
    }

    public RegisterNotification(int id, StatusNotificationID type, int resId) {
        super(id, type, resId);
    }

    public RegisterNotification(int id, StatusNotificationID type, String title, Intent intent) {
        super(id, type, title, intent);
    }

    public RegisterNotification(int id, StatusNotificationID type, int resId, String title) {
        super(id, type, resId, title);
    }

    public RegisterNotification(int id, StatusNotificationID type, int resId, String title, String body) {
        super(id, type, resId, title, body);
    }

    public RegisterNotification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, int number, Intent intent, int progress) {
        super(id, type, resId, tickerText, contentTitle, contentText, number, intent, progress);
    }

    public RegisterNotification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, Intent intent) {
        super(id, type, resId, tickerText, contentTitle, contentText, intent);
    }

    /**
     * This is the only form here that takes contentSubText; the other forms leave it to the
     * parent's defaults.
     */
    public RegisterNotification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, String contentSubText, int number, Intent intent, int progress) {
        super(id, type, resId, tickerText, contentTitle, contentText, contentSubText, number, intent, progress);
    }
}
