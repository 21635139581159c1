/*
 * Holds file transfer constants: an enum whose value() gives the additional status code carried by
 * incoming transfer events, and feature descriptor strings.
 */
package com.dortatra.wcl;

/**
 * Internal use only.
 */

public class FileTransferDefinitions {
    public enum FileTransferAdditionalStatusCode {

        /**
         * Codes start at 1 because an additionalStatusCode of 0 in the incoming event means no
         * status.
         */
        FT_NOT_ENOUGH_SPACE_AVAILABLE(1),
        FT_FILE_TRANSFER_TOO_LARGE(2)
        ;

        private int mValue;
        private FileTransferAdditionalStatusCode(int val) {
            mValue = val;
        }

        public int value() {
            return mValue;
        }
    }

    static public final String FeatureFileTransferStoreAndForwardDescriptor = "FT-ST_AND_FW";
    static public final String FeatureOMASIMPLEIMFileTransferDescriptor = "OMASIMPLEIM-FT";
    static public final String FeatureOMASIMPLEIMFileTransferHTTPDescriptor = "OMASIMPLEIM-FT-HTTP";
    static public final String FeatureOMASIMPLEIMFileTransferThumbnailDescriptor = "OMASIMPLEIM-FT-THUMB";
}
