package com.elronor.tradingengine.transport.oftp;

import static org.junit.Assert.assertNull;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.transport.ioservers.IoServer;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.system.production.ProducerFactory;
import com.elronor.util.UnitOfTime;
import javax.persistence.EntityManager;
import org.junit.After;
import org.junit.Test;

/**
 * The poll production of an OFTP polling pickup, made for the partner's exchange point it
 * names as the consumer submits it, opens a session with the partner's listener (the embedded
 * one on loopback TCP) under the SSID code that the partner knows, hands it the line with CD, and
 * ends normally when the partner has nothing queued.
 */
public class OftpPollingTest {

	static OftpTcpExchangePoint exchange(Party owner, String ssidCode, String password, int port) {
		OftpTcpExchangePoint exchange = new OftpTcpExchangePoint();
		exchange.setHost("localhost");
		exchange.setPort(port);
		exchange.setVersion("2.0");
		exchange.setCreditCounter(99);
		exchange.setDataExchangeBuffer(4096);
		exchange.setConnectTimeout(new UnitOfTime(30, UnitOfTime.SECONDS));
		exchange.setReadTimeout(new UnitOfTime(30, UnitOfTime.SECONDS));
		exchange.setExchangePointSecurity(security(ssidCode, password));
		exchange.setOwningParty(owner);
		exchange.setEnabled(true);
		return exchange;
	}

	/** The SSID code and password by which a party's OFTP exchange point is known. */
	static ExchangePointSecurity security(String ssidCode, String password) {
		Credentials credentials = new Credentials();
		credentials.setUsernamePasswordCredentials(new UsernamePasswordCredentials(ssidCode, password));
		ExchangePointSecurity security = new ExchangePointSecurity();
		security.setCredentials(credentials);
		return security;
	}

	private boolean joined;

	@After
	public void leaveTheCluster() {
		if (joined) MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aPollOfAPartnerWithNothingQueuedEndsNormally() throws Exception {
		int port = OftpSessionTest.freePortOnLoadedSchemas();
		// the partner's listener looks for messages queued on its node
		joined = MembershipManager.getInstance().getLocalNodeId() == null;
		if (joined) MembershipManager.getInstance().connect("te1", "TE");
		EntityManager store = PersistenceUtil.currentEntityManager();
		PartyManager parties = PartyManagerFactory.getPartyManager();
		store.getTransaction().begin();
		Party community = SignedSendSetup.party(parties.createLocalParty(), "PollCommunity", "urn:test:party", store);
		// the partner to poll, whose exchange point gives the SSID code it knows us by
		OftpTcpExchangePoint partnerExchange = exchange(SignedSendSetup.party(parties.createRemoteParty(), "PollPartner", "urn:test:party", store), "PARTNERB", "pwB", port);
		partnerExchange.setUsernamePasswordOverride(new UsernamePasswordCredentials("POLLERX", "pwX"));
		store.persist(partnerExchange);
		// the poller as the partner's listener knows it
		store.persist(exchange(SignedSendSetup.party(parties.createRemoteParty(), "Poller", "urn:test:party", store), "POLLERX", "pwX", 1));
		OftpPollingExchangePoint pickup = new OftpPollingExchangePoint();
		pickup.setRemoteOftpExchangePointToPoll(partnerExchange);
		pickup.setOwningParty(community);
		pickup.setConsumptionProps(new ConsumptionProperties());
		pickup.setEnabled(true);
		store.persist(pickup);
		store.getTransaction().commit();

		OftpProtocolSettings listener = OftpSessionTest.settings("PARTNERB");
		listener.setMyPassword("pwB");
		IoServer server = OftpSessionTest.startListener(port, listener);
		try {
			// as PollProducerTask polls: a copy of the exchange point the consumer names
			ExchangePoint polled = (ExchangePoint) pickup.getRemoteOftpExchangePointToPoll().copy();
			assertNull(ProducerFactory.getInstance().getProducer(polled).produce(null));
		} finally {
			server.stop();
		}
	}
}
