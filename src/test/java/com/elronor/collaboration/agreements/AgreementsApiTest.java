/*
 * Checks AgreementsApi on X12 agreements stored in Derby. An inbound agreement that names an
 * outbound agreement for its acknowledgement envelopes keeps that link when stored, and it makes
 * the outbound agreement count as in use. A separate check shows that an agreement that is never
 * stored, with nothing disabled, can be enabled.
 */
package com.elronor.collaboration.agreements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: an inbound X12 agreement that sends its acknowledgements in the envelope of an
 * outbound agreement keeps that agreement when stored, and the outbound agreement counts as in use.
 */
public class AgreementsApiTest {

	@Test
	public void anOutboundAgreementUsedForAckEnvelopesIsInUse() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager manager = PersistenceUtil.currentEntityManager();
		// Both agreements are stored in one transaction.
		manager.getTransaction().begin();
		Agreement outbound = new Agreement("OB_acme", "X12", "Outbound");
		outbound.setAgreementStandard(new X12Agreement(outbound));
		manager.persist(outbound);
		Agreement inbound = new Agreement("IB_acme", "X12", "Inbound");
		X12Agreement x12 = new X12Agreement(inbound);
		x12.setGenerateAckRule("always");
		x12.setOutboundAgreementForAckEnvelope(outbound);
		inbound.setAgreementStandard(x12);
		manager.persist(inbound);
		manager.getTransaction().commit();
		// Clearing detaches every instance, so the finds below load from the database and test
		// what was actually stored.
		manager.clear();

		Agreement storedInbound = manager.find(Agreement.class, inbound.getJpaId());
		Agreement storedOutbound = manager.find(Agreement.class, outbound.getJpaId());
		assertEquals("OB_acme", storedInbound.getAgreementStandard().getOutboundAgreementForAckEnvelope().getName());
		// Exactly one standard refers to the outbound agreement: the inbound X12 one.
		assertEquals(1, AgreementsApi.getAgreementStandardsUsingOBAgreement(storedOutbound).size());
		assertTrue(AgreementsApi.isAgreementInUse(storedOutbound));
		// No standard names the inbound agreement, so it is not in use.
		assertFalse(AgreementsApi.isAgreementInUse(storedInbound));
	}

	@Test
	public void anAgreementWithNothingDisabledCanBeEnabled() {
		// This agreement is never stored, so the check needs no database.
		Agreement inbound = new Agreement("IB_globex", "X12", "Inbound");
		inbound.setAgreementStandard(new X12Agreement(inbound));
		assertTrue(AgreementsApi.getInstance().canAgreementBeEnabled(inbound));
	}
}
