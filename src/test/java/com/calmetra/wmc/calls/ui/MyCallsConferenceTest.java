package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.standin.ContactsProviderStandIn;
import com.dortatra.wcl.ConferenceCallAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/** My Calls: the conference row's actions, and participants taken out of and added to a conference from its actions screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class MyCallsConferenceTest {

    private CallsTab tab;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContactsProviderStandIn.install();
        tab = new CallsTab();
        tab.dial("912345678");
        CallsTab.settle();
        tab.dial("913333333");
        CallsTab.settle();
        tab.find(MyCallsFragment.class).startAction(0, 1);
        tab.choose("dialog_fragment_my_calls_action", R.string.my_calls_join_conference);
        CallsTab.settle();
        assertEquals(2, conference().getWmcCall().getCallParticipants().size());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> s : screens) s.pause().stop().destroy();
    }

    private MyCallConferenceEntry conference() {
        for (MyCallEntry e : tab.myCalls()) if (e instanceof MyCallConferenceEntry) return (MyCallConferenceEntry) e;
        return null;
    }

    private View conferenceRow() {
        List<MyCallEntry> rows = tab.myCalls();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) instanceof MyCallConferenceEntry) return tab.myCallRow(i);
        throw new AssertionError("no conference row");
    }

    /** Opens the actions screen the row's button started, as the system starts it for a result. */
    private MyCallsConferenceActionsActivity openActions(int button, ShadowActivity.IntentForResult[] started) {
        conferenceRow().findViewById(button).performClick();
        started[0] = shadowOf(tab.activity).getNextStartedActivityForResult();
        assertEquals(MyCallsConferenceActionsActivity.class.getName(), started[0].intent.getComponent().getClassName());
        ActivityController<MyCallsConferenceActionsActivity> c = Robolectric.buildActivity(MyCallsConferenceActionsActivity.class, started[0].intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Hands the screen's result back to the Calls tab, as the system does when it finishes. */
    private void returnResult(MyCallsConferenceActionsActivity screen, ShadowActivity.IntentForResult started) {
        assertTrue(screen.isFinishing());
        shadowOf(tab.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        CallsTab.settle();
    }

    /** The action bar button (its ITextAction kept as the view's tag) that shows the text. */
    private static View textAction(View v, String text) {
        if (v.getTag() instanceof com.calmetra.wmc.components.ITextAction && v.hasOnClickListeners()
                && text.equals(((com.calmetra.wmc.components.ITextAction) v.getTag()).getActionText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = textAction(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void participantIsRemovedAndAContactAddedFromTheActionsScreen() {
        ContactsProviderStandIn.addContact(RuntimeEnvironment.getApplication(), "Ana", "Silva", "+351914444444");
        ContactManager.invalidateInstance();
        CallsTab.waitFor("the contact cached", () -> !ContactManager.getInstance().getCachedContactsByNumber("+351914444444").isEmpty());

        // a full conference takes no one more
        conferenceRow().findViewById(R.id.iv_conference_add).performClick();
        assertEquals(tab.activity.getString(R.string.calls_conference_maximum_participants), ShadowToast.getTextOfLatestToast());

        // remove the first participant
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MyCallsConferenceActionsActivity remove = openActions(R.id.iv_conference_remove, started);
        ListView list = (ListView) remove.findViewById(R.id.actions_wrapper);
        assertEquals(2, list.getAdapter().getCount());
        String removed = ((CallParticipant) list.getAdapter().getItem(0)).getParticipantUri().getUsername();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove).performClick();
        CallsTab.settle();
        assertTrue(remove.isFinishing());
        assertEquals(tab.activity.getString(R.string.calls_conference_remove_success_toast), ShadowToast.getTextOfLatestToast());
        List<CallParticipant> left = conference().getWmcCall().getCallParticipants();
        assertEquals(1, left.size());
        assertFalse(removed.equals(left.get(0).getParticipantUri().getUsername()));

        // add the contact: ticked on the add screen and accepted
        MyCallsConferenceActionsActivity add = openActions(R.id.iv_conference_add, started);
        list = (ListView) add.findViewById(R.id.actions_wrapper);
        assertEquals(1, list.getAdapter().getCount());
        View contact = list.getAdapter().getView(0, null, list);
        assertEquals("Ana Silva", ((TextView) contact.findViewById(R.id.tv_title)).getText().toString());
        contact.findViewById(R.id.cb_user_selected).performClick();
        View accept = textAction(add.findViewById(R.id.ab_top_actionbar_my_calls_conference_actions), add.getString(R.string.dialog_accept));
        assertNotNull(accept);
        accept.performClick();
        returnResult(add, started[0]);

        assertTrue(ShadowToast.showedToast(tab.activity.getString(R.string.calls_conference_add_success_toast)));
        List<String> now = new ArrayList<>();
        for (CallParticipant p : conference().getWmcCall().getCallParticipants()) now.add(p.getParticipantUri().getUsername());
        assertEquals(2, now.size());
        assertTrue(now.toString(), now.contains("914444444") || now.contains("+351914444444"));
    }

    @Test
    public void conferenceRowMutesHoldsGoesPrivateAndEnds() {
        conferenceRow().findViewById(R.id.iv_conference_mute).performClick();
        CallsTab.settle();
        assertTrue(conferenceRow().findViewById(R.id.iv_conference_mute).isSelected());

        conferenceRow().findViewById(R.id.iv_conference_hold).performClick();
        CallsTab.settle();
        assertTrue(conference().getWmcCall().isOnHold());
        conferenceRow().findViewById(R.id.iv_conference_hold).performClick();
        CallsTab.settle();
        assertFalse(conference().getWmcCall().isOnHold());

        // one participant goes private: picked on the actions screen, it becomes a call of its own
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MyCallsConferenceActionsActivity goPrivate = openActions(R.id.iv_conference_private, started);
        ListView list = (ListView) goPrivate.findViewById(R.id.actions_wrapper);
        String peer = ((CallParticipant) list.getAdapter().getItem(0)).getParticipantUri().getUsername();
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_call).performClick();
        returnResult(goPrivate, started[0]);
        MyCallEntry single = null;
        for (MyCallEntry e : tab.myCalls()) if (!(e instanceof MyCallConferenceEntry)) single = e;
        assertNotNull("private call row: " + tab.myCalls(), single);
        assertEquals(peer, single.getWmcCall().getPeer().getUsername());
        assertTrue(single instanceof MyCallOngoingEntry);
        // and has left the conference
        List<CallParticipant> left = conference().getWmcCall().getCallParticipants();
        assertEquals(1, left.size());
        assertFalse(peer.equals(left.get(0).getParticipantUri().getUsername()));

        conferenceRow().findViewById(R.id.iv_conference_end).performClick();
        CallsTab.settle();
        assertEquals(null, conference());
        assertEquals(1, tab.myCalls().size());
    }
}
