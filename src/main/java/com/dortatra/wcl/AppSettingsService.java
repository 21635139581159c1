package com.dortatra.wcl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.util.regex.Pattern;

/**
 * Provides access to application specific functionality (e.g.
 * application settings like file paths and sound files). Every
 * application needs to contain an implementation of {@link IAppSettings}.
 * <p>
 * Applications declare their implementation of {@link IAppSettings} in their
 * AndroidManifest.xml file.
 * <pre>
 * {@code <meta-data android:name="com.dortatra.wcl.AppSettings" android:value="com.vendor.product.AppSettings" />}
 * </pre>
 */
public final class AppSettingsService {
	/**
	 * Settings whose cached value can be dropped with invalidateCache.
	 */
	public enum CachedSetting
	{
		CACHED_SETTING_TRIAL_ID,
		;

		/**
		 * Only 0 maps to a constant. Any other value, including negatives, gives null, so callers
		 * must check the result.
		 */
		public static CachedSetting fromInt(int value) {
			switch(value){
				case 0: return CACHED_SETTING_TRIAL_ID;
			}
			return null;
		}
	};

	// Cache for the instance of the app settings service
	private static volatile IAppSettings sInstance = null;

	// App settings service meta data id inside the manifest
	private static final String META_APPSETTINGS = "com.dortatra.wcl.AppSettings";

	/**
	 * Get an instance of the implementing class for the app settings
	 * service.
	 *
	 * @return an instance of an implementation of {@link IAppSettings}.
	 */
	private static IAppSettings instance() {
		// Lazy, double-checked creation. The first call reads the manifest and builds the instance
		// under the class lock. Later calls return the cached instance without locking.
		if(sInstance == null) {
			synchronized(AppSettingsService.class) {
				if(sInstance == null) {
					// The context is set only in COMLib.onCreate. Before that it is null, and the
					// resulting NullPointerException is rethrown below as a RuntimeException.
					Context ctx = COMLib.getContext();
					try {
						ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
						// A missing meta-data entry makes Class.forName fail. The named class
						// needs a public no-argument constructor and must implement IAppSettings,
						// or the cast throws.
						String settingsClassName = applicationInfo.metaData.getString(META_APPSETTINGS);
						sInstance = (IAppSettings) Class.forName(settingsClassName).newInstance();
					} catch (Exception e) {
						// Every failure is wrapped in an unchecked exception, so the getters
						// declare none. sInstance stays null, so the next call tries the lookup
						// again.
						throw new RuntimeException(e);
					}
				}
			}
		}
		return sInstance;
	}
	
	/*! \brief Get the application language setting
	 *       Returns the language code for the language that the user currently has set
	 *       as their preferred language for the operating environment.
	 *
	 *  \return The current language preference.
	 */
	public static String getLanguage(){
		return PlatformService.getOSLanguage(); 
	}

	/*! \brief Get the application name
	 *       Returns the name of the application as shown on the device.
	 *  
	 *  
	 *  \return The application name as shown on the device.
	 */
	public static String getName(){
		return COMLib.getContext().getApplicationInfo().loadLabel(COMLib.getContext().getPackageManager()).toString();
	}
	
	/*! \brief Gets the application's build version.
	 *          
	 * \return The application's build version of format MajorVersion.MinorVersion.BuildVersion
	 */
	public static int getVersionBuild(){ 
		// Takes the third dot-separated field of versionName. For example, "4.2.17" gives 17, and
		// "4.2" gives 0. A non-numeric field such as "17-beta" throws NumberFormatException, which
		// is not caught here.
		int buildVersion = 0;
		try {
			PackageInfo pInfo;
			pInfo = COMLib.getContext().getPackageManager().getPackageInfo(COMLib.getContext().getPackageName(), 0);
			// split takes a regular expression, so the dot is quoted. A bare "." would match every
			// character and leave no fields.
			String[] components = pInfo.versionName.split(Pattern.quote("."));
			if (components.length >= 3)
				buildVersion = Integer.valueOf(components[2]);
		} catch (PackageManager.NameNotFoundException e) {
			buildVersion = 0;
		}
		return buildVersion;
	}	
	
