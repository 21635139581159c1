package com.calmetra.wmc.config;

import android.text.TextUtils;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the current configuration and notifies subscribers when it changes.
 */
public enum ConfigurationCache implements ConfigAPI.ConfigChangedEventCallback {

    /**
     * Single shared instance. The enum form means every caller reaches the same cache and the same
     * subscriber set.
     */
    INSTANCE;

    private static final String TAG = "ConfigurationCache";

    /**
     * Backed by a ConcurrentHashMap, so subscribers can be added or removed while
     * onConfigChangedEvent is iterating. Iteration never throws ConcurrentModificationException.
     * Adding the same subscriber twice keeps one entry, so it is notified once.
     */
    private Set<ConfigurationSubscriber> listeners = Collections.newSetFromMap(new ConcurrentHashMap<ConfigurationSubscriber, Boolean>());

    /**
     * Null until the first config-changed event and again after stopCache. Every getter checks it
     * and returns its own default while it is null.
     */
    public Configuration mConfig;

    public void startCache() {
        // Only registers for events. mConfig stays null and no subscriber is notified until
        // ConfigAPI delivers the first configuration.
        ConfigAPI.subscribeConfigChangedEvent(this);
    }

    public void stopCache() {
        // Subscribers are cleared before unsubscribing. An event that still arrives in between
        // updates mConfig but notifies no one.
        listeners.clear();
        ConfigAPI.unsubscribeConfigChangedEvent(this);
        // Reset last, so hasConfig reports false and all getters fall back to defaults after
        // stopping.
        mConfig = null;
    }

    public void subscribeConfiguration(ConfigurationSubscriber listener) {
        listeners.add(listener);
    }

    public void unsubscribeConfiguration(ConfigurationSubscriber listener) {
        listeners.remove(listener);
    }

    /**
     * Check if it contains a configuration
     *
     * @return True if contains, otherwise false.
     */
    public boolean hasConfig() {
        return mConfig != null;
    }

    /**
     * Check if it is an RCS Blackbird profile configuration
     *
     * @return True if Blackbird profile, otherwise false.
     */
    public boolean isRCSBlackbirdProfile() {
        // False while no configuration is cached.
        return mConfig != null && (mConfig.getProfile() == Configuration.Profile.PROFILE_BLACKBIRD);
    }

