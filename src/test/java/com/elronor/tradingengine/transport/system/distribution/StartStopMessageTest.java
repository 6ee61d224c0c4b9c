package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.FtpSubdirectory;
import com.elronor.collaboration.transport.ftp.server.FtpUser;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

/**
 * The distributor's start message, run on the node's message worker, starts the embedded
 * server of a stored server exchange point, and its stop message stops it. A
 * stored FTP user of the exchange point logs in to the embedded FTP server so started, and a file
 * that a user uploads to a consumer exchange point's directory is received: moved to the node's
 * ready directory and dispatched as a message (whose processing then meets the licence). The embedded SFTP server starts the same way (a connection meets the licence
 * in its access check).
 */
public class StartStopMessageTest {

	private NodeId node;

	@After
	public void tearDown() {
		MembershipManager.getInstance().disconnect();
	}

	private int startNode() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		node = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	private void send(ServerExchangePoint exchange, boolean stop) throws Exception {
		short type = ExchangePointTyper.getInstance().getType(exchange);
		Messenger.getInstance().sendWithResponse(new StartStopMessage(exchange.getIdentity(), type, stop), node);
	}

	private static void assertPortHeld(int port) throws Exception {
		try (ServerSocket taken = new ServerSocket(port)) {
			fail("no server on port " + port);
		} catch (BindException expected) {
		}
	}

	/** The stopped server's listener closes on its own thread, so the port is freed shortly after. */
	private static void assertPortFreed(int port) throws Exception {
		for (int tries = 0; ; tries++) {
			try (ServerSocket free = new ServerSocket(port)) {
				return;
			} catch (BindException held) {
				if (tries == 50) throw held;
				Thread.sleep(100);
			}
		}
	}

	private static void store(Object... entities) {
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		for (Object entity : entities) store.persist(entity);
		store.getTransaction().commit();
		store.close();
	}

	@Test
	public void startsAndStopsAnEmbeddedServerOnTheNode() throws Exception {
		int port = startNode();
		MllpServerExchangePoint exchange = new MllpServerExchangePoint();
		MllpServerSettings settings = new MllpServerSettings();
		settings.setLocalPort(port);
		exchange.setServerSettings(settings);
		exchange.setEnabled(true);
		store(exchange);

		send(exchange, false);
		// the port is held while the server runs (no connection: an accepted one meets the licence)
		assertPortHeld(port);
		send(exchange, true);
		assertPortFreed(port);
	}

	@Test
	public void aStoredUserLogsInToTheStartedFtpServer() throws Exception {
		int port = startNode();
		FtpUser user = new FtpUser(null, "trading", "ftpin", "Secret-12345");
		FtpSubdirectory home = new FtpSubdirectory(user, "/");
		FtpEmbeddedServerSettings settings = new FtpEmbeddedServerSettings();
		settings.setLocalPort(port);
		FtpEmbeddedServerExchangePoint exchange = new FtpEmbeddedServerExchangePoint();
		exchange.setServerSettings(settings);
		exchange.addFtpSubdirectory(home);
		exchange.setEnabled(true);
		store(user, home, exchange);

		send(exchange, false);
		try (Socket socket = new Socket("localhost", port);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			assertTrue(in.readLine().startsWith("220"));
			out.print("USER ftpin\r\n");
			out.flush();
			assertTrue(in.readLine().startsWith("331"));
			out.print("PASS wrong\r\n");
			out.flush();
			assertTrue(in.readLine().startsWith("530"));
			out.print("USER ftpin\r\nPASS Secret-12345\r\n");
			out.flush();
			in.readLine();
			assertTrue(in.readLine().startsWith("230"));
		} finally {
			send(exchange, true);
		}
	}

	@Test
	public void startsTheEmbeddedSftpServer() throws Exception {
		int port = startNode();
		SshEmbeddedServerSettings settings = new SshEmbeddedServerSettings();
		settings.setLocalPort(port);
		SftpEmbeddedServerExchangePoint exchange = new SftpEmbeddedServerExchangePoint();
		exchange.setServerSettings(settings);
		exchange.setEnabled(true);
		store(exchange);

		send(exchange, false);
		try {
			assertPortHeld(port);
		} finally {
			send(exchange, true);
		}
	}

	/** An enabled embedded FTP server exchange point on the port that consumes RAW 1.0 from the directory. */
	private static FtpEmbeddedServerExchangePoint rawConsumer(FtpSubdirectory in, int port) {
		FtpEmbeddedServerSettings settings = new FtpEmbeddedServerSettings();
		settings.setLocalPort(port);
		FtpEmbeddedServerExchangePoint exchange = new FtpEmbeddedServerExchangePoint();
		exchange.setServerSettings(settings);
		exchange.addFtpSubdirectory(in);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(props);
		exchange.setEnabled(true);
		return exchange;
	}

