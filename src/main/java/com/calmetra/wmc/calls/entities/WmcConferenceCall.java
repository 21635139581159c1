package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ConferenceCallInfo;
import com.calmetra.wmc.utils.Utils;

/**
 * Class that simulates the Call class from WCL but without being
 * so tightly coupled to changes in such class.
 */
public class WmcConferenceCall extends WmcCall {

    //The conference call state
    private ConferenceCallInfo.ConferenceCallState state = ConferenceCallInfo.ConferenceCallState.CC_STATE_NONE;

    /**
     * This is false by default in both constructors; the WCL call constructor relies on the field
     * default.
     */
    private boolean setPendingUnhold;

    public WmcConferenceCall() {
        super();
        setPendingUnhold = false;
    }

    /**
     * Instantiates a new call entity.
     *
     * @param call the WCL call to wrap around.
     */
    public WmcConferenceCall(Call call) {
        // isConference() stays false until setConference is called, even for this type.
        super(call);
    }

    /**
     * Get the conference call state
     *
     * @return the conference call state
     */
    public ConferenceCallInfo.ConferenceCallState getConferenceState() {
        return state;
    }

    /**
     * Sets the conference call state
     */
    public void setConferenceState(ConferenceCallInfo.ConferenceCallState state) {
        this.state = state;
    }

    /**
     * Start the conference timer
     */
    public void startTimer() {
        // Only the first start sets the answer date, so repeated calls keep counting from the
        // original start.
        if (mCallAnswered == null)
            mCallAnswered = Utils.getCurrentDate();

    }

    /**
     * Sets the pending unhold
     *
     * @param unhold true if is pending to be unhold, false otherwise
     */
    public void setPendingUnhold(boolean unhold) {
        this.setPendingUnhold = unhold;
    }

    /**
     * Check if is pending unhold
     *
     * @return true if is pending to be unhold
     */
    public boolean isPendingUnhold() {
        return setPendingUnhold;
    }
}
