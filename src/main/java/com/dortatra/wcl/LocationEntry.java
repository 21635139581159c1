package com.dortatra.wcl;

import java.util.Date;

public class LocationEntry extends TemplatedEntry<Location> {
	public LocationEntry(Location data) {
		super(ENTRY_LOCATION, data.getId(), data, data.isSpam());
	}

	public URI getPeer() { return this.m_data.getPeer(); }

	public long getHistoryOrder() { return this.m_data.getHistoryOrder(); }
	public Date getHistoryTimestamp() { return this.m_data.getHistoryTimestamp(); }
	public String getTextPreview() { return this.m_data.getLocationLabel(); }
	public Date getTimestamp() { return this.m_data.getTimestamp(); }

	public boolean isIncoming() { return this.m_data.isIncoming(); }
	public boolean isDisplayed() { return this.m_data.isDisplayed(); }
	public boolean isTimedOut() { return false; }
}
