/*
 * Stores parties on the installed schemas and runs the profile management handler's organization
 * searches against them, plus one lookup through the 2001 get handler. Sessions are built by hand
 * as ServerSession entries holding the keys the searches read. Each test commits its parties
 * before calling a handler. The query helper builds a search that sets nothing but its search
 * type.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi.ServerSession;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationQuery;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.SearchBy;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Searches by "my organization" and "my partners" on a session as the authenticators
 * leave it after their login (which meets the licence first): the organization name that the
 * client sent, under the authenticators' key, finds the caller's party on the installed schemas.
 */
public class DefaultProfileManagementHandlerTest {

	@Test
	public void searchesFindThePartyOfTheSessionsOrganization() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = manager.createLocalParty();
		community.setPartyName("Service Provider");
		community.addRoutingId(new RoutingId(null, "serviceprovider"));
		store.persist(community);
		// The id is taken after persist, so it can be compared with what the search returns.
		PartyId id = community.getId();
		store.getTransaction().commit();

		ServerSession session = new ServerSession();
		// The value must equal the stored party name exactly ("Service Provider"), since it is how
		// the search finds the caller's party.
		session.put("organizationName", "Service Provider");
		session.put("administratorName", "admin");
		session.put("authenticatorType", "OrgAdminPassword");
		DefaultProfileManagementHandler handler = new DefaultProfileManagementHandler();

		// The my-organization search must yield exactly one id, the community's own, as a string.
		assertArrayEquals(new String[] {id.toString()},
				handler.findOrganizationsEx(session, query(SearchBy.SEARCH_TYPE_MY_ORGANIZATION_ID)).getOrganizationIds());
		// The community has no authorized partners, so the partners search is expected to come
		// back without a cursor.
		assertNull(handler.findOrganizationsEx(session, query(SearchBy.SEARCH_TYPE_MY_PARTNERS)).getCursor());
	}

	/** A partner's trading partners are the communities that it is a member of. */
	@Test
	public void partnersSearchOfAPartnerFindsItsCommunities() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PartyManager manager = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = manager.createLocalParty();
		community.setPartyName("Member Community");
		community.addRoutingId(new RoutingId(null, "membercommunity"));
		store.persist(community);
		RemoteParty partner = manager.createRemoteParty();
		partner.setPartyName("Member Partner");
		partner.addRoutingId(new RoutingId(null, "memberpartner"));
		store.persist(partner);
		// Authorizing the partner on the community, inside the same transaction, makes the partner
		// a member of it; that is the link the partners search follows.
		community.addAuthorizedParty(partner);
		store.getTransaction().commit();

		ServerSession session = new ServerSession();
		// Only the organization name is put in this session; it alone identifies the caller here.
		session.put("organizationName", "Member Partner");
		// A single-element array, so any other community in the result, or none, fails the test.
		assertArrayEquals(new String[] {community.getId().toString()},
				new DefaultProfileManagementHandler().findOrganizationsEx(session, query(SearchBy.SEARCH_TYPE_MY_PARTNERS)).getOrganizationIds());
	}

	/** The legacy 2001 format gives the profile out in the 2001 namespace that legacy clients read. */
	@Test
	public void legacyFormatIsInTheLegacyNamespace() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		LocalParty community = PartyManagerFactory.getPartyManager().createLocalParty();
		community.setPartyName("Legacy Community");
		community.addRoutingId(new RoutingId(null, "legacycommunity"));
		store.persist(community);
		store.getTransaction().commit();

		// The format name selects the 2001 profile. The community is passed as the party and null
		// as the second argument, and the namespace checked is that of the returned organization
		// data's root element.
		assertEquals("http://www.elronor.com/Schemas/2001/08/cop", new Cop2001GetHandler()
				.handleGetOrganization("CycloneOrganizationProfile_2001", null, community).getOrganizationData().getNamespaceURI());
	}

	/**
	 * Leaves every other SearchBy and OrganizationQuery field at its default.
	 */
	private static OrganizationQuery query(int searchType) {
		SearchBy searchBy = new SearchBy();
		searchBy.setSearchType(searchType);
		OrganizationQuery query = new OrganizationQuery();
		query.setSearchBy(searchBy);
		return query;
	}
}
