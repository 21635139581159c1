package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the alarm scheduled by PlatformService.scheduleAlarm and tells the native side.
 */
class AlarmBroadcastReceiver extends BroadcastReceiver {

	private static final String ACTION_ALARM = "comlib.ALARM";
	private IntentFilter intents;

	private PlatformService service = null;

	public AlarmBroadcastReceiver(PlatformService service, Context applicationContext) {
		this.service = service;
		this.intents = new IntentFilter();
		this.intents.addAction(applicationContext.getPackageName() + "." + ACTION_ALARM);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intents.hasAction(intent.getAction())) {
			this.service.onAlarmTriggered();
		}
	}

	public IntentFilter getIntents() {
		return intents;
	}
}
