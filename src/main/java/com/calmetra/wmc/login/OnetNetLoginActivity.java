/*
 * Hosts the login fragment and relays the results of asynchronous login steps to it, updating its
 * status text, page and error toasts. onCreate adds the fragment tagged with its class name, and
 * the callbacks later look it up by that tag, except the successful PC-client login, which uses
 * the stored field. A static flag records whether the activity is between onStart and onStop.
 */
package com.calmetra.wmc.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.models.DigestPasswordModel;
import com.calmetra.wmc.models.LoginPCClientModel;

import pt.vodafone.ephoneonenet.R;

public class OnetNetLoginActivity extends ContentActivity {
	private static final String TAG = "LoginActivity";

	/**
	 * Shared by all instances; set true in onStart and false in onStop, and read through
	 * isRunning().
	 */
	private static boolean isRunning = false;
	private LoginFromOnetNetServerFragment mloginFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
		mloginFragment = new LoginFromOnetNetServerFragment();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating fragment: " + mloginFragment.getClass().getName());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Tagging with the class name lets the later callbacks find this fragment with
		// findFragmentByTag; replace removes any fragment already in fl_login.
		ft.replace(R.id.fl_login, mloginFragment, LoginFromOnetNetServerFragment.class.getName());
		ft.commit();

	}

	@Override
	public void calculateDigest(Bundle data) {

		// Only changes the fragment's status text; if no fragment carries the tag, nothing
		// happens.
		Fragment fm = getSupportFragmentManager().findFragmentByTag(LoginFromOnetNetServerFragment.class.getName());
		if(fm != null && fm instanceof LoginFromOnetNetServerFragment) {
			LoginFromOnetNetServerFragment oneLoginFm = (LoginFromOnetNetServerFragment) fm;
			oneLoginFm.setOneNetLoginTvInfoText(getString(R.string.onenet_login_validating_credentials));

		}
		
	}

	@Override
	protected void onPostLoginPCClient(String taskID, LoginPCClientModel content, boolean success, int code) {
		 
		super.onPostLoginPCClient(taskID, content, success, code);
		if (success && content!=null) {

			// Applies the SIP identity first, then the number list, and only then marks the PC
			// login as completed.
			mloginFragment.loginFromTemplate(content.getSipIdentity());
			mloginFragment.setOneNetNumbersList(content.getNumbers());
			mloginFragment.setLoginPCCompleted(true);
		} else{

			Fragment fm = getSupportFragmentManager().findFragmentByTag(LoginFromOnetNetServerFragment.class.getName());
			if(fm != null && fm instanceof LoginFromOnetNetServerFragment) {
				LoginFromOnetNetServerFragment oneLoginFm = (LoginFromOnetNetServerFragment) fm;
				// On failure the form page is shown again before the toast; this branch also runs
				// when success is true but content is null.
				oneLoginFm.setOneNetLoginPage(LoginFromOnetNetServerFragment.OneNetLoginViewType.FORM);
				switch (code) {
				
				// These four codes show the credentials error; any other code shows the cancelled
				// message.
				case 100:
				case 101:
				case 105:
				case 106:
					Toast.makeText(this, getString(R.string.login_error_credentials), Toast.LENGTH_SHORT).show();
					break;
					
				default:
					Toast.makeText(this, getString(R.string.login_error_canceled), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		
	}

	@Override
	protected void onPostGetDigestPassword(String taskID, DigestPasswordModel content, boolean success) {
		super.onPostGetDigestPassword(taskID, content, success);
		Fragment fm = getSupportFragmentManager().findFragmentByTag(LoginFromOnetNetServerFragment.class.getName());
		if(fm != null && fm instanceof LoginFromOnetNetServerFragment) {
			LoginFromOnetNetServerFragment oneLoginFm = (LoginFromOnetNetServerFragment) fm;

				// The digest is marked completed whatever the success flag says.
				oneLoginFm.setDigestCompleted(true);
				oneLoginFm.setOneNetLoginTvInfoText(getString(R.string.dialog_registering));

		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back sends the task to the background instead of finishing the activity, and
			// returning true consumes the key.
			moveTaskToBack(true);
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		isRunning = true;
	}

	@Override
	public void onStop() {
		super.onStop();

		isRunning = false;
	}

	/**
	 * Indicates if this activity is running.
	 *
	 * @return True if this activity is running
	 */
	public static boolean isRunning() {
		return isRunning;
	}

}
