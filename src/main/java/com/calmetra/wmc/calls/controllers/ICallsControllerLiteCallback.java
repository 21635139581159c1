package com.calmetra.wmc.calls.controllers;

import com.dortatra.wcl.Call;

/**
 * View callback for CallsControllerLite. It receives the call state events that pass its filter
 * and RCSE state updates.
 */
public interface ICallsControllerLiteCallback {
    /**
     * Forces the update of the RCSE state
     */
    void forceUpdateRcseState();

	/**
	 * Called when we have a new call state
	 * @param state
	 * 			The call state
	 * @param stateReason
	 * 			The call state reason
	 * @param call
	 * 			The call that has changed its state
	 */
	void onCallStateEvent(Call.State state, Call.StateReason stateReason, Call call);
}
