/*
 * Adapts the app's stored preferences to the IAppSettings interface: nearly every getter calls a
 * static Preferences method and returns its value, so the class holds no state of its own. A few
 * getters change the value on the way: sound file paths are built from the app's files directory,
 * the file-transfer auto-accept flag becomes an FTAutoAccept constant, video quality enums become
 * their ordinals, and first run is the inverse of whether the wizard was shown. The sound path and
 * first-run getters rely on COMLib.getContext(), which must already hold a context when they are
 * called.
 */
package com.calmetra.wmc.settings;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.dortatra.wcl.sdk.appsettings.IAppSettings.FTAutoAccept;
import com.dortatra.wcl.sdk.appsettings.IAppSettings.SoundType;
import com.calmetra.wmc.utils.Preferences;

///////////////////////////////////////////////////////////////////////////////////////////////////
public class AppSettings implements IAppSettings
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getReceivedFilesPath()
    {
        // The same true argument is passed to the avatar and temporary path getters below; the
        // returned path is handed back without any check here.
        return Preferences.getReceivedFilesPath(true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getAvatarFilesPath()
    {
        // Uses the same true argument as the received files path getter.
        return Preferences.getAvatarFilesPath(true);
    }

    /**
     * Gets the path to the sound file of the given type
     *
     * @param soundType Sound wanted
     * @return Path to the sound file, or an empty string for an unknown type
     */
    @Override
    public String getSoundFilePath(int soundType)
    {
        // Resolved on every call through COMLib's context, so COMLib must already have a context;
        // the paths built below are only strings, and nothing here checks that the files exist.
        String temp_folder = COMLib.getContext().getFilesDir().getAbsolutePath();
        // Starting from an empty string means any soundType matching none of the five cases comes
        // back as "" rather than null.
        String soundPath = "";
        switch (soundType)
        {
            case SoundType.SOUNDTYPE_BUSY:
            {
                // Each case appends a fixed file name to the files directory, so for a files
                // directory D, SOUNDTYPE_BUSY yields D/call-busy.wav.
                soundPath = (temp_folder + "/call-busy.wav");
                break;
            }
            case SoundType.SOUNDTYPE_CALLING:
            {
                soundPath = (temp_folder + "/call-calling.wav");
                break;
            }
            case SoundType.SOUNDTYPE_DIAL:
            {
                soundPath = (temp_folder + "/call-dial.wav");
                break;
            }
            case SoundType.SOUNDTYPE_END:
            {
                soundPath = (temp_folder + "/call-end.wav");
                break;
            }
            case SoundType.SOUNDTYPE_WAITING:
            {
                soundPath = (temp_folder + "/call-waiting.wav");
                break;
            }
            // No exception is raised for an unknown type, so callers have to test for the empty
            // result themselves.
            default:
                break;
        }

        return soundPath;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getTemporaryFilesPath()
    {
        // Uses the same true argument as the received and avatar path getters, and the path is
        // passed through unchanged.
        return Preferences.getTemporaryFilesPath(true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getFtAutoAcceptCfg()
    {
        // 1 = true, 2 = false
        return Preferences.getFtAutoAcceptCfg() ? FTAutoAccept.FT_AUTO_ACCEPT_YES : FTAutoAccept.FT_AUTO_ACCEPT_NO;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptAddressBookOnlyCfg()
    {
        // From here to getTrialId, apart from the two video quality getters and isFirstRun, each
        // method returns the Preferences value unchanged and caches nothing, so a changed
        // preference shows up on the next call.
        return Preferences.getFtAutoAcceptAddressBookOnlyCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    // Mobile
    public boolean getFtAutoAcceptMobileImagesCfg()
    {
        // The file-transfer auto-accept flags come in three groups (mobile, WiFi and roaming),
        // each covering images, videos, audios and other; this one reads the mobile images flag.
        return Preferences.getFtAutoAcceptMobileImagesCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptMobileVideosCfg()
    {
        return Preferences.getFtAutoAcceptMobileVideosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptMobileAudiosCfg()
    {
        return Preferences.getFtAutoAcceptMobileAudiosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptMobileOtherCfg()
    {
        return Preferences.getFtAutoAcceptMobileOtherCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    // WiFi
    public boolean getFtAutoAcceptWifiImagesCfg()
    {
        // First of the four WiFi flags, each read through its own Preferences getter.
        return Preferences.getFtAutoAcceptWifiImagesCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptWifiVideosCfg()
    {
        return Preferences.getFtAutoAcceptWifiVideosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptWifiAudiosCfg()
    {
        return Preferences.getFtAutoAcceptWifiAudiosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptWifiOtherCfg()
    {
        return Preferences.getFtAutoAcceptWifiOtherCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    // Roaming
    public boolean getFtAutoAcceptRoamingImagesCfg()
    {
        // First of the four roaming flags; getRoamingAutoAcceptCfg further down is read through a
        // separate getter and is not combined with these.
        return Preferences.getFtAutoAcceptRoamingImagesCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptRoamingVideosCfg()
    {
        return Preferences.getFtAutoAcceptRoamingVideosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptRoamingAudiosCfg()
    {
        return Preferences.getFtAutoAcceptRoamingAudiosCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getFtAutoAcceptRoamingOtherCfg()
    {
        return Preferences.getFtAutoAcceptRoamingOtherCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getRoamingAccessType()
    {
        // The int is returned as stored, and its allowed values are not checked here.
        return Preferences.getRoamingAccessType();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getRoamingAutoAcceptCfg()
    {
        return Preferences.getRoamingAutoAcceptCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isSmsSynchronizationActive()
    {
        // The SMS and MMS switches that follow are plain passthroughs, and none of them is gated
        // on isMasterSwitchEnabled in this class.
        return Preferences.isSmsSynchronizationActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isSmsDeliveryReportActive()
    {
        return Preferences.isSmsDeliveryReportActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isSmsInterceptActive()
    {
        return Preferences.isSmsInterceptActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMmsUserSettingsActive()
    {
        return Preferences.isMmsUserSettingsActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMmsRequestDeliveryReportActive()
    {
        return Preferences.isMmsRequestDeliveryReportActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMmsSendDeliveryReportActive()
    {
        return Preferences.isMmsSendDeliveryReportActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMmsRequestReadReportActive()
    {
        return Preferences.isMmsRequestReadReportActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMmsSendReadReportActive()
    {
        return Preferences.isMmsSendReadReportActive();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getMmscUrl()
    {
        // The MMSC URL, proxy host and proxy port come straight from Preferences, with no parsing
        // of the URL and no range check on the port.
        return Preferences.getMmscUrl();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getMmsProxyHost()
    {
        return Preferences.getMmsProxyHost();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getMmsProxyPort()
    {
        return Preferences.getMmsProxyPort();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getMaxMmsSize()
    {
        // The maximum MMS size is returned as an int, in whatever unit Preferences stores it.
        return Preferences.getMaxMmsSize();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getMmsAutoAcceptCfg()
    {
        // MMS auto-accept and its roaming counterpart are read separately, and this class does not
        // combine them.
        return Preferences.getMmsAutoAcceptCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getMmsRoamingAutoAcceptCfg()
    {
        return Preferences.getMmsRoamingAutoAcceptCfg();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getVideoQualityCellular()
    {
        // The enum is turned into its ordinal, so the caller gets the constant's declaration
        // position (the first constant gives 0); reordering that enum changes the reported number,
        // and a null from Preferences would throw NullPointerException.
        return Preferences.getVideoQualityCellular().ordinal();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getVideoQualityWideband()
    {
        // Applies the same ordinal mapping as the cellular getter, here to the wideband quality
        // enum.
        return Preferences.getVideoQualityWideband().ordinal();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isMasterSwitchEnabled()
    {
        return Preferences.isMasterSwitchEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isPrimaryDevice()
    {
        return Preferences.isPrimaryDevice();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isSendImDisplayNotificationEnabled()
    {
        // Sending IM display notifications and the last-active option are single stored booleans,
        // forwarded as they are.
        return Preferences.isSendImDisplayNotificationEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isUseLastActiveEnabled()
    {
        return Preferences.isUseLastActiveEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isFirstRun()
    {
        // First run is the inverse of the wizard flag: true until hasWizardBeenShown reports true
        // for COMLib's context, then false.
        return !Preferences.hasWizardBeenShown(COMLib.getContext());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getOIROverride()
    {
        // The OIR and TIR override ints and the TIP flag below are forwarded as stored, with no
        // mapping to other constants here.
        return Preferences.getOIROverride();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean getTIPEnabled()
    {
        return Preferences.getTIPEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getTIROverride()
    {
        return Preferences.getTIROverride();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String getTrialId()
    {
        return Preferences.getTrialId();
    }

    /**
     * Gets the string of a resource identifier. Not supported, always returns null.
     *
     * @param resId Resource ID
     * @return null
     */
    @Override
    public String getString(int resId)
    {
        // resId is never read, so any caller that gets null back must resolve the resource itself.
        return null;
    }
}
