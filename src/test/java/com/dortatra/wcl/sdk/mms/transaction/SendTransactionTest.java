package com.dortatra.wcl.sdk.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dortatra.wcl.sdk.mms.standin.MmsProviderStandIn;
import com.dortatra.wcl.sdk.mms.standin.MmscStandInServer;
import com.dortatra.wcl.sdk.mms.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.AcknowledgeInd;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduPersister;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * The MMS jobs' transactions against the MMS centre stand-in: a stored send request is posted and
 * moves to the sent box with the centre's message id; a notification of that message is fetched
 * into the inbox and acknowledged; a notification of an unknown message fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dortatra.wcl.COMLib.class)
public class SendTransactionTest {
    private MmscStandInServer mmsc;
    private Context context;
    private PduPersister persister;
    private TransactionSettings settings;

    @Before
    public void setUp() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "mms;mms-sms";
        Robolectric.buildContentProvider(MmsProviderStandIn.class).create(provider);
        mmsc = MmscStandInServer.start();
        context = RuntimeEnvironment.getApplication();
        persister = PduPersister.getPduPersister(context);
        settings = new TransactionSettings(mmsc.getUrl(), null, -1);
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    private static int run(Transaction transaction) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        transaction.attach(new Observer() {
            @Override
            public void update(Observable observable) {
                done.countDown();
            }
        });
        transaction.process();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return transaction.getState().getState();
    }

    private Uri notificationOf(String contentLocation) throws Exception {
        NotificationInd ind = new NotificationInd();
        ind.setTransactionId("T1".getBytes());
        ind.setFrom(new EncodedStringValue("+351922222222"));
        ind.setContentLocation(contentLocation.getBytes());
        return persister.persist(ind, Telephony.Mms.Inbox.CONTENT_URI);
    }

    @Test
    public void sentMessageReachesTheCentreAndIsRetrievedBack() throws Exception {
        mmsc.setSubscriber("+351933333333");
        SendReq req = Utils.generateRequest("+351911111111", "Hi", "hello there");
        Uri outbox = persister.persist(req, Telephony.Mms.Outbox.CONTENT_URI);
        SendTransaction send = new SendTransaction(context, 1, settings, outbox.toString());
        send.setLocalId("mms-1");

        assertEquals(TransactionState.SUCCESS, run(send));
        String id = mmsc.getMessages().keySet().iterator().next();
        SendReq atCentre = mmsc.getMessages().get(id);
        assertEquals("+351911111111", atCentre.getTo()[0].getString());
        assertEquals("hello there", new String(atCentre.getBody().getPart(0).getData(), "UTF-8"));
        Cursor c = context.getContentResolver().query(send.getState().getContentUri(), new String[] { "msg_box", "m_id" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        assertEquals(id, c.getString(1));
        c.close();

        RetrieveTransaction retrieve = new RetrieveTransaction(context, 2, settings, notificationOf(mmsc.getContentLocation(id)).toString());
        assertEquals(TransactionState.SUCCESS, run(retrieve));
        RetrieveConf got = (RetrieveConf) persister.load(retrieve.getState().getContentUri());
        assertEquals(id, new String(got.getMessageId()));
        assertEquals("Hi", got.getSubject().getString());
        assertEquals("+351933333333", got.getFrom().getString());
        assertEquals("hello there", new String(got.getBody().getPart(0).getData(), "UTF-8"));
        List<GenericPdu> posted = mmsc.getReceived();
        assertTrue(posted.get(posted.size() - 1) instanceof AcknowledgeInd);

        RetrieveTransaction missing = new RetrieveTransaction(context, 3, settings, notificationOf(mmsc.getContentLocation("none")).toString());
        assertEquals(TransactionState.FAILED, run(missing));
    }
}
