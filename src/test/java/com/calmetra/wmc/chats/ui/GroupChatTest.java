package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.standin.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithNewChatManager;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.shownOnChatPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group chats: one started from the app with a first message, and one open that sends and receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /** Opens activities and closes them all after the test. */
    private static class Opened {
        final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
        <T extends android.app.Activity> ActivityController<T> add(ActivityController<T> c) { controllers.add(c); return c; }
    }

    private final Opened mOpened = new Opened();

    @After
    public void tearDown() {
        for (int i = mOpened.controllers.size() - 1; i >= 0; i--) mOpened.controllers.get(i).pause().stop().destroy();
        Network.settle();
    }

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    @Test
    public void startedGroupChatSendsTheFirstMessage() {
        Intent start = IntentCreator.Chat.startGroupChat(RuntimeEnvironment.getApplication(), "welcome all",
                Network.uri("+351911111111"), Network.uri("+351922222222"));
        ActivityController<TabNavActivity> home = mOpened.add(Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup());
        Network.settle();
        home.newIntent(start);
        Network.settle();

        List<GroupChatMessage> sent = new ArrayList<GroupChatMessage>();
        for (Entry e : Network.history()) {
            if (e.getData() instanceof GroupChatMessage) sent.add((GroupChatMessage) e.getData());
        }
        assertEquals(1, sent.size());
        assertEquals("welcome all", sent.get(0).getContent());
    }

    @Test
    public void anInvitationWhileTheHomeScreenIsUpIsNotified() {
        clientUpWithNewChatManager();
        mOpened.add(Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup());
        Network.settle();
        GroupChatInfo info = Network.incomingGroupChat("Invited", "+351911111114", "+351922222224");
        Network.settle();

        Object shown = CustomNotificationManager.getInstante().getFirstExpandedNotification();
        assertTrue(shown instanceof GroupChatNotification);
        assertEquals(info.getUri(), ((GroupChatNotification) shown).getGcURI());
    }

    @Test
    public void sendAndReceiveInAGroup() {
        GroupChatInfo info = Network.incomingGroupChat("Team", "+351911111111", "+351922222222");
        Network.settle();
        ActivityController<GroupChatActivity> controller = mOpened.add(Robolectric.buildActivity(GroupChatActivity.class,
                IntentCreator.Chat.openGroupChat(RuntimeEnvironment.getApplication(), info)).setup());
        Network.settle();
        GroupChatActivity activity = controller.get();
        BaseChatFragment fragment = (BaseChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);

        ((EditText) activity.findViewById(R.id.et_chat_input_message)).setText("hi team");
        activity.findViewById(R.id.btn_chat_send_button).performClick();
        Network.settle();
        List<GroupChatMessage> messages = shownOnChatPage(fragment, GroupChatMessage.class);
        assertEquals(1, messages.size());
        assertEquals("hi team", messages.get(0).getContent());
        assertEquals(GroupChatMessage.GroupChatMessageState.GCM_STATE_DELIVERED, messages.get(0).getOwnState());

        Network.incomingGroupMessage(info.getUri(), "+351922222222", "hello back");
        Network.settle();
        messages = shownOnChatPage(fragment, GroupChatMessage.class);
        assertEquals(2, messages.size());
        assertTrue(messages.get(1).getIncoming());
    }

    @Test
    public void anOpenGroupIsNamedInTheActionBar() {
        GroupChatInfo info = Network.incomingGroupChat("Crew", "+351911111115", "+351922222225");
        Network.settle();
        GroupChatActivity group = mOpened.add(Robolectric.buildActivity(GroupChatActivity.class,
                IntentCreator.Chat.openGroupChat(RuntimeEnvironment.getApplication(), info)).setup()).get();
        Network.settle();

        TextView name = (TextView) group.findViewById(R.id.tv_actionbar_list_title);
        assertTrue(name.isShown());
        assertEquals("Crew", name.getText().toString());
        assertTrue(((TextView) group.findViewById(R.id.tv_actionbar_list_subtitle)).getText().toString().contains("+351922222225"));
    }

    @Test
    public void participantsOfAGroupAreShown() {
        GroupChatInfo info = Network.incomingGroupChat("Crew", "+351911111113", "+351922222223");
        Network.settle();
        ChatParticipantsActivity screen = mOpened.add(Robolectric.buildActivity(ChatParticipantsActivity.class,
                IntentCreator.Chat.openParticipants(RuntimeEnvironment.getApplication(), info.getUri())).setup()).get();
        Network.settle();

        GridView grid = (GridView) screen.findViewById(R.id.gv_chat_participants);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            shown.add(((TextView) cell.findViewById(R.id.tv_chat_participant_state)).getText().toString());
        }
        assertTrue(shown.size() >= 2);
        assertTrue(shown.contains("Connected"));
    }

    @Test
    public void participantsScreenKeepsOneListAfterRotation() {
        GroupChatInfo info = Network.incomingGroupChat("Crew", "+351911111116", "+351922222226");
        Network.settle();
        ActivityController<ChatParticipantsActivity> screen = mOpened.add(Robolectric.buildActivity(ChatParticipantsActivity.class,
                IntentCreator.Chat.openParticipants(RuntimeEnvironment.getApplication(), info.getUri())).setup());
        Network.settle();
        screen.recreate();
        Network.settle();

        int lists = 0;
        for (android.support.v4.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatParticipantsFragment) lists++;
        }
        assertEquals(1, lists);
    }
}
