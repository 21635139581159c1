package com.dortatra.wcl;

import java.util.Set;

/** Conference call information. */
public class ConferenceCallInfo {

    /** Conference ID */
    protected URI m_uri;

    /** Conference ID */
    public URI getUri() { return m_uri; }
    public void setUri(URI value) { m_uri = value; }

    /** Unique conference call identifier. Use this to manipulate whatever conference call refers to the ID */
    protected int m_id;

    /** Unique conference call identifier. Use this to manipulate whatever conference call refers to the ID */
    public int getId() { return m_id; }
    public void setId(int value) { m_id = value; }

    /** Connection State */
    protected ConferenceCallState m_state;

    /** Connection State */
    public ConferenceCallState getState() { return m_state; }
    public void setState(ConferenceCallState value) { m_state = value; }


    /**
     * Integer codes map to constants through the explicit cases in fromInt, not through ordinals.
     * A new constant needs a new case there.
     */
    public enum ConferenceCallMediaState {
        /** The call currently has an active media session with its peer */
        CC_MEDIA_STATE_ACTIVE,
        /** The call has an active media session, but it is on hold initiated by the local party. */
        CC_MEDIA_STATE_LOCAL_HOLD,
        /** The call has an active media session, but it is on hold initiated by the remote party. */
        CC_MEDIA_STATE_REMOTE_HOLD,
        /** There is no media session for the call. */
        CC_MEDIA_STATE_INACTIVE;

        /**
         * Codes 0 to 3 are accepted. Any other code is logged as an error and gives null, so the
         * media state can be null.
         */
        private static ConferenceCallMediaState fromInt(int val) {
            ConferenceCallMediaState result = null;
            switch (val) {
                case 0:
                    result = CC_MEDIA_STATE_ACTIVE;
                    break;
                case 1:
                    result = CC_MEDIA_STATE_LOCAL_HOLD;
                    break;
                case 2:
                    result = CC_MEDIA_STATE_REMOTE_HOLD;
                    break;
                case 3:
                    result = CC_MEDIA_STATE_INACTIVE;
                    break;
                default:
                    // There is no break here, but this is the last branch. Control falls to the
                    // return with result still null.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ConferenceCallInfo", "unknown ConferenceCallMediaState: " + val);
            }
            return result;
        }
    }

    /** Media state for the call. Use this to update the UI. */
    protected ConferenceCallMediaState m_mediaState;

    /** Media state for the call. Use this to update the UI. */
    public ConferenceCallMediaState getMediaState() { return m_mediaState; }
    public void setMediaState(ConferenceCallMediaState value) { m_mediaState = value; }

    /** List of conference participant details */
    protected Set<ConferenceCallParticipant> m_participants;

    /** List of conference participant details */
    public Set<ConferenceCallParticipant> getParticipants() { return m_participants; }
    /**
     * The set is stored as given, and the getter returns that same reference. Changes made through
     * either side show up in this object.
     */
    public void setParticipants(Set<ConferenceCallParticipant> value) { m_participants = value; }

    public enum ConferenceCallState {
        /** Before the call initiation process is started */
        CC_STATE_NONE,
        /** A call operation has been initiated; INVITE request has been sent for the outgoing call */
        CC_STATE_INVITING,
        /** INVITE request for the incoming call has been received and is being processed */
        CC_STATE_INVITED,
        /** Provisional response to INVITE has been received and ACK has been sent */
        CC_STATE_CONNECTING,
        /** Call has been established */
        CC_STATE_CONNECTED,
        /** Either BYE or CANCEL request has been sent but no final response has been received for INVITE */
        CC_STATE_DISCONNECTED,
        /** Call is closed, its media session does not exist anymore, and it is moved to the call history */
        CC_STATE_CLOSED;

        /**
         * Codes 0 to 6 are accepted, from CC_STATE_NONE to CC_STATE_CLOSED. Any other code is
         * logged and gives null, so getState can return null.
         */
        private static ConferenceCallState fromInt(int val) {
            ConferenceCallState result = null;
            switch (val) {
                case 0:
                    result = CC_STATE_NONE;
                    break;
                case 1:
                    result = CC_STATE_INVITING;
                    break;
                case 2:
                    result = CC_STATE_INVITED;
                    break;
                case 3:
                    result = CC_STATE_CONNECTING;
                    break;
                case 4:
                    result = CC_STATE_CONNECTED;
                    break;
                case 5:
                    result = CC_STATE_DISCONNECTED;
                    break;
                case 6:
                    result = CC_STATE_CLOSED;
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ConferenceCallInfo", "unknown ConferenceCallState: " + val);
            }
            return result;
        }
    }
}
