package com.calmetra.wmc.calls.entities;

import android.content.Context;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;

/**
 * Wrapper holding the URI and type of call that the UI just initiated, to be
 * used while the real call object is still being instantiated from the WCL.
 */
public class WmcPendingCall {

    /**
     * This is a standalone holder, not a WmcCall, so it cannot be used where a WmcCall is
     * expected. Its fields hold only what the UI supplied when starting a call.
     */
    private URI mCallUri;
    private URI mOneNetCallUri;
    private CallDefinitions.CallType mCallType;
    private Context mTempContext;

    /**
     * Instantiates a new call entity based on the call URI
     *
     * @param callUri the URI of the call
     */
    public WmcPendingCall(URI callUri, Context tempContext) {
        // The OneNet URI stays null until it is given by the three-argument constructor or
        // setOneNetCallUri.
        mCallUri = callUri;
        this.mTempContext = tempContext;
    }

    /**
     * Instantiates a new call entity based on the call URI and OneNetCallUri
     *
     * @param callUri       the URI of the call
     * @param oneNetCallUri the one net URI of the call
     */
    public WmcPendingCall(URI callUri, URI oneNetCallUri, Context tempContext) {
        mCallUri = callUri;
        this.mTempContext = tempContext;
        mOneNetCallUri = oneNetCallUri;
    }

    /**
     * Sets the type of call (voice, video) that just will be started
     *
     * @param callType the type of the call that is going to be started
     */
    public void setCallType(CallDefinitions.CallType callType) {
        mCallType = callType;
    }

    /**
     * Gets the call URI used as argument for startCall method
     *
     * @return the URI
     */
    public URI getCallUri() {
        return mCallUri;
    }

    /**
     * This is null until setCallType is called.
     */
    public CallDefinitions.CallType getCallType() {
        return mCallType;
    }

    public Context getTempContext() {
        return mTempContext;
    }

    public URI getOneNetCallUri() {
        return mOneNetCallUri;
    }

    public void setOneNetCallUri(URI mOneNetCallUri) {
        this.mOneNetCallUri = mOneNetCallUri;
    }
}
