package com.dortatra.wcl;

import android.app.Application;

import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * A call and a chat message through the facades, as the app places them, against the stand-in
 * of the operator's network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallAndChatTest {

    @Test
    public void callRingsConnectsAndEndsInHistory() {
        final List<Call> events = new ArrayList<Call>();
        final List<Boolean> results = new ArrayList<Boolean>();
        URI peer = new URI("tel:+351912345678");
        CallAPI.subscribeCallStateFilterEvent(new CallAPI.CallStateEventCallback() {
            public void onCallStateEvent(Call.State state, Call.StateReason reason, Call call) {
                assertEquals(state, call.getState());
                events.add(call);
            }
        }, peer);
        CallAPI.makeCall(new CallAPI.MakeCallCallback() {
            public void onMakeCall(boolean success) { results.add(success); }
        }, peer, CallDefinitions.CallType.CALLTYPE_VOICE);
        Network.settle();

        assertEquals(3, events.size());
        assertEquals(Call.State.STATE_CALLING, events.get(0).getState());
        assertEquals(Call.State.STATE_RINGING, events.get(1).getState());
        assertEquals(Call.StateReason.REASON_RINGING_RINGING, events.get(1).getStateReason());
        assertEquals(Call.State.STATE_CONNECTED, events.get(2).getState());
        assertNotSame(events.get(1), events.get(2));
        assertEquals("+351912345678", events.get(2).getPeer().getUsername());
        assertFalse(events.get(2).getIncoming());

        CallAPI.hangupCall(new CallAPI.CallActionCallback() {
            public void onCallAction(boolean success) { results.add(success); }
        }, events.get(2).getPeer());
        Network.settle();
        assertEquals(Call.State.STATE_DISCONNECTED, events.get(3).getState());
        assertEquals(Call.StateReason.REASON_DISCONNECTED_TERMINATED, events.get(3).getStateReason());
        assertEquals(2, results.size());
        assertTrue(results.get(0) && results.get(1));

        final List<Entry> history = new ArrayList<Entry>();
        HistoryFilter filter = new HistoryFilter();
        filter.setUri(peer);
        filter.setTypes(Entry.ENTRY_CALL);
        HistoryAPI.loadHistory(new HistoryAPI.LoadHistoryCallback() {
            public void onHistoryLoaded(List<Entry> entries) { history.addAll(entries); }
        }, filter, HistoryDefinitions.TechFilter.NONE);
        Network.settle();
        assertEquals(1, history.size());
        assertFalse(((CallEntry) history.get(0)).isMissed());
    }

    @Test
    public void messageIsSentThenDelivered() {
        final List<ChatMessage.State> states = new ArrayList<ChatMessage.State>();
        final List<ChatMessage> added = new ArrayList<ChatMessage>();
        URI peer = new URI("tel:+351912345678");
        ChatAPI.subscribeFilteredEventMessageAdded(new ChatAPI.EventMessageAddedCallback() {
            public void onEventMessageAdded(ChatMessage message) { added.add(message); }
        }, peer);
        ChatAPI.subscribeFilteredEventMessageUpdated(new ChatAPI.EventMessageUpdatedCallback() {
            public void onEventMessageUpdated(ChatMessage message) { states.add(message.getState()); }
        }, peer);
        ChatAPI.sendMessage(peer, "Hello".getBytes(StandardCharsets.UTF_8), new MediaType("text/plain"));
        Network.settle();

        assertEquals(1, added.size());
        assertEquals("Hello", added.get(0).getContent());
        assertEquals(ChatMessage.Tech.TECH_IM, added.get(0).getTech());
        assertEquals(2, states.size());
        assertEquals(ChatMessage.State.STATE_SENT, states.get(0));
        assertEquals(ChatMessage.State.STATE_DELIVERED, states.get(1));
        assertTrue(Network.history().contains(new ChatMessageEntry(added.get(0))));
    }
}
