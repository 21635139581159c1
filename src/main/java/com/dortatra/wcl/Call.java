package com.dortatra.wcl;

import java.util.Date;

/**
 * Represents a call object.
 */
public class Call {
	
	/**
	 * Indicates an invalid call id.
	 */
	public static final int INVALID_ID=-1;
	
	/**
	 * No constructor sets these fields. A new Call therefore has an id of 0, not INVALID_ID, and
	 * null enums and dates until the setters run.
	 */
	protected int m_id;
	protected URI m_peer;
	protected Tech m_tech;
	protected State m_state;
	protected StateReason m_stateReason;
	protected boolean m_hasAudio;
	protected boolean m_hasVideo;
	protected boolean m_incoming;
	protected boolean m_displayed;
	protected boolean m_missed;
	protected MediaStatus m_audioStatus;
	protected MediaStatus m_videoStatus;
	protected Date m_timestamp;
	protected long m_historyOrder;
	protected Date m_historyTimestamp;
	protected int m_duration;
	protected boolean m_spam;

	/*! \brief Call technology.*/
	public enum Tech {
		TECH_VOIP,	 /**< Call is VoIP based.*/
		TECH_CS,	 /**< Call is CS based.*/
        TECH_UNKNOWN,/**< Call technology is unknown.*/
        /**
         * TECH_ONENET is code 3 in fromInt. New constants belong at the end so that existing codes
         * and ordinals keep their values.
         */
        TECH_ONENET, /**< Call is 1Net based if CS isn't available.*/ ;

		/**
		 * Codes 0 to 3 follow declaration order. Any other value gives null.
		 */
		private static Tech fromInt(int value) {
			switch(value){
				case 0: return TECH_VOIP;
				case 1: return TECH_CS;
				case 2: return TECH_UNKNOWN;
				case 3: return TECH_ONENET;
			}
			return null;
		}
	};
	/*! \brief Call states.*/
	public enum State {
		STATE_NULL,         /**< Call is not active.*/
		STATE_CALLING,      /**< Call is initiated from local user.*/
		STATE_RINGING,      /**< Call is ringing.*/
		STATE_CONNECTING,   /**< Call is connecting.*/
		STATE_CONNECTED,    /**< Call is connected.*/
		STATE_DISCONNECTED, /**< Call has disconnected.*/
		STATE_UNKNOWN;      /**< Call state is unknown.*/

		/**
		 * Codes 0 to 6 follow declaration order. Any other value, including a negative one, gives
		 * null.
		 */
		private static State fromInt(int value) {
			switch(value){
				case 0: return STATE_NULL;
				case 1: return STATE_CALLING;
				case 2: return STATE_RINGING;
				case 3: return STATE_CONNECTING;
				case 4: return STATE_CONNECTED;
				case 5: return STATE_DISCONNECTED;
				case 6: return STATE_UNKNOWN;
			}
			return null;
		}
	};
	/*! \brief Call state reasons.*/
	public enum StateReason {
		REASON_UNKNOWN,                         /**< Unknown reason for state change.*/
		REASON_DISCONNECTED_TERMINATED,         /**< Call terminated by agent.*/
		REASON_DISCONNECTED_DECLINED,           /**< Call declined by server.*/
		REASON_DISCONNECTED_TIMEOUT,            /**< Call disconnected due to response timeout.*/
		REASON_DISCONNECTED_CANCELED,           /**< Call has been cancelled.*/
		REASON_DISCONNECTED_CONNECTION_LOST,    /**< Connections has been lost.*/
		REASON_DISCONNECTED_ERROR,              /**< A failure reason has been met.*/
		REASON_RINGING_RINGING,                 /**< Peer is ringing.*/
		REASON_RINGING_SESSION_IN_PROGRESS,     /**< Peer is already in another session.*/
		REASON_CONNECTING_TRANSFERRING,         /**< Call is being transferred.*/
		REASON_CONNECTED_TRANSFER_SUCCESS,      /**< Call has been successfully transferred.*/
		REASON_CONNECTED_TRANSFER_FAILED;       /**< Call transfer has failed.*/

