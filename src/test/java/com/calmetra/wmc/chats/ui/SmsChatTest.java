package com.calmetra.wmc.chats.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat with a peer without chat, on a phone whose SMS the app handles: the message typed goes
 * as SMS through the SDK's SMS module and the phone's SmsManager, and the phone's sent and
 * delivery reports move it on in the conversation; an SMS the phone receives from the peer shows
 * up in it. An SMS broadcast goes as one SMS per participant the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest {
    private static final String PEER = "+351912348001";
    private ActivityController<SingleChatActivity> mController;
    private ActivityController<TabNavActivity> mHome;

    @After
    public void tearDown() {
        if (mController != null && !mController.get().isDestroyed()) mController.pause().stop().destroy();
        if (mHome != null && !mHome.get().isDestroyed()) mHome.pause().stop().destroy();
        Network.settle();
    }

    /** Runs the main looper until the conversation shows what is expected (reports come from the module's threads). */
    private static void waitFor(BaseChatFragment fragment, String expected) throws Exception {
        String seen = "";
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StringBuilder s = new StringBuilder();
            for (ChatMessage m : shown(fragment, ChatMessage.class)) {
                s.append(m.getIncoming() ? "in " : "out ").append(m.getContent()).append(' ').append(m.getTech()).append(' ')
                        .append(m.getState()).append(';');
            }
            seen = s.toString();
            if (seen.equals(expected)) return;
        }
        assertEquals(expected, seen);
    }

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @Test
    public void smsGoesThroughThePhoneAndItsReportsComeBack() throws Exception {
        Network.setCapabilities(PEER);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        Preferences.setSmsInterceptActive(true);
        Preferences.setSmsDeliveryReportActive(true);
        Intent intent = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:" + PEER), false, false);
        mController = Robolectric.buildActivity(SingleChatActivity.class, intent).setup();
        Network.settle();
        BaseChatFragment fragment = (BaseChatFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        ((EditText) mController.get().findViewById(R.id.et_chat_input_message)).setText("by sms");
        mController.get().findViewById(R.id.btn_chat_send_button).performClick();
        waitFor(fragment, "out by sms TECH_XMS STATE_DELIVERED;");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(PEER, sent.getDestinationAddress());
        assertEquals("by sms", sent.getText());

        Network.smsToPhone(PEER, "sms back");
        waitFor(fragment, "out by sms TECH_XMS STATE_DELIVERED;in sms back TECH_XMS STATE_RECEIVED;");
    }

    @Test
    public void smsBroadcastGoesThroughThePhoneToEachParticipant() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        mHome = Robolectric.buildActivity(TabNavActivity.class, IntentCreator.Base.createRecentTabIntent(app)).setup();
        Network.settle();
        Preferences.setSmsInterceptActive(true);
        mHome.newIntent(IntentCreator.Chat.startSmsBroadcast(app, "to all", Network.uri("+351912348003"), Network.uri("+351912348004")));

        String seen = "";
        for (long end = System.currentTimeMillis() + 30000; !seen.equals("to all GCM_STATE_SENT +351912348003 +351912348004 ")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            Network.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen = "";
            for (Entry e : Network.history()) {
                if (e.getData() instanceof GroupChatMessage) {
                    GroupChatMessage m = (GroupChatMessage) e.getData();
                    seen += m.getContent() + " " + m.getOwnState() + " ";
                }
            }
            // what the phone sent, from its sent box
            Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"), new String[] { "address" }, "body = ?",
                    new String[] { "to all" }, "address");
            while (sent != null && sent.moveToNext()) seen += sent.getString(0) + " ";
            if (sent != null) sent.close();
        }
        assertEquals("to all GCM_STATE_SENT +351912348003 +351912348004 ", seen);
    }
}
