package com.dortatra.wcl.sdk.appsettings;

/**
 * The interface to the application settings
 *
 */
public interface IAppSettings
{
    /*
     * Auto accept mode for incoming File Transfers
     */
    public static final class FTAutoAccept
    {
        /**
         * Plain int codes rather than an enum, returned by getFtAutoAcceptCfg; callers compare the
         * returned int against these values.
         */
        public static final int FT_AUTO_ACCEPT_DEFAULT  = 0;    // use default behavior
        public static final int FT_AUTO_ACCEPT_YES      = 1;    // automatically accept the FT
        public static final int FT_AUTO_ACCEPT_NO       = 2;    // do not automatically accept the FT

        /**
         * Constant holder only; the private constructor keeps it from being instantiated. The
         * other holders below follow the same pattern.
         */
        private FTAutoAccept() {}
    }

    public static final class RoamingAccess
    {
        /**
         * Values returned by getRoamingAccessType.
         */
        public static final int ROAMING_ACCESS_DENY         = 0;
        public static final int ROAMING_ACCESS_ALLOW        = 1;
        public static final int ROAMING_ACCESS_ALWAYS_ASK   = 2;

        private RoamingAccess() {}
    }

    public static final class StringId
    {
        /**
         * Ids accepted by getString.
         */
        public static final int STRINGID_FTHTTP_SMSFORMAT = 0;

        public static final int STRINGID_GEOLOCATION_SMSFORMAT = 1;

        private StringId() {}
    }

    public static final class SoundType
    {
        /**
         * Indexes accepted by getSoundFilePath.
         */
        public static final int SOUNDTYPE_BUSY          = 0;
        public static final int SOUNDTYPE_CALLING       = 1;
        public static final int SOUNDTYPE_DIAL          = 2;
        public static final int SOUNDTYPE_END           = 3;
        public static final int SOUNDTYPE_RINGING       = 4;
        public static final int SOUNDTYPE_WAITING       = 5;
        public static final int SOUNDTYPE_FAST_BUSY     = 6;

        private SoundType() {}
    }

    /**
     * Retrieve a string for the given id (see StringId).
     *
     * @param id The ID of the string to retrieve.
     * @return The string for <code>id</code>.
     */
    public abstract String getString(int id);

    public static final class TIROverride
    {
        /**
         * Values returned by getTIROverride.
         */
        public static final int TIR_OVERRIDE_AS_PROVIDED    = 0;
        public static final int TIR_DO_NOT_RESTRICT         = 1;
        public static final int TIR_ID                      = 2;

        private TIROverride() {}
    }

    public static final class OIROverride
    {
        /**
         * Values returned by getOIROverride; unlike TIROverride it also has OIR_HEADER.
         */
        public static final int OIR_OVERRIDE_AS_PROVIDED    = 0;
        public static final int OIR_DO_NOT_RESTRICT         = 1;
        public static final int OIR_ID                      = 2;
        public static final int OIR_HEADER                  = 3;

        private OIROverride() {}
    }

    /**
     * Is enabled or not the master switch
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isMasterSwitchEnabled();

    /*
     * tells if the engine is set to be in the primary device mode
     */
    public abstract boolean isPrimaryDevice();

    /**
     * Get the path where temporary files are to be stored
     * @return path to directory where to store/get files
     */
    public abstract String getTemporaryFilesPath();

    /**
     * Get the path where the received files are to be stored
     * @return path to the directory in which to store received files
     */
    public abstract String getReceivedFilesPath();

    /**
     * Get the path where the avatar files are to be stored
     * @return path to directory where to store/get files
     */
    abstract public String getAvatarFilesPath();

    /**
     * Get whether sending MMS delivery reports is enabled or not
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isMmsSendDeliveryReportActive();

    /**
     * Get whether sending MMS read reports is enabled or not
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isMmsSendReadReportActive();

    /**
     * Get whether requesting MMS delivery reports is enabled or not
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isMmsRequestDeliveryReportActive();

    /**
     * Get whether requesting MMS read reports is enabled or not
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isMmsRequestReadReportActive();

    /* Return the auto accept value */
    public abstract boolean getRoamingAutoAcceptCfg();
    /**
     * Non-roaming counterpart of getMmsRoamingAutoAcceptCfg.
     */
    public abstract boolean getMmsAutoAcceptCfg();

