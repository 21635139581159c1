package com.calmetra.wmc.calls.entities;

import android.content.Context;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;

/**
 * Wrapper holding the URI and type of call that the UI just initiated, to be
 * used while the real call object is still being instantiated from the WCL.
 */
public class WmcCallPending extends WmcCall {

    /**
     * The OneNet URI of the pending call
     */
    protected URI mPendingOneNetCallUri;

    /**
     * The call URI of the pending call
     */
    protected URI mPendingCallUri;

    /**
     * The type of the pending call
     */
    protected CallDefinitions.CallType mPendingCallType;

    /**
     * The temporary context used for the pending call
     */
    protected Context mTempContext;

    /**
     * Instantiates a new call entity based on the call URI
     *
     * @param callUri the URI of the call
     * @param tempContext the context of the activity where call was initiated
     */
    public WmcCallPending (URI callUri, Context tempContext) {
        // The implicit super() runs the no-argument WmcCall constructor. The result has no WCL
        // call, an OUTGOING direction and the pending flag set, so getters that read mCall return
        // their fallbacks.
        mPendingCallUri = callUri;
        this.mTempContext = tempContext;
    }

    /**
     * Set the call type of the pending call created when outgoing call is initiated
     *
     * @param callType the call type
     */
    public void setPendingCallType(CallDefinitions.CallType callType) {
        // This type is null until set and is kept apart from getCallType, which reports VOICE
        // while no WCL call exists.
        mPendingCallType = callType;
    }

    /**
     * Retrieves the pending WMC call URI with which the call was initiated
     *
     * @return the pending call URI
     */
    public URI getPendingCallUri(){
        return mPendingCallUri;
    }

    /**
     * Gets the call type of the pending call created
     *
     * @return the type of call
     */
    public CallDefinitions.CallType getPendingCallType() {
        return mPendingCallType;
    }

    /**
     * Retrieves the temporary context of the pending call
     *
     * @return the temporary context
     */
    public Context getTemporaryPendingCallContext() {
        return this.mTempContext;
    }

    /**
     * Set the one net call uri
     *
     * @param oneNetCallURI the one net call uri
     */
    public void setPendingOneNetCallUri(URI oneNetCallURI) {
        this.mPendingOneNetCallUri = oneNetCallURI;
    }

    /**
     * Gets the one net call uri
     *
     * @return the one net call uri
     */
    public URI getPendingOneNetCallUri() {
        return mPendingOneNetCallUri;
    }

    /**
     * Override get incoming method to return that is not incoming
     *
     * @return true if its incoming, else otherwise
     */
    @Override
    public boolean getIncoming() {
        return false;
    }

    /**
     * Override to return the one net call uri
     *
     * @return the one net call uri if not null
     */
    @Override
    public URI getPeer() {
        // The peer is the OneNet URI, and it stays null until setPendingOneNetCallUri is called.
        // The URI the call was started with is not returned here.
        return mPendingOneNetCallUri != null ? mPendingOneNetCallUri : null;
    }
}
