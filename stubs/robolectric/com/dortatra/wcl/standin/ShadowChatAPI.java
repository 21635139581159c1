package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for libcomlib's one-to-one chat (can't be had): a sent message is added PENDING,
 * goes SENT, then DELIVERED after Network.DELIVER_AFTER_MS, and lands in history. It goes as
 * SMS (TECH_XMS) to sms:/mms: URIs and to peers without IM; while the app handles the phone's SMS,
 * native hands an SMS to the SDK's SMSModule and its state follows the phone's reports.
 */
@Implements(value = ChatAPI.class, isInAndroidSdk = false)
public class ShadowChatAPI {

    @Implementation
    public static void sendMessage(URI uri, byte[] message, MediaType contentType) {
        ChatMessage.Tech tech = Network.isXmsUri(uri) || !Network.features(uri).contains("OMASIMPLEIM")
                ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM;
        ChatMessage m = Network.newMessage(uri, new String(message, StandardCharsets.UTF_8), tech, false, ChatMessage.State.STATE_PENDING);
        if (contentType != null) m.setContenttype(contentType);
        Network.fireMessageAdded(m);
        if (tech == ChatMessage.Tech.TECH_XMS && Network.phoneCarriesSms()) {
            Network.sendSmsByPhone(m.getNetworkId(), m.getPeer(), m.getContent());
            return;
        }
        Network.messageState(m, ChatMessage.State.STATE_SENT, 0);
        // an IM to a peer that is offline (JOYNOFFLINE) waits on the server: it stays SENT
        if (tech == ChatMessage.Tech.TECH_IM && Network.features(uri).contains("JOYNOFFLINE")) return;
        Network.messageState(m, ChatMessage.State.STATE_DELIVERED, Network.DELIVER_AFTER_MS);
    }

    @Implementation
    public static void setMessageDisplayed(int messageId) {
        ChatMessage m = Network.messages.get(messageId);
        if (m != null && !m.getDisplayed()) {
            m.setDisplayed(true);
            Network.unreadChanged(m.getPeer());
        }
    }

    @Implementation
    public static void loadUndeliveredMessages(final ChatAPI.UndeliveredMessagesLoadedCallback cb, URI uri) {
        final List<ChatMessage> list = new ArrayList<ChatMessage>();
        for (ChatMessage m : Network.messages.values()) {
            ChatMessage.State s = m.getState();
            if (!m.getIncoming() && Network.sameUri(m.getPeer(), uri)
                    && (s == ChatMessage.State.STATE_PENDING || s == ChatMessage.State.STATE_SENDING || s == ChatMessage.State.STATE_SENT)) {
                list.add(m);
            }
        }
        Network.post(0, new Runnable() {
            public void run() { cb.onUndeliveredMessagesLoaded(list); }
        });
    }

    @Implementation
    protected static long jniSubscribeEventMessageAdded(ChatAPI.EventMessageAddedCallback cb) {
        return Network.messageAdded.add(cb, null);
    }

    @Implementation
    protected static void jniUnsubscribeEventMessageAdded(long ref) {
        Network.messageAdded.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeFilteredEventMessageAdded(ChatAPI.EventMessageAddedCallback cb, URI filter) {
        return Network.messageAddedByUri.add(cb, filter);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredEventMessageAdded(long ref) {
        Network.messageAddedByUri.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback cb) {
        return Network.messageUpdated.add(cb, null);
    }

    @Implementation
    protected static void jniUnsubscribeEventMessageUpdated(long ref) {
        Network.messageUpdated.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeFilteredEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback cb, URI filter) {
        return Network.messageUpdatedByUri.add(cb, filter);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredEventMessageUpdated(long ref) {
        Network.messageUpdatedByUri.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeEventUserIsTyping(ChatAPI.EventUserIsTypingCallback cb) {
        return Network.userTyping.add(cb, null);
    }

    @Implementation
    protected static void jniUnsubscribeEventUserIsTyping(long ref) {
        Network.userTyping.remove(ref);
    }

    @Implementation
    protected static long jniSubscribeFilteredEventUserIsTyping(ChatAPI.EventUserIsTypingCallback cb, URI filter) {
        return Network.userTypingByUri.add(cb, filter);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredEventUserIsTyping(long ref) {
        Network.userTypingByUri.remove(ref);
    }
}