    /*
     * Return the mms auto accept value for roaming network
     */
    public abstract boolean getMmsRoamingAutoAcceptCfg();

    /*
     * Return the roaming access type (see RoamingAccess)
     */
    public abstract int getRoamingAccessType();

    /*
     * Returns the URL to use to connect to the MMSC with.
     */
    public abstract String getMmscUrl();

    /*
     * Returns the host and port to use as proxy to connect to the MMSC with.
     */
    public abstract String getMmsProxyHost();
    /**
     * Port paired with getMmsProxyHost; the two are read separately and only make sense together.
     */
    public abstract int getMmsProxyPort();

    /* Return user MMS settings information */
    public abstract boolean isMmsUserSettingsActive();

    /* Return the max. mms size */
    public abstract int getMaxMmsSize();

    /**
     * Get whether the SMS Delivery Report is active
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isSmsDeliveryReportActive();

    /* Should we synchronize the device SMS */
    public abstract boolean isSmsSynchronizationActive();

    /* Should we intercept SMS  */
    public abstract boolean isSmsInterceptActive();

    /*
     * Application settings
     */
    public abstract String getTrialId();
    public abstract boolean isFirstRun();
    public abstract boolean isUseLastActiveEnabled();

    /* TIP, TIR and OIR configuration */
    public abstract boolean getTIPEnabled();
    /**
     * Compare against TIROverride.
     */
    public abstract int getTIROverride();
    /**
     * Compare against OIROverride.
     */
    public abstract int getOIROverride();

    /*
     * FT behavior configuration
     */
    public abstract boolean getFtAutoAcceptWifiAudiosCfg();
    /**
     * Twelve flags form a grid of network (Wi-Fi, mobile, roaming) by media kind (audio, video,
     * image, other). Changing one row means keeping all four kinds in step.
     */
    public abstract boolean getFtAutoAcceptWifiVideosCfg();
    public abstract boolean getFtAutoAcceptWifiImagesCfg();
    public abstract boolean getFtAutoAcceptWifiOtherCfg();
    public abstract boolean getFtAutoAcceptMobileAudiosCfg();
    public abstract boolean getFtAutoAcceptMobileVideosCfg();
    public abstract boolean getFtAutoAcceptMobileImagesCfg();
    public abstract boolean getFtAutoAcceptMobileOtherCfg();
    public abstract boolean getFtAutoAcceptRoamingAudiosCfg();
    public abstract boolean getFtAutoAcceptRoamingVideosCfg();
    public abstract boolean getFtAutoAcceptRoamingImagesCfg();
    public abstract boolean getFtAutoAcceptRoamingOtherCfg();
    /**
     * Unlike the boolean flags above, this returns an FTAutoAccept code.
     */
    public abstract int getFtAutoAcceptCfg();
    public abstract boolean getFtAutoAcceptAddressBookOnlyCfg();

    public static final class VideoQuality
    {
        /**
         * Ordered from lowest to highest quality, so larger values mean better quality. Returned
         * by getVideoQualityCellular and getVideoQualityWideband.
         */
        public static final int VIDEO_QUALITY_LOW     = 0;
        public static final int VIDEO_QUALITY_AVERAGE = 1;
        public static final int VIDEO_QUALITY_GOOD    = 2;
        public static final int VIDEO_QUALITY_BEST    = 3;

        private VideoQuality() {}
    }
    /*
     * Return the video quality for cellular
     */
    public abstract int getVideoQualityCellular();

    /*
     * Return the video quality for wifi
     */
    public abstract int getVideoQualityWideband();

    /**
     * Get whether sending IM display notifications is enabled.
     *
     * @return TRUE if enabled else FALSE
     */
    public abstract boolean isSendImDisplayNotificationEnabled();

    /**
     * Get the path to the sound file for the given sound type (see SoundType).
     *
     * @param soundType The index of the sound file path to get.
     * @return The sound file path.
     */
    public abstract String getSoundFilePath(int soundType);
}
