package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.standin.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/** My Calls: an incoming call answered, rejected, or replied to with a message (the canned replies edited first), with the stand-in network calling in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class MyCallsIncomingTest {

    private CallsTab tab;

    @Before
    public void setUp() {
        tab = new CallsTab();
    }

    @Test
    public void incomingCallIsAnsweredOrRejectedFromItsRow() {
        Network.incomingCall("912000111");
        CallsTab.settle();
        List<MyCallEntry> rows = tab.myCalls();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0) instanceof MyCallIncommingEntry);

        tab.myCallRow(0).findViewById(R.id.iv_incoming_answer).performClick();
        CallsTab.settle();
        assertTrue(tab.myCalls().get(0) instanceof MyCallOngoingEntry);

        // a second caller while on the call: rejecting it leaves the first call alone
        Network.incomingCall("912000222");
        CallsTab.settle();
        assertEquals(2, tab.myCalls().size());
        for (int i = 0; i < 2; i++) {
            if (tab.myCalls().get(i) instanceof MyCallIncommingEntry) {
                tab.myCallRow(i).findViewById(R.id.iv_incoming_reject).performClick();
            }
        }
        CallsTab.settle();
        assertEquals(1, tab.myCalls().size());
        assertTrue(tab.myCalls().get(0) instanceof MyCallOngoingEntry);
    }

    @Test
    public void incomingCallIsDeclinedWithAMessage() throws Exception {
        Network.incomingCall("912000111");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_reply_message).performClick();
        String reply = tab.activity.getResources().getStringArray(R.array.call_reject_messages)[0];
        tab.choose("dialog_fragment_my_calls_reply_with_message", reply);
        CallsTab.settle();

        assertTrue(tab.myCalls().isEmpty());
        boolean sent = false;
        for (Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage && reply.equals(((ChatMessage) e.getData()).getContent())) sent = true;
        }
        assertTrue("reply sent", sent);
    }

    @Test
    public void editedCannedRepliesAreOfferedAndSent() throws Exception {
        org.robolectric.android.controller.ActivityController<CallsReplyMessageEditActivity> edit = org.robolectric.Robolectric.buildActivity(
                CallsReplyMessageEditActivity.class, IntentCreator.Calls.openCallsReplyMessageEdit(tab.activity)).setup();
        View screen = edit.get().findViewById(android.R.id.content);
        ListView list = (ListView) screen.findViewById(R.id.lv_active_list);
        String[] given = tab.activity.getResources().getStringArray(R.array.call_reject_messages);
        CallsTab.waitFor("the replies listed", () -> list.getAdapter().getCount() == given.length);

        // a new reply, written on the form
        CallsTab.clickAction(screen.findViewById(R.id.ab_top_actionbar), AbstractFragActivity.getAttributeId(R.attr.actionBarChatsIcon));
        ((EditText) screen.findViewById(R.id.et_new_message)).setText("In the lab, back at five");
        CallsTab.clickAction(screen.findViewById(R.id.ab_top_actionbar_new_message), AbstractFragActivity.getAttributeId(R.attr.actionBarDoneIcon));
        // the first given reply deleted
        CallsTab.clickAction(screen.findViewById(R.id.ab_top_actionbar), AbstractFragActivity.getAttributeId(R.attr.onenet_trash));
        list.getAdapter().getView(0, null, list).findViewById(R.id.cb_delete).performClick();
        assertEquals(given.length, list.getAdapter().getCount());
        edit.pause().stop().destroy();
        String stored = new String(java.nio.file.Files.readAllBytes(tab.activity.getFileStreamPath("edit_responses").toPath()));
        assertTrue(stored, stored.contains("In the lab, back at five\n") && !stored.contains(given[0] + "\n"));

        Network.incomingCall("912000111");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_reply_message).performClick();
        try {
            tab.choose("dialog_fragment_my_calls_reply_with_message", given[0]);
            throw new IllegalStateException("a deleted reply is offered");
        } catch (AssertionError expected) {
            // the deleted reply is no longer offered
        }
        tab.choose("dialog_fragment_my_calls_reply_with_message", "In the lab, back at five");
        CallsTab.settle();

        assertTrue(tab.myCalls().isEmpty());
        boolean sent = false;
        for (Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage && "In the lab, back at five".equals(((ChatMessage) e.getData()).getContent())) sent = true;
        }
        assertTrue("edited reply sent", sent);
    }
}
