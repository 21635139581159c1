package com.calmetra.wmc.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ChatsTestSupport;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import pt.vodafone.ephoneonenet.R;

/**
 * OOBE tour (app_config.xml display_oobe_tour): a screen turned on its side (it handles the change itself, manifest
 * configChanges) lays the tour's balloons over it; a tap shows the next one, and after the last the tour ends for good.
 */
@RunWith(RobolectricTestRunner.class)
public class OobeTourTest {

    @Before
    public void setUp() {
        ChatsTestSupport.clientUp();
    }

    /** Turns the screen on its side and returns the tour once it shows: it waits for the screen's next layout, so the main looper runs a frame at a time (the clock moves 100 ms a round). */
    private static Dialog rotateForTheTour(ActivityController<? extends Activity> screen) {
        Activity before = screen.get();
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertSame(before, screen.get());
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof OobeTourDialog); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Dialog tour = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(tour), tour instanceof OobeTourDialog && tour.isShowing());
        return tour;
    }

    private static String balloon(Dialog tour) {
        return ((TextView) tour.findViewById(R.id.tv_floating_balloon)).getText().toString();
    }

    private static void tap(Dialog tour) {
        tour.findViewById(R.id.rl_oobe_tour).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotatedChatShowsTheTourAndATapEndsIt() {
        Intent open = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), new URI("tel:+351912000060"), false, false);
        ActivityController<SingleChatActivity> chat = Robolectric.buildActivity(SingleChatActivity.class, open).setup();
        try {
            Network.settle();
            Dialog tour = rotateForTheTour(chat);
            assertEquals(chat.get().getString(R.string.oobe_chat_tour_media_share), balloon(tour));

            tap(tour);
            assertFalse(tour.isShowing());
            assertTrue(Preferences.getBoolean(chat.get(), "oobe_singlechat_tour", false));
        } finally {
            chat.pause().stop().destroy();
            Network.settle();
        }
    }

    @Test
    public void rotatedRecentTabShowsItsTourBalloonByBalloon() {
        Network.incomingMessage("+351912000061", "see the tour");
        Network.settle();
        ActivityController<TabNavActivity> home = Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup();
        try {
            Network.settle();
            RecentFragment recent = (RecentFragment) home.get().getSupportFragmentManager().findFragmentByTag("Recent");
            ListView list = ((ChatListFragment) recent.getChildFragmentManager().findFragmentById(R.id.fl_chat_list_fragment)).getCurrentPageListView();
            for (int i = 0; i < 300 && list.getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Dialog tour = rotateForTheTour(home);
            // the action bar's two actions, then the conversation listed
            assertEquals(home.get().getString(R.string.oobe_chatlist_tour_new_message), balloon(tour));
            tap(tour);
            assertEquals(home.get().getString(R.string.oobe_chatlist_tour_new_group_message), balloon(tour));
            tap(tour);
            assertEquals(home.get().getString(R.string.oobe_chatlist_tour_message), balloon(tour));
            tap(tour);

            assertFalse(tour.isShowing());
            assertTrue(Preferences.getBoolean(home.get(), "oobe_chatlist_tour", false));
            assertTrue(Preferences.getBoolean(home.get(), "oobe_chatlist_message_tour", false));
        } finally {
            // the list's layout listener that brings the tour ends 3 s after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            home.pause().stop().destroy();
            Network.settle();
        }
    }

    /** Two balloons in a row at one place, with their own texts: a tap shows the second one's text. */
    @Test
    public void secondBalloonAtTheSamePlaceShowsItsText() {
        ActivityController<OobeWizardActivity> screen = Robolectric.buildActivity(OobeWizardActivity.class).setup();
        OobeTourBalloon first = new OobeTourBalloon();
        first.setText("New message");
        OobeTourBalloon second = new OobeTourBalloon();
        second.setText("New group message");
        OobeTourDialog tour = new OobeTourDialog(screen.get(), Arrays.asList(first, second), Collections.<String>emptyList());
        tour.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New message", balloon(tour));

        tap(tour);
        assertEquals("New group message", balloon(tour));
    }
}
