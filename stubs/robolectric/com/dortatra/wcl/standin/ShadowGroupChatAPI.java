package com.dortatra.wcl.standin;

import android.util.Pair;

import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for libcomlib's group chat (can't be had): a started group is CONNECTED with every
 * invited peer; a message goes SENT then DELIVERED to each participant and lands in history. In an
 * SMS broadcast while the app handles the phone's SMS, each participant's SMS goes through the
 * SDK's SMSModule and the participant's state follows the phone's reports.
 */
@Implements(value = GroupChatAPI.class, isInAndroidSdk = false)
public class ShadowGroupChatAPI {

    @Implementation
    public static void startGroupChat(final GroupChatAPI.GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatTech tech,
            Set<URI> participants, byte[] subject) {
        final GroupChatInfo info = Network.newGroup(tech, participants,
                subject == null ? "" : new String(subject, StandardCharsets.UTF_8));
        Network.post(0, new Runnable() {
            public void run() { if (callback != null) callback.onGroupChatUpdated(info); }
        });
        Network.fireGroup(info);
    }

    @Implementation
    public static void createGroupChat(GroupChatAPI.GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatTech tech,
            Set<URI> participants, byte[] subject) {
        startGroupChat(callback, tech, participants, subject);
    }

    @Implementation
    public static void acceptGroupChat(URI groupChatUri) {
        state(groupChatUri, GroupChatInfo.GroupChatState.GC_STATE_CONNECTED);
    }

    @Implementation
    public static void rejectGroupChat(URI groupChatUri) {
        state(groupChatUri, GroupChatInfo.GroupChatState.GC_STATE_CLOSED);
    }

    @Implementation
    public static void leaveGroupChat(URI groupChatUri) {
        state(groupChatUri, GroupChatInfo.GroupChatState.GC_STATE_CLOSED);
    }

    @Implementation
    public static void deleteGroupChat(final URI groupChatUri, final GroupChatAPI.GroupChatDeletedCallback callback) {
        final GroupChatInfo info = Network.groups.remove(Network.key(groupChatUri));
        Iterator<com.dortatra.wcl.Entry> it = Network.history.iterator();
        while (it.hasNext()) {
            if (Network.sameUri(it.next().getPeer(), groupChatUri)) it.remove();
        }
        Network.post(0, new Runnable() {
            public void run() {
                if (callback != null) callback.onGroupChatDeleted(info != null);
                if (info == null) return;
                for (GroupChatAPI.EventGroupChatDeletedCallback cb : Network.groupDeleted.all()) cb.onEventGroupChatDeleted(groupChatUri);
                for (GroupChatAPI.EventGroupChatDeletedCallback cb : Network.groupDeletedByUri.matching(Network.uriFilter(groupChatUri))) {
                    cb.onEventGroupChatDeleted(groupChatUri);
                }
            }
        });
    }

    @Implementation
    public static void getGroupChatInfo(final GroupChatAPI.GroupChatInfoCallback callback, URI groupChatUri) {
        final GroupChatInfo info = Network.groups.get(Network.key(groupChatUri));
        Network.post(0, new Runnable() {
            public void run() { callback.onGroupChatInfo(info); }
        });
    }

    @Implementation
    public static void sendMessage(URI groupChatUri, byte[] data, MediaType mediaType) {
        GroupChatInfo info = Network.groups.get(Network.key(groupChatUri));
        if (info == null) return;
        GroupChatMessage m = new GroupChatMessage();
        m.setId(++Network.nextId);
        m.setGroupChatURI(info.getUri());
        m.setContent(new String(data, StandardCharsets.UTF_8));
        m.setTimestamp(new Date());
        m.setIncoming(false);
        m.setTech(info.getTech() == GroupChatInfo.GroupChatTech.GC_TECH_SMS ? GroupChatMessage.Tech.TECH_XMS : GroupChatMessage.Tech.TECH_IM);
        boolean byPhone = m.getTech() == GroupChatMessage.Tech.TECH_XMS && Network.phoneCarriesSms();
        GroupChatMessage.GroupChatMessageState first = byPhone ? GroupChatMessage.GroupChatMessageState.GCM_STATE_PENDING
                : GroupChatMessage.GroupChatMessageState.GCM_STATE_SENT;
        m.setOwnState(first);
        Map<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> states = new HashMap<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>>();
        for (GroupChatParticipant p : info.getParticipants()) {
            states.put(p.getUri(), new Pair<GroupChatMessage.GroupChatMessageState, Date>(first, new Date()));
        }
        m.setParticipantStates(states);
        Network.groupMessages.put(m.getId(), m);
        Network.stamp(m);
        Network.addHistory(new GroupChatMessageEntry(m));
        Network.fireGroupMessage(m, 0);
        if (byPhone) {
            // an SMS broadcast: native hands one SMS per participant to SMSModule
            for (URI u : states.keySet()) Network.sendSmsByPhone(Network.newGroupSmsId(m, u), u, m.getContent());
            return;
        }
        delivered(m);
    }

    static void delivered(final GroupChatMessage m) {
        Network.post(Network.DELIVER_AFTER_MS, new Runnable() {
            public void run() {
                Map<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> states = new HashMap<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>>();
                for (URI u : m.getParticipantStates().keySet()) {
                    states.put(u, new Pair<GroupChatMessage.GroupChatMessageState, Date>(GroupChatMessage.GroupChatMessageState.GCM_STATE_DELIVERED, new Date()));
                }
                m.setParticipantStates(states);
                m.setOwnState(GroupChatMessage.GroupChatMessageState.GCM_STATE_DELIVERED);
            }
        });
        Network.fireGroupMessage(m, Network.DELIVER_AFTER_MS);
    }

