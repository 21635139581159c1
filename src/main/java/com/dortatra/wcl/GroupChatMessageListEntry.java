package com.dortatra.wcl;

import java.util.Date;
import java.util.Set;

/**
 * Recent-list entry of a group chat whose last item is a message: the item, with the group chat's
 * subject, tech, state and participants.
 */
public class GroupChatMessageListEntry extends TemplatedEntry<GroupChatMessage> {
    private GroupChatInfo m_info;

    public GroupChatMessageListEntry(GroupChatInfo info, GroupChatMessage data) {
        super(ENTRY_GROUP_CHAT, data.getId(), data, data.isSpam());
        m_info = info;
    }

    /**
     * The peer is the group chat.
     */
    public URI getPeer() { return m_info.getUri(); }

    public String getSubject() { return m_info.getSubject(); }
    public GroupChatInfo.GroupChatState getState() { return m_info.getState(); }
    public GroupChatInfo.GroupChatTech getTech() { return m_info.getTech(); }
    public Set<GroupChatParticipant> getParticipants() { return m_info.getParticipants(); }

    public long getHistoryOrder() { return m_data.getHistoryOrder(); }
    public Date getHistoryTimestamp() { return m_data.getHistoryTimestamp(); }
    public String getTextPreview() { return m_data.getContent(); }
    public Date getTimestamp() { return m_data.getTimestamp(); }

    public boolean isIncoming() { return m_data.getIncoming(); }
    public boolean isDisplayed() { return m_data.getDisplayed(); }
    public boolean isTimedOut() { return false; }
}