	/*! \brief Gets the application's major version.
	 * 
	 * \return The application's major version of format MajorVersion.MinorVersion.BuildVersion
	 */
	public static int getVersionMajor(){ 
		// Takes the first field. For example, "4.2.17" gives 4. An empty versionName splits into
		// one empty field, and Integer.valueOf then throws NumberFormatException.
		int majorVersion = 0;
		try {
			PackageInfo pInfo;
			pInfo = COMLib.getContext().getPackageManager().getPackageInfo(COMLib.getContext().getPackageName(), 0);
			String[] components = pInfo.versionName.split(Pattern.quote("."));
			if (components.length >= 1)
				majorVersion = Integer.valueOf(components[0]); 
		} catch (PackageManager.NameNotFoundException e) {
			majorVersion = 0;
		}
		return majorVersion;
	}	
	
	/*! \brief Gets the application's minor version.
	 * 
	 * \return The application's minor version of format MajorVersion.MinorVersion.BuildVersion
	 */
	public static int getVersionMinor(){ 
		// Takes the second field. For example, "4.2.17" gives 2, and "4" gives 0.
		int minorVersion = 0;
		try {
			PackageInfo pInfo;
			pInfo = COMLib.getContext().getPackageManager().getPackageInfo(COMLib.getContext().getPackageName(), 0);
			String[] components = pInfo.versionName.split(Pattern.quote("."));
			if (components.length >= 2)
				minorVersion = Integer.valueOf(components[1]);
		} catch (PackageManager.NameNotFoundException e) {
			minorVersion = 0;
		}
		return minorVersion;
	}		
	
	/**
	 * Returns the absolute path to the application's directory for storing
	 * avatar files.
	 *
	 * @return the directory path.
	 */
	public static String getAvatarFilesPath() {
		// This and the getters below delegate to the IAppSettings instance named in the manifest.
		// Whichever is called first loads it and may throw RuntimeException.
		return instance().getAvatarFilesPath();
	}

	/**
	 * Returns the absolute path to the application's directory for storing
	 * received files.
	 *
	 * @return the directory path.
	 */
	public static String getReceivedFilesPath() {
		return instance().getReceivedFilesPath();
	}

	/**
	 * Returns the absolute path to the application's file of the specified
	 * sound type. The application has to supply a sound for each member of
	 * enum "SoundType".
	 *
	 * @param soundType the sound type a file should be returned for.
	 * @return the file path for the given sound type.
	 * @see IAppSettings.SoundType
	 */
	public static String getSoundFilePath(int soundType) {
		// soundType is passed through without checking. The IAppSettings implementation decides
		// which values it accepts.
		return instance().getSoundFilePath(soundType);
	}
	/*! \brief Get a localized string by id
	 *        
	 *        WCL requires some strings on application specific locale. Localized strings cannot be 
	 *        packaged in the WCL library since this would tie a specific language to specific release 
	 *        of the WCL, which is not desirable. Therefore localized strings are packaged with the 
	 *        application. The application will support getting strings by their ID from the UI.
	 *
	 *        See documentation of \ref ComStringIds for the string ids handed down to the application.
	 *
	 * 
	 * \param stringId The string id to retrieve.
	 * \return The localized string
	 */
	public static String getString(int stringId){
		// The id is not checked here. The application's implementation must handle every id that
		// is handed down.
		return instance().getString(stringId); 
	}

