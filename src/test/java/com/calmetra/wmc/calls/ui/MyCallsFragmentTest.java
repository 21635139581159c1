package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.standin.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/** My Calls: a dialled call and the in-call controls, with the stand-in network answering. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class MyCallsFragmentTest {

    private CallsTab tab;

    @Before
    public void setUp() {
        tab = new CallsTab();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void dialledNumberGoesCallingRingingConnectedAndEndsOnHangUp() {
        tab.dial("912345678");
        idle(10);
        List<MyCallEntry> rows = tab.myCalls();
        assertEquals(1, rows.size());
        assertTrue("calling: " + rows, rows.get(0) instanceof MyCallOutgoingEntry);

        idle(1000);   // RINGING
        assertTrue(tab.myCalls().get(0) instanceof MyCallOutgoingEntry);

        idle(3000);   // CONNECTED
        rows = tab.myCalls();
        assertTrue("connected: " + rows, rows.get(0) instanceof MyCallOngoingEntry);
        View row = tab.myCallRow(0);
        assertTrue(((TextView) row.findViewById(R.id.tv_my_calls_state)).getText().toString().startsWith("Active"));

        row.findViewById(R.id.iv_ongoing_end).performClick();
        CallsTab.settle();
        assertTrue(tab.myCalls().isEmpty());
    }

    @Test
    public void holdResumeAndMuteActOnTheCall() {
        tab.dial("912345678");
        CallsTab.settle();
        View row = tab.myCallRow(0);
        row.findViewById(R.id.iv_ongoing_mute).performClick();
        CallsTab.settle();
        assertTrue(tab.myCallRow(0).findViewById(R.id.iv_ongoing_mute).isSelected());

        tab.myCallRow(0).findViewById(R.id.iv_ongoing_hold).performClick();
        CallsTab.settle();
        assertTrue(tab.myCalls().get(0) instanceof MyCallOnHoldEntry);

        tab.myCallRow(0).findViewById(R.id.iv_onhold_resume).performClick();
        CallsTab.settle();
        assertTrue(tab.myCalls().get(0) instanceof MyCallOngoingEntry);
    }

    @Test
    public void unansweredCallOffersToLeaveAVoiceMessage() throws Exception {
        Network.peerDoesNotAnswer("912345678");
        tab.dial("912345678");
        CallsTab.settle();
        List<MyCallEntry> rows = tab.myCalls();
        assertEquals(1, rows.size());
        assertTrue("not answered: " + rows, rows.get(0) instanceof MyCallOutgoingLeaveMessage);

        // leave a voice message: the recorder answers with its recording, as AudioRecorderFragment does
        tab.myCallRow(0).findViewById(R.id.rl_send_voice).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult recorder = shadowOf(tab.activity).getNextStartedActivityForResult();
        java.io.File recording = new java.io.File(tab.activity.getCacheDir(), "message.amr");
        java.nio.file.Files.write(recording.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 0, 0});
        shadowOf(tab.activity).receiveResult(recorder.intent, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("pt.vodafone.ephoneonenet.intent.extra.FILE_URI", recording.getPath())
                .putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI",
                        recorder.intent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI")));
        CallsTab.settle();

        assertTrue(tab.myCalls().isEmpty());
        com.dortatra.wcl.FileTransferInfo sent = null;
        for (com.dortatra.wcl.Entry e : Network.history()) {
            if (e.getData() instanceof com.dortatra.wcl.FileTransferInfo) sent = (com.dortatra.wcl.FileTransferInfo) e.getData();
        }
        assertTrue("voice message sent", sent != null && "912345678".equals(sent.getPeer().getUsername())
                && "message.amr".equals(sent.getFileName()) && sent.getState() == com.dortatra.wcl.FileTransferInfo.State.FT_STATE_DELIVERED);
    }
}
