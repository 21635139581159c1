package com.dortatra.wcl;

import java.util.Date;

public class ChatMessageEntry extends TemplatedEntry<ChatMessage> {
	public ChatMessageEntry(ChatMessage data) {
		super(ENTRY_CHAT, data.getId(), data, data.isSpam());
	}

	public URI getPeer() { return this.m_data.getPeer(); }

	public long getHistoryOrder() { return this.m_data.getHistoryOrder(); }
	public Date getHistoryTimestamp() { return this.m_data.getHistoryTimestamp(); }
	public String getTextPreview() { return this.m_data.getContent(); }
	public Date getTimestamp() { return this.m_data.getTimestamp(); }

	public boolean isIncoming() { return this.m_data.getIncoming(); }
	public boolean isDisplayed() { return this.m_data.getDisplayed(); }
	public boolean isTimedOut() { return this.m_data.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT; }
}
