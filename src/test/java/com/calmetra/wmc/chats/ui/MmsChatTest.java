package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.mms.standin.MmscStandInServer;
import com.dortatra.wcl.sdk.mms.standin.ShadowMmsConnectivityManager;
import com.dortatra.wcl.sdk.mms.transaction.TransactionService;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.sdk.mms.util.Utils;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.pickedFile;
import static com.calmetra.wmc.chats.ChatsTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat with a peer without chat, on a phone with mobile data whose SMS and MMS the app handles:
 * an MMS the peer sent waits at the MMS centre, whose notification the phone receives; the SDK's
 * MMS module stores it and it shows in the conversation as an MMS to download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMmsConnectivityManager.class)
public class MmsChatTest {
    private static final String PEER = "+351912348002";
    private ActivityController<SingleChatActivity> mController;
    private ServiceController<TransactionService> mService;
    private MmscStandInServer mmsc;

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) mController.pause().stop().destroy();
        if (mService != null) mService.destroy();
        if (mmsc != null) mmsc.stop();
        Network.settle();
    }

    /** The MMS transfers the conversation shows. */
    private static FileTransferInfo shownMms(BaseChatFragment fragment) {
        for (FileTransferInfo ft : shown(fragment, FileTransferInfo.class)) {
            if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) return ft;
        }
        return null;
    }

    /** The host's part: the MMS module's service is created once and handed its start intents (others are left). */
    private void runTransactionService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!TransactionService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (mService == null) mService = Robolectric.buildService(TransactionService.class, intent).create();
            mService.withIntent(intent).startCommand(0, 1);
        }
    }

    private Context app;
    private BaseChatFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        clientUpWithStorage();
        Network.setCapabilities(PEER);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Preferences.setSmsInterceptActive(true);
        try {
            mmsc = MmscStandInServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        Preferences.setMmscUrl(mmsc.getUrl());
        NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, mms);
        Intent intent = IntentCreator.Chat.openChat(app, new URI("tel:" + PEER), false, false);
        mController = Robolectric.buildActivity(SingleChatActivity.class, intent).setup();
        Network.settle();
        fragment = (BaseChatFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    @Test
    public void mmsFromThePhoneShowsInTheChat() throws Exception {
        Network.mmsToPhone(mmsc, PEER, Utils.generateRequest("+351910000000", "Dinner", "at eight"));
        FileTransferInfo shown = null;
        for (long end = System.currentTimeMillis() + 30000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            runTransactionService();
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = shownMms(fragment);
        }
        assertTrue("no MMS in the chat", shown != null);
        assertTrue(shown.isIncoming());
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, shown.getState());
        NotificationInd notification = (NotificationInd) MmsConverter.fileToPdu(app, shown.getFilePath());
        assertEquals("Dinner", notification.getSubject().getString());
        assertTrue(new String(notification.getContentLocation()).startsWith(mmsc.getUrl()));

        // the user taps download: the module retrieves the message from the centre
        // (the row offers it once the chat has read the notification, on a thread of its own)
        ChatAdapter adapter = fragment.getPageAdapterFiltered(true);
        View accept = null;
        for (long end = System.currentTimeMillis() + 30000; (accept == null || accept.getVisibility() != View.VISIBLE)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Network.settle();
            for (int i = 0; i < adapter.getCount(); i++) {
                MessageEntry item = adapter.getItem(i);
                if (item != null && item.getMessages() != null && item.getMessages().get(0).getData() == shown) {
                    accept = adapter.getView(i, null, new ListView(mController.get())).findViewById(R.id.bt_file_transfer_accept);
                }
            }
        }
        accept.performClick();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(MmsConverter.fileToPdu(app, shownMms(fragment).getFilePath()) instanceof RetrieveConf); Thread.sleep(20)) {
            runTransactionService();
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shown = shownMms(fragment);
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, shown.getState());
        RetrieveConf retrieved = (RetrieveConf) MmsConverter.fileToPdu(app, shown.getFilePath());
        assertEquals("Dinner", retrieved.getSubject().getString());
        assertEquals("at eight", new String(retrieved.getBody().getPart(0).getData(), "UTF-8"));
    }

    @Test
    public void mmsSentFromTheChatReachesTheCentre() throws Exception {
        File notes = new File(app.getFilesDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("some notes".getBytes("UTF-8"));
        out.close();
        fragment.onActivityResult(5, Activity.RESULT_OK, pickedFile(notes));
        View preview = mController.get().findViewById(R.id.ll_file_transfer_preview_wrapper);
        for (long end = System.currentTimeMillis() + 30000; preview.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Network.settle();
        }
        mController.get().findViewById(R.id.btn_chat_send_button).performClick();

        FileTransferInfo shown = null;
        for (long end = System.currentTimeMillis() + 30000; (shown == null || shown.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRED)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            runTransactionService();
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = shownMms(fragment);
        }
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, shown.getState());
        assertEquals(1, mmsc.getMessages().size());
        SendReq atCentre = mmsc.getMessages().values().iterator().next();
        assertEquals(PEER, atCentre.getTo()[0].getString());
        assertEquals("some notes", new String(atCentre.getBody().getPart(0).getData(), "UTF-8"));
    }
}
