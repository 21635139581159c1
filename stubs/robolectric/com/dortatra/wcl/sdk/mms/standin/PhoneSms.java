/*
 * Stand-in for the phone's SMS side that Robolectric lacks, for a running app: its SMS/MMS store (MmsProviderStandIn,
 * put in place once per test the first time it is needed) and its radio receiving an SMS, which the phone hands to
 * the SMS apps as an ordered SMS_RECEIVED broadcast carrying an SMS-DELIVER PDU (text in UCS-2), or a WAP push
 * of an MMS notification. Sending and its reports: ShadowPhoneSmsManager.
 */
package com.dortatra.wcl.sdk.mms.standin;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class PhoneSms {

    /** Puts the phone's SMS/MMS store in place unless it is there. */
    public static void ensureStore(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("sms");
        if (client != null) {
            client.close();
            return;
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = "mms;mms-sms;sms";
        Robolectric.buildContentProvider(MmsProviderStandIn.class).create(info);
    }

    /** The radio receives an SMS from the number: the phone broadcasts it to the SMS apps. */
    public static void receive(Context context, String from, String text) {
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] { deliverPdu(from, text, Calendar.getInstance()) });
        received.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(received, null);
    }

    /** The phone receives a WAP push of MMS data (an MMS notification): it broadcasts it to the MMS apps. */
    public static void wapPush(Context context, byte[] data) {
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", data);
        context.sendBroadcast(push);
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with no service centre address, in UCS-2. */
    static byte[] deliverPdu(String from, String text, Calendar at) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.startsWith("+") ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        semiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        int zone = at.get(Calendar.ZONE_OFFSET) / (15 * 60 * 1000);
        int[] stamp = { at.get(Calendar.YEAR) % 100, at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND) };
        for (int v : stamp) {
            semiOctets(pdu, String.format("%02d", v));
        }
        int z = Math.abs(zone);
        pdu.write(((z % 10) << 4 | z / 10) | (zone < 0 ? 0x08 : 0));
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(hi << 4 | lo);
        }
    }
}
