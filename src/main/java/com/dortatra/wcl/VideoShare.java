package com.dortatra.wcl;

import java.util.Date;

/**
 * A video share session, filled by the native layer.
 */
public class VideoShare {

	/** Indicates an invalid video share id. */
	public static final int INVALID_ID = -1;

	protected int m_id = INVALID_ID;
	protected URI m_peer;
	protected boolean m_incoming;
	protected State m_state;
	protected int m_duration;
	protected Date m_timestamp;
	protected long m_historyOrder;
	protected Date m_historyTimestamp;
	protected boolean m_displayed;

	public enum State {
		STATE_NULL,
		STATE_CALLING,
		STATE_RINGING,
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_DISCONNECTED,
		STATE_UNKNOWN;

		private static State fromInt(int value) {
			State[] values = values();
			return value >= 0 && value < values.length ? values[value] : null;
		}
	}

	public VideoShare() {}

	public int getId() { return m_id; }
	public void setId(int id) { m_id = id; }
	public URI getPeer() { return m_peer; }
	public void setPeer(URI peer) { m_peer = peer; }
	public boolean getIncoming() { return m_incoming; }
	public void setIncoming(boolean incoming) { m_incoming = incoming; }
	public State getState() { return m_state; }
	public void setState(State state) { m_state = state; }
	public int getDuration() { return m_duration; }
	public void setDuration(int duration) { m_duration = duration; }
	public Date getTimestamp() { return m_timestamp; }
	public void setTimestamp(Date timestamp) { m_timestamp = timestamp; }
	public long getHistoryOrder() { return m_historyOrder; }
	public void setHistoryOrder(long historyOrder) { m_historyOrder = historyOrder; }
	public Date getHistoryTimestamp() { return m_historyTimestamp; }
	public void setHistoryTimestamp(Date historyTimestamp) { m_historyTimestamp = historyTimestamp; }
	public boolean getDisplayed() { return m_displayed; }
	public void setDisplayed(boolean displayed) { m_displayed = displayed; }
}
