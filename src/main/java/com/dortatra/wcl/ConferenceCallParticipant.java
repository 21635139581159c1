package com.dortatra.wcl;

/** Conference call participant information. */
public class ConferenceCallParticipant {

    /** Participant URI */
    protected URI m_uri;

    /** Participant URI */
    public URI getUri() { return m_uri; }
    public void setUri(URI value) { m_uri = value; }

    /**
     * Constants map to codes through the explicit cases in fromInt, not through ordinals. A new
     * constant needs a new case there.
     */
    public enum ConferenceCallParticipantState {
        /** Participant has been invited */
        CCP_STATE_INVITED,
        /** Participant is connected */
        CCP_STATE_CONNECTED,
        /** Participant has been disconnected */
        CCP_STATE_DISCONNECTED,
        /** User has left the conference */
        CCP_STATE_LEFT,
        /** User has been added to the conference */
        CCP_STATE_ADDED;

        /**
         * Codes 0 to 4 are accepted. Unlike the fromInt methods in ConferenceCallInfo, an unknown
         * code gives null without logging anything.
         */
        private static ConferenceCallParticipantState fromInt(int val) {
            ConferenceCallParticipantState result = null;
            switch (val) {
                case 0:
                    result = CCP_STATE_INVITED;
                    break;
                case 1:
                    result = CCP_STATE_CONNECTED;
                    break;
                case 2:
                    result = CCP_STATE_DISCONNECTED;
                    break;
                case 3:
                    result = CCP_STATE_LEFT;
                    break;
                case 4:
                    result = CCP_STATE_ADDED;
                    break;
            }
            return result;
        }
    }

    /** Connection State */
    protected ConferenceCallParticipantState m_state;

    /** Connection State */
    public ConferenceCallParticipantState getState() { return m_state; }
    public void setState(ConferenceCallParticipantState value) { m_state = value; }
}
