/*
 * Holds the local element names, attribute names, attribute values and two dom4j namespaces that
 * make up the CMAPI XML vocabulary. The beans use these strings both when reading elements and
 * when writing them, so both directions stay in step. Changing a value here changes the XML on
 * both sides.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import org.dom4j.Namespace;

/**
 * CmapiConstants contains public constant fields used by the CMAPI package
 *
 */

public interface CmapiConstants
{
	// namespace related constants
	public static final String URL_CMAPI = "http://www.elronor.com/Schemas/2001/07/cmapi";

	public static final String COMMUNITY_LIST = "CommunityList";
	public static final String COMMUNITY = "Community";
	public static final String COMMUNITY_QUERY = "CommunityQuery";
	public static final String NAME = "Name";

	/**
	 * SubscriptionQuery pairs the two id-list names with the BAPI namespace when it builds QNames.
	 * SUBSCRIPTION_STATE_LIST is matched by its plain name instead.
	 */
	public static final String SUBSCRIPTION_QUERY = "SubscriptionQuery";
	public static final String COMMUNITY_ID_LIST = "CommunityIdList";
	public static final String COMMUNITY_ID = "CommunityId";
	public static final String ORGANIZATION_ID_LIST = "OrganizationIdList";
	public static final String ORGANIZATION_ID = "OrganizationId";
	public static final String BROKER = "Broker";
	public static final String SUBSCRIPTION_STATE_LIST = "SubscriptionStateList";
	public static final String SUBSCRIPTION_STATE = "SubscriptionState";
	public static final String SUBSCRIPTION_QUERY_RESULT = "SubscriptionQueryResult";
	public static final String SUBSCRIPTION_LIST = "SubscriptionList";
	public static final String SUBSCRIPTION_OUTPUT_LIST = "SubscriptionOutputList";
	public static final String SUBSCRIPTION = "Subscription";

	// attribute names
	public static final String COMMUNITY_ID_ATT = "communityId";
	public static final String ORGANIZATION_ID_ATT = "organizationId";
	public static final String COMMUNITY_NAME_ATT = "communityName";
	public static final String ORGANIZATION_NAME_ATT = "organizationName";
	public static final String STATE_ATT = "state";
	public static final String NAME_ATT = "name";

	// attribute vaules
	public static final String VISIBILITY = "visibility";
	/**
	 * Values of the visibility attribute. Community reads only an exact PUBLIC as public, so a
	 * missing or other value comes back as private.
	 */
	public static final String PUBLIC = "PUBLIC";
	public static final String PRIVATE = "PRIVATE";

	public static final String PENDING = "PENDING";
	public static final String APPROVED = "APPROVED";
	public static final String ACTIVE = "ACTIVE";
	public static final String REVOKED = "REVOKED";

	// namespace definitions
	public static final Namespace NS_UNQUAL = Namespace.get( URL_CMAPI );
	/**
	 * Both namespaces share URL_CMAPI. NS_UNQUAL has no prefix, so the beans' root elements are
	 * written with a default namespace declaration. NS_QUAL binds the same URI to the "cmapi"
	 * prefix.
	 */
	public static final Namespace NS_QUAL = Namespace.get( "cmapi", URL_CMAPI );
}
