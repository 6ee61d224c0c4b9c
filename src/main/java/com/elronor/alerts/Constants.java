package com.elronor.alerts;

/**
 * This class is a placeholder for all Alert specific constants
 */
public class Constants
{
	public static final	String OUT_OF_ORDER_ALERT_CHECK_SECONDS = "alerts.outOfOrderAlertSeconds";
	/**
	 * Stored as the default check interval, in seconds, when the property is absent at singleton
	 * start.
	 */
	public static final	int DEFAULT_OUT_OF_ORDER_ALERT_SECONDS = Integer.parseInt("60");
	public static final	String LATENCY_ALERT_CHECK_SECONDS = "alerts.latencyAlertSeconds";
	public static final	int DEFAULT_LATENCY_ALERT_SECONDS = Integer.parseInt("60");
	/*
	 * Name of the system property holding the date attribute
	 * used for SLA times.
	 */
	public static final	String DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES = "alerts.dateAttributeNameForSlaTimes";
	/**
	 * Written by the singleton's start when no value is set.
	 */
	public static final	String DEFAULT_DATE_ATTRIBUTE_NAME_FOR_SLA_TIMES = "DocumentDate";
}
