package com.dortatra.wcl;

import java.util.Date;

public class GroupChatMessageEntry extends TemplatedEntry<GroupChatMessage> {
	public GroupChatMessageEntry(GroupChatMessage data) {
		super(ENTRY_GROUP_CHAT, data.getId(), data, data.isSpam());
	}

	/**
	 * The peer of a group chat message is its group chat.
	 */
	public URI getPeer() { return this.m_data.getGroupChatURI(); }

	public long getHistoryOrder() { return this.m_data.getHistoryOrder(); }
	public Date getHistoryTimestamp() { return this.m_data.getHistoryTimestamp(); }
	public String getTextPreview() { return this.m_data.getContent(); }
	public Date getTimestamp() { return this.m_data.getTimestamp(); }

	public boolean isIncoming() { return this.m_data.getIncoming(); }
	public boolean isDisplayed() { return this.m_data.getDisplayed(); }
	public boolean isTimedOut() { return false; }
}
