package com.calmetra.wmc.utils;

import com.dortatra.wcl.ReportManagerAPI;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    private final static String TAG = "DateUtils";

    /**
     * Get the format of date
     *
     * @param format Pattern
     * @return DateTimeFormatter
     */
    public static DateTimeFormatter getDateFormatter(String format) {
        // Each call builds a new formatter from the pattern. Joda formatters are immutable, so a
        // caller may keep the returned one and share it across threads.
        return DateTimeFormat.forPattern(format);
    }

    /**
     * Converts the time in millis to string type according to format used
     *
     * @param timeInMilliseconds Time in millis
     * @param format             Format pattern
     * @return Converted time
     */
    public static String timeToString(long timeInMilliseconds, String format) {
        // The millis are read as an instant in the default time zone, so the same value can print
        // differently on devices set to different zones.
        DateTime date = new DateTime(timeInMilliseconds);
        DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
        return fmt.print(date);
    }

    /**
     * Converts the date to string type according to format used
     *
     * @param date   Date to convert
     * @param format Format pattern
     * @return Converted date
     */
    public static String dateToString(DateTime date, String format) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
        return fmt.print(date);
    }

    /**
     * Parses a string into a DateTime
     *
     * @param dateString String to parse
     * @return DateTime, or null if the string is null or cannot be parsed
     */
    public static DateTime stringToDateTime(String dateString) {
        DateTime dateTime = null;
        if (dateString != null) {
            try {
                // DateTime.parse expects ISO 8601 text. Any other form is logged and gives null
                // instead of an exception.
                dateTime = DateTime.parse(dateString);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "stringToDate", e);
            }
        }
        return dateTime;
    }
}
