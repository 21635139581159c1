package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.standin.Network;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

@RunWith(RobolectricTestRunner.class)
public class StatusNotificationManagerTest {

    /** The client up and registered, no chat screen open, the tray empty. */
    private static void start() {
        ChatsTestSupport.clientUpWithNewChatManager();
        // the tray list is kept in a static too: start with none, so a single one shows unclustered
        StatusNotificationManager.cancelAllMessageNotifications(RuntimeEnvironment.getApplication(), true);
    }

    private static List<Notification> shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Tray notifications: tapping the notification of a new message opens the chat with its sender. */
    @Test
    public void tappedMessageNotificationOpensTheChat() throws Exception {
        start();
        Network.incomingMessage("+351912340001", "call me back");
        Network.settle();

        Application app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shown();
        assertEquals(1, shown.size());
        shown.get(0).contentIntent.send();

        Intent chat = shadowOf(app).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        URI peer = (URI) chat.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
        assertEquals(Network.uri("+351912340001").getUsername(), peer.getUsername());
    }

    /** The Accept button of an offered file's notification accepts the transfer (NotificationBroadcastReceiver). */
    @Test
    public void acceptOnAFileNotificationReceivesTheFile() throws Exception {
        start();
        FileTransferManager.getInstance();
        Network.settle();
        File offered = new File(RuntimeEnvironment.getApplication().getCacheDir(), "offered.txt");
        FileOutputStream out = new FileOutputStream(offered);
        out.write("from the peer".getBytes("UTF-8"));
        out.close();
        FileTransferInfo info = Network.incomingFile("+351912340002", offered.getAbsolutePath(), "text/plain");
        Network.settle();

        Notification.Action accept = null;
        for (Notification n : shown()) {
            if (n.actions != null) {
                accept = n.actions[0];
            }
        }
        assertNotNull("the offered file shows with Accept and Reject", accept);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_accept), accept.title.toString());
        accept.actionIntent.send();
        Network.settle();

        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, info.getState());
        assertTrue(new File(info.getFilePath()).exists());
    }
}
