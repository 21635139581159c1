package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dortatra.wcl.standin.Network;
import com.dortatra.wcl.standin.ShadowCallAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.ephoneonenet.R;

/** My Calls: transferring a call (ongoing or incoming) to a picked number, and merging two calls into a conference. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class MyCallsTransferConferenceTest {

    private CallsTab tab;

    @Before
    public void setUp() {
        tab = new CallsTab();
    }

    @Test
    public void ongoingCallIsTransferredToThePickedNumber() {
        tab.dial("912345678");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_ongoing_forward).performClick();

        // the contact picker answers with the chosen number
        tab.pickNumber("912999999");
        CallsTab.settle();

        assertEquals(tab.activity.getString(R.string.my_calls_transfer_accepted), ShadowToast.getTextOfLatestToast());
        assertTrue(tab.myCalls().isEmpty());
    }

    @Test
    public void incomingCallIsAnsweredAndTransferredToThePickedNumber() {
        Network.incomingCall("912000111");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_forward).performClick();

        tab.pickNumber("912999999");
        CallsTab.settle();

        // answered first, then handed on once connected
        assertEquals("912999999", ShadowCallAPI.transferredTo("912000111"));
        assertEquals(tab.activity.getString(R.string.my_calls_transfer_accepted), ShadowToast.getTextOfLatestToast());
        assertTrue(tab.myCalls().isEmpty());
    }

    @Test
    public void twoCallsDraggedTogetherBecomeOneConference() throws Exception {
        tab.dial("912345678");
        CallsTab.settle();
        tab.dial("913333333");
        CallsTab.settle();
        assertEquals(2, tab.myCalls().size());

        CallsTab.find(tab.callsList.getChildFragmentManager(), MyCallsFragment.class).startAction(0, 1);
        tab.choose("dialog_fragment_my_calls_action", R.string.my_calls_join_conference);
        CallsTab.settle();

        assertEquals(1, tab.myCalls().size());
        assertTrue(tab.myCalls().get(0) instanceof MyCallConferenceEntry);
    }
}