    @Implementation
    public static void inviteParticipants(URI groupChatUri, List<URI> participants, GroupChatAPI.GroupChatParticipantActionCallback callback) {
        GroupChatInfo info = Network.groups.get(Network.key(groupChatUri));
        if (info != null) {
            for (URI u : participants) {
                GroupChatParticipant p = new GroupChatParticipant();
                p.setUri(u);
                p.setState(GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED);
                info.getParticipants().add(p);
                Network.fireParticipant(info.getUri(), p);
            }
            Network.fireGroup(info);
        }
        answer(callback, info != null);
    }

    @Implementation
    public static void removeParticipants(URI groupChatUri, List<URI> participants, GroupChatAPI.GroupChatParticipantActionCallback callback) {
        GroupChatInfo info = Network.groups.get(Network.key(groupChatUri));
        if (info != null) {
            Iterator<GroupChatParticipant> it = info.getParticipants().iterator();
            while (it.hasNext()) {
                GroupChatParticipant p = it.next();
                for (URI u : participants) {
                    if (Network.sameUri(p.getUri(), u)) {
                        it.remove();
                        p.setState(GroupChatParticipant.GroupChatParticipantState.GCP_STATE_DISCONNECTED);
                        Network.fireParticipant(info.getUri(), p);
                        break;
                    }
                }
            }
            Network.fireGroup(info);
        }
        answer(callback, info != null);
    }

    @Implementation
    public static void setMessageDisplayed(int messageId) {
        GroupChatMessage m = Network.groupMessages.get(messageId);
        if (m != null && !m.getDisplayed()) {
            m.setDisplayed(true);
            Network.unreadChanged(m.getGroupChatURI());
        }
    }

    static void answer(final GroupChatAPI.GroupChatParticipantActionCallback callback, final boolean ok) {
        if (callback == null) return;
        Network.post(0, new Runnable() {
            public void run() { callback.onGroupChatParticipantAction(ok); }
        });
    }

    static void state(URI groupChatUri, GroupChatInfo.GroupChatState state) {
        GroupChatInfo info = Network.groups.get(Network.key(groupChatUri));
        if (info != null) {
            info.setState(state);
            Network.fireGroup(info);
        }
    }

    @Implementation protected static long jniSubscribeEventGroupChatUpdated(GroupChatAPI.EventGroupChatUpdatedCallback c) { return Network.groupUpdated.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventGroupChatUpdated(long ref) { Network.groupUpdated.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventGroupChatUpdated(GroupChatAPI.EventGroupChatUpdatedCallback c, URI f) { return Network.groupUpdatedByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventGroupChatUpdated(long ref) { Network.groupUpdatedByUri.remove(ref); }
    @Implementation protected static long jniSubscribeEventGroupChatDeleted(GroupChatAPI.EventGroupChatDeletedCallback c) { return Network.groupDeleted.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventGroupChatDeleted(long ref) { Network.groupDeleted.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventGroupChatDeleted(GroupChatAPI.EventGroupChatDeletedCallback c, URI f) { return Network.groupDeletedByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventGroupChatDeleted(long ref) { Network.groupDeletedByUri.remove(ref); }
    @Implementation protected static long jniSubscribeEventGroupChatParticipantUpdated(GroupChatAPI.EventGroupChatParticipantUpdatedCallback c) { return Network.groupParticipant.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventGroupChatParticipantUpdated(long ref) { Network.groupParticipant.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventGroupChatParticipantUpdated(GroupChatAPI.EventGroupChatParticipantUpdatedCallback c, URI f) { return Network.groupParticipantByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventGroupChatParticipantUpdated(long ref) { Network.groupParticipantByUri.remove(ref); }
    @Implementation protected static long jniSubscribeEventGroupChatMessageUpdated(GroupChatAPI.EventGroupChatMessageUpdatedCallback c) { return Network.groupMessage.add(c, null); }
    @Implementation protected static void jniUnsubscribeEventGroupChatMessageUpdated(long ref) { Network.groupMessage.remove(ref); }
    @Implementation protected static long jniSubscribeFilteredEventGroupChatMessageUpdated(GroupChatAPI.EventGroupChatMessageUpdatedCallback c, URI f) { return Network.groupMessageByUri.add(c, f); }
    @Implementation protected static void jniUnsubscribeFilteredEventGroupChatMessageUpdated(long ref) { Network.groupMessageByUri.remove(ref); }
    @Implementation protected static long jniSubscribeEventSelfIsTyping(GroupChatAPI.EventSelfIsTypingCallback c) { return Network.other.add(c, null); }
    @Implementation protected static long jniSubscribeFilteredEventSelfIsTyping(GroupChatAPI.EventSelfIsTypingCallback c, URI f) { return Network.other.add(c, f); }
    @Implementation protected static long jniSubscribeEventParticipantIsTyping(GroupChatAPI.EventParticipantIsTypingCallback c) { return Network.other.add(c, null); }
    @Implementation protected static long jniSubscribeFilteredEventParticipantIsTyping(GroupChatAPI.EventParticipantIsTypingCallback c, URI f) { return Network.other.add(c, f); }
    @Implementation protected static void jniUnsubscribeEventParticipantIsTyping(long ref) { Network.other.remove(ref); }
    @Implementation protected static void jniUnsubscribeFilteredEventParticipantIsTyping(long ref) { Network.other.remove(ref); }
}
