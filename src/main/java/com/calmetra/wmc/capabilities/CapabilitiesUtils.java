package com.calmetra.wmc.capabilities;

import com.dortatra.wcl.URI;

public class CapabilitiesUtils {

    /**
     * Verifies if group chat is available for the group
     * 
     * @param uris List of phone numbers to verify capabilities
     * @return If {@code true} group chat is available otherwise {@code false}
     */
    public static boolean hasGroupChat(URI... uris) {
        // Null or no URIs give false, not a vacuous true.
        if (uris == null || uris.length <= 0) {
            return false;
        }

        // Group chat requires self group chat support, while each peer only needs IM.
        if (!SelfCapabilities.isGroupChatAvailable()) {
            return false;
        }

        for (URI uri : uris) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(uri,
                    false, null);
            // One peer without a capabilities record or without IM makes the whole result false.
            if (capabilities == null || !capabilities.hasIm()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies if single chat is available for the group
     * 
     * @param uris List of phone numbers to verify capabilities
     * @return If {@code true} single chat is available otherwise {@code false}
     */
    public static boolean hasSingleChat(URI... uris) {
        if (uris == null || uris.length <= 0) {
            return false;
        }

        // Single chat needs self chat support and IM for every peer.
        if (!SelfCapabilities.isChatAvailable()) {
            return false;
        }

        for (URI uri : uris) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(uri,
                    false, null);
            if (capabilities == null || !capabilities.hasIm()) {
                return false;
            }
        }

        return true;
    }

}
