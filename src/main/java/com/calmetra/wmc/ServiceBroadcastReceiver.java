/*
 * Starts JoynService when a broadcast arrives, but only while the SMS module reports it has not
 * started. A broadcast whose action is STARTUP_SERVICE starts it at once; any other action also
 * needs an acceptable SIM state and a network connection.
 */
package com.calmetra.wmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sms.SMSModule;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static, so it outlives each receiver instance; once true it stays true for the process and
	 * the SIM state is not queried again, while networkOk is refreshed on every broadcast.
	 */
	private static boolean simCardOk = false;
	private static boolean networkOk = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only react if WCL service is not running
		boolean isWclRunning = SMSModule.isStarted();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ServiceBroadcastReceiver", "intent: " + intent.getAction() + " running:" + isWclRunning);

		if (!isWclRunning) {
			// Get SIM card state from WCL's API
			if (!simCardOk) {
				final int simState = PlatformService.getSimCardState();
				// An absent SIM counts as acceptable as well as a ready one; any other state
				// leaves the flag false so the next broadcast checks again.
				simCardOk = (simState == PlatformService.SIM_CARD_STATE_ABSENT || simState == PlatformService.SIM_CARD_STATE_READY);
			}
			// Get network state from WCL's API
			networkOk = PlatformService.isConnected();

			// Check network and SIM card status
			if (intent.getAction().equals("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE") || (simCardOk && networkOk)) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ServiceBroadcastReceiver", "Starting service on " + intent.getAction());
				Intent intentService = new Intent(context, JoynService.class);
				context.startService(intentService);
			} else {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ServiceBroadcastReceiver", "Not starting service on " + intent.getAction() + " simCard:"
						+ simCardOk + " network:" + networkOk);
			}
		}
	}
}
