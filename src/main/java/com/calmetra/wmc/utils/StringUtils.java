package com.calmetra.wmc.utils;

import android.text.Html;
import android.text.Spanned;

import com.dortatra.wcl.ReportManagerAPI;

public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * Check if string is null or empty
     * 
     * @param string String
     * @return Boolean
     */
    public static boolean isNullOrEmpty(String string) {
        // Because of trim, a string of only whitespace counts as empty.
        if (string == null || string.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Replacement is literal, not regex, and runs in array order on the running result. A value
     * that contains a later tag is replaced again. If the array lengths differ, message is
     * returned unchanged.
     */
    public static String replaceMessageValues(String message, String[] tags, String[] values) {
        if (tags.length != values.length) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "replaceMessageValues: Array sizes are different, returning.");
            return message;
        }
        String result = message;
        for (int i = 0; i < tags.length; i++) {
            result = result.replace(tags[i], values[i]);
        }

        return result;
    }

    /**
     * Verifies if the given phone number is a valid one.
     * 
     * @param number Number to be checked
     * @return Boolean indicating if given phone number is valid or not
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number != null) {
            int length = number.length();
            // Accepts 3 to 15 characters that Long.parseLong accepts, so a leading sign is allowed
            // but spaces, dashes or brackets are not.
            if (length <= 2 || length >= 16) {
                return false;
            }

            try {
                Long.parseLong(number);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Make the first letter of each word in a String uppercase.
     * 
     * @param str String to be capitalized
     * @return The specified String with every first letter of each word in
     *         uppercase
     */
    public static String capitalize(String str) {
        if (str != null) {
            char[] charArray = str.toCharArray();
            boolean foundSpace = true;
            // Digits and punctuation clear the flag, so "x-ray" becomes "X-ray" and "1st" stays
            // "1st".
            for (int i = 0; i < charArray.length; i++) {

                // A letter right after a whitespace (or at the start) is
                // uppercased
                if (Character.isLetter(charArray[i])) {
                    if (foundSpace) {
                        charArray[i] = Character.toUpperCase(charArray[i]);
                        foundSpace = false;
                    }
                } else {
                    // If the current character is whitespace then we mark the
                    // flag as true for the next character if needed
                    foundSpace = Character.isWhitespace(charArray[i]);
                }
            }
            // Return the capitalized string!
            str = String.valueOf(charArray);
        }

        return str;
    }

    /**
     * Parses String value to long. If String is null or we may catch an
     * exception while parsing value will be the defaultValue
     * 
     * @param value String to be parsed
     * @param defaultValue Default value
     * @return Parsed long value
     */
    public static long parseLong(String value, long defaultValue) {
        long result = defaultValue;

        // The value is not trimmed before parsing, so " 42" fails and gives defaultValue.
        if (!isNullOrEmpty(value)) {
            try {
                result = Long.parseLong(value);
            } catch (Exception ex) {
            }
        }

        return result;
    }

    /**
     * Format phone number and short code
     * 
     * @param phoneNumber the phone number
     * @param shortCode the shortcode
     * @return the formatted text
     */
    public static Spanned formatPhoneNumber(String phoneNumber, String shortCode) {
        if (isNullOrEmpty(phoneNumber)) {
            return null;
        } else {
            Spanned s = Html.fromHtml("<b>" + phoneNumber + "</b>");

            // The short code in parentheses is added after the bold number only when it is not
            // blank.
            if (!isNullOrEmpty(shortCode)) {
                s = Html.fromHtml("<b>" + phoneNumber + "</b> " + "(" + shortCode + ")");
            }
            return s;
        }
    }
}
