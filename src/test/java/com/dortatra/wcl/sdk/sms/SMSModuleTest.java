package com.dortatra.wcl.sdk.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.mms.standin.MmsProviderStandIn;
import com.dortatra.wcl.sdk.mms.standin.ShadowPhoneSmsManager;
import com.dortatra.wcl.sdk.sync.NativeSMS;
import com.dortatra.wcl.sdk.sync.SyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * The SDK's SMS jobs as the native side drives them: an SMS sent with sendSms goes to the phone's
 * SmsManager and into the sent box, and the phone's sent report reaches the native side; an SMS the phone
 * receives lands in the inbox and is handed to the native side (which makes it a chat message).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dortatra.wcl.COMLib.class, shadows = { SMSModuleTest.NativeSide.class, ShadowPhoneSmsManager.class })
public class SMSModuleTest {
    /** Records what the SMS module hands to the native side. */
    @Implements(value = SMSModule.class, isInAndroidSdk = false)
    public static class NativeSide {
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean processReceivedSms(NativeSMS sms) {
            calls.add("received " + sms.getPeer() + " " + sms.getContent());
            return true;
        }

        @Implementation
        protected void processSmsStatusChange(String id, String contact, int status) {
            calls.add("status " + id + " " + contact + " " + SMSMessage.Status.values()[status]);
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(MmsModule.class, "instance", null);
        ReflectionHelpers.setStaticField(SMSModule.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SMSModule.class, "started", false);
        NativeSide.calls.clear();
        // The phone's SmsManager made anew, with this test's shadow (another test may have made the one kept).
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE", ReflectionHelpers.callConstructor(SmsManager.class,
                ClassParameter.from(Context.class, null), ClassParameter.from(int.class, Integer.MAX_VALUE)));
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "mms;mms-sms;sms";
        Robolectric.buildContentProvider(MmsProviderStandIn.class).create(provider);
        app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Preferences.setSmsInterceptActive(true);
    }

    private static void fromNative(Runnable call) throws Exception {
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        task.get();
    }

    private void waitFor(String call) throws Exception {
        for (int i = 0; i < 1500 && !NativeSide.calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(NativeSide.calls + " has no " + call, NativeSide.calls.contains(call));
    }

    private String body(String box) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms/" + box), new String[] { "address", "body" }, null, null, "_id desc");
        try {
            return c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void smsIsSentAndReceived() throws Exception {
        fromNative(SMSModule::start);
        final boolean[] sent = new boolean[1];
        fromNative(() -> sent[0] = SMSModule.sendSms("sms-1", "+351911111111", "hello".getBytes()));
        assertTrue(sent[0]);
        ShadowSmsManager.TextSmsParams params = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+351911111111", params.getDestinationAddress());
        assertEquals("hello", params.getText());
        assertEquals("+351911111111 hello", body("sent"));
        waitFor("status sms-1 +351911111111 SENDING");
        // the phone's radio answers the sent intent (ShadowPhoneSmsManager)
        waitFor("status sms-1 +351911111111 SENT");

        // SMS-DELIVER from +351922222222, "hi there" in the GSM 7-bit alphabet
        byte[] pdu = hex("00040C9153912222222200006221610100000008E834888E2ECBCB");
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] { pdu });
        received.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(received, null);
        waitFor("received +351922222222 hi there");
        assertEquals("+351922222222 hi there", body("inbox"));
    }

    @Test
    public void smsTheNativeSideSetsAgainUpdatesItsRowInTheStore() throws Exception {
        fromNative(SMSModule::start);
        assertTrue(SyncManager.syncMessages(Arrays.asList(outgoing("sms-2", NativeSMS.State.TRANSFERRED))));
        // the same message, now delivered, as the native side sets it again
        assertTrue(SyncManager.syncMessages(Arrays.asList(outgoing("sms-2", NativeSMS.State.DELIVERED))));
        Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "status" }, "body = ?", new String[] { "see you" }, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void smsThePeerHasReadKeepsItsDeliveredStatusInTheStore() throws Exception {
        fromNative(SMSModule::start);
        SyncManager.syncMessage(outgoing("sms-3", NativeSMS.State.DISPLAYED));
        Cursor c = null;
        for (int i = 0; i < 500 && (c == null || c.getCount() == 0); i++) {
            if (c != null) {
                c.close();
                Thread.sleep(20);
            }
            c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "status" }, "body = ?", new String[] { "see you" }, null);
        }
        try {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        } finally {
            c.close();
        }
    }

    @Test
    public void returningToTheForegroundAtOnceEndsTheBackground() throws Exception {
        fromNative(SMSModule::start);
        SMSModule.onLeaveForeground();
        SMSModule.onEnterForeground();
        assertFalse((Boolean) ReflectionHelpers.getStaticField(SMSModule.class, "isRunningOnBackground"));
        // the synchronization that start began ends within this test, while its platform service is set
        ((java.util.concurrent.ExecutorService) ReflectionHelpers.getField(SyncManager.instance(), "executor")).submit(() -> { }).get();
    }

    /** An SMS to +351911111111 as the native side hands it to the SDK, with no row in the phone's store known. */
    private static NativeSMS outgoing(String networkId, NativeSMS.State state) {
        NativeSMS sms = new NativeSMS();
        sms.setNativeId(NativeSMS.INVALID_ID);
        sms.setNetworkId(networkId);
        sms.setPeer("+351911111111");
        sms.setContent("see you");
        sms.setTimestamp(200);
        sms.setState(state);
        return sms;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
