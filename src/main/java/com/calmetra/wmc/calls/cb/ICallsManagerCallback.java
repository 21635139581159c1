package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.WmcCall;

/**
 * Interface to manage all the calls (Cs, VoIP, In conference, etc.).
 */
public interface ICallsManagerCallback {

    /**
     * Method that allows to start a new call.
     */
    void makeCall(URI to, CallDefinitions.CallType callType);

    /**
     * Method which is called when it starts the process of making a new call.
     */
    void onMakeCallResult(URI to, CallDefinitions.CallType callType, boolean success);

    /**
     * Method called when a new incoming call arrives.
     */
    void onIncomingCall(URI theEventCallId, CallDefinitions.CallType theEventType);

    /**
     * Method called when an incoming call is answered.
     */
    void onCallAnswered(URI theEventCallId, CallDefinitions.CallType theEventType, WmcCall.Direction originAnswer);

    /**
     * Method called when a call has been transferred.
     */
    void onCallTransfered(URI fromId, URI toId);

    /**
     * Method called when a call was put on hold and another call arrives.
     */
    void onNewWaitingCall(WmcCall waitingCall);
}
