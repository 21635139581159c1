/*
 * Listens for the SIM state change broadcast and reports the SIM state, MNC and MCC to the native
 * callback of the PlatformService it was built with.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class SIMCardBroadcastReceiver extends BroadcastReceiver {

	private static final String ANDROID_INTENT_ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	private IntentFilter intents;

	private PlatformService service = null;

	public SIMCardBroadcastReceiver(PlatformService service,
			Context applicationContext) {
		this.service = service;
		this.intents = new IntentFilter();
		this.intents.addAction(ANDROID_INTENT_ACTION_SIM_STATE_CHANGED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions are ignored, and the state is read fresh from PlatformService rather than
		// from the intent extras.
		if (action.equals(ANDROID_INTENT_ACTION_SIM_STATE_CHANGED)) {
			onSIMCardChanged();
		}
	}

	private void onSIMCardChanged() {
		this.service.onSIMCardStateChangedCallback(PlatformService.getSimCardState(), 
				PlatformService.getMNC(), PlatformService.getMCC());
	}

	public IntentFilter getIntents() {
		return intents;
	}

}
