package com.calmetra.wmc.calls.entities;

import android.content.Context;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;

/**
 * The PendingCall class to store information about outgoing call.
 *
 */
public class PendingCall {

    /**
     * The callee number.
     */
    private URI mCallUri;

    /**
     * The call type.
     */
    private CallDefinitions.CallType mCallType;

    /**
     * The temporary context associated with the call.
     */
    private Context mTempContext;

    /**
     *  The  Oneentity call number
     */
    private URI mOneNetCallUri;

    /**
     * Constructor.
     *
     * @param callUri The call URI (URI).
     * @param tempContext The temporary context (Context).
     */
    public PendingCall(URI callUri, Context tempContext) {
        // The call type and one entity uri stay null here. setCallType must be called before
        // getCallType is relied on.
        this.mCallUri = callUri;
        // The context reference is kept for as long as this PendingCall is reachable.
        this.mTempContext = tempContext;
    }

    /**
     * Constructor used in single registration.
     *
     * @param callUri The call URI (URI).
     * @param oneNetCallUri The one entity URI number (URI)
     * @param tempContext The temporary context (Context).
     */
    public PendingCall(URI callUri, URI oneNetCallUri,Context tempContext) {
        // The argument order is callUri, then oneNetCallUri, then context. Both uris have the same
        // type, so swapping them still compiles.
        this.mCallUri = callUri;
        this.mTempContext = tempContext;
        this.mOneNetCallUri = oneNetCallUri;
    }

    /**
     * Sets the new call type.
     *
     * @param callType The call type, see {@link CallDefinitions.CallType}.
     */
    public void setCallType(CallDefinitions.CallType callType) {
        // The call type is null until this is called; either constructor leaves it unset.
        mCallType = callType;
    }

    /**
     * Returns the call URI.
     *
     * @return The call URI.
     */
    public URI getCallUri() {
        return this.mCallUri;
    }

    /**
     * Returns the call type.
     *
     * @return The call type.
     */
    public CallDefinitions.CallType getCallType() {
        return this.mCallType;
    }

    /**
     * Returns the temporary context.
     *
     * @return The temporary context (Context).
     */
    public Context getTempContext() { return this.mTempContext; }

    /**
     * Returns the One Entity call number.
     *
     * @return      The One Entity call number (URI)
     */
    public URI getOneNetCallUri() {
        return mOneNetCallUri;
    }

    /**
     * Sets the One Entity call number.
     *
     * @param oneNetCallUri  the call number (URI)
     */
    public void setOneNetCallUri(URI oneNetCallUri) {
        // The setter may replace or clear the uri given to the constructor, since null is
        // accepted.
        this.mOneNetCallUri = oneNetCallUri;
    }
}
