package com.dortatra.wcl.vcard;

/**
 * Values shared by the vCard classes.
 */
public class VCardGlobals {

    public enum VCardVersion {
        VCARD_2_1("2.1"),
        VCARD_3_0("3.0");

        private final String mText;

        VCardVersion(String text) {
            mText = text;
        }

        /** The version as the VERSION property writes it. */
        public String getText() {
            return mText;
        }
    }

    static final String CRLF = "\r\n";
}
