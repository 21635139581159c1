package com.dortatra.wcl.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;

import com.dortatra.wcl.sdk.mms.transaction.PushReceiver;
import com.dortatra.wcl.sdk.sms.SmsBroadcastReceiver;

/**
 * Utility class to help manage changes affected by KitKat.
 *
 */
@SuppressLint("NewApi")
public class KitKatHelper {

	/**
	 * KitKat is API 19, the release that introduced a single default SMS app.
	 */
	public static boolean supportsKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isDefaultSmsApp(Context context) {
		// Before KitKat there is no default SMS app, so every app counts as default.
		boolean ret = true;
		final String myPackageName = context.getPackageName();
		// The call is made on our own package name, so a null default package counts as not
		// default.
		if (supportsKitKat() && !myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
			ret = false;
		}
		return ret;
	}

	public static void setDefaultSmsApp(Context context) {
		// only multiple sms apps on 4.4+
		if (supportsKitKat() && !isDefaultSmsApp(context)) {
			final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
			// This only shows the system prompt and does not wait for its result. The app may
			// still not be the default afterwards.
			context.startActivity(intent);
		}
	}

	/**
	 * Toggles our regular broadcast listeners on or off depending on the level of Android the device is running.
	 * 
	 * @param context Context of the application
	 */
	public static void enableOlderBroadcastListeners(Context context) {
		// Sets both receivers explicitly on every call, so repeated calls leave the same state.
		if (supportsKitKat()) {
			// KitKat and later: older listeners off
			enableOrDisableComponent(context, SmsBroadcastReceiver.class, false);
			enableOrDisableComponent(context, PushReceiver.class, false);
		} else {
			// before KitKat: older listeners on
			enableOrDisableComponent(context, SmsBroadcastReceiver.class, true);
			enableOrDisableComponent(context, PushReceiver.class, true);
		}
	}

	/**
	 * Convenience method for enabling/disabling a component.
	 * 
	 * @param context Application context.
	 * @param cls Class of component to enable/disable.
	 * @param enable true to enable the component, false to disable it.
	 */
	private static void enableOrDisableComponent(Context context, Class<?> cls, boolean enable) {
		int flag = (enable) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		final ComponentName component = new ComponentName(context, cls);
		// DONT_KILL_APP keeps the process running while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(component, flag, PackageManager.DONT_KILL_APP);
	}
}
