/*
 * Wraps a GroupChatInfo like GroupChatInfoEntry, with the same entry kind and id, but also carries
 * a separate list of participant URIs given at construction. All other queries read the wrapped
 * GroupChatInfo when called.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.List;

public class GroupChatInfoParticipantsEntry extends TemplatedEntry<GroupChatInfo> {
    private List<URI> m_participants;
    public GroupChatInfoParticipantsEntry(GroupChatInfo data, List<URI> participants) {
        super(ENTRY_GROUP_CHAT_INFO, data.getId(), data, false);
        // Keeps the caller's list itself, so later changes to it show through getParticipants; the
        // list is independent of the GroupChatInfo's own participant set.
        m_participants = participants;
    }

    public List<URI> getParticipants() {
        return m_participants;
    }

    public URI getPeer() {
        return m_data.getUri();
    }

    public long getHistoryOrder() {
        return m_data.getHistoryOrder();
    }

    public Date getHistoryTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    public String getTextPreview() {
        return m_data.getSubject();
    }

    /**
     * Both timestamp getters return the history timestamp, so they always agree.
     */
    public Date getTimestamp() {
        return m_data.getHistoryTimestamp();
    }

    public GroupChatInfo.GroupChatState getState() {
        return m_data.getState();
    }

    public GroupChatInfo.GroupChatTech getTech() {
        return m_data.getTech();
    }
    public String getSubject() {
        return m_data.getSubject();
    }

    public boolean isIncoming() {
        return false;
    }

    public boolean isDisplayed() { return true; }

    public boolean isTimedOut() { return false; }
}
