package com.dortatra.wcl.sdk.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.dortatra.wcl.sdk.mms.standin.MmsProviderStandIn;
import com.dortatra.wcl.sdk.mms.standin.MmscStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import wit.android.provider.Telephony;
import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.PduPersister;

/**
 * A notification of a message the MMS centre doesn't have: the retrieve fails and the
 * notification stays where it was (the send and retrieve jobs themselves: MmsModuleTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.dortatra.wcl.COMLib.class)
public class RetrieveTransactionTest {

    @Test
    public void retrieveOfAMessageTheCentreDoesNotHaveFails() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "mms;mms-sms";
        Robolectric.buildContentProvider(MmsProviderStandIn.class).create(provider);
        MmscStandInServer mmsc = MmscStandInServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            NotificationInd ind = new NotificationInd();
            ind.setTransactionId("T1".getBytes());
            ind.setFrom(new EncodedStringValue("+351922222222"));
            ind.setContentLocation(mmsc.getContentLocation("none").getBytes());
            Uri notification = PduPersister.getPduPersister(context).persist(ind, Telephony.Mms.Inbox.CONTENT_URI);

            RetrieveTransaction retrieve = new RetrieveTransaction(context, 1, new TransactionSettings(mmsc.getUrl(), null, -1),
                    notification.toString());
            final CountDownLatch done = new CountDownLatch(1);
            retrieve.attach(new Observer() {
                @Override
                public void update(Observable observable) {
                    done.countDown();
                }
            });
            retrieve.process();
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(TransactionState.FAILED, retrieve.getState().getState());
            assertEquals(notification, retrieve.getState().getContentUri());
            assertTrue(PduPersister.getPduPersister(context).load(notification) instanceof NotificationInd);
        } finally {
            mmsc.stop();
        }
    }
}
