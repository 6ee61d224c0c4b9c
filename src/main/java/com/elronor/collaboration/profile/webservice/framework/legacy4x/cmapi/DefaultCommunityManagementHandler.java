/*
 * Serves community management calls over local parties. Each local party is reported as a
 * community, and the parties it authorizes are reported as its members, each with state APPROVED.
 * The DOM-based methods convert the request to dom4j, build a bean, delegate to the matching Ex
 * method and convert the bean result back. Query methods page through the ServerSession: the first
 * call stores the query, or the full subscription array, under a fixed key, and each full page
 * stores its next offset under a new GUID that is returned as the cursor. Subscription updates run
 * one transaction per entry and report each outcome in that entry's disposition.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.collaboration.profile.webservice.framework.profile.BasicHandler;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Community;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Subscription;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionOutputList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQueryResult;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidQueryException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.FortifyValidator;
import com.elronor.util.GUIDGenerator;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

//
// 	Default CommunityManagement service class. Provides implementation of CommunityManagementHandler interface
//	using local parties as communities and partner definition as a representation of a member in a community.
//	Provides methods for retrieving all communities, applying subscription changes, and retrieving subscription
//	information.
//
public class DefaultCommunityManagementHandler extends BasicHandler implements CommunityManagementHandler {
	//
	// Log4j.
	//
	private static final Logger	logger		= Logger.getLogger(DefaultCommunityManagementHandler.class);
	/**
	 * Page size ceiling, read once at class load from the system property
	 * DefaultCommunityManagementHandler.MAX_RESULTS and defaulting to 20; getTrueMax never returns
	 * more than this.
	 */
	private static final int	MAX_RESULTS	= Integer.getInteger("DefaultCommunityManagementHandler.MAX_RESULTS", 20).intValue();

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.profile.Handler#init(org.dom4j.Element)
	 */
	public void init(Element params) {
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#findCommunities(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      org.w3c.dom.Element)
	 */
	public org.w3c.dom.Element findCommunities(ServerSession ss, org.w3c.dom.Element query) throws InvalidQueryException, ServerException {
		// Unqualified Element in this class is the dom4j type, so the incoming DOM element is
		// converted before the bean is built from it, and the result is converted back to DOM for
		// the caller.
		Element tempElem = com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDom4JElement(query);
		CommunityQuery q = new com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery(tempElem);
		CommunityList cl = findCommunitiesEx(ss, q);
		tempElem = cl.toElement();

		return com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDomElement(tempElem);
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#findCommunitiesEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery)
	 */
	public CommunityList findCommunitiesEx(ServerSession ss, CommunityQuery query) throws InvalidQueryException, ServerException {
		// With a cursor, the offset comes from the session entry keyed by the cursor value, and
		// the query is the one stored by the first call, so the name filter and max of a follow-up
		// request are ignored.
		Cursor co = query.getCursor();
		int fromPoint = 0;

		if (co != null) {
			Integer i = (Integer) ss.get(co.getValue());

			if (i == null) {
				// A cursor value this session does not hold fails the request instead of
				// restarting at offset zero.
				throw new InvalidQueryException("Could not locate cursor: " + co.getValue() + ".");
			}

			fromPoint = i.intValue();

			query = (CommunityQuery) ss.get("CommunityQuery");
		}
		else {
			// Only one community query is kept per session, and a new query without a cursor
			// replaces it.
			ss.put("CommunityQuery", query);
		}

		return findCommunities(ss, query, fromPoint);
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#findSubscriptions(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      org.w3c.dom.Element)
	 */
	public org.w3c.dom.Element findSubscriptions(ServerSession ss, org.w3c.dom.Element query) throws InvalidQueryException, ServerException {
		// Same conversion round trip as findCommunities, delegating to findSubscriptionsEx.
		Element tempElem = com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDom4JElement(query);
		SubscriptionQuery q;

		q = new com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery(tempElem);

		SubscriptionQueryResult sqr = findSubscriptionsEx(ss, q);

		tempElem = sqr.toElement();

		return com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDomElement(tempElem);
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#findSubscriptionsEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionQuery)
	 */
	public SubscriptionQueryResult findSubscriptionsEx(ServerSession ss, SubscriptionQuery q) throws InvalidQueryException, ServerException {
		Cursor co = q.getCursor();
		Subscription[] subscriptions = null;
		int fromPoint = 0;
		// Page size comes from the current request even when a cursor is given, unlike
		// findCommunitiesEx, which reuses the stored query's max.
		int trueMax = getTrueMax(q.getMax());

		if (co != null) {
			// Get the cursor.
			Integer i = (Integer) ss.get(co.getValue());

			if (i == null) {
				throw new InvalidQueryException("Could not locate cursor: " + co.getValue() + ".");
			}

			// The cursor value is an absolute index into the array cached by the first call, so
			// paging resumes without rerunning the lookups, and data changed since then is not
			// seen.
			fromPoint = i.intValue();

			// Get the stored query.
			subscriptions = (Subscription[]) ss.get("SubscriptionQuery");
		}
		else {
			// Create the query.
			subscriptions = getSubscriptions(ss, q);

			// The complete result is built once and cached in the session; later pages slice it,
			// and a new query without a cursor replaces it.
			ss.put("SubscriptionQuery", subscriptions);
		}

		return getSubscriptions(ss, subscriptions, trueMax, fromPoint);
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#setSubscriptions(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      org.w3c.dom.Element)
	 */
	public org.w3c.dom.Element setSubscriptions(ServerSession ss, org.w3c.dom.Element subscriptions) throws InvalidFormatException, ServerException {
		// Converts to dom4j, builds the bean list, applies it through setSubscriptionsEx and
		// returns the same entries with their dispositions as DOM.
		Element tempElem = com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDom4JElement(subscriptions);
		SubscriptionList sl;

		sl = new com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList(tempElem);

		SubscriptionOutputList sol = setSubscriptionsEx(ss, sl);

		tempElem = sol.toElement();

		return com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil.toDomElement(tempElem);
	}

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.cmapi.CommunityManagementHandler#setSubscriptionsEx(com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession,
	 *      com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.SubscriptionList)
	 */
	public SubscriptionOutputList setSubscriptionsEx(ServerSession ss, SubscriptionList sl) throws InvalidFormatException, ServerException {
		// Each entry is processed in its own transaction, so a failing entry does not undo earlier
		// ones; failures are reported in the entry's disposition rather than thrown.
		Subscription[] subscriptions = sl.getSubscriptions();
		Subscription s = null;

		// We will update every subscription in the list.
		for (int i = 0; i < subscriptions.length; i++) {
			s = subscriptions[i];
			processSubscription(s);
		}

		// Return the subscription list.
		SubscriptionOutputList sol = new SubscriptionOutputList();

		// The input array is returned as is, since processSubscription has set a disposition on
		// each entry in place.
		sol.setSubscriptions(subscriptions);

		return sol;
	}

	/**
	 * Gets all local parties as communites.
	 */
	protected CommunityList findCommunities(ServerSession ss, CommunityQuery query, int fromPoint) throws ServerException {
		// execute receives the start offset and trueMax, and the loop below also stops once
		// trueMax parties have been taken.
		int trueMax = getTrueMax(query.getMax());
		LegacyQuery lq = null;

		try {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			lq = PersistenceUtil.createLegacyQuery(dsm, LocalParty.class);

			String name = query.getCommunityName();

			if (! StringUtil.isNullEmptyOrBlank(name)) {
				// Filters by name prefix only when a non-blank name is given; otherwise all local
				// parties are listed.
				lq.appendStartsWith("partyName", name);
			}

			List parties = lq.execute(fromPoint, trueMax);
			List<Community> tempList = new ArrayList<Community>(parties.size());
			LocalParty party;
			CommunityList cl = new CommunityList();
			Cursor cursor = null;
			int size = parties.size();
			int count = 0;

			for (int i = 0; i < size; i++) {
				party = (LocalParty) parties.get(i);
				tempList.add(toCommunity(party));
				count++;

				// A full page yields a cursor even when no parties remain, in which case the next
				// call returns an empty page without one. Example: fromPoint 20 and trueMax 20
				// break at i 19 and store offset 40.
				if (count >= trueMax) {
					cursor = new Cursor();

					String guid = GUIDGenerator.getInstance().getGUID();
					cursor.setValue(guid);
					ss.put(guid, new Integer(fromPoint + i + 1));

					break;
				}
			}

			cl.setCursor(cursor);

			Community[] array = new Community[tempList.size()];

			tempList.toArray(array);
			cl.setCommunities(array);

			return cl;
		}
		finally {
			if (lq != null) {
				// Closing in finally releases the query whether the page was built or an exception
				// escaped.
				lq.close();
			}
		}
	}

	/**
	 * Used to get paged query results.
	 */
	protected SubscriptionQueryResult getSubscriptions(ServerSession ss, Subscription[] subcriptions, int trueMax, int fromPoint) throws ServerException {
		SubscriptionQueryResult result = new SubscriptionQueryResult();
		List<Subscription> tempList = new ArrayList<Subscription>(subcriptions.length);
		Cursor cursor = null;
		int count = 0;

		// Pages over the cached array in memory. Example: 45 entries, trueMax 20 and fromPoint 20
		// return entries 20 to 39 with a cursor mapped to 40; the next call returns 40 to 44 with
		// no cursor, and a fromPoint past the end returns an empty page.
		for (int i = fromPoint; i < subcriptions.length; i++) {
			Subscription subscription = subcriptions[i];
			tempList.add(subscription);
			count++;

			if (count >= trueMax) {
				cursor = new Cursor();

				String guid = GUIDGenerator.getInstance().getGUID();
				cursor.setValue(guid);
				ss.put(guid, new Integer(i + 1));

				break;
			}
		}

		result.setCursor(cursor);

		Subscription[] array = new Subscription[tempList.size()];

		tempList.toArray(array);
		result.setSubscriptions(array);

		return result;
	}

	/**
	 * Gets subscription query results.
	 */
	protected Subscription[] getSubscriptions(ServerSession ss, SubscriptionQuery subscriptionQuery) {
		// Results found from community IDs come first, then results from organization IDs; a pair
		// matched by both lists appears twice, since nothing removes duplicates.
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		List<Subscription> subscriptionList = new ArrayList<Subscription>();

		subscriptionList.addAll(getSubscriptionsForCommunities(dsm, subscriptionQuery));

		String[] subscriptionState = subscriptionQuery.getSubscriptionStates();

		// Requested states filter nothing; every returned subscription is APPROVED.
		if ((subscriptionState != null) && (subscriptionState.length > 0)) {
			logger.warn("Subscription state queries are currently not supported.");
		}

		subscriptionList.addAll(getSubscriptionsForPartners(dsm, subscriptionQuery));

		Subscription[] array = new Subscription[subscriptionList.size()];

		subscriptionList.toArray(array);

		return array;
	}

	/**
	 * Gets subscriptions for the specified communities: the community itself and every authorized partner in it.
	 */
	protected List<Subscription> getSubscriptionsForCommunities(EntityManager dsm, SubscriptionQuery subscriptionQuery) {
		List<Subscription> subscriptionList = new ArrayList<Subscription>();
		String[] communityIds = subscriptionQuery.getCommunityIds();

		// A query without community IDs contributes nothing.
		if (communityIds == null) {
			return subscriptionList;
		}

		for (int i = 0; i < communityIds.length; i++) {
			String id = communityIds[i];
			Party found = getPartyFromId(dsm, id);
			// IDs that are missing, blank or non-numeric, or that resolve to a party that is not
			// local, are skipped without error.
			LocalParty community = (found instanceof LocalParty) ? (LocalParty) found : null;

			if (community != null) {
				// Self entity is treated as a party.
				Subscription subscription = new Subscription();
				subscription.setCommunityId(id);
				subscription.setCommunityName(community.getPartyName());
				subscription.setOrganizationId(id);
				subscription.setOrganizationName(community.getPartyName());
				subscription.setState("APPROVED");
				subscriptionList.add(subscription);

				// Get the remote parties in the community.
				Collection<Party> parties = community.getAuthorizedParties();

				for (Party party : parties) {
					subscription = new Subscription();
					subscription.setCommunityId(id);
					subscription.setCommunityName(community.getPartyName());
					subscription.setOrganizationId(party.getId().toString());
					subscription.setOrganizationName(party.getPartyName());
					subscription.setState("APPROVED");
					subscriptionList.add(subscription);
				}
			}
		}

		return subscriptionList;
	}

	/**
	 * Gets subscriptions for the specified partners: one for every community in which the partner is authorized.
	 */
	protected List<Subscription> getSubscriptionsForPartners(EntityManager dsm, SubscriptionQuery subscriptionQuery) {
		List<Subscription> subscriptionList = new ArrayList<Subscription>();
		String[] organizationIds = subscriptionQuery.getOrganizationIds();

		if (organizationIds == null) {
			return subscriptionList;
		}

		for (int i = 0; i < organizationIds.length; i++) {
			String id = organizationIds[i];
			Party partner = getPartyFromId(dsm, id);

			// Unresolvable IDs are skipped, and a partner authorized in no community yields no
			// entries; unlike the community lookup, any party type is accepted here.
			if (partner != null) {
				Collection<LocalParty> communities = partner.getAuthorizationLocalParties();

				for (LocalParty community : communities) {
					Subscription subscription = new Subscription();
					subscription.setCommunityId(community.getId().toString());
					subscription.setCommunityName(community.getPartyName());
					subscription.setOrganizationId(id);
					subscription.setOrganizationName(partner.getPartyName());
					subscription.setState("APPROVED");
					subscriptionList.add(subscription);
				}
			}
		}

		return subscriptionList;
	}

	/**
	 * Parses the id as a long to get a party out of the database.
	 */
	protected Party getPartyFromId(EntityManager dsm, String id) {
		// Null, empty or blank IDs return null without touching the database, and IDs that fail
		// with NumberFormatException are logged and also return null, so callers only need a null
		// check.
		if (StringUtil.isNullEmptyOrBlank(id)) {
			return null;
		}

		try {
			Long oid = FortifyValidator.getValidLong(id);
			return dsm.find(Party.class, oid);
		}
		catch (NumberFormatException e) {
			logger.error("Could not parse party ID: " + id + " to a long integer.");
			return null;
		}
	}

	/**
	 * Processes the subscription, sets the disposition.
	 */
	protected void processSubscription(Subscription subscription) {
		String communityId = subscription.getCommunityId();
		String partnerId = subscription.getOrganizationId();
		String state = subscription.getState();
		// existing records whether the partner was authorized before the change, and it picks
		// between the update and create failure dispositions if anything later throws; it stays
		// false when the failure comes before the check.
		boolean existing = false;
		EntityManager dsm = null;

		try {
			// A token is taken before any work and is given back in the finally block whatever the
			// outcome.
			ProfileFrameworkTokenUtil.getToken();
			dsm = PersistenceUtil.currentEntityManager();
			dsm.getTransaction().begin();

			// Lookup community.
			LocalParty community = (LocalParty) getPartyFromId(dsm, communityId);

			// The cast to LocalParty is inside the try, so an ID naming a party that is not local
			// ends in the catch with a failure disposition rather than COMMUNITY_NOT_FOUND.
			if (community == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not locate community with ID: " + communityId + ".");
				}

				subscription.setDisposition(DispositionFactory.COMMUNITY_NOT_FOUND);
				// Each early exit rolls back explicitly because the transaction was begun before
				// the lookups.
				dsm.getTransaction().rollback();
				return;
			}

			// Lookup partner.
			Party partner = getPartyFromId(dsm, partnerId);

			if (partner == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not locate partner with ID: " + partnerId + ".");
				}

				subscription.setDisposition(DispositionFactory.SUBSCRIBER_NOT_FOUND);
				dsm.getTransaction().rollback();
				return;
			}

			// Check if party is already authorized in community.
			Collection subscriptions = community.getAuthorizedParties();
			existing = subscriptions.contains(partner);

			// States are matched exactly and case-sensitively, and a null state falls through to
			// the unsupported branch.
			if ("PENDING".equals(state)) {
				// User is entering a community, this is just a status change,
				// Add them to pending list.
				community.removeAuthorizedParty(partner);
				community.addPendingParty(partner);
				dsm.getTransaction().commit();
				subscription.setDisposition(DispositionFactory.SUBSCRIPTION_PENDING_SUCCESS);
			}
			else if ("APPROVED".equals(state) || "ACTIVE".equals(state)) {	
				// User was already entering a community, this is just a status
				// change.
				community.removePendingParty(partner);
				community.addAuthorizedParty(partner);
				// The membership change is committed before certificates are trusted; if
				// trustCertificates or addCommunityMembership throws, the commit stands, but the
				// catch overwrites the disposition with a failure.
				dsm.getTransaction().commit();
				trustCertificates(community, partner);
				subscription.setDisposition(DispositionFactory.SUBSCRIPTION_SUCCESS);
				// addCommunityMembership begins a second transaction on the current entity
				// manager, so it must run after the first transaction is committed.
				addCommunityMembership(community, partner);
			}
			else if ("REVOKED".equals(state)) {
				// User is being removed, this is just a status
				// change.
				community.removePendingParty(partner);
				community.removeAuthorizedParty(partner);
				dsm.getTransaction().commit();
				subscription.setDisposition(DispositionFactory.SUBSCRIPTION_REVOKED_SUCCESS);
				// removeCommunityMembership also deletes the CPAs between the community and the
				// partner in its own transaction.
				removeCommunityMembership(community, partner);
			}
			else {
				subscription.setDisposition(DispositionFactory.SUBCRIPTION_STATE_NOT_SUPPORTED);
				dsm.getTransaction().rollback();
			}
		}
		catch (Throwable t) {
			if (existing) {
				subscription.setDisposition(DispositionFactory.SUBSCRIBER_UPDATE_FAILURE);
			}
			else {
				subscription.setDisposition(DispositionFactory.SUBSCRIBER_CREATE_FAILURE);
			}

			// Rolls back only while a transaction is still active, since a failure after a commit
			// can leave none open.
			if (dsm != null && dsm.getTransaction().isActive()) {
				dsm.getTransaction().rollback();
			}
		}
		finally {
			ProfileFrameworkTokenUtil.returnToken();
		}
	}

	/**
	 * Converts a local party to a community.
	 */
	protected Community toCommunity(LocalParty party) {
		// Every community is reported as public, and brokerId is set to the party's own ID only
		// when the party is a broker.
		Community community = new Community();
		community.setCommunityId(party.getId().toString());
		community.setCommunityName(party.getPartyName());

		if (party.isBroker()) {
			community.setBrokerId(party.getId().toString());
		}
		
		community.setPublicCommunity(true);
		return community;
	}

	/**
	 * Utility method finds a trueMax value.
	 */
	protected int getTrueMax(Integer reqMax) {
		// Returns the requested max only when it is between 1 and MAX_RESULTS - 1. With the
		// default of 20, a request of 5 gives 5, while null, 0, -3, 20 or 50 give 20.
		int trueMax = MAX_RESULTS;

		if (reqMax != null) {
			int maxInt = reqMax.intValue();

			if (maxInt > 0 && maxInt < MAX_RESULTS) {
				trueMax = maxInt;
			}
		}

		return trueMax;
	}
	
	/**
	 * Passes each of the partner's certificate IDs, one at a time, to
	 * addRootIssuerAsTrustedCertificate on both the community's trading PSE and its transport PSE;
	 * a partner without certificates changes nothing.
	 */
	private void trustCertificates(LocalParty community, Party partner) throws CertificateManagementException {
		if (logger.isDebugEnabled()) {
			logger.debug("Trusting " + partner.getCertificateIds().size() + " certificates from " + partner.getPartyName() + " in " + community.getPartyName());
		}
		
		PSE tradingPSE = community.getPse();
		PSE transportsPSE = community.getTransportsPse();

		//Trust the partner's imported certificates into the community
		for(CertificateId certificateId: partner.getCertificateIds()) {
			tradingPSE.addRootIssuerAsTrustedCertificate(certificateId, false);
			transportsPSE.addRootIssuerAsTrustedCertificate(certificateId, false);
		}
	}

	/**
	 * Removes the party from the community AND deletes any CPA's between the local party and remote party that are
	 * associated to the community
	 * 
	 * @param community
	 * @param remoteParty
	 * @throws PartyManagerException
	 * @throws CertificateManagementException
	 * @throws CpaException
	 */
	public void removeCommunityMembership(LocalParty community, Party remoteParty) throws PartyManagerException, CertificateManagementException,
			CpaException {
		// Begins a fresh transaction, so it must be called after the caller's transaction has
		// ended, as processSubscription does.
		PersistenceUtil.currentEntityManager().getTransaction().begin();

		community.removeAuthorizedParty(remoteParty.getId());

		// The remote party is reloaded by ID through the party manager before its CPAs with the
		// community are looked up.
		Collection<Cpa> collection = Cpa.getCpas(community, PartyManagerFactory.getPartyManager().getPartyById(remoteParty.getId()));

		for (Cpa cpa : collection) {
			Cpa.removeCpa(cpa.getCpaId(), true);
		}

		PersistenceUtil.currentEntityManager().getTransaction().commit();

		// cloneParty runs only after a successful commit, on a copy of the party reloaded by ID.
		PeerNetwork.cloneParty(PartyManagerFactory.getPartyManager().getPartyById(remoteParty.getId()));
	}

	/**
	 * Adds the party to the community and trusts the root issuers of its certificates in the community's PSEs.
	 * 
	 * @param community
	 * @param remoteParty
	 * @throws PartyManagerException
	 * @throws CertificateManagementException
	 */
	public void addCommunityMembership(LocalParty community, Party remoteParty) throws PartyManagerException, CertificateManagementException {
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		dsm.getTransaction().begin();

		// The SSL-capable subset of certificates is read from the remote party before the
		// community is changed.
		List certIdsWithSSL = PartyHelper.getCertificatesWithCommunitySSL(remoteParty);

		community.addAuthorizedParty(remoteParty.getId());

		PSE newCommunityPse = community.getPse();
		PSE newCommunityTransportPse = community.getTransportsPse();

		CertificateId[] certIds = new CertificateId[remoteParty.getCertificateIds().size()];

		// All certificate IDs go to the trading PSE in one call; only the SSL subset goes to the
		// transport PSE, and that call is skipped when the subset is empty.
		newCommunityPse.addRootIssuerAsTrustedCertificate(remoteParty.getCertificateIds().toArray(certIds), true);

		if (certIdsWithSSL.size() > 0) {
			CertificateId[] certIdsSSL = new CertificateId[certIdsWithSSL.size()];
			newCommunityTransportPse.addRootIssuerAsTrustedCertificate((CertificateId[]) certIdsWithSSL.toArray(certIdsSSL), true);
		}

		dsm.getTransaction().commit();

		// As in removeCommunityMembership, cloneParty runs after the commit, on the party reloaded
		// by ID.
		PeerNetwork.cloneParty(PartyManagerFactory.getPartyManager().getPartyById(remoteParty.getId()));
	}
}
