package com.dortatra.wcl.sdk.sms;

import java.text.Normalizer;

/**
 * The GSM 03.38 default alphabet (7-bit, with its extension table) that an SMS can carry without
 * switching to UCS-2.
 */
public class GsmCharset {

    /**
     * The basic table, indexed by the 7-bit code (0x1B is the escape to the extension table).
     */
    private static final String BASIC =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
          + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
          + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
          + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
          + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /**
     * The characters of the extension table (each sent as escape + code).
     */
    private static final String EXTENSION = "\f^{}\\[~]|\u20ac";

    private static boolean isGsmChar(char c) {
        return (c != '\u001b' && BASIC.indexOf(c) >= 0) || EXTENSION.indexOf(c) >= 0;
    }

    /**
     * True when every character of the text is in the GSM 03.38 alphabet or its extension table.
     */
    public static boolean isEncodeableInGsm0338(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isGsmChar(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text with every character outside the GSM alphabet replaced: by its letter
     * without accents when that one is in the alphabet (for example "\u00e7" gives "c"), otherwise
     * by "?".
     */
    public static String utfToGsmString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isGsmChar(c)) {
                sb.append(c);
                continue;
            }
            if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                i++;
            }
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            char b = base.isEmpty() ? c : base.charAt(0);
            sb.append(b != c && isGsmChar(b) ? b : '?');
        }
        return sb.toString();
    }
}
