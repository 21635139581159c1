package com.calmetra.wmc.calls.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.dortatra.wcl.standin.ShadowCallAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.vodafone.ephoneonenet.R;

/** My Calls: the ongoing row's dialer sends keys to the call as DTMF; its speaker button switches the audio route. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.calmetra.wmc.calls.CallsTestApp.class)
public class MyCallsInCallControlsTest {

    @Test
    public void inCallDialerSendsDtmfAndSpeakerTogglesTheRoute() {
        CallsTab tab = new CallsTab();
        tab.dial("912345678");
        CallsTab.settle();

        // the row's dialer opens the in-call dialer for this call; its keys reach the call
        tab.myCallRow(0).findViewById(R.id.iv_ongoing_dialer).performClick();
        Intent started = shadowOf(tab.activity).getNextStartedActivity();
        assertEquals(CallsOngoingCallDialerActivity.class.getName(), started.getComponent().getClassName());
        CallsOngoingCallDialerActivity dialer = Robolectric.buildActivity(CallsOngoingCallDialerActivity.class, started).setup().get();
        dialer.findViewById(R.id.iv_key_one).findViewById(R.id.ll_key_container_port).performClick();
        dialer.findViewById(R.id.iv_key_star).findViewById(R.id.ll_key_container_port).performClick();
        CallsTab.settle();
        assertEquals("1*", ShadowCallAPI.dtmfSent("912345678"));

        // speaker: on, then off again
        AudioManager audio = (AudioManager) tab.activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        tab.myCallRow(0).findViewById(R.id.iv_ongoing_speaker).performClick();
        CallsTab.settle();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(tab.myCallRow(0).findViewById(R.id.iv_ongoing_speaker).isSelected());
        tab.myCallRow(0).findViewById(R.id.iv_ongoing_speaker).performClick();
        CallsTab.settle();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(tab.myCallRow(0).findViewById(R.id.iv_ongoing_speaker).isSelected());
        assertTrue(tab.myCalls().get(0) instanceof MyCallOngoingEntry);
    }
}
