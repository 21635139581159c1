package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the native side that the device is shutting down.
 */
class ShutdownBroadcastReceiver extends BroadcastReceiver {

	private IntentFilter intents;

	private PlatformService service = null;

	public ShutdownBroadcastReceiver(PlatformService service, Context applicationContext) {
		this.service = service;
		this.intents = new IntentFilter();
		this.intents.addAction(Intent.ACTION_SHUTDOWN);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			this.service.onOSShutdown(PlatformService.OS_SHUTDOWN_MODE_QUICK);
		}
	}

	public IntentFilter getIntents() {
		return intents;
	}
}
