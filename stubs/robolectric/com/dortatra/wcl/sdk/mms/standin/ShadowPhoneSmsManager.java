/*
 * Stand-in for the phone's SMS service where Robolectric's SmsManager shadow has none: divideMessage, which asks
 * the telephony service (absent under Robolectric) and so throws. It splits as for the GSM 7-bit alphabet: one part
 * of up to 160 characters, else parts of 153 (room left for the concatenation header). Sending stays Robolectric's
 * (it records the last message sent); then the radio answers as a network does: each part's sent intent comes back
 * RESULT_OK, and each delivery intent asked for comes back RESULT_OK a second later (the far end's delivery report).
 * Registered for every test in robolectric.properties.
 */
package com.dortatra.wcl.sdk.mms.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {
    static final long DELIVERY_REPORT_AFTER_MS = 1000;

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        if (parts.isEmpty()) {
            parts.add(text);
        }
        return parts;
    }

    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        answer(Collections.singletonList(sentIntent), Collections.singletonList(deliveryIntent));
    }

    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        answer(sentIntents, deliveryIntents);
    }

    private static void answer(List<PendingIntent> sent, List<PendingIntent> delivered) {
        Handler main = new Handler(Looper.getMainLooper());
        for (PendingIntent p : sent == null ? Collections.<PendingIntent>emptyList() : sent) {
            main.post(() -> send(p));
        }
        for (PendingIntent p : delivered == null ? Collections.<PendingIntent>emptyList() : delivered) {
            main.postDelayed(() -> send(p), DELIVERY_REPORT_AFTER_MS);
        }
    }

    private static void send(PendingIntent p) {
        if (p == null) {
            return;
        }
        try {
            p.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        } catch (PendingIntent.CanceledException e) {
            // The app withdrew the intent: no one waits for this report.
        }
    }
}
