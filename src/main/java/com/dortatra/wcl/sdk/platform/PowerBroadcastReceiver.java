package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Keeps whether the device is on external power and tells the native side of each change. It
 * registers itself when created, reading the current state from the sticky battery broadcast.
 */
class PowerBroadcastReceiver extends BroadcastReceiver {

	private PlatformService service = null;

	private boolean powerConnected = false;

	public PowerBroadcastReceiver(PlatformService service, Context applicationContext) {
		this.service = service;
		Intent battery = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			powerConnected = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		}
		IntentFilter intents = new IntentFilter();
		intents.addAction(Intent.ACTION_POWER_CONNECTED);
		intents.addAction(Intent.ACTION_POWER_DISCONNECTED);
		applicationContext.registerReceiver(this, intents);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		powerConnected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
		this.service.onPowerConnectedChanged(powerConnected);
	}

	public boolean isPowerConnected() {
		return powerConnected;
	}
}
