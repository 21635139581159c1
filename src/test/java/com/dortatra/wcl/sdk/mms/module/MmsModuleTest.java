package com.dortatra.wcl.sdk.mms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;

import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.MmsPartVCard;
import com.calmetra.wmc.standin.StartedServices;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.AppSettingsService;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sdk.mms.standin.MmsProviderStandIn;
import com.dortatra.wcl.sdk.mms.standin.MmscStandInServer;
import com.dortatra.wcl.sdk.mms.standin.ShadowMmsConnectivityManager;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import wit.com.google.android.mms.pdu.AcknowledgeInd;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotifyRespInd;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * The SDK's MMS jobs as the native side drives them, on a phone with mobile data: an MMS sent with
 * sendMMS goes through TransactionService to the MMS centre and moves to the sent box; the
 * centre's WAP push of it is stored as a notification, and the retrieve the native side then asks
 * for brings the message into the inbox and the file the chat reads it from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dortatra.wcl.COMLib.class, shadows = ShadowMmsConnectivityManager.class)
public class MmsModuleTest {
    private MmscStandInServer mmsc;
    private Application app;
    private StartedServices services;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the module is made anew for this test's application.
        ReflectionHelpers.setStaticField(MmsModule.class, "instance", null);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "mms;mms-sms";
        Robolectric.buildContentProvider(MmsProviderStandIn.class).create(provider);
        mmsc = MmscStandInServer.start();
        app = RuntimeEnvironment.getApplication();
        services = new StartedServices(app);
        Preferences.setMmscUrl(mmsc.getUrl());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, mms);
    }

    @After
    public void tearDown() {
        services.destroyAll();
        mmsc.stop();
    }

    /** Runs the call on a thread of its own, as the native side calls in. */
    private static <T> T fromNative(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /** Runs the services and the main looper until the box has a message of the type; gives its id. */
    private long waitFor(String box, int type) throws Exception {
        for (int i = 0; i < 600; i++) {
            services.run();
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = app.getContentResolver().query(Uri.parse("content://mms/" + box), new String[] { "_id" }, "m_type = ?",
                    new String[] { String.valueOf(type) }, "_id desc");
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message of type " + type + " in " + box);
    }

    @Test
    public void sentMmsReachesTheCentreAndItsPushIsRetrievedIntoTheInbox() throws Exception {
        mmsc.setSubscriber("+351933333333");
        File card = new File(app.getFilesDir(), "card.vcf");
        FileOutputStream out = new FileOutputStream(card);
        out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana\r\nTEL:+351922222222\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        out.close();

        assertEquals(MmsModule.SEND_MMS_RESULTS.SUCCESS, fromNative(() ->
                MmsModule.sendMMS("mms-1", "+351911111111", card.getPath(), new MediaType("text/x-vcard"))));
        Cursor sent = app.getContentResolver().query(Uri.parse("content://mms/" + waitFor("sent", 128)), new String[] { "m_id" }, null, null, null);
        assertTrue(sent.moveToFirst());
        String id = sent.getString(0);
        sent.close();
        SendReq atCentre = mmsc.getMessages().get(id);
        assertEquals("+351911111111", atCentre.getTo()[0].getString());
        assertEquals("card.vcf", atCentre.getSubject().getString());

        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", mmsc.notificationPush(id));
        app.sendBroadcast(push);
        String nativeId = String.valueOf(waitFor("inbox", 130));
        assertEquals(MmsModule.SEND_MMS_RESULTS.SUCCESS, fromNative(() ->
                MmsModule.retrieveMMSNotificationFromId(nativeId, "ft-1", "mms-net-1")));
        RetrieveConf got = (RetrieveConf) PduPersister.getPduPersister(app).load(Uri.parse("content://mms/" + waitFor("inbox", 132)));
        assertEquals(id, new String(got.getMessageId()));
        assertEquals("+351933333333", got.getFrom().getString());
        List<GenericPdu> answers = mmsc.getReceived();
        assertTrue(answers.get(1) instanceof NotifyRespInd);
        assertTrue(answers.get(2) instanceof AcknowledgeInd);

        File[] files = new File(AppSettingsService.getReceivedFilesPath()).listFiles((dir, name) -> name.startsWith("mms_132_"));
        assertEquals(1, files.length);
        MmsPartParser chat = new MmsPartParser((RetrieveConf) MmsConverter.fileToPdu(app, files[0].getPath()), 1);
        assertEquals("card.vcf", chat.getSubject());
        assertTrue(chat.getParts().get(0) instanceof MmsPartVCard);
    }
}
