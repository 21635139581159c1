package com.calmetra.wmc.utils;

/**
 * UI constants file
 */
public class UIConstants {

    /**
     * Chat message minimum used by the OOBE
     */
    public static final int OOBE_CHAT_MESSAGE_MINIMUM = 4;
}
