/*
 * Wraps a Call as a call history entry, reading peer, timestamps, direction and displayed and
 * missed state from the wrapped call.
 */
package com.dortatra.wcl;

import java.util.Date;

public class CallEntry extends TemplatedEntry<Call> {
	public CallEntry(Call data) {
		// Takes the entry id and spam flag from the call itself.
		super(ENTRY_CALL, data.getId(), data, data.isSpam());
	}

	public URI getPeer() { return this.m_data.getPeer(); }

	public long getHistoryOrder() { return this.m_data.getHistoryOrder(); }
	public Date getHistoryTimestamp() { return this.m_data.getHistoryTimestamp(); }
	/**
	 * Call entries have no text, so the preview is always empty.
	 */
	public String getTextPreview() { return ""; }
	public Date getTimestamp() { return this.m_data.getTimestamp(); }

	public boolean isIncoming() { return this.m_data.getIncoming(); }
	public boolean isDisplayed() { return this.m_data.getDisplayed(); }
	/**
	 * A call entry never reports a timeout.
	 */
	public boolean isTimedOut() { return false; }

	public boolean isMissed() {
		return this.m_data.getMissed();
	}
}
