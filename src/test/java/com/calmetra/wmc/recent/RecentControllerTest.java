package com.calmetra.wmc.recent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupLocationListEntry;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.Network;
import com.calmetra.wmc.chats.ui.ChatListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The recent list: the newest entry of each conversation, loaded from history by the recent
 * controller and built into rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentControllerTest {

    private final List<Entry> mSet = new ArrayList<Entry>();
    private final List<Entry> mAdded = new ArrayList<Entry>();

    private final RecentControllerCallback mView = new RecentControllerCallback() {
        public void setEntries(List<Entry> entries) { mSet.addAll(entries); }
        public void updateEntries(List<Entry> entries) { mAdded.addAll(entries); }
        public void updateGeneralUnreadCount(HistoryDefinitions.UnreadCountType type, long count) { }
        public void updateUnreadCount(URI uri, long count) { }
        public void historyReady(boolean ready) { }
    };

    @Before
    public void setUp() {
        Network.reset();
    }

    @Test
    public void recentListIsBuiltFromHistoryNewestFirstAndPaged() {
        Network.incomingMessage("+351911111111", "first");
        Network.settle();
        Network.incomingMessage("+351922222222", "hello there");
        Network.settle();
        Network.incomingMessage("+351922222222", "and again");
        Network.settle();

        RecentController controller = new RecentController(mView);
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(Entry.ENTRY_ALL);
        filter.setOffset(0);
        filter.setCount(RecentController.PAGE_SIZE);
        controller.loadLastHistory(filter, true);
        Network.settle();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<RecentEntry> rows = RecentController.createRecentList(mSet, activity);
        assertEquals(2, rows.size());
        RecentEntry newest = rows.get(0);
        assertTrue(newest instanceof RecentEntryChat);
        assertEquals("+351922222222", newest.getPeer().getUsername());
        assertEquals(2, newest.getUnreadCount());
        assertTrue(newest.compareTo(rows.get(1)) < 0);

        View row = newest.getView(null, LayoutInflater.from(activity), new FrameLayout(activity), activity, new ChatListFragment(), 0);
        assertEquals("and again", ((TextView) row.findViewById(R.id.tv_last_message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_unread_count)).getText().toString());

        // the next page goes to updateEntries
        HistoryFilter next = new HistoryFilter();
        next.setTypes(Entry.ENTRY_ALL);
        next.setOffset(1);
        next.setCount(RecentController.PAGE_SIZE);
        controller.loadLastHistory(next, false);
        Network.settle();
        assertEquals(1, mAdded.size());
        assertEquals("+351911111111", mAdded.get(0).getPeer().getUsername());
    }

    /** A group's row shows the newest location shared in it, not the one shared before. */
    @Test
    public void groupRowShowsTheNewestSharedLocation() {
        GroupChatInfo group = Network.incomingGroupChat("Team", "+351911111111");
        Network.settle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecentEntryGroupChat row = new RecentEntryGroupChat(activity,
                new GroupLocationListEntry(group, Network.incomingLocation("+351911111111", 38.7, -9.1, "Office")));

        row.updateTextEntry(new GroupLocationListEntry(group, Network.incomingLocation("+351911111111", 38.8, -9.2, "Station")));

        View view = row.getView(null, LayoutInflater.from(activity), new FrameLayout(activity), activity, new ChatListFragment(), 0);
        assertEquals("Station", ((TextView) view.findViewById(R.id.tv_last_message)).getText().toString());
    }
}
