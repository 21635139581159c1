/*
 * Holds one blacklist record: URI, id, current and previous masks, entry timestamp, and a history
 * order with its own timestamp. The protected constructor turns a raw URI string and
 * epoch-millisecond longs into URI and Date objects. Setters replace fields directly without
 * touching related fields.
 */
package com.dortatra.wcl;

import java.util.Date;

/**
 * The BlacklistEntry class represents the structure for representing a blacklist entry.
 */
public class BlacklistEntry {

	protected URI m_uri;
	protected int m_id;
	protected long m_currentMask;
	/**
	 * Kept separately from the current mask; setCurrentMask does not move the old value here.
	 */
	protected long m_previousMask;
	protected Date m_timestamp;
	protected long m_historyOrder;
	protected Date m_historyTimestamp;
	
	/**
	 * Default Constructor for BlacklistEntry
	 */
	public BlacklistEntry(){
	}

	/**
	 * The parameter order differs from the field order: ho is history order, hts the history
	 * timestamp and ts the entry timestamp. For example, ts=0 still gives a non-null Date at the
	 * epoch.
	 */
	protected BlacklistEntry(String uri, int id, long currMask, long prevMask, long ho, long hts, long ts) {
		m_uri = new URI(uri);
		m_id = id;
		m_currentMask = currMask;
		m_previousMask = prevMask;
		m_timestamp = new Date(ts);
		m_historyOrder = ho;
		m_historyTimestamp = new Date(hts);
	}

	public URI getUri() {
		return m_uri;
	}

	public void setUri(URI uri) {
		m_uri = uri;
	}

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public long getCurrentMask() {
		return m_currentMask;
	}

	public void setCurrentMask(long currentMask) {
		m_currentMask = currentMask;
	}

	public long getPreviousMask() {
		return m_previousMask;
	}

	public void setPreviousMask(long previousMask) {
		m_previousMask = previousMask;
	}

	public Date getTimestamp() {
		return m_timestamp;
	}

	public void setTimestamp(Date timestamp) {
		m_timestamp = timestamp;
	}

	public long getHistoryOrder() {
		return m_historyOrder;
	}

	public void setHistoryOrder(long historyOrder) {
		m_historyOrder = historyOrder;
	}

	public Date getHistoryTimestamp() {
		return m_historyTimestamp;
	}

	/**
	 * Throws NullPointerException if both dates are null, as after the default constructor with no
	 * setters called.
	 */
	public long getHistoryTimestampMilliseconds() {
		// Falls back to the entry timestamp when no history timestamp is set
		return m_historyTimestamp != null ? m_historyTimestamp.getTime() : m_timestamp.getTime();
	}

	public void setHistoryTimestamp(Date historyTimestamp) {
		m_historyTimestamp = historyTimestamp;
	}

}
