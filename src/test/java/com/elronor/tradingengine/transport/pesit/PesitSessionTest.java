/*
 * Runs a PeSIT caller against a PeSIT server state over a loopback TCP port and checks four cases:
 * a 30000-byte file across sync points, a negative acknowledgement, a refused transfer and a
 * refused acknowledgement. Each test goes through call(), which joins the node and starts an
 * IoServer whose job hands each connection to a PesitServerState with stub monitor callbacks, then
 * drives one caller session. The callbacks put accepted messages on the received queue, which the
 * tests poll. A refusal set before call() makes the callbacks refuse, and tearDown stops the
 * server and leaves the cluster.
 */
package com.elronor.tradingengine.transport.pesit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.oftp.OftpTcpTLSIoClientSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitCallerState;
import com.elronor.tradingengine.transport.pesit.user.PesitMessage;
import com.elronor.tradingengine.transport.pesit.user.PesitProtocolSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitServerState;
import com.elronor.util.VirtualData;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The caller's protocol state sends to the server's protocol state over
 * loopback TCP. The server's session and transfer checks (ListenerState) first ask the system
 * throttle, which meets the licence, so here the server's callbacks accept what arrives.
 */
public class PesitSessionTest {

	/**
	 * Server job threads fill this queue and the test thread reads it, so polling with a timeout
	 * lets a test wait for the server side.
	 */
	private final LinkedBlockingQueue<PesitMessage> received = new LinkedBlockingQueue<PesitMessage>();
	/**
	 * Assigned in call() and stopped in tearDown; it stays null if a test fails before the
	 * assignment.
	 */
	private IoServer server;
	/** The diagnostic with which the server refuses each transfer, or none. */
	private String refusal;
	/**
	 * The caller's extended error text after the transfer, used as an assertion message and
	 * searched for the server's diagnostic.
	 */
	private String callerError;
	/**
	 * Read before closeSession, so it tells whether the session was still usable right after the
	 * transfer.
	 */
	private boolean readyAfterTransfer;

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		MembershipManager.getInstance().disconnect();
	}

	/**
	 * At 4 KB per sync point, a 30000-byte file must pass several sync points, with at most two
	 * outstanding at a time.
	 */
	private static PesitProtocolSettings settings(String local, String remote) {
		PesitProtocolSettings settings = new PesitProtocolSettings();
		settings.setBufferSize(4096);
		settings.setKbPerSyncPoint(4);
		settings.setMaxOutstandingSyncPoints(2);
		settings.setTimeoutTc(30);
		settings.setTimeoutTd(30);
		settings.setTimeoutTr(30);
		settings.setTimeoutTp(30);
		settings.setLocalIdentifier(local);
		settings.setRemoteIdentifier(remote);
		return settings;
	}

	/** Runs the caller's session with one transfer of the message built from the metadata; answers whether it succeeded. */
	private boolean call(VirtualData data, boolean receipt, Map<String, String> metadata) throws Exception {
		InstallConf.conf();
		MembershipManager.getInstance().connect("te1", "TE");
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		// Binding port 0 and closing the socket gives a port that is free at that moment, which
		// the server then binds.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TcpIoServerSettings serverSettings = new TcpIoServerSettings();
		serverSettings.setServerName("PESIT");
		serverSettings.setPort(port);
		serverSettings.setReadTimeout(10000);
		serverSettings.setMinServerJobThreads(1);
		serverSettings.setMaxServerJobThreads(2);
		// The server's settings swap the local and remote identifiers relative to the caller's, so
		// each side names the other.
		server = IoServerFactory.getIoServer(1, serverSettings, () -> new IoServerJob() {
			private IoClient client;

			public void setIoClient(IoClient client) {
				this.client = client;
			}

			public void execute() {
				PesitServerState state = new PesitServerState(client, settings("SERVER", "CALLER"));
				state.startServer(new PesitServerState.MonitorCallBacks() {
					public boolean sessionIndication() {
						return true;
					}

					public void sessionClosed(boolean gracefully) {
					}

					public boolean transferIndication() {
						// With a refusal set, the transfer is refused with diagnostic 204 and the
						// refusal text, which then shows up in callerError.
						if (refusal != null) {
							state.setDiagnostic(204, refusal);
							return false;
						}
						// An accepted transfer prepares its record attributes for inbound data
						// before any data arrives.
						state.getPesitMessage().prepareRecordAttributesForInbound();
						return true;
					}

					public void transferEnded(boolean successfully) {
						// Only a transfer that ended successfully is queued, so a refused or
						// failed one leaves the queue empty.
						if (successfully) received.add(state.getPesitMessage());
					}

					public boolean ackIndication() {
						// Refusing here makes the caller report "ACK REFUSED BY MONITOR" while its
						// session stays ready.
						if (refusal != null) return false;
						received.add(state.getPesitMessage());
						return true;
					}
				});
			}
		});
		server.start();
		OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
		clientSettings.setHost("localhost");
		clientSettings.setPort(port);
		clientSettings.setSSLEnabled(false);
		IoClient client = IoClientFactory.getIoClient(1, clientSettings);
		client.connect();
		PesitMessage message = new PesitMessage();
		message.setReceipt(receipt);
		// Transfer id 7 goes into the caller's map before buildPesitMessage reads it, and the
		// tests expect getTransferID() to answer 7.
		metadata.put("pesit.transferId.out", "7");
		message.buildPesitMessage(metadata);
		message.setSenderID("CALLER");
		message.setReceiverID("SERVER");
		message.setFileName("ORDERS");
		message.setData(data);
		PesitProtocolSettings settings = settings("CALLER", "SERVER");
		// The first argument answers true for every password and nack pair, so the caller accepts
		// whatever the server sends back.
		PesitCallerState caller = new PesitCallerState((password, nack) -> true, client, settings, message);
		assertTrue(caller.openSession());
		boolean transferred = caller.performTransfer(settings, message);
		// Both values are captured before closeSession, which could change them.
		callerError = caller.getExtendedErrorText();
		readyAfterTransfer = caller.isSessionReady();
		caller.closeSession();
		return transferred;
	}

	@Test
	public void aFileSentOverSeveralSyncPointsArrivesUnchanged() throws Exception {
		byte[] file = new byte[30000];
		// The repeating A to Z pattern makes a dropped, repeated or misplaced block change the
		// bytes that arrive.
		for (int i = 0; i < file.length; i++) file[i] = (byte) ('A' + i % 26);
		VirtualData sent = new VirtualData(file);
		assertTrue(callerError, call(sent, false, new HashMap<String, String>()));
		PesitMessage arrived = received.poll(20, TimeUnit.SECONDS);
		assertEquals("ORDERS", arrived.getFileName());
		assertEquals(7, arrived.getTransferID());
		assertArrayEquals(file, VirtualData.valueOf(arrived.getData()));
		// their overflow files go to the working folder when no node has set a temporary one
		sent.free();
		arrived.getData().free();
	}

	@Test
	public void aNegativeAcknowledgementArrivesNegativeWithItsText() throws Exception {
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put("pesit.ack.NegativeReceipt.out", "true");
		metadata.put("pesit.ack.FailureText.out", "Unknown order");
		// receipt is true and the data is empty, so the caller sends an acknowledgement that
		// carries the negative flag and text from the metadata.
		assertTrue(callerError, call(new VirtualData(new byte[0]), true, metadata));
		PesitMessage ack = received.poll(20, TimeUnit.SECONDS);
		assertEquals(7, ack.getTransferID());
		assertTrue(ack.isNegativeResponse());
		assertEquals("Unknown order", ack.getNegativeResponseDescription());
	}

	@Test
	public void aRefusedTransferFailsWithTheServersDiagnostic() throws Exception {
		refusal = "duplicate transfer";
		assertFalse(call(new VirtualData("UNB+UNOA:1'".getBytes("US-ASCII")), false, new HashMap<String, String>()));
		assertTrue(callerError, callerError.contains("duplicate transfer"));
		// A refused transfer queues nothing, so after a one-second wait the poll answers null.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aRefusedAcknowledgementFailsAndLeavesTheSessionReady() throws Exception {
		refusal = "ack refused";
		// With receipt set, the refusal is met in ackIndication rather than in transferIndication.
		assertFalse(call(new VirtualData(new byte[0]), true, new HashMap<String, String>()));
		assertTrue(callerError, callerError.contains("ACK REFUSED BY MONITOR"));
		assertTrue(readyAfterTransfer);
	}
}
