package com.calmetra.wmc.chats;

import com.calmetra.wmc.config.ConfigurationCache;

/**
 * Private values of chat module
 */
public class ChatValues {

    public enum InboxFilter {
        ALL,
        XMS,
        JOYN,
        SPAM;

        public static InboxFilter getFilter(boolean isXMS, boolean isSpamFolder) {
            // Spam takes precedence. When integrated messaging is active, isXMS is ignored and ALL
            // is returned.
            if (isSpamFolder) {
                return SPAM;
            } else if (ConfigurationCache.INSTANCE.isIntegratedMessagingActive()) {
                return ALL;
            } else {
                return isXMS ? XMS : JOYN;
            }
        }
    }

    public enum VideoQuality {
        LOW(),
        NOTMAL(),
        GOOD(),
        BEST();
    }

    public enum SmsInputMode {
        /**
         * GSM makes verifySMSCharset convert outgoing text.
         */
        GSM,
        AUTOMATIC
    }

    public enum CallerIDRestriction {
        AS_PROVIDER, // Let the video call provider manage caller id restriction
        WITHOUT_RESTRICTIONS, // Caller id will always be shown
        ONLY_SHOW_FOR_TRUSTED_DOMAIN, // Caller id will only be shown if we call
                                      // someone from the Trusted Domains
        NEVER_SHOW; // Caller id will never be shown
    }

    public enum SendAsXMS {
        ALWAYS_ASK,
        SEND_AS_XMS,
        DO_NOT_SEND_AS_XMS
    }

    public enum TerminateIDRestriction {
        AS_PROVIDER, // Let the video call provider manage terminate id restriction
        WITHOUT_RESTRICTIONS, // Terminate id will always be shown
        ONLY_SHOW_FOR_TRUSTED_DOMAIN; // Terminate id will only be shown if we call
                                       // someone from the Trusted Domains
    }

    public enum ImageSize {
        SMALL(320),
        MEDIUM(640),
        LARGE(1280),
        /**
         * -1 marks entries with no fixed target size. size() alone cannot tell ORIGINAL from
         * ALWAYS_ASK.
         */
        ORIGINAL(-1),
        ALWAYS_ASK(-1);

        private int mSize;

        ImageSize(int size) {
            mSize = size;
        }

        public int size() {
            return mSize;
        }
    }
}
