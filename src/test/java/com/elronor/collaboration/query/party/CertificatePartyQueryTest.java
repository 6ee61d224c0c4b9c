/*
 * Stores two local parties and one remote party in a single transaction. Two of them carry the
 * same certificate id and the third carries null. The test then asks the certificate query for the
 * parties associated with that certificate's string form and compares the sorted party names.
 */
package com.elronor.collaboration.query.party;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ValenceCertificateId;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The parties that hold a certificate are found, local and remote alike, and only they. (The
 * parties are stored directly, as in LocalPartyQueryTest.)
 */
public class CertificatePartyQueryTest {

	/**
	 * Fills the fields each stored party gets here. The routing id is the lowercased name, so
	 * "CertHolderCommunity" becomes "certholdercommunity". The contact is named Ann, and the
	 * certificate may be null. The party is persisted but not committed; the caller owns the
	 * transaction.
	 */
	private static void store(EntityManager store, Party party, String name, CertificateId certificate) {
		party.setPartyName(name);
		party.addRoutingId(new RoutingId(null, name.toLowerCase()));
		Contact contact = new Contact();
		contact.setName("Ann");
		party.setContact(contact);
		party.addCertificateId(certificate);
		store.persist(party);
	}

	@Test
	public void findsLocalAndRemoteHoldersOnly() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// A freshly made certificate id; its toString form is the key the query is given below.
		CertificateId certificate = new ValenceCertificateId();
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		store(store, PartyManagerFactory.getPartyManager().createLocalParty(), "CertHolderCommunity", certificate);
		store(store, PartyManagerFactory.getPartyManager().createLocalParty(), "CertOtherCommunity", null);
		store(store, PartyManagerFactory.getPartyManager().createRemoteParty(), "CertHolderPartner", certificate);
		store.getTransaction().commit();

		// The query returns a raw Collection, so each element is cast to Party.
		Collection parties = new CertificatePartyQuery(certificate.toString()).getPartiesAssociatedWithCertificate();
		List<String> names = new ArrayList<String>();
		for (Object party : parties) {
			names.add(((Party) party).getPartyName());
		}
		// The names are sorted before comparing, so the test does not depend on the order the
		// query returns them in.
		Collections.sort(names);
		assertEquals(Arrays.asList("CertHolderCommunity", "CertHolderPartner"), names);
	}
}
