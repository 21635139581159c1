package com.calmetra.wmc.calls.cb;

import com.calmetra.wmc.calls.ui.CallsCsDialog;
import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Gets the CS dialog state together with the capabilities to show and the registration state.
 */
public interface ICallsManagerStateEventCSCallback {

    void onCsCallStateChanged(CallsCsDialog.DialogState state, Capabilities capabilities, boolean isRegistered);
}
