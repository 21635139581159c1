package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.contacts.ContactsTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsQueueManager;
import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;
import com.calmetra.wmc.contacts.entities.QueuePhoneNumber;
import com.dortatra.wcl.CallQueueAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.standin.ShadowCallQueueAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/** Call queues: a ticked queue is monitored; its waiting caller is listed, rejected, answered, transferred, or sent to voicemail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmetra.wmc.calls.CallsTestApp.class, shadows = ShadowCallQueueAPI.class)
public class CallsQueueTest {

    private static final String QUEUE = "211000900";

    private CallsTab tab;

    @Before
    public void setUp() {
        // the queue numbers the login hands to the queue manager
        CallsQueueManager.getInstance().setCallQueueMonitorNumbers(new ArrayList<>(Arrays.asList(
                new QueuePhoneNumber(QUEUE, "*90*", "Support", false))));
        tab = new CallsTab();
    }

    /** Ticks the queue in the active lists and opens All calls. */
    private ListView monitorAndShowAllCalls() {
        CallsQueueActiveListFragment active = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsQueueActiveListFragment.class);
        ListView lists = (ListView) active.getView().findViewById(R.id.lv_active_list);
        int row = lists.getHeaderViewsCount();
        lists.getAdapter().getView(row, null, lists).findViewById(R.id.cb_selected_queue).performClick();
        CallsQueueFragment queues = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsQueueFragment.class);
        View allCalls = findText(queues.getView(), tab.activity.getString(R.string.my_calls_no_queues_all_calls));
        assertNotNull(allCalls);
        allCalls.performClick();
        CallsTab.settle();
        CallsQueueAllCallsFragment all = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsQueueAllCallsFragment.class);
        ListView list = (ListView) all.getView().findViewById(R.id.lv_all_calls_list);
        // the page loads its calls on a thread of its own; callers are added to what it loaded
        CallsTab.waitFor("the queue calls loaded", () -> {
            android.widget.ListAdapter a = list.getAdapter();
            if (a instanceof android.widget.HeaderViewListAdapter) a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
            return ((CallsQueueAdapter) a).getCallsQueue() != null;
        });
        return list;
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void waitingCallerIsListedAndRejected() {
        ListView list = monitorAndShowAllCalls();
        assertNotNull(ShadowCallQueueAPI.queueCall(QUEUE, "912555555"));
        CallsTab.settle();
        assertEquals(1, rows(list));
        assertEquals("912555555", ((TextView) row(list, 0).findViewById(R.id.tv_peer_name)).getText().toString());

        row(list, 0).findViewById(R.id.iv_reject).performClick();
        CallsTab.settle();
        assertEquals(0, rows(list));
    }

    @Test
    public void tickedQueueIsMonitoredAndUntickedNoMore() {
        CallsQueueActiveListFragment active = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsQueueActiveListFragment.class);
        ListView lists = (ListView) active.getView().findViewById(R.id.lv_active_list);
        int row = lists.getHeaderViewsCount();
        lists.getAdapter().getView(row, null, lists).findViewById(R.id.cb_selected_queue).performClick();
        CallsTab.settle();
        assertEquals(Arrays.asList(QUEUE), usernames(CallQueueAPI.getMonitoredNumbers()));
        assertEquals(null, ShadowCallQueueAPI.queueCall("211000999", "912555555"));   // a queue not ticked is not heard

        lists.getAdapter().getView(row, null, lists).findViewById(R.id.cb_selected_queue).performClick();
        CallsTab.settle();
        assertTrue(CallQueueAPI.getMonitoredNumbers().isEmpty());
        assertEquals(null, ShadowCallQueueAPI.queueCall(QUEUE, "912555555"));
    }

    private static List<String> usernames(List<URI> uris) {
        List<String> names = new ArrayList<>();
        for (URI u : uris) names.add(u.getUsername());
        return names;
    }

    @Test
    public void answeredCallerIsPutThroughToMyCalls() throws Exception {
        // the caller-ID numbers the login hands over: the queue call is taken on the picked one
        OneNetPhoneNumber mobile = new OneNetPhoneNumber("211000001", "*51*", "Office", true, "MB");
        CallsManager.getInstance().setOneNetNumbers(new ArrayList<>(Arrays.asList(mobile)));
        ListView list = monitorAndShowAllCalls();
        ShadowCallQueueAPI.queueCall(QUEUE, "912555555");
        CallsTab.settle();
        row(list, 0).findViewById(R.id.iv_accept).performClick();
        tab.choose("dialog_fragment_aclis_selection", mobile.getValueDescription(tab.activity));
        CallsTab.settle();

        assertEquals(0, rows(list));
        List<MyCallEntry> calls = tab.myCalls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0) instanceof MyCallOngoingEntry);
        assertEquals("912555555", calls.get(0).getWmcCall().getPeer().getUsername());
    }

    @Test
    public void callerIsTransferredToThePickedNumber() {
        ListView list = monitorAndShowAllCalls();
        ShadowCallQueueAPI.queueCall(QUEUE, "912555555");
        CallsTab.settle();
        row(list, 0).findViewById(R.id.iv_transfer).performClick();
        tab.pickNumber("912999999");
        CallsTab.settle();

        assertEquals(Arrays.asList(QUEUE + " 912555555 -> 912999999"), ShadowCallQueueAPI.transfers);
        assertEquals(0, rows(list));
    }

    @Test
    public void selectedCallerGoesToVoicemailOnce() {
        ListView list = monitorAndShowAllCalls();
        ShadowCallQueueAPI.queueCall(QUEUE, "912555555");
        CallsTab.settle();
        row(list, 0).findViewById(R.id.cb_select).performClick();
        CallsQueueFragment queues = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsQueueFragment.class);
        // the voicemail action of the queue screen's action bar
        CallsTab.clickAction(queues.getView().findViewById(R.id.ab_top_actionbar_my_calls_queue), com.calmetra.wmc.AbstractFragActivity.getAttributeId(R.attr.callQueueTransferCallVoicemailIcon));
        CallsTab.settle();
        assertEquals(Arrays.asList(QUEUE + " 912555555 -> 5000"), ShadowCallQueueAPI.transfers);
        assertEquals(0, rows(list));
    }
}
