package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.URI;

/**
 * A call participant, with its uri and status.
 *
 */
public class CallParticipant {

	/**
	 * The uri of the participant.
	 */
	private URI mCallParticipantUri;
	/**
	 * The possible states of a call participant.
	 */
	public enum Status {
        ACTIVE,
        ON_HOLD
	}
	
	/**
	 * The status participant.
	 */
	private Status mCallParticipantStatus;
	
	/**
	 * Constructor.
	 * @param participant
	 * 			The participant uri (URI).
	 */
	public CallParticipant(URI participant) {
        mCallParticipantUri = participant;
        // New participants always start ACTIVE; hold is only reached through setStatus.
        mCallParticipantStatus = CallParticipant.Status.ACTIVE;
    }
	
	/**
	 * Returns the participant uri.
	 * @return 
	 *			The participant uri (URI).
	 */
	public URI getParticipantUri() {
		return mCallParticipantUri;
	}

	/**
	 * Returns the participant status.
	 * @return 
	 *			The participant status (Status).
	 */
    public Status getParticipantStatus() {
        return mCallParticipantStatus;
    }
    
    /**
     * Sets the status of the participant.
     * @param newStatus
     * 			The new status (Status).
     */
    public void setStatus(Status newStatus) {
		mCallParticipantStatus = newStatus;		
	}
	
    /**
     * Returns the participant status in String format.
     * @return
     * 			The participant status (String).
     */
	public String getParticipantStatusString() {
		String status;
		// The status must be non-null here: switching on a null enum throws NullPointerException,
		// and setStatus does not reject null.
		switch (mCallParticipantStatus) {
		case ACTIVE:
			status = "ACTIVE";
			break;
		case ON_HOLD:
			// The display text uses a space, not the constant name ON_HOLD.
			status = "ON HOLD";
			break;
		default:
			// This is reached only if a Status constant is added without a case here.
			status = "UNKNOWN";
			break;
		}
		return status;
    }
}
