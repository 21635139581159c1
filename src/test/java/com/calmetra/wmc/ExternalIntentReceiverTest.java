package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    /** External intents: "send SMS to" from another app opens the chat with that number and the text. */
    @Test
    public void smsToOpensAChatWithTheNumberAndText() {
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+351912000000"));
        sendTo.putExtra("sms_body", "hello");

        ExternalIntentReceiver receiver = Robolectric.buildActivity(ExternalIntentReceiver.class, sendTo).setup().get();

        Intent chat = shadowOf(receiver).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals("pt.vodafone.ephoneonenet.intent.action.START_CHAT", chat.getAction());
        assertTrue(String.valueOf(chat.getExtras()), String.valueOf(chat.getExtras()).contains("hello"));
        assertTrue(receiver.isFinishing());
    }
}
