/*
 * Drives the CPA binding through its non-public steps by reflection: it parses a base64 CPA, finds
 * the local party the CPA names, imports it, then removes it by id twice. A local party is stored
 * first, in a committed transaction of its own, so the import can match it as the community.
 * Before encoding, one timestamp in the sample CPA is replaced with a later one.
 */
package com.elronor.tradingengine.profile.cpaapi.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.profile.cpaapi.webservice.types.common.CPAApiInvocationException;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAImporter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.persistence.EntityManager;

import org.apache.axis.encoding.Base64;
import org.junit.Test;

/**
 * On Derby, behind the licence call of the service's login: a base64 CPA given to the CPA
 * API is imported for the community that it names, its other party becomes a partner with its
 * routing id and an ebXML delivery to its endpoint, authorized by the community; removeCPA removes
 * the CPA, and a second removal is refused with fault 200.
 */
public class CPAAPIBindingImplTest {

	/**
	 * Uses the first declared method whose name and argument count match, ignoring parameter
	 * types. It unwraps InvocationTargetException so the caller sees the method's own exception,
	 * such as the fault checked below.
	 */
	private static Object call(CPAAPIBindingImpl service, String name, Object... args) throws Exception {
		for (Method m : CPAAPIBindingImpl.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(service, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void importsTheCpaOfACommunityAndRemovesIt() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Connects only when no node id is set, so a membership left by another test is reused.
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		PartyManager parties = PartyManagerFactory.getPartyManager();
		EntityManager store = PersistenceUtil.currentEntityManager();
		// Committed so the local party is stored before the import looks up the community.
		store.getTransaction().begin();
		SignedSendSetup.party(parties.createLocalParty(), "PartyA", "urn:duns", store);
		store.getTransaction().commit();
		// The test CPA is read as UTF-8, and one timestamp in it is replaced with a later one.
		String cpa = new String(Files.readAllBytes(Paths.get(getClass().getResource("/ebxml/cpa.xml").toURI())), StandardCharsets.UTF_8)
				.replace("2027-01-01T00:00:00Z", "2099-01-01T00:00:00Z");

		// importCPA after its login
		CPAAPIBindingImpl service = new CPAAPIBindingImpl();
		// parseCPA receives the base64 text as US-ASCII bytes, the form the service takes in.
		CPPAImporter importer = (CPPAImporter) call(service, "parseCPA",
				(Object) Base64.encode(cpa.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII));
		// The (Object) cast passes the names as the single argument of the call rather than as the
		// varargs array itself.
		Object community = call(service, "findMatchingLocalParty", (Object) importer.getPartyNames());
		call(service, "importCPA", importer, community);

		Party partner = parties.getPartyByName("PartyB");
		assertNotNull(partner);
		assertEquals("222222222", partner.getDefaultRoutingId().getId());
		BusinessProtocol ebxml = partner.getBusinessProtocols().iterator().next();
		assertEquals("ebXML", ebxml.getType());
		assertEquals("http://127.0.0.1:5080/exchange", ebxml.getExchangePoint().getUrl());
		// The import authorizes the new partner on the community's local party.
		assertTrue(((LocalParty) parties.getPartyByName("PartyA")).getAuthorizedParties().contains(partner));
		assertNotNull(Cpa.getCpa("uri:cpa-ab"));

		// removeCPA after its login
		call(service, "removeCpaById", "uri:cpa-ab");
		assertNull(Cpa.getCpa("uri:cpa-ab"));
		try {
			// Removing the same id a second time must fail with fault code 200.
			call(service, "removeCpaById", "uri:cpa-ab");
			fail("a removed CPA was removed again");
		} catch (CPAApiInvocationException e) {
			assertEquals("200", e.getFaultCode().getLocalPart());
		}
	}
}