	/**
	 * Returns the absolute path to the application's directory for storing
	 * temporary files.
	 *
	 * @return the directory path.
	 */
	public static String getTemporaryFilesPath() {
		return instance().getTemporaryFilesPath();
	}
	/**
	 * Gets the auto accept configuration
	 * @return the auto accept configuration
	 */
	public static int getFtAutoAcceptCfg() {
		return instance().getFtAutoAcceptCfg();
	}
	/**
	 * Gets the auto accept configuration from address book only.
	 * @return the auto accept configuration from address book only.
	 */
	public static boolean getFtAutoAcceptAddressBookOnlyCfg() {
		return instance().getFtAutoAcceptAddressBookOnlyCfg();
	}
	/**
	 * Gets the auto accept configuration for mobile images.
	 * @return the auto accept configuration for mobile images.
	 */
	public static boolean getFtAutoAcceptMobileImagesCfg() {
		return instance().getFtAutoAcceptMobileImagesCfg();
	}
	/**
	 * Gets the auto accept configuration for mobile videos.
	 * @return the auto accept configuration for mobile videos.
	 */
	public static boolean getFtAutoAcceptMobileVideosCfg() {
		return instance().getFtAutoAcceptMobileVideosCfg();
	}
	/**
	 * Gets the auto accept configuration for mobile audios.
	 * @return the auto accept configuration for mobile audios.
	 */
	public static boolean getFtAutoAcceptMobileAudiosCfg() {
		return instance().getFtAutoAcceptMobileAudiosCfg();
	}
	/**
	 * Gets the auto accept configuration for mobile other content.
	 * @return the auto accept configuration for mobile other content.
	 */
	public static boolean getFtAutoAcceptMobileOtherCfg() {
		return instance().getFtAutoAcceptMobileOtherCfg();
	}
	/**
	 * Gets the auto accept configuration for WIFI images.
	 * @return the auto accept configuration for WiFI images.
	 */
	public static boolean getFtAutoAcceptWifiImagesCfg() {
		return instance().getFtAutoAcceptWifiImagesCfg();
	}
	/**
	 * Gets the auto accept configuration for WIFI videos.
	 * @return the auto accept configuration for WiFI videos.
	 */
	public static boolean getFtAutoAcceptWifiVideosCfg() {
		return instance().getFtAutoAcceptWifiVideosCfg();
	}
	/**
	 * Gets the auto accept configuration for WIFI audios.
	 * @return the auto accept configuration for WiFI audios.
	 */
	public static boolean getFtAutoAcceptWifiAudiosCfg() {
		return instance().getFtAutoAcceptWifiAudiosCfg();
	}
	/**
	 * Gets the auto accept configuration for WIFI other content.
	 * @return the auto accept configuration for WiFI other content.
	 */
	public static boolean getFtAutoAcceptWifiOtherCfg() {
		return instance().getFtAutoAcceptWifiOtherCfg();
	}
	/**
	 * Gets the auto accept configuration for Roaming images.
	 * @return the auto accept configuration for Roaming images.
	 */
	public static boolean getFtAutoAcceptRoamingImagesCfg() {
		return instance().getFtAutoAcceptRoamingImagesCfg();
	}
	/**
	 * Gets the auto accept configuration for Roaming videos.
	 * @return the auto accept configuration for Roaming videos.
	 */
	public static boolean getFtAutoAcceptRoamingVideosCfg() {
		return instance().getFtAutoAcceptRoamingVideosCfg();
	}
	/**
	 * Gets the auto accept configuration for Roaming audios.
	 * @return the auto accept configuration for Roaming audios.
	 */
	public static boolean getFtAutoAcceptRoamingAudiosCfg() {
		return instance().getFtAutoAcceptRoamingAudiosCfg();
	}
	/**
	 * Gets the auto accept configuration for Roaming other content.
	 * @return the auto accept configuration for Roaming other content.
	 */
	public static boolean getFtAutoAcceptRoamingOtherCfg() {
		return instance().getFtAutoAcceptRoamingOtherCfg();
	}
	/**
	 * Gets the roaming access type
	 * @return the roaming access type.
	 */
	public static int getRoamingAccessType() {
		return instance().getRoamingAccessType();
	}
	/**
	 * Gets the roaming auto accept configuration
	 * @return the auto accept configuration.
	 */
	public static boolean getRoamingAutoAcceptCfg() {
		return instance().getRoamingAutoAcceptCfg();
	}
	/**
	 * This function must provide the SMS Synchronization option usually provided on the settings.
	 * This will be used, for example, to send MT messages that are duplicated with native
	 * messaging applications.
	 * 
	 * Panel Notes:
	 * Most handsets provide options to alter the SMS behaviour.
	 * Here we refer to solutions as Handcent.
	 * Handcent offers an option after the core option use or not SMS.
	 * If the user uses SMS then the option "Auto select SMS Connection" or "Roaming SMS Support" must be on in order to receive SMS.
	 * The user can then Enable "Deliver Through Server" & "Upload SMS/MMS ?"
	 * This option set to enabled will allow the sending and receiving of SMS. MMS is handled separately.
	 */
	public static boolean isSmsSynchronizationActive() {
		return instance().isSmsSynchronizationActive();
	}
	/**
	 * This function must provide the SMS delivery report option usually provided on the settings.
	 * 
	 * Panel Notes:
	 * Most handsets provide options to alter the SMS behaviour.
	 * Here we refer to solutions as Handcent.
	 * Handcent offers an option to set the SMS delivery report.
	 * This is the DMNS scenario.
	 */
	public static boolean isSmsDeliveryReportActive() {
		return instance().isSmsDeliveryReportActive();
	}
	/**
	 * This function must return true if an App (such as Handcent) is preventing the passing of an event to the library.
	 */
	public static boolean isSmsInterceptActive() {
		return instance().isSmsInterceptActive();
	}
	/**
	 * This function must return true if MMS user settings is active.
	 */
	public static boolean isMmsUserSettingsActive() {
		return instance().isMmsUserSettingsActive();
	}
	/**
	 * This function must return true if MMS user settings for requesting delivery reports is active.
	 */
	public static boolean isMmsRequestDeliveryReportActive() {
		return instance().isMmsRequestDeliveryReportActive();
	}
	/**
	 * This function must return true if MMS user settings for sending delivery reports is active.
	 */
	public static boolean isMmsSendDeliveryReportActive() {
		return instance().isMmsSendDeliveryReportActive();
	}
	/**
	 * This function must return true if MMS user settings for requesting read reports is active.
	 */
	public static boolean isMmsRequestReadReportActive() {
		return instance().isMmsRequestReadReportActive();
	}
	/**
	 * This function must return true if MMS user settings for sending read reports is active.
	 */
	public static boolean isMmsSendReadReportActive() {
		return instance().isMmsSendReadReportActive();
	}
	/**
	 * This function must return the MMSC URL.
	 */
	public static String getMmscUrl() {
		return instance().getMmscUrl();
	}
	/**
	 * This function must return the MMS proxy server name.
	 */
	public static String getMmsProxyHost() {
		return instance().getMmsProxyHost();
	}
	/**
	 * This function must return the MMS proxy server port.
	 */
	public static int getMmsProxyPort() {
		return instance().getMmsProxyPort();
	}
	/**
	 * @return the MMS max size for the device.
	 */
	public static int getMaxMmsSize() {
		return instance().getMaxMmsSize();
	}
	/**
	 * @return the MMS default auto accept configuration.
	 */
	public static boolean getMmsAutoAcceptCfg() {
		return instance().getMmsAutoAcceptCfg();
	}
	/**
	 * @return the MMS default auto accept configuration when roaming.
	 */
	public static boolean getMmsRoamingAutoAcceptCfg() {
		return instance().getMmsRoamingAutoAcceptCfg();
	}
	/**
	 * Provide the maximum video resolutions for cellular network
	 * @return maximum video resolution (number of pixels)
	 */
	public static int getVideoQualityCellular() {
		return instance().getVideoQualityCellular();
	}
	/**
	 * Provide the maximum video resolutions for wideband network
	 * @return maximum video resolution (number of pixels)
	 */
	public static int getVideoQualityWideband() {
		return instance().getVideoQualityWideband();
	}
	
