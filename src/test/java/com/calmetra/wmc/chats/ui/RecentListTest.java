package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentEntryLoadMore;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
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

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.chats.ChatsTestSupport.clientUpWithStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Recent tab lists the conversations from history, and a tap on one opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentListTest {

    private static final String PEER = "+351915550001";

    @Before
    public void setUp() {
        clientUpWithStorage();
    }

    private ActivityController<TabNavActivity> mHome;
    private ActivityController<ChatListActivity> mSpam;
    private ActivityController<SingleChatActivity> mSpamChat;

    @After
    public void tearDown() {
        if (mHome != null) mHome.pause().stop().destroy();
        if (mSpamChat != null) mSpamChat.pause().stop().destroy();
        if (mSpam != null) mSpam.pause().stop().destroy();
        Network.settle();
    }

    /** The Recent tab as the app opens it, with the history loaded. */
    private ChatListFragment openRecent() {
        mHome = Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup();
        Network.settle();
        RecentFragment recent = (RecentFragment) mHome.get().getSupportFragmentManager().findFragmentByTag("Recent");
        return (ChatListFragment) recent.getChildFragmentManager().findFragmentById(R.id.fl_chat_list_fragment);
    }

    private static int rowOf(ChatListAdapter adapter, String peer) {
        for (int i = 0; i < adapter.getCount(); i++) {
            RecentEntry entry = adapter.getItem(i);
            if (entry.getPeer() != null && peer.equals(entry.getPeer().getUsername())) return i;
        }
        return -1;
    }

    /** Taps the row on the page shown and returns the intent that opened the conversation. */
    private static Intent tap(ChatListFragment chats, int row) {
        ChatListAdapter adapter = chats.getCurrentPageAdapter();
        ListView list = new ListView(chats.getActivity());
        shadowOf(chats.getActivity()).clearNextStartedActivities();
        chats.onItemClick(list, adapter.getView(row, null, list), row, row);
        return shadowOf(chats.getActivity()).getNextStartedActivity();
    }

    @Test
    public void conversationIsListedAndOpens() {
        Network.incomingMessage(PEER, "see you at five");
        Network.settle();

        mHome = Robolectric.buildActivity(TabNavActivity.class,
                IntentCreator.Base.createRecentTabIntent(RuntimeEnvironment.getApplication())).setup();
        TabNavActivity home = mHome.get();
        Network.settle();

        RecentFragment recent = (RecentFragment) home.getSupportFragmentManager().findFragmentByTag("Recent");
        ChatListFragment chats = (ChatListFragment) recent.getChildFragmentManager().findFragmentById(R.id.fl_chat_list_fragment);
        ChatListAdapter adapter = chats.getCurrentPageFragment().getAdapter();
        int row = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            RecentEntry entry = adapter.getItem(i);
            if (entry.getPeer() != null && PEER.equals(entry.getPeer().getUsername())) row = i;
        }
        assertTrue(row >= 0);
        assertEquals(1, adapter.getItem(row).getUnreadCount());

        ListView list = new ListView(home);
        chats.onItemClick(list, adapter.getView(row, null, list), row, row);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(PEER, ((URI) opened.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER")).getUsername());
    }

    @Test
    public void chatsAndSmsAreListedOnTheirOwnPagesAndOpenInTheirTechnology() {
        Network.incomingMessage("+351915550002", "by chat");
        Network.incomingSms("+351915550003", "by sms");
        Network.settle();

        ChatListFragment chats = openRecent();
        ChatListAdapter im = chats.getChatListAdapter(false);
        ChatListAdapter sms = chats.getChatListAdapter(true);
        assertTrue(rowOf(im, "+351915550002") >= 0);
        assertEquals(-1, rowOf(im, "+351915550003"));
        assertTrue(rowOf(sms, "+351915550003") >= 0);
        assertEquals(-1, rowOf(sms, "+351915550002"));

        String xms = "pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS";
        assertEquals(false, tap(chats, rowOf(im, "+351915550002")).getBooleanExtra(xms, true));
        ((ViewPager) chats.getView().findViewById(R.id.vp_recent_pager)).setCurrentItem(1);
        Network.settle();
        assertTrue(chats.isCurrentPageXMS());
        assertEquals(true, tap(chats, rowOf(sms, "+351915550003")).getBooleanExtra(xms, false));
    }

    @Test
    public void messagesFromABlockedPeerGoToTheSpamFolder() {
        String spammer = "+351915550004";
        BlackListManager.getInstance().block(Network.uri(spammer), null);
        Network.settle();
        Network.incomingMessage(spammer, "buy now");
        Network.incomingMessage(PEER, "not spam");
        Network.settle();

        ChatListFragment chats = openRecent();
        assertEquals(-1, rowOf(chats.getChatListAdapter(false), spammer));
        assertTrue(rowOf(chats.getChatListAdapter(false), PEER) >= 0);

        mSpam = Robolectric.buildActivity(ChatListActivity.class,
                IntentCreator.Blacklist.openSpamFolder(RuntimeEnvironment.getApplication())).setup();
        Network.settle();
        ChatListFragment spam = (ChatListFragment) mSpam.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        assertTrue(spam.isSpamFolder());
        ChatListAdapter adapter = spam.getCurrentPageAdapter();
        assertEquals(1, adapter.getCount());
        int row = rowOf(adapter, spammer);
        View shown = adapter.getView(row, null, new ListView(mSpam.get()));
        assertEquals("buy now", ((TextView) shown.findViewById(R.id.tv_last_message)).getText().toString());

        // a tap opens it as a spam chat
        Intent opened = tap(spam, row);
        assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", false));
        mSpamChat = Robolectric.buildActivity(SingleChatActivity.class, opened).setup();
        Network.settle();
        BaseChatFragment chat = (BaseChatFragment) mSpamChat.get().getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        assertTrue(chat.isSpamFolder());
        ChatAdapter messages = chat.getCurrentPageAdapter();
        boolean shownInChat = false;
        for (int i = 0; i < messages.getCount(); i++) {
            if (messages.getItem(i) == null || messages.getItem(i).getMessages() == null) continue;
            for (com.dortatra.wcl.Entry e : messages.getItem(i).getMessages()) {
                shownInChat |= e.getData() instanceof ChatMessage && "buy now".equals(((ChatMessage) e.getData()).getContent());
            }
        }
        assertTrue(shownInChat);
    }

    @Test
    public void spamFolderIsShownAgainAfterRotation() {
        mSpam = Robolectric.buildActivity(ChatListActivity.class,
                IntentCreator.Blacklist.openSpamFolder(RuntimeEnvironment.getApplication())).setup();
        Network.settle();
        mSpam.recreate();
        Network.settle();
        ChatListFragment spam = (ChatListFragment) mSpam.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        assertTrue(spam.isSpamFolder());
        assertTrue(spam.getView().isAttachedToWindow());
    }

    @Test
    public void loadMoreBringsTheOlderConversations() {
        int total = RecentController.PAGE_SIZE + 1;
        for (int i = 0; i < total; i++) {
            Network.incomingMessage(String.format("+3519160%05d", i), "message " + i);
            Network.settle();
        }

        ChatListFragment chats = openRecent();
        ChatListAdapter adapter = chats.getCurrentPageAdapter();
        assertEquals(RecentController.PAGE_SIZE + 1, adapter.getCount());
        int last = adapter.getCount() - 1;
        assertTrue(adapter.getItem(last) instanceof RecentEntryLoadMore);
        assertEquals(-1, rowOf(adapter, "+351916000000"));

        ListView list = new ListView(chats.getActivity());
        chats.onItemClick(list, adapter.getView(last, null, list), last, last);
        Network.settle();
        assertEquals(total, adapter.getCount());
        assertEquals(total - 1, rowOf(adapter, "+351916000000"));
    }
}
