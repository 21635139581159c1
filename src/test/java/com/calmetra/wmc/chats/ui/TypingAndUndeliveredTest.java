package com.calmetra.wmc.chats.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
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

import static com.calmetra.wmc.chats.ChatsTestSupport.choose;
import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static com.calmetra.wmc.chats.ChatsTestSupport.closeAll;
import static com.calmetra.wmc.chats.ChatsTestSupport.queued;
import static com.calmetra.wmc.chats.ChatsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * A chat shows who is typing (the peer, or a group's participants), and a one-to-one chat offers
 * to send as SMS a message the offline peer didn't get within the delivery timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingAndUndeliveredTest {

    private static int sRun = 0;
    /** A peer of this test's own: the app keeps its running state between tests. */
    private final String PEER = "+35193458" + String.format("%04d", ++sRun);

    private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();
    private ActivityController<SingleChatActivity> mChat;
    private BaseChatFragment mFragment;

    @Before
    public void setUp() {
        clientUpWithStorage();
        mChat = Robolectric.buildActivity(SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), Network.uri(PEER), false, false)).setup();
        mOpened.add(mChat);
        Network.settle();
        mFragment = fragment(mChat.get());
    }

    @After
    public void tearDown() {
        closeAll(mOpened);
    }

    private static BaseChatFragment fragment(android.support.v4.app.FragmentActivity activity) {
        return (BaseChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
    }

    /** A conversation's "is typing" row, as the list draws it. */
    private static View typingRow(BaseChatFragment fragment) {
        ChatAdapter adapter = fragment.getPageAdapterFiltered(false);
        ListView list = new ListView(fragment.getActivity());
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    private static String typingText(View row) {
        return ((TextView) row.findViewById(R.id.tv_chat_is_typing_participants)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_chat_is_typing_text)).getText();
    }

    @Test
    public void peersTypingIsShown() {
        Network.peerIsTyping(PEER, true);
        Network.settle();
        View row = typingRow(mFragment);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(PEER + " " + mChat.get().getString(R.string.chat_is_typing), typingText(row));
        Network.peerIsTyping(PEER, false);
        Network.settle();
        assertEquals(View.INVISIBLE, typingRow(mFragment).getVisibility());

        // in a group, everyone typing is named
        GroupChatInfo group = Network.incomingGroupChat("Typists", "+351937780001", "+351937780002");
        Network.settle();
        ActivityController<GroupChatActivity> groupChat = Robolectric.buildActivity(GroupChatActivity.class,
                IntentCreator.Chat.openGroupChat(RuntimeEnvironment.getApplication(), group)).setup();
        mOpened.add(groupChat);
        Network.settle();
        BaseChatFragment groupFragment = fragment(groupChat.get());
        Network.participantIsTyping(group.getUri(), "+351937780001", true);
        Network.participantIsTyping(group.getUri(), "+351937780002", true);
        Network.settle();
        row = typingRow(groupFragment);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("+351937780001 and +351937780002  " + groupChat.get().getString(R.string.chat_are_typing), typingText(row));
        Network.participantIsTyping(group.getUri(), "+351937780001", false);
        Network.participantIsTyping(group.getUri(), "+351937780002", false);
        Network.settle();
        assertEquals(View.INVISIBLE, typingRow(groupFragment).getVisibility());
    }

    @Test
    public void aMessageNotDeliveredInTimeIsOfferedAsSms() {
        // the peer's phone goes off after the chat opened as a chat
        Network.setCapabilities(PEER, "RCSEENABLED", "OMASIMPLEIM", "JOYNOFFLINE");
        ((EditText) mChat.get().findViewById(R.id.et_chat_input_message)).setText("are you there");
        mChat.get().findViewById(R.id.btn_chat_send_button).performClick();
        // the delivery timeout passes with the message still on the server
        waitFor("the offer to send it as SMS on screen", () -> queued("Technology switch") != null
                && queued("Technology switch").getView() != null);
        List<ChatMessage> messages = shown(mFragment, ChatMessage.class);
        assertEquals(1, messages.size());
        assertEquals(ChatMessage.Tech.TECH_IM, messages.get(0).getTech());
        assertEquals(ChatMessage.State.STATE_SENT, messages.get(0).getState());

        choose("Technology switch", mChat.get().getString(R.string.dialog_yes));
        waitFor("the message resent as SMS", () -> {
            List<ChatMessage> now = shown(mFragment, ChatMessage.class);
            return now.size() == 1 && now.get(0).getTech() == ChatMessage.Tech.TECH_XMS;
        });
        assertEquals("are you there", shown(mFragment, ChatMessage.class).get(0).getContent());
        for (Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage) assertEquals(ChatMessage.Tech.TECH_XMS, ((ChatMessage) e.getData()).getTech());
        }
    }
}
