/*
 * Application subclass that, at process start, stores itself as the global context and loads the
 * native comlib library. It then logs package, device and display details. A security logging
 * library is initialised only when its logger service is declared and enabled in this package.
 * getContext returns null until onCreate has run, so static users such as settings lookups must
 * run after it.
 */
package com.dortatra.wcl;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vodafone.lib.sec.Configuration.Env;
import com.vodafone.lib.sec.SecLib;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.CryptUtils;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class COMLib extends Application {
	private final static String TAG = "COMLib.App";
	
	public static final long CRC_OFFSET = 520360504;
	
	/**
	 * Process exit statuses passed to terminateWithCode.
	 */
	public static final int EXIT_RESTART_NO	= 0;	// Don't restart
	public static final int EXIT_RESTART_YES= 2;	// Restart fully
	
	private static Context context;
	private static boolean comlibLoaded = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so static callers of getContext during the rest of startup get this instance.
		context = this;

		// Load COMLib library
		try {
			// A failed native load throws UnsatisfiedLinkError, an Error that catching Exception
			// alone would miss.
			System.loadLibrary("comlib");
			comlibLoaded = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.e(TAG, "Unabled to load COMLib - Device is low on memory!");
			// Calls System.exit with 0, so onCreate goes no further to logging or security setup.
			terminateWithCode(EXIT_RESTART_NO);
		}

		printDeviceInfo();
		
		ComponentName myServiceName;
		try {
			// getServiceInfo throws NameNotFoundException when this component is not declared in
			// the package; that case is caught below and skips initialisation.
			myServiceName = new ComponentName(this, "com.vodafone.lib.sec.service.LoggerService");          
			ServiceInfo secService = this.getPackageManager().getServiceInfo(myServiceName, 0);
			// A declared but disabled service also skips initialisation; when enabled, roaming is
			// switched off right after init.
			if( secService.enabled ) {	
				SecLib.init(this, Env.PROD, false, true);
				SecLib.setRoamingEnabled( false );
			}
		} catch (PackageManager.NameNotFoundException e) {
			// No Security library on this build
		}	
			
	}
	
	/**
	 * True only after System.loadLibrary succeeded in onCreate.
	 */
	public static boolean isCOMLibLoaded() {
		return comlibLoaded;
	}
	
	/*! \brief Get the application context
     * 
     * \return The application context
     */
	public static Context getContext(){
		return context;
	}
	
	public boolean crcTest(String libName) 
	{
		try {
			ZipFile zipFile = new ZipFile(getApplicationContext().getPackageCodePath());
			ZipEntry ze = zipFile.getEntry("classes.dex");
			long crc = ze.getCrc() + CRC_OFFSET;
			byte[] bytes = String.valueOf(crc).getBytes();
			CryptUtils.getSHA1(bytes);
			zipFile.close();
		} catch (IOException e) {
		}
		return true;
	}
	
	public boolean terminateWithCode(int returnCode) {
		System.exit(returnCode);
		return true;
	}
	
	private void printDeviceInfo()
	{
		// If the package lookup fails, null and 0 are logged as they are.
		String versionName = null;
		int versionCode = 0;
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			// no action
		}
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "versionName="+versionName);
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "versionCode="+versionCode);
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "hwVendor="+PlatformService.getHardwareVendor());
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "hwModel="+PlatformService.getHardwareModel());
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "osVersion="+PlatformService.getOSVersion());
		// Only whether IMEI and IMSI are present is logged, not their values.
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "IMEI available="+(PlatformService.getIMEI() != null));
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "IMSI available="+(PlatformService.getIMSI() != null));
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "MCC="+PlatformService.getMCC());
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "MNC="+PlatformService.getMNC());

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Display lines are skipped entirely when no metrics are returned.
		if (null != dm) {
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "display density="+dm.density);
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "display height="+dm.heightPixels+"px");
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "display width="+dm.widthPixels+"px");
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "display xdpi="+dm.xdpi+"ppi");
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "display ydpi="+dm.ydpi+"ppi");	
		}
	}

}
