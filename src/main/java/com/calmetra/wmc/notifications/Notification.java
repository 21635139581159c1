/*
 * Concrete notification whose constructors pass their arguments unchanged to BaseNotification. Its
 * one addition is a clustered one-line summary made of the title and text, with the title shown in
 * bold.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

/**
 * Notification
 */
public class Notification extends BaseNotification {

    public Notification(int id, StatusNotificationID type) {
        super(id, type);
    }

    public Notification(int id, StatusNotificationID type, int resId) {
        super(id, type, resId);
    }

    public Notification(int id, StatusNotificationID type, String title, Intent intent) {
        super(id, type, title, intent);
    }

    public Notification(int id, StatusNotificationID type, int resId, String title) {
        super(id, type, resId, title);
    }

    public Notification(int id, StatusNotificationID type, int resId, String title, String body) {
        super(id, type, resId, title, body);
    }

    public Notification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, int number, Intent intent, int progress) {
        super(id, type, resId, tickerText, contentTitle, contentText, number, intent, progress);
    }

    public Notification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, Intent intent) {
        super(id, type, resId, tickerText, contentTitle, contentText, intent);
    }

    public Notification(int id, StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, String contentSubText, int number, Intent intent, int progress) {
        super(id, type, resId, tickerText, contentTitle, contentText, contentSubText, number, intent, progress);
    }

    @Override
    public CharSequence getClusteredString() {

        // For example, title "Alice" and text "Hi" give "Alice: Hi".
        String string = getTitle() + ": " + getText();

        SpannableString spannableString = new SpannableString(string);

        // The span runs from 0 to the title's length. With the title "Alice" (length 5),
        // characters 0 to 4 are bold and ": Hi" stays plain. The flags value is 0.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, getTitle().length(), 0);

        // Concatenating a single Spanned keeps its style spans, so the bold title survives into
        // the returned CharSequence.
        return TextUtils.concat(spannableString);
    }
}
