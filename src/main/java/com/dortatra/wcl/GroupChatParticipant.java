package com.dortatra.wcl;

public class GroupChatParticipant {

    protected URI m_uri;
    protected GroupChatParticipantState m_state;

    public GroupChatParticipant() {}

    public URI getUri() { return m_uri; }
    public void setUri(URI value) { m_uri = value; }

    public enum GroupChatParticipantState {
        GCP_STATE_INVITED,
        GCP_STATE_CONNECTED,
        GCP_STATE_DISCONNECTED,
        GCP_STATE_LEFT;

        private static GroupChatParticipantState fromInt(int val) {
            GroupChatParticipantState[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }

    public GroupChatParticipantState getState() { return m_state; }
    public void setState(GroupChatParticipantState value) { m_state = value; }
}
