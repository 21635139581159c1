/*
 * Shows the splash layout, then moves on either to the login activity or to a provisioning screen.
 * The redirect can come from three places: a one-second delayed runnable posted in onCreate,
 * onResume itself, and the service-state callback for STATE_ENABLED, which is subscribed only
 * between onResume and onPause. redirectActivity returns early once the activity is finishing, so
 * later triggers do nothing. When JoynService holds a pending MSISDN or OTP callback, onResume
 * opens the matching provisioning screen instead.
 */
package com.calmetra.wmc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.login.LoginUtils;
import com.calmetra.wmc.login.OnetNetLoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ActivityUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import pt.vodafone.ephoneonenet.R;

public class SplashScreenActivity extends AbstractFragActivity implements ServiceManagerAPI.StateChangedEventCallback {

	/**
	 * Lets startProvisioning's runnable start and finish through this activity; it is set in
	 * onCreate, so startProvisioning does nothing before then.
	 */
	private FragmentActivity mActivity;

	/**
	 * goToLogin is a runnable that is executed when the delayed message is processed
	 */
	private Runnable goToLogin = new Runnable() {
		@Override
		public void run() {
			redirectActivity();
			return;
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "SplashScreenActivity";

		mActivity = this;
		setContentView(R.layout.splash_screen);

		// clean local config file
		ConfigUtils.removeConfigFile(this);

		// delay the goToLogin activity start
		Handler h = new Handler();
		// Fallback redirect even if no state change arrives; the no-argument Handler posts to the
		// looper of the thread running onCreate.
		h.postDelayed(goToLogin, 1000L);
	}

	@Override
	public void onResume() {
		super.onResume();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SplashScreenActivity on resume...");

		// Subscribe service state changed
		ServiceManagerAPI.subscribeStateChangedEvent(this);

		boolean isLoginScreenDisplayed = ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen");

		// Check if login/splash screen should be skipped
		if ((!isLoginScreenDisplayed || (isLoginScreenDisplayed && LoginUtils.isLoginRemembered() && ControlManager.getInstance().isRegistered()))
				&& (Preferences.hasSplashScreenBeenShown(this) || ControlManager.getInstance().isRegistered()
						|| ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_ENABLED)
				&& JoynService.UserInput.getMSISDNCallback() == null && JoynService.UserInput.getOTPCallback() == null) {
			redirectActivity();
		}
		// Runs even after the skip test above has redirected; with neither callback set, the else
		// branch redirects again, and the isFinishing guard makes that a no-op if the first
		// redirect finished the activity.
		if (JoynService.UserInput.getMSISDNCallback() != null) {
			startActivity(IntentCreator.Provisioning.openProvisioningMsisdn(WmcApplication.getContext(), JoynService.UserInput.isMSISDNRetry()));
			finish();
		} else if (JoynService.UserInput.getOTPCallback() != null) {
			startActivity(IntentCreator.Provisioning.openProvisioningOtp(WmcApplication.getContext()));
			finish();
		} else {
			redirectActivity();
		}
	}

	/**
	 * Unsubscribes from service state changes.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ServiceManagerAPI.unsubscribeStateChangedEvent(this);
	}

	/**
	 * Starts provisioning for user input
	 */
	public void startProvisioning() {
		if (mActivity != null) {
			// Posted to the UI thread so callers on other threads can use it; the activity is
			// finished even if neither callback is still set when the runnable runs.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (JoynService.UserInput.getMSISDNCallback() != null) {
						mActivity.startActivity(IntentCreator.Provisioning.openProvisioningMsisdn(getApplicationContext(),
								JoynService.UserInput.isMSISDNRetry()));
					} else if (JoynService.UserInput.getOTPCallback() != null) {
						mActivity.startActivity(IntentCreator.Provisioning.openProvisioningOtp(getApplicationContext()));
					}

					mActivity.finish();
				}
			});
		}
	}

	private void redirectActivity() {
		// onResume, the delayed runnable and the state callback all redirect; the first one finishes
		// this screen and the others then do nothing.
		if (isFinishing()) {
			return;
		}
		// Recorded before leaving so a later onResume skip test treats the splash as already
		// shown.
		Preferences.setSplashScreenShown(this);

		Intent intent = new Intent(this, OnetNetLoginActivity.class);
		ActivityUtils.startNextActivity(this, intent, true, true);

		// Zero animation resources turn off the transition animation for this switch.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onStateChanged(ServiceManagerData.State state) {
		if (state == ServiceManagerData.State.STATE_ENABLED) {
			redirectActivity();
		}
	}
}
