package com.calmetra.wmc.capabilities;

import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;

/**
 * Reports what the local device offers. Most checks need both a module argument and the
 * configuration cache value. Nothing is cached here, so each call reads the current state.
 */
public class SelfCapabilities
{

    /**
     * Checks if is available IM
     * 
     * @return true if is available IM, false otherwise
     */
    public static boolean isChatAvailable()
    {
        return ConfigurationCache.INSTANCE.isChatAvailable();
    }

    /**
     * Checks if is available group chat
     * 
     * @return true if is available group chat, false otherwise
     */
    public static boolean isGroupChatAvailable()
    {
        // Group chat has no setting of its own; it follows single chat exactly.
        return isChatAvailable();
    }

    /**
     * Checks if file transfer is available
     * 
     * @return true if file transfer is available, false otherwise
     */
    public static boolean isFileTransferAvailable()
    {
        // Both the module flag and the configuration must allow file transfer. The && stops before
        // reading the cache when the flag is off.
        boolean available = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_enabled") && ConfigurationCache.INSTANCE.isFileTransferAvailable();

        return available;
    }

    /**
     * Checks if exist file transfer over HTTP capability
     * 
     * @return true if exists
     */
    public static boolean iFileTransferAvailableOverHTTP()
    {
        boolean available = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_enabled") && ConfigurationCache.INSTANCE.isFileTransferOverHTTPAvailable();
        return available;
    }

    /**
     * Checks if file transfer over S&F is available
     * 
     * @return true if file transfer over S&F is available
     */
    public static boolean isFileTransferToOfflineAvailable()
    {
        // Needs the "file_transfer_over_mms" flag, SMS support and the full file transfer check,
        // which in turn requires "file_transfer_enabled".
        return ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_over_mms") && ControlManager.getInstance().hasSMS() && isFileTransferAvailable();
    }

    /**
     * Checks if VCard share is available
     * 
     * @return true if VCard share is available, false otherwise
     */
    public static boolean isVCardShareAvailable(ChatUtils.ShareFilter filter)
    {
        // The filter is turned into its mode string and matched against the "share_vcard"
        // argument. Only the cache file-transfer value is checked, not the "file_transfer_enabled"
        // flag.
        return ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_vcard", ChatUtils.ShareFilter.modeAsString(filter)) && ConfigurationCache.INSTANCE.isFileTransferAvailable();
    }

    /**
     * Checks if share location push is available
     * 
     * @return true if share location push is available, false otherwise
     */
    public static boolean isLocationPushAvailable(ChatUtils.ShareFilter filter)
    {
        // Same pattern as vCard share, using the "share_location" argument and the cache
        // file-transfer value.
        return ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_location", ChatUtils.ShareFilter.modeAsString(filter)) && ConfigurationCache.INSTANCE.isFileTransferAvailable();

    }

    /**
     * Checks if image share is available
     * 
     * @return true if image share is available, false otherwise
     */
    public static boolean isImageShareAvailable()
    {
        return ConfigurationCache.INSTANCE.isImageShareAvailable();
    }

    /**
     * Checks if video share is available
     * 
     * @return true if video share is available, false otherwise
     */
    public static boolean isVideoShareAvailable()
    {
        return ConfigurationCache.INSTANCE.isVideoShareAvailable();
    }

    /**
     * Checks if voice IP is available
     * 
     * @return true if voice IP is available, false otherwise
     */
    public static boolean isVOIPAvailable()
    {
        boolean available = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_voip_calls_listener") && ConfigurationCache.INSTANCE.isVOIPAvailable();
        return available;
    }

    /**
     * Checks if breakout to offline is available
     * 
     * @return true if breakout to offline is available, false otherwise
     */
    public static boolean isBreakoutToOfflineAvailable()
    {
        // Both breakout checks share the "calls_allow_breakout" switch. Turning it off disables
        // breakout to offline and to non-RCS together.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_allow_breakout") && ConfigurationCache.INSTANCE.isBreakoutToOffline();
    }

    /**
     * Checks if breakout to non RCS is available
     * 
     * @return true if breakout to non RCS is available, false otherwise
     */
    public static boolean isBreakoutToNonRCSAvailable()
    {
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_allow_breakout") && ConfigurationCache.INSTANCE.isBreakoutToNonRCS();
    }

    /**
     * Checks if video OIP is available
     * 
     * @return true if video IP is available, false otherwise
     */
    public static boolean isVideoOIPAvailable()
    {
        // Video uses the same "calls_voip_calls_listener" flag as voice, so turning off that flag
        // disables both.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_voip_calls_listener") && ConfigurationCache.INSTANCE.isVideoOIPAvailable();
    }

    /**
     * Check if calls are always available and the sim card is ready
     * 
     * @return True if it is ready false otherwise
     */
    public static boolean isCallAlwaysAvailable()
    {
        // Returns false while the SIM card is not ready, even if "calls_always_available" is on.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_always_available") && ControlManager.getInstance().simCardIsReady();
    }

    /**
     * Check if single chat calls are always enabled and the sim card is ready
     * 
     * @return True if it is ready false otherwise
     */
    public static boolean isChatCallAlwaysAvailable()
    {
        // The argument key must stay spelled exactly as "single_chat_calls_allways_enable" to
        // match the module setting.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "single_chat_calls_allways_enable") && ControlManager.getInstance().simCardIsReady();
    }
}