		/**
		 * Codes 0 to 11 follow declaration order. getStateReasonOrdinal relies on this, so the two
		 * stay in step only while the order and the switch match.
		 */
		private static StateReason fromInt(int value) {
			switch(value){
				case 0: return REASON_UNKNOWN;
				case 1: return REASON_DISCONNECTED_TERMINATED;
				case 2: return REASON_DISCONNECTED_DECLINED;
				case 3: return REASON_DISCONNECTED_TIMEOUT;
				case 4: return REASON_DISCONNECTED_CANCELED;
				case 5: return REASON_DISCONNECTED_CONNECTION_LOST;
				case 6: return REASON_DISCONNECTED_ERROR;
				case 7: return REASON_RINGING_RINGING;
				case 8: return REASON_RINGING_SESSION_IN_PROGRESS;
				case 9: return REASON_CONNECTING_TRANSFERRING;
				case 10: return REASON_CONNECTED_TRANSFER_SUCCESS;
				case 11: return REASON_CONNECTED_TRANSFER_FAILED;
			}
			return null;
		}
	};
	/*! \brief Call media statuses.*/
	public enum MediaStatus {
		MEDIASTATUS_NONE,         /**< No call media.*/
		MEDIASTATUS_ACTIVE,       /**< Call media is active.*/
		MEDIASTATUS_LOCAL_HOLD,   /**< Call media has placed on hold by local agent.*/
		MEDIASTATUS_REMOTE_HOLD,  /**< Call media has been placed on hold by remote agent.*/
		MEDIASTATUS_ERROR;        /**< Call media contains an error.*/

		/**
		 * Codes 0 to 4 follow declaration order. Any other value gives null.
		 */
		private static MediaStatus fromInt(int value) {
			switch (value) {
				case 0: return MEDIASTATUS_NONE;
				case 1: return MEDIASTATUS_ACTIVE;
				case 2: return MEDIASTATUS_LOCAL_HOLD;
				case 3: return MEDIASTATUS_REMOTE_HOLD;
				case 4: return MEDIASTATUS_ERROR;
			}
			return null;
		}
	};

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public URI getPeer() {
		return m_peer;
	}

	public void setPeer(URI peer) {
		m_peer = peer;
	}

	public Tech getTech() {
		return m_tech;
	}

	public void setTech(Tech tech) {
		m_tech = tech;
	}

	public State getState() {
		return m_state;
	}

	public void setState(State state) {
		m_state = state;
	}

	public StateReason getStateReason() {
		return m_stateReason;
	}

	/**
	 * Returns the code that StateReason.fromInt maps back; for example,
	 * REASON_DISCONNECTED_TIMEOUT gives 3. Throws NullPointerException if no reason is set.
	 */
	public int getStateReasonOrdinal() {
		return m_stateReason.ordinal();
	}

	public void setStateReason(StateReason stateReason) {
		m_stateReason = stateReason;
	}

	public boolean getHasAudio() {
		return m_hasAudio;
	}

	public void setHasAudio(boolean hasAudio) {
		m_hasAudio = hasAudio;
	}

	public boolean getHasVideo() {
		return m_hasVideo;
	}

	public void setHasVideo(boolean hasVideo) {
		m_hasVideo = hasVideo;
	}

	public boolean getIncoming() {
		return m_incoming;
	}

	public void setIncoming(boolean incoming) {
		m_incoming = incoming;
	}

	public boolean getDisplayed() {
		return m_displayed;
	}

	public void setDisplayed(boolean displayed) {
		m_displayed = displayed;
	}

	public boolean getMissed() {
		return m_missed;
	}

	public void setMissed(boolean missed) {
		m_missed = missed;
	}

	public MediaStatus getAudioStatus() {
		return m_audioStatus;
	}

	public void setAudioStatus(MediaStatus audioStatus) {
		m_audioStatus = audioStatus;
	}

	public MediaStatus getVideoStatus() {
		return m_videoStatus;
	}

	public void setVideoStatus(MediaStatus videoStatus) {
		m_videoStatus = videoStatus;
	}

	public Date getTimestamp() {
		return m_timestamp;
	}

	/**
	 * Throws NullPointerException while no timestamp is set. There is no fallback here.
	 */
	public long getTimestampMilliseconds() {
		return m_timestamp.getTime();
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
	 * Throws NullPointerException while no history timestamp is set. Unlike BlacklistEntry, it
	 * does not fall back to the main timestamp.
	 */
	public long getHistoryTimestampMilliseconds() {
		return m_historyTimestamp.getTime();
	}

	public void setHistoryTimestamp(Date historyTimestamp) {
		m_historyTimestamp = historyTimestamp;
	}

	public int getDuration() {
		return m_duration;
	}

	public void setDuration(int duration) {
		m_duration = duration;
	}
	
	public boolean isSpam() {
		return m_spam;
	}

	public void setIsSpam(boolean isSpam) {
		m_spam = isSpam;
	}
}
