package com.dortatra.wcl;

import java.util.Date;

public class VideoShareEntry extends TemplatedEntry<VideoShare> {
	public VideoShareEntry(VideoShare data) {
		super(ENTRY_VIDEO_SHARE, data.getId(), data, false);
	}

	public URI getPeer() { return this.m_data.getPeer(); }

	public long getHistoryOrder() { return this.m_data.getHistoryOrder(); }
	public Date getHistoryTimestamp() { return this.m_data.getHistoryTimestamp(); }
	/**
	 * A video share entry always has an empty text preview.
	 */
	public String getTextPreview() { return ""; }
	public Date getTimestamp() { return this.m_data.getTimestamp(); }

	public boolean isIncoming() { return this.m_data.getIncoming(); }
	public boolean isDisplayed() { return this.m_data.getDisplayed(); }
	public boolean isTimedOut() { return false; }
}
