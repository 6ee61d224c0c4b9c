/*
 * Holds the Disposition constants that processSubscription writes onto each subscription to report
 * its outcome, grouped by code as 0xx success, 4xx error and 5xx failure.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;

//
//	This class defines the Disposition values for the communityManagement API methods.
//
public class DispositionFactory {
	// Success dispositions.
	public static final Disposition SUBSCRIPTION_SUCCESS = new Disposition("000", "Organization subscribed successfully.");
	/**
	 * REVOKED requests set 001 and PENDING requests set 002.
	 */
	public static final Disposition SUBSCRIPTION_REVOKED_SUCCESS = new Disposition("001", "Subscription revoked successfully.");
	public static final Disposition SUBSCRIPTION_PENDING_SUCCESS = new Disposition("002", "Subscription changed to pending.");

	// Error dispositions.
	public static final Disposition ORGANIZATION_NOT_FOUND = new Disposition("400", "Organization not found.");

	// Failure dispositions.
	public static final Disposition SUBSCRIBER_CREATE_FAILURE = new Disposition("503", "Subscriber could not be created.");
	/**
	 * processSubscription picks 504 over 503 when the partner was already authorized in the
	 * community before the failed change.
	 */
	public static final Disposition SUBSCRIBER_UPDATE_FAILURE = new Disposition("504", "Subscriber could not be updated.");
	/**
	 * 505 and 506 are set when the partner or community ID cannot be resolved.
	 */
	public static final Disposition SUBSCRIBER_NOT_FOUND = new Disposition("505", "Subscriber not found.");
	public static final Disposition COMMUNITY_NOT_FOUND = new Disposition("506", "Community not found.");
	/**
	 * Set when the requested state is none of PENDING, APPROVED, ACTIVE or REVOKED.
	 */
	public static final Disposition SUBCRIPTION_STATE_NOT_SUPPORTED = new Disposition("507", "Subscription state not supported.");
}
