package com.calmetra.wmc.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import pt.vodafone.ephoneonenet.R;

/** OOBE tour (app_config.xml display_oobe_tour): a chat turned on its side lays the tour's balloon over it; a tap ends the tour for good. */
@RunWith(RobolectricTestRunner.class)
public class OobeTourTest {

    @Test
    public void rotatedChatShowsTheTourAndATapEndsIt() {
        ControlManager.getInstance().initialize();
        Network.settle();
        if (ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_ENABLED) {
            ServiceManagerAPI.reload();
            Network.settle();
        }
        Intent open = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:+351912000060"), false, false);
        ActivityController<SingleChatActivity> chat = Robolectric.buildActivity(SingleChatActivity.class, open).setup();
        try {
            Network.settle();
            // the phone turned on its side: the chat handles the change itself (manifest configChanges)
            RuntimeEnvironment.setQualifiers("+land");
            chat.configurationChange();
            // the tour waits for the chat's next layout: run the main looper a frame at a time (the clock moves 100 ms a round)
            for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof OobeTourDialog); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Dialog tour = ShadowDialog.getLatestDialog();
            assertTrue(String.valueOf(tour), tour instanceof OobeTourDialog && tour.isShowing());
            assertEquals(chat.get().getString(R.string.oobe_chat_tour_media_share),
                    ((TextView) tour.findViewById(R.id.tv_floating_balloon)).getText().toString());

            tour.findViewById(R.id.rl_oobe_tour).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(tour.isShowing());
            assertTrue(Preferences.getBoolean(chat.get(), "oobe_singlechat_tour", false));
        } finally {
            chat.pause().stop().destroy();
            Network.settle();
        }
    }
}
