/*
 * Timestamp pattern with millisecond precision, plus one shared formatter built from it.
 */
package com.elronor.util.file.logviewer;

import com.elronor.util.SafeSimpleDateFormat;

public class Constants {

    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static final SafeSimpleDateFormat DEFAULT_DATE_FORMATER = new SafeSimpleDateFormat(DEFAULT_DATE_PATTERN);
}
