package com.elronor.collaboration;

import static org.junit.Assert.assertFalse;

import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A local broker keeps its brokered parties as party id strings, and checks each one by the party
 * that the id names.
 */
public class LocalBrokerTest {

	@Test
	public void aBrokerWithAnIncompleteBrokeredPartyIsNotComplete() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
		partner.setPartyName("BrokeredPartner");
		store.persist(partner);
		PartyId id = partner.getId();
		store.getTransaction().commit();

		LocalBroker broker = new LocalBroker("Broker");
		broker.addBrokeredParty(id);
		assertFalse(broker.isComplete());
	}
}