	@Test
	public void anUploadToAConsumerExchangePointIsReceived() throws Exception {
		int port = startNode();
		FtpUser user = new FtpUser(null, "trading", "ftpup", "Secret-12345");
		FtpSubdirectory in = new FtpSubdirectory(user, "/in");
		FtpEmbeddedServerExchangePoint exchange = rawConsumer(in, port);
		exchange.setDoBackup(true);
		File uploaded = new File(in.getFullDir(), "order.edi");
		store(user, in, exchange);

		send(exchange, false);
		try (Socket socket = new Socket("localhost", port);
				BufferedReader control = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			assertTrue(control.readLine().startsWith("220"));
			out.print("USER ftpup\r\nPASS Secret-12345\r\nPASV\r\n");
			out.flush();
			control.readLine();
			assertTrue(control.readLine().startsWith("230"));
			Matcher pasv = Pattern.compile(",(\\d+),(\\d+)\\)").matcher(control.readLine());
			assertTrue(pasv.find());
			try (Socket data = new Socket("localhost", Integer.parseInt(pasv.group(1)) * 256 + Integer.parseInt(pasv.group(2)))) {
				out.print("STOR /in/order.edi\r\n");
				out.flush();
				assertTrue(control.readLine().startsWith("150"));
				data.getOutputStream().write("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII));
			}
			assertTrue(control.readLine().startsWith("226"));
			out.print("QUIT\r\n");
			out.flush();
			assertTrue(control.readLine().startsWith("221"));
		} finally {
			send(exchange, true);
		}
		// the file moved to the node's ready directory became the content of the dispatched message, read
		// back from its backup (the ready file goes whenever the collector frees the data that adopted it)
		assertFalse(uploaded.exists());
		LegacyQuery<Message> query = PersistenceUtil.<Message>createLegacyQuery(PersistenceUtil.createEntityManager(), Message.class);
		query.appendEQ("consumptionFilename", "order.edi");
		List<Message> received = query.execute();
		assertEquals(1, received.size());
		assertEquals(exchange.getIdentity(), received.get(0).getConsumptionExchangePoint().getIdentity());
		assertEquals("Consumed", received.get(0).getCurrentStateType());
		assertEquals("UNB+UNOA:1", new String(VirtualData.valueOf(received.get(0).getContent()), StandardCharsets.US_ASCII));
	}

	/** Opens a control connection and logs in as ftpagain; the reply to PASS is its last line read. */
	private static Socket login(int port, String password, List<String> replies) throws Exception {
		Socket socket = new Socket("localhost", port);
		BufferedReader control = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		socket.getOutputStream().write(("USER ftpagain\r\nPASS " + password + "\r\n").getBytes(StandardCharsets.US_ASCII));
		control.readLine();
		control.readLine();
		replies.add(control.readLine());
		return socket;
	}

	/**
	 * Uploads whose dispatch fails and rolls back (the message is larger than
	 * the exchange point takes) while the user has a failed login leave nothing on the server's
	 * threads that refuses the user's later correct logins. The uploads are held open together,
	 * so that each is received on a thread of its own.
	 */
	@Test
	public void correctLoginsAfterAWrongPasswordAndFailedUploadsAreAccepted() throws Exception {
		int port = startNode();
		FtpUser user = new FtpUser(null, "trading", "ftpagain", "Secret-12345");
		FtpSubdirectory in = new FtpSubdirectory(user, "/in");
		FtpEmbeddedServerExchangePoint exchange = rawConsumer(in, port);
		exchange.setRestrictConsumableFileSize(true);
		exchange.setMaxConsumableFileSize(5);
		store(user, in, exchange);

		send(exchange, false);
		List<String> replies = new ArrayList<String>();
		try {
			List<Socket> sessions = new ArrayList<Socket>();
			List<Socket> uploads = new ArrayList<Socket>();
			for (int i = 0; i < 4; i++) sessions.add(login(port, "Secret-12345", replies));
			login(port, "wrong", new ArrayList<String>()).close();
			for (Socket session : sessions) {
				BufferedReader control = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.US_ASCII));
				session.getOutputStream().write("PASV\r\n".getBytes(StandardCharsets.US_ASCII));
				Matcher pasv = Pattern.compile(",(\\d+),(\\d+)\\)").matcher(control.readLine());
				assertTrue(pasv.find());
				uploads.add(new Socket("localhost", Integer.parseInt(pasv.group(1)) * 256 + Integer.parseInt(pasv.group(2))));
				session.getOutputStream().write(("STOR /in/order" + uploads.size() + ".edi\r\n").getBytes(StandardCharsets.US_ASCII));
				assertTrue(control.readLine().startsWith("150"));
			}
			for (Socket data : uploads) {
				data.getOutputStream().write("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII));
				data.close();
			}
			for (Socket session : sessions) {
				BufferedReader control = new BufferedReader(new InputStreamReader(session.getInputStream(), StandardCharsets.US_ASCII));
				assertTrue(control.readLine().startsWith("226"));
				// the failed dispatch ends the session
				assertEquals(null, control.readLine());
				session.close();
			}
			for (int i = 0; i < 8; i++) login(port, "Secret-12345", replies).close();
		} finally {
			send(exchange, true);
		}
		for (String reply : replies) assertTrue(reply, reply.startsWith("230"));
	}
}
