package com.elronor.tradingengine.transport.oftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpProtocolException;
import com.elronor.tradingengine.transport.oftp.protocol.vx.SpeakerState;
import com.elronor.tradingengine.transport.oftp.server.OftpServerAcceptorJobFactory;
import com.elronor.util.VirtualData;

import java.net.ServerSocket;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * The embedded OFTP listener (TR-40) as the managed server starts it, met by the speaker (TR-42)
 * over loopback TCP: a speaker whose SSID code no configured partner exchange point holds is
 * released with an ESID before any file moves. (A full transfer needs a configured partner and
 * the running message pipeline.) A speaker whose partner knows it sends an OFTP 2.0 NERP, which
 * the listener dispatches on its server exchange point as a negative receipt with its reason.
 */
public class OftpSessionTest {

	static OftpProtocolSettings settings(String ssidCode) {
		OftpProtocolSettings settings = new OftpProtocolSettings();
		settings.setProtocolReleaseLevel(OftpConstants.PROTOCOL_VERSION_2);
		settings.setMySSIDCode(ssidCode);
		settings.setCreditCounterSize(99);
		settings.setDataExchangeBufferSize(4096);
		return settings;
	}

	/** Loads the schemas with no outbound DMZ proxy and answers a free port for the listener. */
	static int freePortOnLoadedSchemas() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Starts the embedded OFTP listener on the port, as the managed server starts it. */
	static IoServer startListener(int port, OftpProtocolSettings settings) throws Exception {
		TcpIoServerSettings serverSettings = new TcpIoServerSettings();
		serverSettings.setServerName("OFTP");
		serverSettings.setPort(port);
		serverSettings.setReadTimeout(10000);
		serverSettings.setMinServerJobThreads(1);
		serverSettings.setMaxServerJobThreads(2);
		IoServer server = IoServerFactory.getIoServer(1, serverSettings, new OftpServerAcceptorJobFactory(settings));
		server.start();
		return server;
	}

	@Test
	public void listenerReleasesASpeakerWithAnUnknownUserCode() throws Exception {
		int port = freePortOnLoadedSchemas();
		IoServer server = startListener(port, settings("LISTENER"));
		try {
			OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
			clientSettings.setHost("localhost");
			clientSettings.setPort(port);
			clientSettings.setSSLEnabled(false);
			IoClient client = IoClientFactory.getIoClient(1, clientSettings);
			client.connect();
			SpeakerState speaker = new SpeakerState(client, settings("STRANGER"));
			try {
				speaker.startSession();
				fail("an unknown user code was accepted");
			} catch (OftpProtocolException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Invalid remote user code"));
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void aNegativeEndToEndResponseIsDispatchedWithItsReason() throws Exception {
		int port = freePortOnLoadedSchemas();
		// the speaker looks for more messages queued on its node after the receipt
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		if (joined) MembershipManager.getInstance().connect("te1", "TE");
		EntityManager store = PersistenceUtil.currentEntityManager();
		PartyManager parties = PartyManagerFactory.getPartyManager();
		store.getTransaction().begin();
		Party hub = SignedSendSetup.party(parties.createLocalParty(), "NerpHub", "urn:test:party", store);
		OftpTcpServerExchangePoint inbound = new OftpTcpServerExchangePoint();
		inbound.setOwningParty(hub);
		inbound.setConsumptionProps(new ConsumptionProperties());
		store.persist(inbound);
		// the partner as the listener knows it
		OftpTcpExchangePoint partner = OftpPollingTest.exchange(SignedSendSetup.party(parties.createRemoteParty(), "NerpPartner", "urn:test:party", store), "NERPSNDR", "pwS", 1);
		store.persist(partner);
		store.getTransaction().commit();

		OftpProtocolSettings listener = settings("NERPHUB");
		listener.setExchangePointId(inbound.getIdentity());
		IoServer server = startListener(port, listener);
		try {
			OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
			clientSettings.setHost("localhost");
			clientSettings.setPort(port);
			clientSettings.setSSLEnabled(false);
			IoClient client = IoClientFactory.getIoClient(1, clientSettings);
			client.connect();
			OftpProtocolSettings speaker = settings("NERPSNDR");
			speaker.setMyPassword("pwS");
			OftpMessage nerp = new OftpMessage();
			nerp.setProtocolVersion(OftpConstants.PROTOCOL_VERSION_2);
			nerp.setReceipt(true);
			nerp.setFileName("ORDERS");
			nerp.setDateField("20261214");
			nerp.setTimeField("1530000000");
			nerp.setSenderId("NERPSNDR");
			nerp.setReceiverId("NERPHUB");
			nerp.setMic(new byte[] {1, 2, 3});
			nerp.setData(new VirtualData());
			nerp.setNegativeResponse(true);
			nerp.setNegativeResponseErrorCode(31);
			nerp.setNegativeResponseDescription("Signature not valid");
			SpeakerState state = new SpeakerState(client, speaker);
			state.setOftpMessage(nerp);
			state.startSession();
			assertTrue(nerp.isSent());
		} finally {
			server.stop();
			if (joined) MembershipManager.getInstance().disconnect();
		}
		LegacyQuery<Message> query = PersistenceUtil.<Message>createLegacyQuery(PersistenceUtil.createEntityManager(), Message.class);
		List<Message> received = query.execute();
		received.removeIf(m -> m.getConsumptionExchangePoint() == null || !inbound.getIdentity().equals(m.getConsumptionExchangePoint().getIdentity()));
		assertEquals(1, received.size());
		Message receipt = received.get(0);
		assertEquals("true", receipt.getMetadata("oftp.IsMDN"));
		assertEquals("true", receipt.getMetadata("oftp2.mdn.NegativeReceipt"));
		assertEquals("31", receipt.getMetadata("oftp.mdn.FailureCode"));
		assertEquals("Signature not valid", receipt.getMetadata("oftp2.mdn.FailureText"));
		assertEquals("AQID", receipt.getMetadata("oftp2.mdn.ReceivedContentMic"));
	}
}