    /**
     * Checks if to message should be integrated in the tab MESSAGE or TELEPHONY on UX
     *
     * @return True if tab MESSAGE otherwise tab TELEPHONY
     */
    public boolean isIntegratedMessagingActive() {
        // Tablets always use the messaging tab, whatever the configuration holds.
        if (ControlManager.getInstance().isTablet())
            return true;
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/serviceproviderext/joyn/ux/messagingux");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/joyn/ux/messagingux not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for instant messaging is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isChatAvailable() {
        // A primary device reads an authorisation flag that enables chat when true. A secondary
        // device reads a flag that disables it when true, hence the negation. With no
        // configuration or a missing key, chat is reported available.
        if (mConfig != null) {
            try {
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/chatauth");
                } else {

                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/chat");
                }
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/chatauth" : "/application/ext/secondarydevicepar/chat not found");
            }
        }
        return true;
    }

    /**
     * Check if chat is available when the recipient is offline
     *
     * @return True if available, otherwise false.
     */
    public boolean isChatToOfflineAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imcapalwayson");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imcapalwayson not found");
            }
        }
        return false;
    }

    /**
     * Check if the chat is available to non RCS numbers
     *
     * @return True if available, otherwise false.
     */
    public boolean isChatToNonRCSAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imcapnonrcs");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imcapnonrcs not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol should display a warning if chat offline
     *
     * @return True if available, otherwise false.
     */
    public boolean shouldWarnIfChatToOffline() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imwarnsf");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imwarnsf not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol should display a warning if chat not registered anymore
     *
     * @return True if available, otherwise false.
     */
    public boolean shouldWarnIfChatToNotRegistered() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imwarniw");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imwarniw not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for instant messaging with SMS fall back is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isChatFallbackToSMSAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/smsfallbackauth");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/smsfallbackauth not found");
            }
        }
        return false;
    }

    /**
     * Get the maximum chat message size
     *
     * @return The maximum chat message size.
     */
    public int getChatMessageMaxSize() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/im/maxsize1to1");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsize1to1 not found");
            }
        }
        // Used when there is no configuration or the key is missing.
        return 200;
    }

    /**
     * Check if the protocol for group chat is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isGroupChatAvailable() {
        if (mConfig != null) {
        }
        return true;
    }

    /**
     * Get the maximum group chat size
     *
     * @return The maximum group chat size.
     */
    public int getMaxGroupChatSize() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/im/max_adhoc_group_size");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/max_adhoc_group_size not found");
            }
        }
        // Used when there is no configuration or the key is missing.
        return 20;
    }

    /**
     * Check if the group chat is available when recipient is offline
     *
     * @return True if available, otherwise false.
     */
    public boolean isGroupChatToOfflineAvailable() {
        if (mConfig != null) {
            try {
                // A true value in this key turns offline group chat off, so the result is negated.
                // A missing key or no configuration leaves it on.
                return !mConfig.getBoolean("/application/im/groupchatonlyfstandfwd");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/groupchatonlyfstandfwd not found");
            }
        }
        return true;
    }

    /**
     * Get the maximum group chat message size
     *
     * @return The maximum group chat message size.
     */
    public int getGroupChatMessageMaxSize() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/im/maxsize1tom");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsize1to1 not found");
            }
        }
        return 200;
    }

    /**
     * Get the timeout for chat message notification of delivery
     *
     * @return The chat message delivery timeout.
     */
    public int getChatMessageDeliveryTimeout() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/serviceproviderext/joyn/messaging/deliverytimeout");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/joyn/messaging/deliverytimeout not found");
            }
        }
        // Used when there is no configuration or the key is missing.
        return 300;
    }

    /**
     * Check if the protocol for file transfer is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferAvailable() {
        if (mConfig != null) {
            try {
                // Same primary/secondary rule as isChatAvailable: the secondary key disables when
                // true, and the default is available.
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/ftauth");
                } else {

                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/filetranfer");
                }
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, (Preferences.isPrimaryDevice() ? "/application/services/ftauth" : "/application/ext/secondarydevicepar/filetranfer") + " not found");
            }
        }

        return true;
    }

    /**
     * Check if the protocol for file transfer over HTTP is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferOverHTTPAvailable() {
        if (mConfig != null) {
            try {
                // All three values must be non-empty. TextUtils.isEmpty also treats null as empty.
                // A missing key raises ConfigNotFound from its lookup, which ends the check with
                // false.
                return !TextUtils.isEmpty(mConfig.getString("/application/im/fthttpcsuri")) &&
                        !TextUtils.isEmpty(mConfig.getString("/application/im/fthttpcsuser")) &&
                        !TextUtils.isEmpty(mConfig.getString("/application/im/fthttpcspwd"));
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/fthttpcsuri" + "not found or " + "/application/im/fthttpcsuser" + "not found or " + "/application/im/fthttpcspwd" + " not found");
            }
        }
        return false;
    }

    /**
     * Check if there is file transfer thumbnail needed
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferThumbnailAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/ftthumb");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftthumb not found");
            }
        }
        return false;
    }

    /**
     * Check if there is file transfer store & forward available
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferStoreAndForwardAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/ftstandfwenabled");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftstandfwenabled not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for file transfer caps in OFF is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferToOfflineAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/ftcapalwayson");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftcapalwayson not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for file transfer over HTTP in OFF is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isFileTransferOverHTTPToOfflineAvailable() {
        // Always false; the configuration is not consulted.
        return false;
    }

    /**
     * Get the file transfer warning size
     *
     * @return The file transfer warning size
     */
    public int getFileTransferWarnSize() {
        if (mConfig != null) {
            try {
                // The provisioned value is multiplied by 1024, e.g. 500 becomes 512000. Returns 0
                // without configuration or key.
                return mConfig.getInt("/application/im/ftwarnsize") * 1024;
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftwarnsize not found");
            }
        }
        return 0;
    }

    /**
     * Get the file transfer maximum size
     *
     * @return The maximum file transfer size.
     */
    public int getFileTransferMaxSize() {
        if (mConfig != null) {
            try {
                // Scaled by 1024 like the warning size, e.g. 10240 becomes 10485760. Without
                // configuration or key the limit is Integer.MAX_VALUE.
                return mConfig.getInt("/application/im/maxsizefiletr") * 1024;
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsizefiletr not found");
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Get the thumbnail maximum size
     *
     * @return The maximum thumbnail size in bytes.
     */
    public int getFileTransferThumbnailMaxSize() {
        // Fixed at 10240 bytes; not read from the configuration.
        return 10 * 1024;
    }

    /**
     * Check if the protocol for image share is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isImageShareAvailable() {
        if (mConfig != null) {
            try {
                // Same primary/secondary rule as isChatAvailable; defaults to available.
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/isauth");
                } else {

                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/imageshare");
                }
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/isauth" : "/application/ext/secondarydevicepar/imageshare not found");
            }
        }
        return true;
    }

    /**
     * Get the maximum image share size
     *
     * @return The maximum image share size
     */
    public int getImageShareMaxSize() {
        if (mConfig != null) {
            try {
                // Returned as provisioned, without the 1024 scaling used for file-transfer sizes.
                // The default 5 * 1024 * 1024 is 5242880.
                return mConfig.getInt("/application/ext/maxsizeimageshare");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/ext/maxsizeimageshare not found");
            }
        }
        return 5 * 1024 * 1024;
    }

    /**
     * Check if the protocol for geolocation push is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isLocationPushAvailable() {
        if (mConfig != null) {
            try {
                // Same primary/secondary rule as isChatAvailable; defaults to available.
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/geolocpushauth");
                } else {

                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/geolocpush");
                }
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/geolocpushauth" : "/application/ext/secondarydevicepar/geolocpush not found");
            }
        }
        return true;
    }

    /**
     * Check if the protocol for video share is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isVideoShareAvailable() {
        if (mConfig != null) {
            try {
                // Same primary/secondary rule as isChatAvailable; defaults to available.
                if (Preferences.isPrimaryDevice()) {

                    return mConfig.getBoolean("/application/services/vsauth");
                } else {

                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/videoshare");
                }
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/vsauth" : "/application/ext/secondarydevicepar/videoshare not found");
            }
        }
        return true;
    }

    /**
     * Get the maximum video share duration
     *
     * @return The maximum video share duration
     */
    public int getVideoShareMaxDuration() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/ext/maxtimevideoshare");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/ext/maxtimevideoshare not found");
            }
        }
        // Used when there is no configuration or the key is missing.
        return 0;
    }

    /**
     * Check if the protocol for VOIP is available
     *
     * @return True if available, otherwise false
     */
    public boolean isVOIPAvailable() {
        if (mConfig != null) {
            try {
                // Unlike the other services, this key is read as an int. On a primary device any
                // value above 0 enables it; on a secondary device only 0 does. For example, 1
                // enables on a primary device but disables on a secondary one.
                int value = mConfig.getInt(Preferences.isPrimaryDevice() ? "/application/services/rcsipvoicecallauth" : "/application/ext/secondarydevicepar/voicecall");
                return Preferences.isPrimaryDevice() ? value > 0 : value == 0;
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/services/rcsipvoicecallauth not found");
            }
        }
        // Defaults to available without configuration or key.
        return true;
    }

    /**
     * Check if the breakout to OFF is available
     *
     * @return True if available, otherwise false
     */
    public boolean isBreakoutToOffline() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/other/ipcallbreakout");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/ipcallbreakout not found");
            }
        }
        return false;
    }

    /**
     * Check if the breakout to CSCALL is available
     *
     * @return True if available, otherwise false
     */
    public boolean isBreakoutToNonRCS() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/other/ipcallbreakoutcs");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/ipcallbreakoutcs not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for VOIP video is available
     *
     * @return True if available, otherwise false
     */
    public boolean isVideoOIPAvailable() {
        if (mConfig != null) {
            try {
                // Same int rule as isVOIPAvailable, but without configuration or key the result is
                // false.
                int value = mConfig.getInt(Preferences.isPrimaryDevice() ? "/application/services/rcsipvideocallauth" : "/application/ext/secondarydevicepar/videocall");
                return Preferences.isPrimaryDevice() ? value > 0 : value == 0;
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/rcsipvideocallauth" : "/application/ext/secondarydevicepar/videocall not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for video share upgrade is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isVideoOIPUpgradeToCallAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradefromcs");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradefromcs not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for video share upgrade for video on no rtp answer is available
     *
     * @return True if available, otherwise false.
     */
    public boolean isVideoOIPUpgradeToCallToOfflineAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradeoncaperror");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradeoncaperror not found");
            }
        }
        return false;
    }

    /**
     * Check if the protocol for video should upgrade as soon as possible
     *
     * @return True if available, otherwise false.
     */
    public boolean attemptVideoOIPUpgradeToCallEarly() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradeattemptearly");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradeattemptearly not found");
            }
        }
        return false;
    }

    /**
     * Get the ip address/port provisioned for the specific capability service
     *
     * @param service Capability service for which to retrieve the ip address/port
     * @return Always null
     */
    public String getNetworkDescription(CapabilityService service) {
        // Always returns null; the service argument is ignored.
        return null;
    }

    /**
     * Get the client msisdn provisioned
     *
     * @return The client msisdn
     */
    public String getMSISDN() {
        if (mConfig != null) {
            try {
                return mConfig.getString("/application/public_user_identity_list/public_user_identity");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/public_user_identity_list/public_user_identity not found");
            }

        }
        return null;
    }

    public boolean fileTransferAutoAcceptAllowed() {
        boolean autoAccept = false;
        if (mConfig != null) {
            try {
                // Reads ftautaccept as a boolean. fileTransferAutoAcceptAllowedValue reads the
                // same key as an int.
                autoAccept = mConfig.getBoolean("/application/im/ftautaccept");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftautaccept not found");
            }
        }
        return autoAccept;
    }

    public int fileTransferAutoAcceptAllowedValue() {
        if (mConfig != null) {
            try {
                // Same key as fileTransferAutoAcceptAllowed, read as an int. Returns 0 without
                // configuration or key.
                return mConfig.getInt("/application/im/ftautaccept");
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftautaccept not found");
            }
        }
        return 0;
    }

    /**
     * Check if the provisioned H.264 profiles should overload the application video settings.
     *
     * @return True if they should, otherwise false.
     */
    public boolean addCallVideoSettings() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/wcl/videoshare/h264profiles/overloadappsettings");

            } catch (Configuration.ConfigNotFound e) {
                // Logged at warning level, unlike most lookups in this class.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "/wcl/videoshare/h264profiles/overloadappsettings not found");
            }
        }

        return false;
    }

    /**
     * Returns home network domain.
     *
     * @return home network domain if present. WCL necessary parameter.
     */
    public String getHomeNetworkDomain() {
        if (mConfig != null) {
            try {
                // Returns null when absent, so callers must handle a missing domain.
                return mConfig.getString("/application/home_network_domain_name");

            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "/application/home_network_domain_name not found");
            }
        }
        return null;
    }

    @Override
    public void onConfigChangedEvent(Configuration config, boolean trusted) {
        // The cache is replaced before any subscriber runs, so getters called from
        // configurationUpdated already see the new configuration. Subscribers run synchronously on
        // the thread that delivers the event. The boolean argument is not used.
        mConfig = config;
        for (ConfigurationSubscriber listener : listeners) {
            listener.configurationUpdated();
        }
    }
}
