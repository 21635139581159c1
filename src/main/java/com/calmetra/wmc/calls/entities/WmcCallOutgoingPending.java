package com.calmetra.wmc.calls.entities;

import android.content.Context;

import com.dortatra.wcl.URI;

/**
 * Wrapper for an outgoing call which was just initiated by the UI, and still
 * does not have a real call object from the WCL.
 */
public class WmcCallOutgoingPending extends WmcCallPending {

    /**
     * Instantiates a new wmc call outgoing pending.
     *
     * @param callUri the call uri of the outgoing call
     * @param tempContext the context of the activity where call was initiated
     */
    public WmcCallOutgoingPending(URI callUri, Context tempContext) {
        super(callUri, tempContext);
    }

    /**
     * Check if it is a Pending call
     *
     * @return boolean that indicates if is Pending call
     */
    @Override
    public boolean isPendingCall() {
        // Pending until updateCall hands it a real call object, as for any pending call. Callers
        // tell this kind apart through isOutgoingPending.
        return mIsPendingCall;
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
     * Check if it is a Pending call of type outgoing
     *
     * @return boolean that indicates if is Pending call outgoing
     */
    @Override
    public boolean isOutgoingPending() {
        return true;
    }
}
