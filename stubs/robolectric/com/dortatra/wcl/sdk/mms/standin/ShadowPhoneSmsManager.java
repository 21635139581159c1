/*
 * Stand-in for the phone's SMS service where Robolectric's SmsManager shadow has none: divideMessage, which asks
 * the telephony service (absent under Robolectric) and so throws. It splits as for the GSM 7-bit alphabet: one part
 * of up to 160 characters, else parts of 153 (room left for the concatenation header). Sending stays Robolectric's
 * (it records the last message sent). Use with @Config(shadows = ...).
 */
package com.dortatra.wcl.sdk.mms.standin;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager {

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
}
