package com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi;

import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.profile.Handler;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;

import org.w3c.dom.Element;

//
//	This interface defines the communityManagement API methods.
//
public abstract interface CommunityManagementHandler extends Handler 
{
	//
	//   This method maps to the public findCommunities() method.
	//
	public abstract Element findCommunities(ServerSession ss, Element query)
												throws InvalidQueryException, ServerException;
	
	//
	//   This method maps to the public findCommunitiesEx() method.
	//
	public abstract CommunityList findCommunitiesEx(ServerSession ss, CommunityQuery query)
												throws InvalidQueryException, ServerException;
	//
	//   This method maps to the public findSubscriptions() method.
	//
	public abstract Element findSubscriptions(ServerSession ss, Element query)
												throws InvalidQueryException, ServerException;
	
	//
	//   This method maps to the public findSubscriptionsEx() method.
	//
	public abstract SubscriptionQueryResult findSubscriptionsEx(ServerSession ss, SubscriptionQuery subscriptionQuery)
												throws InvalidQueryException, ServerException;
	
	//
	//   This method maps to the public setSubscriptions() method.
	//
	public abstract Element setSubscriptions(ServerSession ss, Element subscriptions)
												throws InvalidFormatException, ServerException;
	
	//
	//   This method maps to the public setSubscriptionsEx() method.
	//
	public abstract SubscriptionOutputList setSubscriptionsEx(ServerSession ss, SubscriptionList subscriptions)
												throws InvalidFormatException, ServerException;
}
