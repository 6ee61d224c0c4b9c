package com.dalrolia.common.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats.
 */
public final class DateUtil {

	private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private DateUtil() {
	}

	/**
	 * The date as a timestamp of the local time zone, such as 2024-03-01 14:05:09.
	 */
	public static String dateToTimestampString(Date date) {
		return new SimpleDateFormat(TIMESTAMP_PATTERN).format(date);
	}
}
