/*
 * Holds process-wide static settings: the short code length, the international dialing prefixes,
 * the default country code and two flags. These settings control how phone number strings are
 * validated, cleaned and turned into '+'-prefixed international form. The path for a comparison is
 * isValidNumber as the gate, then normalizeNumber, then toCleanFormat, then toInternationalFormat,
 * and finally sameAs compares the results as strings. Every conversion reads the settings when it
 * is called, so they must be set before numbers are converted for the results to use them.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class PhoneNumberUtils {
    // -----------------------------------------------------------------------
    // Public Static Methods
    // -----------------------------------------------------------------------
    public static void setShortCodeLength(int length) {
        // A length of 0 falls back to the default of 7.
        shortCodeLength = length;
        if (shortCodeLength == 0)
            shortCodeLength = 7;
    }

    public static void setInternationalDialingPrefixes(List<String> dialingPrefixes) {
        // Keeps the caller's list itself, not a copy; if that list is empty, "00" is added to it.
        internationalDialingPrefixes = dialingPrefixes;
        if (internationalDialingPrefixes.isEmpty()) {
            internationalDialingPrefixes.add("00");
        }
    }

    public static void setAllowCountryCodeDup(boolean allowDup) {
        PhoneNumberUtils.allowCountryCodeDup = allowDup;
    }

    public static boolean getAllowNatFmtStartZero() {
        return PhoneNumberUtils.allowNationalFormatStartWithZero;
    }

    public static void setAllowNatFmtStartZero(boolean allowNatFmtStartZero) {
        PhoneNumberUtils.allowNationalFormatStartWithZero = allowNatFmtStartZero;
    }

    public static String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    /**
     * Returns whether a given phone number is an international phone number
     * (ie. starts with '+')
     */
    public static boolean isInternationalNumber(String number) {
        // The validity check runs first, so a null or blank string never reaches charAt(0).
        return isValidNumber(number) && number.trim().charAt(0) == '+';
    }

    public static boolean isValidNumber(String number) {
        String nr = null;

        if(number != null)
            nr = number.trim();

        // Null input, or input that is blank after trimming, is invalid without running the regex.
        return nr != null && !nr.isEmpty() ? validationRegex.matcher(nr).matches() : false;
    }

    /**
     * Returns an international number by converting '+'-prefixed numbers as well as numbers
     * starting with some common international prefixes (e.g. "00") into the 'canonical' numbers with
     * '+' and stripping off invalid chars.
     */
    public static String normalizeNumber(String number) {
        if (isValidNumber(number)) {
            // Keeps only digits, '+', '*' and '#'; for example, "00 44 (20) 123-4567" becomes
            // "0044201234567" and then "+44201234567". Prefixes are tried in list order, and the
            // first match wins.
            String nr = mergerRegex.matcher(number).replaceAll("");
            // A number containing '*' or '#' keeps any dialing prefix unchanged.
            if (!containsNonDigit(nr)) {
                for (final String intPrefix : internationalDialingPrefixes) {
                    if (nr.startsWith(intPrefix)) {
                        nr = "+" + nr.substring(intPrefix.length());
                        break;
                    }
                }
            }
            return nr;
        } else {
            return number;
        }
    }

    public static boolean sameAs(PhoneNumber nr1, PhoneNumber nr2) {
        return nr1.getInternational().equals(nr2.getInternational());
    }

    public static boolean sameAs(String nr1, String nr2) {
        // An empty custom code fails isValidNumber, so each side falls back to the default country
        // code.
        return sameAs(nr1, nr2, "", "");
    }

    public static boolean sameAs(String nr1, String nr2, String customCC1) {
        return sameAs(nr1, nr2, customCC1, "");
    }

    public static boolean sameAs(String nr1, String nr2, String customCC1, String customCC2) {
        final String n1 = toComparisonFormat(nr1, customCC1);
        final String n2 = toComparisonFormat(nr2, customCC2);
        // A compareTo result of 0 means the two comparison-format strings are equal.
        return n1.compareTo(n2) == 0;
    }

    public static void setDefaultCountryCode(String countryCode) {
        defaultCountryCode = countryCode;
    }

    /**
     * Returns number in international format ('+'-prefixed) where the
     * country code can be determined.
     */
    public static String toInternationalFormat(String number) {
        return toInternationalFormat(number, "");
    }

    /**
     * Returns number without leading or trailing non-numeric characters (e.g. whitespace)
     */
    public static String toCleanFormat(String number) {
        if (isValidNumber(number)) {
            String nr = normalizeNumber(number);

            // shrink right
            while (!nr.isEmpty() && !Character.isDigit(nr.charAt(nr.length() - 1))) {
                nr = nr.substring(0, nr.length() - 1);
            }

            // grow left
            int i = nr.length() - 1;
            // Scans back from the end over digits and '+' and keeps only that trailing run; for
            // example, "*31#123" stops at '#' and becomes "123".
            while (i >= 0 && (Character.isDigit(nr.charAt(i)) || nr.charAt(i) == '+')) {
                i--;
            }

            // If every character matched, i ends at -1 and the whole string is kept.
            if (i + 1 > 0) {
                nr = nr.substring(i + 1);
            }

            return nr;

        } else {
            return number;
        }
    }

    /**
     * Clean number format for comparison. Basically converts to international
     * format while removing any leading or trailing non-valid characters
     */
    public static String toComparisonFormat(String number) {
        // A null custom code fails isValidNumber, so the default country code applies.
        return toComparisonFormat(number, null);
    }

    // Conversion to comparison format
    public static String toComparisonFormat(final String number, final String customCC) {
        final String nr = toCleanFormat(number); // clean format
        return toInternationalFormat(nr, customCC); // international format
    }

    public static String toInternationalFormat(final String number, final String customCC) {
        // Invalid input, including null, is returned unchanged.
        if (!isValidNumber(number))
            return number;

        String nr = normalizeNumber(number);

        // Only numbers longer than shortCodeLength with no '+', '*' or '#' get a country code;
        // with the default of 7, a 7-digit number stays as it is.
        if (nr != null &&
            nr.length() > shortCodeLength &&
            nr.charAt(0) != '+' &&
            !containsNonDigit(nr)) {
            // With duplicates disallowed and default code "44", the number "441234567890" only
            // gains '+' and becomes "+441234567890".
            if (!allowCountryCodeDup && !defaultCountryCode.isEmpty() && nr.startsWith(defaultCountryCode)) {
                nr = "+" + nr;
            } else {
                // If there is neither a default code nor a valid custom code, the number is left
                // without '+'.
                if (!defaultCountryCode.isEmpty() || isValidNumber(customCC)) {
                    // remove any leading '0' unless we're allowing them
                    if (nr.charAt(0) == '0' && !allowNationalFormatStartWithZero) {
                        nr = nr.substring(1);
                    }

                    // A valid custom code takes precedence over the default.
                    final String cc = !isValidNumber(customCC) ? defaultCountryCode : customCC;

                    nr = "+" + (cc + nr);
                }
            }
        }

        return nr;
    }

    public static boolean isForeignNumber(final String msisdn) {
        final String normalizedMsisdn = toInternationalFormat(msisdn);
        if (normalizedMsisdn != null && normalizedMsisdn.startsWith("+") ) {
            // With default code "44", "+33123456789" is foreign; a number that stays without '+'
            // is never foreign.
            return !normalizedMsisdn.substring(1).startsWith(defaultCountryCode);
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Private
    // -----------------------------------------------------------------------
    private static boolean containsNonDigit(String number) {
        // Only '*' and '#' count here; after mergerRegex, these are the only non-digits that
        // remain besides '+'.
        for (final char c : ValidNonDigits.toCharArray()) {
            if (number.indexOf(c) != -1) {
                return true;
            }
        }

        return false;
    }

    private static boolean allowCountryCodeDup = true;
    private static int shortCodeLength = 7;
    private static String defaultCountryCode = "";

    private static final Pattern mergerRegex = Pattern.compile("[^\\+\\d\\*\\#]");
    /**
     * Accepts an optional leading run of digits, '#', '*', spaces and parentheses, then an
     * optional '+' with digits, then digits, hyphens, spaces and parentheses containing at least
     * one digit, then optional trailing '#' or '*'.
     */
    private static final Pattern validationRegex = Pattern
            .compile("^([\\#\\d\\*\\ \\(\\)]*)?\\ ?(\\(?\\)?\\+?\\d*?)?[\\d\\-\\ \\(\\)]*\\d+[\\d\\-\\ \\(\\)]*([\\#\\*]*)?$");
    /**
     * When false, toInternationalFormat drops one leading '0' before adding the country code.
     */
    private static boolean allowNationalFormatStartWithZero = false;

    private static List<String> internationalDialingPrefixes = new ArrayList<String>() { {add("00"); } };
    private static String ValidNonDigits = "*#";
}
