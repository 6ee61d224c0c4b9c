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
import com.elronor.businessprotocols.oftp2.OftpMessageIdBuilder;
import com.elronor.businessprotocols.oftp2.Oftp2_0ProtocolReceiver;
import com.elronor.businessprotocols.oftp2.Oftp2_0ProtocolSender;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointSchedule;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTcpServerSettings;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.commands.vx.ESID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EndSessionReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSID;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSRM;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.CommandExchangeBuffer;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpFatalProtocolException;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpProtocolException;
import com.elronor.tradingengine.transport.oftp.protocol.vx.SpeakerState;
import com.elronor.tradingengine.transport.oftp.server.OftpServerAcceptorJobFactory;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionManager;
import com.elronor.tradingengine.transport.system.production.ProductionQueue;
import com.elronor.util.VirtualData;
import com.elronor.util.task.TaskScheduler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The embedded OFTP listener as the managed server starts it, met by the speaker
 * over loopback TCP: a speaker whose SSID code no configured partner exchange point holds is
 * released with an ESID before any file moves. (A full transfer needs a configured partner and
 * the running message pipeline.) A speaker whose partner knows it sends an OFTP 2.0 NERP, which
 * the listener dispatches on its server exchange point as a negative receipt with its reason.
 * An EERP that a back end asked for and that waits on the production queue goes in the partner's
 * next session, when the partner hands the listener the line. A partner that ends the session
 * in place of the secure authentication challenge is reported with its own reason.
 */
