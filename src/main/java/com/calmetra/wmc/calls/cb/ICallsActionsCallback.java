package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;

/**
 * Interface to manage a call.
 */
public interface ICallsActionsCallback {

    /**
     * Method that allows to end the call activity.
     */
    void finishCallActivity();

    /**
     * Method that allows to perform a recording audio action.
     */
    void recordAudio();

    /**
     * Method that allows to perform an update call capabilities action.
     */
    void startCallCapabilitiesUpdate(CallTypeWrapper callTypeWrapper, URI uri, CallDefinitions.CallType callType);

    /**
     * Method that allows to start a chat action.
     */
    void startChat();
}
