package com.calmetra.wmc.calls.controllers;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Callback for call screens.
 * <p>
 * Receives the propagation of every call state change throughout the
 * different call states.
 */
public interface ICallsControllerCallback {

    /**
     * Update the advanced screen counters timer
     *
     * @param seconds
     *            The new seconds value
     */
    void timerChanged(int seconds);

    /**
     * Dim the local video view
     */
    void dimScreen();

    /***
     * Show the call screen if it is hidden, otherwise nothing is done.
     */
    void showScreen();


    /**
     * Tells the user interface that a new call has been incoming that
     * didn't meet the User Parameter Defined Rules.
     * @param waitingCall
     *            The new waiting call.
     */
    void onNewWaitingCall(WmcCall waitingCall);

    /**
     * Update the current network signal strength icon and text depending
     * of either the WiFi or the GPRS/UMTS/LTE network.
     *
     * @param signalStrength The signal strength according to the platform
     * @param signalAsString The text shown for the signal strength
     */
    void onGsmStrengthChange(WmcCall.WMCSignalStrength signalStrength, String signalAsString);

    /**
     * Update the current network signal strength icon and text depending
     * of either the WiFi or the GPRS/UMTS/LTE network.
     *
     * @param signalStrength The signal strength according to the platform
     * @param signalAsString The text shown for the signal strength
     */
    void onWifiStrengthChange(WmcCall.WMCSignalStrength signalStrength, String signalAsString);

    /**
     * Creates a new call to the specified destination
     *
     * @param uriDestination
     *            The uri destination
     * @param callType
     *            The type of the call
     */
    void makeCall(URI uriDestination, CallDefinitions.CallType callType);

    /**
     * Update the list of active capabilities
     *
     * @param capabilities
     *            The active capabilities
     */
    void onCapabilitiesUpdate(Capabilities capabilities);

    /**
     * Called when an incoming call is received
     *
     * @param from
     *            The parties that initiated the call
     * @param callType
     *            The type of the call
     */
    void onIncomingCall(URI from, CallDefinitions.CallType callType);

    /**
     * Called when a call was answered
     *
     * @param newCallUri
     *            The answered call
     * @param uriRemoteParties
     *            The remote parties of the call
     */
    void onCallAnswered(URI newCallUri, URI uriRemoteParties);

    /**
     * Called when the call attempt result
     *
     * @param number
     *            The uri's
     * @param success
     *            If the call attempt succeeded or not
     * @param callType
     *            The type of the call
     */
    void onMakeCallResult(URI number, boolean success, CallDefinitions.CallType callType);

    /**
     * When a call is transferred
     *
     * @param transferee
     *            The peer of the transferred call
     * @param newNumber
     *            The number the call is transferred to
     */
    void onCallTransfered(URI transferee, URI newNumber);

    /**
     * Called when an established call is received
     */
    void establishedCall();

    /**
     * Forces the update of the RCSE state
     */
    void forceUpdateRcseState();

    /**
     * Called when the conference call state changes
     *
     * @param stateInfo
     *            The state of the conference call
     */
    void onConferenceCallInfo(ConferenceCallInfo stateInfo);

    /**
     * Called when a conference call is created or destroyed
     *
     * @param conferenceCallInfo
     *            The conference call info
     */
    void onConferenceCallUpdated(ConferenceCallInfo conferenceCallInfo);

    /**
     * Called when an active state of a participant is updated
     *
     * @param conferenceCallURI
     *            The conference call whose participant has changed its state
     * @param participantInfo
     *            The participant info
     */
    void onEventConferenceCallParticipantUpdated(URI conferenceCallURI, ConferenceCallParticipant participantInfo);

	/**
	 * Updates the incall controller when we have a new call state
	 * @param state
	 * 			The call state
	 * @param stateReason
	 * 			The call state reason
	 * @param myCall
	 * 			The call that has changed its state
	 */
	void onCallStateEvent(Call.State state, Call.StateReason stateReason, WmcCall myCall);
}
