package com.dortatra.wcl;

import android.util.Pair;

import java.util.Date;
import java.util.Map;

/**
 * A message of a group chat, filled by the native layer. The own state is the state of the
 * message as a whole; the participant states hold each recipient's delivery state.
 */
public class GroupChatMessage {

    public enum Tech {
        TECH_NONE,
        TECH_IM,
        TECH_XMS,
        TECH_STDALONE;

        private static Tech fromInt(int val) {
            Tech[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }

    public enum GroupChatMessageState {
        GCM_STATE_NONE,
        GCM_STATE_PENDING,
        GCM_STATE_SENT,
        GCM_STATE_RECEIVED,
        GCM_STATE_FAILED,
        GCM_STATE_DELIVERED,
        GCM_STATE_DISPLAYED;

        private static GroupChatMessageState fromInt(int val) {
            GroupChatMessageState[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }

    protected int m_id;
    protected URI m_from;
    protected URI m_groupChatURI;
    protected String m_content;
    protected Date m_timestamp;
    protected boolean m_incoming;
    protected boolean m_displayed;
    protected boolean m_spam;
    protected Tech m_tech;
    protected GroupChatMessageState m_ownState;
    protected Map<URI, Pair<GroupChatMessageState, Date>> m_participantStates;
    protected long m_historyOrder;
    protected Date m_historyTimestamp;

    public GroupChatMessage() {}

    public int getId() { return m_id; }
    public void setId(int id) { m_id = id; }
    public URI getFrom() { return m_from; }
    public void setFrom(URI from) { m_from = from; }
    public URI getGroupChatURI() { return m_groupChatURI; }
    public void setGroupChatURI(URI uri) { m_groupChatURI = uri; }
    public String getContent() { return m_content; }
    public void setContent(String content) { m_content = content; }
    public Date getTimestamp() { return m_timestamp; }
    public void setTimestamp(Date timestamp) { m_timestamp = timestamp; }
    public boolean getIncoming() { return m_incoming; }
    public void setIncoming(boolean incoming) { m_incoming = incoming; }
    public boolean getDisplayed() { return m_displayed; }
    public void setDisplayed(boolean displayed) { m_displayed = displayed; }
    public boolean isSpam() { return m_spam; }
    public void setIsSpam(boolean spam) { m_spam = spam; }
    public Tech getTech() { return m_tech; }
    public void setTech(Tech tech) { m_tech = tech; }
    public GroupChatMessageState getOwnState() { return m_ownState; }
    public void setOwnState(GroupChatMessageState state) { m_ownState = state; }
    public Map<URI, Pair<GroupChatMessageState, Date>> getParticipantStates() { return m_participantStates; }
    public void setParticipantStates(Map<URI, Pair<GroupChatMessageState, Date>> states) { m_participantStates = states; }
    public long getHistoryOrder() { return m_historyOrder; }
    public void setHistoryOrder(long historyOrder) { m_historyOrder = historyOrder; }
    public Date getHistoryTimestamp() { return m_historyTimestamp; }
    public void setHistoryTimestamp(Date timestamp) { m_historyTimestamp = timestamp; }
}
