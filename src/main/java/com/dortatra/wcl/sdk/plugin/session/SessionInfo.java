package com.dortatra.wcl.sdk.plugin.session;

/**
 * A stored plugin session: its id, the user, the texts of its notification, its mime type and
 * whether it was closed.
 */
public class SessionInfo {
	private final String sessionId;
	private final String userId;
	private final String title;
	private final String subtitle;
	private final String mimetype;
	private final boolean closed;

	public SessionInfo(String sessionId, String userId, String title, String subtitle, String mimetype) {
		this(sessionId, userId, title, subtitle, mimetype, false);
	}

	public SessionInfo(String sessionId, String userId, String title, String subtitle, String mimetype, boolean closed) {
		this.sessionId = sessionId;
		this.userId = userId;
		this.title = title;
		this.subtitle = subtitle;
		this.mimetype = mimetype;
		this.closed = closed;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getMimetype() {
		return mimetype;
	}

	public boolean wasClosed() {
		return closed;
	}
}