	/**
	 * Returns the master switch enabled state.  When enabled will
	 * attempt to prevent WCL from maintaining a registration if there
	 * are no resources available to support any WCL activity.
	 *
	 * @return true if master switch is enabled, false otherwise.
	 */
	public static boolean isMasterSwitchEnabled() {
		return instance().isMasterSwitchEnabled();
	}
	
	/**
	 * Returns the primary device state.
	 *
	 * @return true if device should register, false otherwise.
	 */
	public static boolean isPrimaryDevice() {
		return instance().isPrimaryDevice();
	}
	
	/**
	 * Returns whether or not imdns displayed should be sent.
	 *
	 * @return true if active, false otherwise.
	 */
	public static boolean isSendImDisplayNotificationEnabled() {
		return instance().isSendImDisplayNotificationEnabled();
	}
	
	/**
	 * Returns whether or not use last active is enabled.
	 *
	 * @return true if active, false otherwise.
	 */
	public static boolean isUseLastActiveEnabled() {
		return instance().isUseLastActiveEnabled();
	}
	
	/**
	 * Returns whether or not client is running for firstrun.
	 *
	 * @return true if active, false otherwise.
	 */
	public static boolean isFirstRun() {
		return instance().isFirstRun();
	}
	
	/**
	 * Returns OIR override timeout duration.
	 *
	 * @return timeout in seconds.
	 */
	public static int getOIROverride() {
		return instance().getOIROverride();
	}
	
	/**
	 * Returns TIP Enabled state.
	 *
	 * @return true active, false otherwise.
	 */
	public static boolean getTIPEnabled() {
		return instance().getTIPEnabled();
	}
	
	/**
	 * Returns TIR override timeout duration.
	 *
	 * @return timeout in seconds.
	 */
	public static int getTIROverride() {
		return instance().getTIROverride();
	}
	
	public static String getTrialId() {
		return instance().getTrialId();
	}
	
	/**
	 * Invalidates the cached value of the given setting.
	 *
	 * @param settingId the setting to invalidate
	 */
	public static native void invalidateCache(CachedSetting settingId);
	
	
}