public class OftpSessionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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

	/** A speaker's TCP connection to the listener on the port. */
	static IoClient connect(int port) throws Exception {
		OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
		clientSettings.setHost("localhost");
		clientSettings.setPort(port);
		clientSettings.setSSLEnabled(false);
		IoClient client = IoClientFactory.getIoClient(1, clientSettings);
		client.connect();
		return client;
	}

	@Test
	public void listenerReleasesASpeakerWithAnUnknownUserCode() throws Exception {
		int port = freePortOnLoadedSchemas();
		IoServer server = startListener(port, settings("LISTENER"));
		try {
			IoClient client = connect(port);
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

	/** Writes the command to the stream behind its stream transmission header. */
	static void send(OutputStream out, OftpCommand command) throws Exception {
		ByteBuffer body = new CommandExchangeBuffer(OftpConstants.PROTOCOL_VERSION_2).generateByteStream(command);
		int length = body.remaining() + 4;
		out.write(new byte[] {0x10, (byte) (length >> 16), (byte) (length >> 8), (byte) length});
		out.write(body.array(), body.position(), body.remaining());
		out.flush();
	}

	/** Reads past the next command on the stream. */
	static void skip(DataInputStream in) throws Exception {
		int length = in.readInt() & 0xffffff;
		in.readFully(new byte[length - 4]);
	}

	@Test
	public void aPartnerThatEndsTheSessionInPlaceOfTheChallengeKeepsItsReason() throws Exception {
		freePortOnLoadedSchemas();
		try (ServerSocket partner = new ServerSocket(0)) {
			Thread listener = new Thread(() -> {
				try (Socket socket = partner.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					OutputStream out = socket.getOutputStream();
					send(out, new SSRM(OftpConstants.PROTOCOL_VERSION_2));
					skip(in);
					SSID ssid = new SSID(OftpConstants.PROTOCOL_VERSION_2);
					ssid.setProtocolReleaseVersion(OftpConstants.PROTOCOL_VERSION_2);
					ssid.setSenderIdentificationCode("PARTNER");
					ssid.setPassword("");
					ssid.setDataExchangeBufferSize(4096);
					ssid.setSendReceiveCapabilities('B');
					ssid.setCompression(false);
					ssid.setRestartCapable(true);
					ssid.setSpecialLogicIndicator(false);
					ssid.setCredit(99);
					ssid.setSecureAuthentication(true);
					send(out, ssid);
					// the SECD, answered with an end of session instead of the challenge
					skip(in);
					ESID esid = new ESID(OftpConstants.PROTOCOL_VERSION_2);
					esid.setReasonCode(EndSessionReason.SECURE_AUTH_INCOMPATIBLE);
					esid.setReasonText("No secure authentication here");
					send(out, esid);
					in.read();
				} catch (Exception e) {
					// the speaker has gone
				}
			});
			listener.start();
			OftpProtocolSettings speaker = settings("SPEAKER");
			speaker.setSecureAuth(true);
			try {
				new SpeakerState(connect(partner.getLocalPort()), speaker).startSession();
				fail("the partner's end of session was not reported");
			} catch (OftpFatalProtocolException e) {
				// the partner's reason, which the speaker counts as fatal, and no second release
				assertTrue(e.getMessage(), e.getMessage().contains("No secure authentication here"));
			}
			listener.join(10000);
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
			IoClient client = connect(port);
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
		List<Message> received = SignedSendSetup.receivedAt(inbound);
		assertEquals(1, received.size());
		Message receipt = received.get(0);
		assertEquals("true", receipt.getMetadata("oftp.IsMDN"));
		assertEquals("true", receipt.getMetadata("oftp2.mdn.NegativeReceipt"));
		assertEquals("31", receipt.getMetadata("oftp.mdn.FailureCode"));
		assertEquals("Signature not valid", receipt.getMetadata("oftp2.mdn.FailureText"));
		assertEquals("AQID", receipt.getMetadata("oftp2.mdn.ReceivedContentMic"));
	}

	/** A party's complete OFTP 2.0 server exchange point under the SSID code, as its public protocol. */
	public static OftpTcpServerExchangePoint server(LocalParty owner, String ssidCode, String password, int port, EntityManager store) {
		OftpTcpServerExchangePoint server = new OftpTcpServerExchangePoint();
		OftpTcpServerSettings serverSettings = new OftpTcpServerSettings();
		serverSettings.setMinThreads(1);
		serverSettings.setMaxThreads(2);
		serverSettings.setLocalPort(port);
		server.setServerSettings(serverSettings);
		server.setVersion("2.0");
		server.setCreditCounter(99);
		server.setDataExchangeBuffer(4096);
		server.setExchangePointSecurity(OftpPollingTest.security(ssidCode, password));
		server.setConsumptionProps(new ConsumptionProperties());
		server.setEnabled(true);
		OFTP_2_0 protocol = new OFTP_2_0();
		protocol.setEnabled(true);
		protocol.setExchangePoint(server);
		owner.addPublicBusinessProtocol(protocol);
		owner.setEnabled(true);
		store.persist(protocol);
		return server;
	}

	/** A partner's OFTP 2.0 protocol whose exchange point calls its listener under the SSID code. */
	public static OftpTcpExchangePoint partnerListener(Party partner, String ssidCode, String password, EntityManager store) {
		OftpTcpExchangePoint listener = OftpPollingTest.exchange(partner, ssidCode, password, 1);
		OFTP_2_0 protocol = new OFTP_2_0();
		protocol.setEnabled(true);
		protocol.setExchangePoint(listener);
		partner.addBusinessProtocol(protocol);
		partner.setEnabled(true);
		store.persist(protocol);
		return listener;
	}

	@Test
	public void aQueuedEndToEndResponseGoesInThePartnersNextSession() throws Exception {
		int port = freePortOnLoadedSchemas();
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "queue", null)) {
			TaskScheduler.getInstance().start();
			ProducerCoordinator.getInstance().start();
			EntityManager store = PersistenceUtil.currentEntityManager();
			store.getTransaction().begin();
			OftpTcpServerExchangePoint inbound = server((LocalParty) setup.community, "QHUB", "pwH", port, store);
			// the back end makes the receipts of this server exchange point
			inbound.setBackendGenerateReceipt(true);
			// the partner's listener may not be called today
			int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1;
			partnerListener(setup.partner, "QPARTNER", "pwP", store)
					.setSchedule(new ArrayList<>(List.of(new ExchangePointSchedule(tomorrow, 0, 0, 23, 59))));
			// the partner's own side, which takes the receipt under its SSID code
			PartyManager parties = PartyManagerFactory.getPartyManager();
			Party partnerSelf = SignedSendSetup.party(parties.createLocalParty(), "QueuePartnerSelf", null, store);
			OftpTcpServerExchangePoint partnerInbound = server((LocalParty) partnerSelf, "QPARTNER", "pwP", 1, store);
			// the file that the partner sent in a session that has ended
			Message file = new Message(null);
			file.setSenderAndReceiverParties(setup.partner, setup.community);
			file.setSenderRoutingId(new RoutingId(null, "queuepartner"));
			file.setReceiverRoutingId(new RoutingId(null, "queuecommunity"));
			file.setConsumptionExchangePoint(inbound);
			file.setConsumptionFilename("ORDERS");
			file.setConsumingState();
			file.setContent(new VirtualData("UNB+UNOA:1'".getBytes("US-ASCII")));
			file.setMetadata("oftp.virtualfile.date", "20261216");
			file.setMetadata("oftp.virtualfile.time", "0300000001");
			file.setConsumedState();
			new Oftp2_0ProtocolReceiver().receive(file);
			store.getTransaction().commit();
			store.getTransaction().begin();
			Message eerp = new Message(null);
			eerp.setSenderAndReceiverParties(setup.community, setup.partner);
			eerp.setMetadata("oftp.backend.IsReceipt", "true");
			eerp.setMetadata("oftp.backend.RefToMessageId", file.getCurrentMessageId());
			eerp.setMetadata("oftp.backend.IsPositive", "true");
			// as the protocol sender state builds it, before the sender makes the message a receipt
			eerp.setBinaryCollaboration(CollaborationManager.getInstance().getBinaryCollaboration(eerp));
			new Oftp2_0ProtocolSender().send(eerp);
			store.persist(eerp);
			store.getTransaction().commit();
			ProductionManager.getInstance().submit(eerp);
			assertEquals("QueuedProduction", eerp.getCurrentStateType());

			OftpProtocolSettings listener = settings("QHUB");
			listener.setExchangePointId(inbound.getIdentity());
			IoServer server = startListener(port, listener);
			try {
				OftpProtocolSettings poller = settings("QPARTNER");
				poller.setMyPassword("pwP");
				// with nothing to send, the partner hands the line over with CD and takes what is queued
				new SpeakerState(connect(port), poller).startSession();
			} finally {
				server.stop();
				ProducerCoordinator.getInstance().stop();
				TaskScheduler.resetInstance();
				if (joined) MembershipManager.getInstance().disconnect();
			}
			assertEquals(0, ProductionQueue.getInstance().getQueueSizeByPartner(setup.partner.getIdentity().getObjectId()));
			List<Message> received = SignedSendSetup.receivedAt(partnerInbound);
			assertEquals(1, received.size());
			assertEquals("true", received.get(0).getMetadata("oftp.IsMDN"));
			assertEquals(file.getCurrentMessageId(), OftpMessageIdBuilder.buildMessageIdForLookup(received.get(0)));
		}
	}
}
