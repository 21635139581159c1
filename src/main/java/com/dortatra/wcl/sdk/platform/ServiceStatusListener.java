package com.dortatra.wcl.sdk.platform;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

/**
 * Keeps the cellular service state and forwards each change to the native side.
 */
class ServiceStatusListener extends PhoneStateListener {

	private final PlatformService service;

	private int state = ServiceState.STATE_OUT_OF_SERVICE;

	public ServiceStatusListener(PlatformService service) {
		this.service = service;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		state = serviceState.getState();
		service.onServiceStateChangedCallback(state);
	}

	public int getState() {
		return state;
	}
}
