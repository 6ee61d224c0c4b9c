package com.elronor.businessprotocols.cxml;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Timestamp utility class.
 */
public class Timestamp {

	/**
	 * Generates a timestamp.
	 * @return the timestamp
	 */
	public static String generate() {
		// ISO 8601 date-time with a zone offset, in the JVM default time zone.
		return DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(new Date());
	}

}
