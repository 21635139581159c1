/*
 * Presents a GroupChatInfo as a TemplatedEntry of kind ENTRY_GROUP_CHAT_INFO, with the chat's id
 * as entry id, and answers each query by reading the wrapped object when called.
 */
package com.dortatra.wcl;

import java.util.Date;

public class GroupChatInfoEntry extends TemplatedEntry<GroupChatInfo> {
    public GroupChatInfoEntry(GroupChatInfo data) {
        // data must be non-null because its id is read here, and the id is passed on as it stands
        // at construction.
        super(ENTRY_GROUP_CHAT_INFO, data.getId(), data, false);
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

    /**
     * Fixed answers whatever the chat state: never incoming, always displayed, never timed out.
     */
    public boolean isIncoming() {
          return false;
    }

    public boolean isDisplayed() { return true; }

    public boolean isTimedOut() { return false; }
}
