/*
 * Turns the semicolon-separated key=value text written by Schedule.toExternalForm into Properties,
 * then converts single field values into numbers, calendars or booleans. Each converter rethrows a
 * parse failure with the field name in its message, so callers such as the Schedule constructors
 * can report which property was bad.
 */
package com.elronor.util.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class ScheduleUtil {

    public static Properties parseExternalForm(String externalForm) {
        Properties props = new Properties();

        StringTokenizer st = new StringTokenizer(externalForm, ";");
        while (st.hasMoreElements()) {
            String keyValue = (String)st.nextElement();
            addToProperties(props, keyValue);
        }

        return props;
    }

    private static void addToProperties(Properties props, String keyValue) {
        StringTokenizer st = new StringTokenizer(keyValue, "=");
        // A pair that does not split into exactly two tokens is dropped silently: "endDate="
        // yields one token, because empty tokens are skipped, and "a=b=c" yields three.
        if (st.countTokens() == 2) {
            String key = (String)st.nextElement();
            String value = (String)st.nextElement();
            props.put(key, value);
        }
    }

    public static Calendar parseCalendar(String time, String fieldName) {
        try {
            Calendar cal = Calendar.getInstance();
            // The value is epoch milliseconds, so "0" gives the epoch, held in the default time
            // zone.
            cal.setTime(new Date(Long.parseLong(time)));
            return cal;
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unable to parse " + fieldName +
                " field.  Invalid Long value [" + time + "].");
        }
    }

    public static long parseLong(String intString, String fieldName) {
        try {
            return Long.parseLong(intString);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unable to parse " + fieldName +
                " field.  Invalid Long value [" + intString + "].");
        }
    }

    public static int parseInt(String intString, String fieldName) {
        try {
            return Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Unable to parse " + fieldName +
                " field.  Invalid Long value [" + intString + "].");
        }
    }

    public static boolean parseBoolean(String boolString, String fieldName) {
        // Any non-null text other than "true", ignoring case, gives false.
        if (boolString != null)
            return Boolean.valueOf(boolString).booleanValue();
        else
            throw new IllegalArgumentException("Unable to parse " + fieldName +
                " field.  Missing boolean value.");
    }
}
