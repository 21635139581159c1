package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.ui.CallsRulesTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.utils.IntentCreator;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.standin.CallsNetwork;
import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import pt.vodafone.ephoneonenet.R;

/** The full-screen call screens, opened with IntentCreator.Calls's intents during calls on the stand-in network. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class CallScreensTest {

    private static CallsIncomingCallActivity incoming(String peer, CallDefinitions.CallType type) {
        return Robolectric.buildActivity(CallsIncomingCallActivity.class, IntentCreator.Calls.startIncomingCall(
                RuntimeEnvironment.getApplication(), Network.uri(peer), type, true, null)).setup().get();
    }

    @Test
    public void incomingScreenAnswersOrRepliesAndOngoingScreenControlsTheCall() {
        new CallsTab();

        // a reply message rejects the call and sends its text to the caller
        Network.incomingCall("912000222");
        CallsTab.settle();
        CallsIncomingCallActivity screen = incoming("912000222", CallDefinitions.CallType.CALLTYPE_VOICE);
        screen.findViewById(R.id.rl_reject_sms).performClick();
        TextView reply = (TextView) screen.findViewById(R.id.tv_reject_message_two);
        reply.performClick();
        CallsTab.settle();
        assertEquals(null, call("912000222"));
        boolean sent = false;
        for (Entry e : Network.history()) {
            if (e.getData() instanceof ChatMessage && reply.getText().toString().equals(((ChatMessage) e.getData()).getContent())
                    && "912000222".equals(((ChatMessage) e.getData()).getPeer().getUsername())) sent = true;
        }
        assertTrue("reply sent", sent);

        // Answer connects a video call with video, and a voice call
        CallsNetwork.incomingVideoCall("912000333");
        CallsTab.settle();
        incoming("912000333", CallDefinitions.CallType.CALLTYPE_VIDEO).findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call("912000333").getState());
        assertTrue(CallsNetwork.hasVideo("912000333"));
        Network.remoteHangup("912000333");
        Network.incomingCall("912000111");
        CallsTab.settle();
        incoming("912000111", CallDefinitions.CallType.CALLTYPE_VOICE).findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call("912000111").getState());

        // the ongoing screen shows the call, and its buttons act on it
        CallsOngoingCallActivity ongoing = Robolectric.buildActivity(CallsOngoingCallActivity.class, IntentCreator.Calls.startOngoingCall(
                RuntimeEnvironment.getApplication(), Network.uri("912000111"), WmcCall.Direction.INCOMING, CallDefinitions.CallType.CALLTYPE_VOICE)).setup().get();
        assertEquals("912000111", ((TextView) ongoing.findViewById(R.id.tv_call_name_vertical)).getText().toString().trim());
        final TextView state = (TextView) ongoing.findViewById(R.id.tv_call_duration_vertical);
        CallsTab.waitFor("the call's duration shown", () -> state.getText().toString().matches("0:0\\d "));
        ongoing.findViewById(R.id.iv_call_mute_vertical).performClick();
        ongoing.findViewById(R.id.iv_call_hold_vertical).performClick();
        CallsTab.settle();
        assertEquals(0, CallAPI.getMicVolume(Network.uri("912000111")));
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, call("912000111").getAudioStatus());
        assertEquals(ongoing.getString(R.string.call_on_hold), state.getText().toString());
        ongoing.findViewById(R.id.iv_call_hold_vertical).performClick();
        CallsTab.settle();
        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, call("912000111").getAudioStatus());
        ongoing.findViewById(R.id.iv_call_terminate_call_vertical).performClick();
        CallsTab.settle();
        assertEquals(null, call("912000111"));
        assertTrue(ongoing.isFinishing());

        // the screen closes when the peer hangs up too
        Network.incomingCall("912000444");
        CallsTab.settle();
        incoming("912000444", CallDefinitions.CallType.CALLTYPE_VOICE).findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        ongoing = Robolectric.buildActivity(CallsOngoingCallActivity.class, IntentCreator.Calls.startOngoingCall(
                RuntimeEnvironment.getApplication(), Network.uri("912000444"), WmcCall.Direction.INCOMING, CallDefinitions.CallType.CALLTYPE_VOICE)).setup().get();
        Network.remoteHangup("912000444");
        CallsTab.settle();
        assertTrue(ongoing.isFinishing());
    }

    @Test
    public void incomingScreenAnswersAfterItIsRecreated() {
        new CallsTab();
        Network.incomingCall("912000666");
        CallsTab.settle();
        CallsIncomingCallActivity screen = Robolectric.buildActivity(CallsIncomingCallActivity.class, IntentCreator.Calls.startIncomingCall(
                RuntimeEnvironment.getApplication(), Network.uri("912000666"), CallDefinitions.CallType.CALLTYPE_VOICE, true, null)).setup().recreate().get();
        screen.findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call("912000666").getState());
    }

    @Test
    public void outgoingScreenTerminateEndsTheRingingCall() {
        new CallsTab();
        CallsManager.getInstance().makeCall(Network.uri("912000777"), RuntimeEnvironment.getApplication(), CallDefinitions.CallType.CALLTYPE_VOICE);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallsOutgoingCallActivity screen = Robolectric.buildActivity(CallsOutgoingCallActivity.class,
                started.setClass(RuntimeEnvironment.getApplication(), CallsOutgoingCallActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // RINGING
        assertEquals(Call.State.STATE_RINGING, call("912000777").getState());
        screen.findViewById(R.id.iv_call_terminate_call_vertical).performClick();
        CallsTab.settle();
        assertEquals(null, call("912000777"));
    }

    @Test
    public void incomingScreenWithoutACallTypeAnswersAsVoice() {
        new CallsTab();
        Network.incomingCall("912000555");
        CallsTab.settle();
        incoming("912000555", null).findViewById(R.id.rl_answer_call).performClick();
        CallsTab.settle();
        assertEquals(Call.State.STATE_CONNECTED, call("912000555").getState());
    }
}
