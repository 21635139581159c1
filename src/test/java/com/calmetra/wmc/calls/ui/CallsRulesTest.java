package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.standin.CallsNetwork;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.vodafone.ephoneonenet.R;

/** The rules the call jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class CallsRulesTest {

    /** Logged in, no calls screen open. */
    private static void loggedIn() {
        Network.config("/application/services/rcsipvoicecallauth", "1");
        ControlManager.getInstance().initialize();
        CallsTab.settle();
        CallsManager.getInstance();
    }

    static WmcCall call(String peer) {
        for (WmcCall c : CallsManager.getInstance().getOngoingCalls().values()) {
            if (peer.equals(c.getPeer().getUsername())) return c;
        }
        return null;
    }

    /** An ongoing call with peer A, answered with no calls screen open. */
    private static void ongoingCallWith(String a) {
        loggedIn();
        Network.incomingCall(a);
        CallsTab.settle();
        CallsManager.getInstance().answerCall(call(a).getPeer(), CallDefinitions.CallType.CALLTYPE_VOICE, WmcCall.Direction.INCOMING);
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call(a).getState());
    }

    @Test
    public void videoCallIsAnsweredWithVideo() {
        CallsTab tab = new CallsTab();
        CallsNetwork.incomingVideoCall("912000333");
        CallsTab.settle();
        tab.myCallRow(0).findViewById(R.id.iv_incoming_answer).performClick();
        CallsTab.settle();
        assertTrue(CallsNetwork.hasVideo("912000333"));
    }

    @Test
    public void waitingCallIsKeptWhenNoCallsScreenListens() {
        ongoingCallWith("912000111");
        Network.incomingCall("912000222");
        CallsTab.settle();
        WmcCall waiting = call("912000222");
        assertTrue(waiting != null && waiting.getState() == Call.State.STATE_RINGING);
    }

    @Test
    public void incomingCallScreenHoldsTheCurrentCallAndAnswersTheNewOne() {
        ongoingCallWith("912000111");
        Network.incomingCall("912000222");
        CallsTab.settle();
        CallsIncomingCallActivity screen = Robolectric.buildActivity(CallsIncomingCallActivity.class,
                IntentCreator.Calls.startIncomingCall(RuntimeEnvironment.getApplication(), call("912000222").getPeer(),
                        CallDefinitions.CallType.CALLTYPE_VOICE, false, call("912000111").getPeer())).setup().get();
        screen.findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call("912000222").getState());
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, call("912000111").getAudioStatus());
    }

    @Test
    public void terminateAndAnswerEndsTheCurrentCallAndAnswersTheNewOne() {
        ongoingCallWith("912000111");
        Network.incomingCall("912000222");
        CallsTab.settle();
        new com.calmetra.wmc.calls.controllers.CallsControllerLite(null, "Test").terminateAndAnswer(call("912000111").getPeer(),
                call("912000222").getPeer(), CallDefinitions.CallType.CALLTYPE_VOICE, WmcCall.Direction.INCOMING);
        CallsTab.settle();
        assertEquals(null, call("912000111"));
        assertEquals(Call.State.STATE_CONNECTED, call("912000222").getState());
        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, call("912000222").getAudioStatus());
    }

    @Test
    public void callLogLoadMoreRowLoadsTheNextPage() {
        CallsTab tab = new CallsTab();
        for (int i = 0; i < 21; i++) {
            Network.incomingCall("91200" + (1000 + i));
            CallsTab.settle();
            Network.remoteHangup("91200" + (1000 + i));
            CallsTab.settle();
        }
        CallsLogFragment log = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsLogFragment.class);
        ListView list = (ListView) log.getView().findViewById(R.id.lv_calls);
        int shown = list.getAdapter().getCount();
        assertEquals(22, shown);
        list.getAdapter().getView(shown - 1, null, list);   // the load-more row, on screen
        list.performItemClick(null, shown - 1, 0);
        CallsTab.settle();
        // the next page held nothing more: every call is listed and the load-more row is gone
        assertEquals(21, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(20) instanceof com.calmetra.wmc.recent.RecentEntryCall);
    }

    @Test
    public void ongoingCallIsFoundWhenLookedUpAsOngoing() {
        ongoingCallWith("912000111");
        assertEquals(call("912000111"), CallsManager.getInstance().getWmcCallByUri(call("912000111").getPeer(),
                com.calmetra.wmc.calls.CallsManagerImpl.CallOperationType.GET_ONGOING));
    }

    @Test
    public void callBeingPlacedEqualsItself() {
        WmcCall placing = new com.calmetra.wmc.calls.entities.WmcCallPending(Network.uri("912000111"), RuntimeEnvironment.getApplication());
        assertTrue(placing.equals(placing));
    }

    @Test
    public void missedCallsPageReachesAMissedCallOlderThanAPageOfAnsweredOnes() {
        CallsTab tab = new CallsTab();
        Network.incomingCall("912001000");
        CallsTab.settle();
        Network.remoteHangup("912001000");
        CallsTab.settle();
        for (int i = 1; i <= 20; i++) {
            String peer = "91200" + (1000 + i);
            Network.incomingCall(peer);
            CallsTab.settle();
            CallsManager.getInstance().answerCall(call(peer).getPeer(), CallDefinitions.CallType.CALLTYPE_VOICE, WmcCall.Direction.INCOMING);
            CallsTab.settle();
            Network.remoteHangup(peer);
            CallsTab.settle();
        }
        CallsPagerFragment pager = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsPagerFragment.class);
        pager.getView().findViewById(R.id.tv_missed).performClick();
        CallsTab.settle();
        CallsLogFragment missed = null;
        for (android.support.v4.app.Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof CallsLogFragment && f.getArguments().getInt("filter") == com.calmetra.wmc.calls.CallUtils.CallsLogFilter.MISSED.ordinal()) {
                missed = (CallsLogFragment) f;
            }
        }
        ListView list = (ListView) missed.getView().findViewById(R.id.lv_calls);
        // the newest page holds only answered calls: the page shows the load-more row, which brings the missed call
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list);
        list.performItemClick(null, 0, 0);
        CallsTab.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((com.calmetra.wmc.recent.RecentEntryCall) list.getAdapter().getItem(0)).isMissed());
    }

    @Test
    public void emptyStoredFeatureCodeListSelectsNone() {
        loggedIn();
        Preferences.putSelectedFac("");
        assertTrue(CallsManager.getInstance().getSelectedFACs().isEmpty());
    }

    @Test
    public void pagerTabsOpenTheirOwnPageWhenAPageIsDisabled() {
        com.calmetra.wmc.modules.Module calls = null;
        for (com.calmetra.wmc.modules.Module m : com.calmetra.wmc.modules.ModuleManager.getInstance().getModules()) {
            if ("Calls".equals(m.getName())) calls = m;
        }
        calls.addArgument("calls_page_dialer_enabled", "false");   // a build without the keypad page
        try {
            CallsTab tab = new CallsTab();
            CallsPagerFragment pager = CallsTab.find(tab.callsList.getChildFragmentManager(), CallsPagerFragment.class);
            pager.getView().findViewById(R.id.tv_missed).performClick();
            android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager.getView().findViewById(R.id.vp_calls_pager);
            assertEquals(tab.activity.getString(R.string.calls_page_title_missed).toUpperCase(),
                    String.valueOf(vp.getAdapter().getPageTitle(vp.getCurrentItem())).toUpperCase());
        } finally {
            calls.addArgument("calls_page_dialer_enabled", "true");
        }
    }
}
