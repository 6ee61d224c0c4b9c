package com.elronor.webservices.collaboration.profiles.cppa;

import static org.junit.Assert.assertNotNull;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPAParser;

import java.io.InputStream;

import javax.persistence.EntityManager;

import org.junit.Test;

/** On Derby: a stored CPA loses an action binding but keeps the delivery channel that it used. */
public class ThisPartyActionBindingTest {

	@Test
	public void removingABindingKeepsItsSharedChannel() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Cpa cpa;
		try (InputStream in = getClass().getResourceAsStream("/ebxml/cpa.xml")) {
			cpa = new Cpa(new CPAParser(in).getCPA(), "PartyA");
		}
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		em.persist(cpa);
		em.getTransaction().commit();

		// the CanSend's binding uses channelA, which is also PartyA's default MSH channel
		em.getTransaction().begin();
		CollaborationRole role = (CollaborationRole) Cpa.getCpa("uri:cpa-ab", em).getLocalPartyInfo()
				.getCollaborationRoles().iterator().next();
		assertNotNull(role.getServiceBinding().removeCanSend("PurchaseOrder"));
		em.getTransaction().commit();
		em.clear();

		PartyInfo party = Cpa.getCpa("uri:cpa-ab", em).getLocalPartyInfo();
		assertNotNull(party.getDeliveryChannel("channelA"));
		assertNotNull(party.getDefaultMshDeliveryChannel());
	}
}
