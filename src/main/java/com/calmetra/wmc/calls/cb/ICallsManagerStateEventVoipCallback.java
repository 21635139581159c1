/*
 * Receives VoIP call state changes with their reason and the affected WmcCall, plus two signals
 * without arguments.
 */
package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.Call;
import com.calmetra.wmc.calls.entities.WmcCall;

public interface ICallsManagerStateEventVoipCallback {

    void onCallStateEvent(Call.State state, Call.StateReason reason, WmcCall wmcCall);

    void callEventDroppped();

    void forceUpdateRcseState();
}
