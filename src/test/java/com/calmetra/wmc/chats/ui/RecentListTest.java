package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.widget.ListView;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.utils.IntentCreator;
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

    @After
    public void tearDown() {
        if (mHome != null) mHome.pause().stop().destroy();
        Network.settle();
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
}
