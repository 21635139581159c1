package com.calmetra.wmc.calls.cb;

import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Gets the CS dialog state together with a Capabilities value passed as the previous state.
 */
public interface ICallsManagerStateEventCSCallback {

    void onCsCallStateChanged(CallsCsDialog.DialogState state, Capabilities previousState, boolean callInProgress);
}
