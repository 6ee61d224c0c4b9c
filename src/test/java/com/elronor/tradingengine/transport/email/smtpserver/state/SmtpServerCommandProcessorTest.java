/*
 * Stores an enabled server exchange point for recipient in at example.com on a free port. It then
 * runs a command processor for a single accepted connection on its own thread, while the test
 * plays the client over a real socket. Each client line is checked only by its three-digit reply
 * code. After the session, the messages received at the exchange point are read back and compared
 * with the mail data sent. The second test calls the DATA command's reader directly on a
 * dot-stuffed stream.
 */
package com.elronor.tradingengine.transport.email.smtpserver.state;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.email.smtpserver.SmtpServerRunnable;
import com.elronor.tradingengine.transport.email.smtpserver.SmtpServerSettings;
import com.elronor.tradingengine.transport.email.smtpserver.commands.Data;
import com.elronor.util.VirtualData;

/**
 * A mail sent to the embedded SMTP server is received by the exchange point of its
 * recipient on the server's port, after the greeting that follows the system throttle's licence
 * call: an unknown recipient is refused, and the mail data becomes the content of the
 * dispatched message.
 */
public class SmtpServerCommandProcessorTest {

	@After
	public void leaveTheCluster() {
		// Leaves the cluster, so the next test's connect starts from a disconnected node.
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void aMailToAnExchangePointIsReceived() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MembershipManager.getInstance().connect("te1", "TE");
		// Port 0 picks a free port and a backlog of 1 suffices for the one client; the stored
		// exchange point and the runtime settings both use this port.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		SmtpServerExchangePoint exchange = new SmtpServerExchangePoint("in", "example.com");
		// Fully qualified because the imported runtime SmtpServerSettings has the same simple
		// name.
		com.elronor.collaboration.transport.smtp.SmtpServerSettings stored = new com.elronor.collaboration.transport.smtp.SmtpServerSettings();
		stored.setLocalPort(server.getLocalPort());
		exchange.setServerSettings(stored);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(props);
		exchange.setDoBackup(true);
		exchange.setEnabled(true);
		// A separate entity manager, committed and closed, so the exchange point is stored before
		// the session looks up the recipient.
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();

		SmtpServerSettings settings = new SmtpServerSettings();
		settings.setPort(server.getLocalPort());
		settings.setDomain("example.com");
		Thread session = new Thread(() -> {
			try (Socket socket = server.accept()) {
				// Streams are set before the greeting, which is written to them, and the initial
				// state before commands are read.
				SmtpServerCommandProcessor processor = new SmtpServerCommandProcessor(new SmtpServerRunnable(settings), socket, settings);
				processor.setSocketTimeout();
				processor.setStreams();
				processor.sendGreeting();
				processor.setInitialState();
				processor.processCommands();
			} catch (Exception e) {
				// An exception here ends only the session thread; the test sees it as a missing or
				// wrong reply.
				throw new RuntimeException(e);
			}
		});
		session.start();
		try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = client.getOutputStream();
			// Reply code 220 must arrive before any command is sent.
			assertEquals("220", in.readLine().substring(0, 3));
			// Each step pairs a line sent with its expected reply code; the unknown recipient gets
			// 550, yet the session goes on to the known one. The DATA step sends headers, body and
			// the terminating period in one write.
			String[][] dialogue = {{"HELO partner.com", "250"}, {"MAIL FROM:<orders@partner.com>", "250"},
					{"RCPT TO:<nobody@example.com>", "550"}, {"RCPT TO:<in@example.com>", "250"}, {"DATA", "354"},
					{"Subject: order\r\n\r\nUNB+UNOA:1\r\n.", "250"}, {"QUIT", "221"}};
			for (String[] step : dialogue) {
				out.write((step[0] + "\r\n").getBytes(StandardCharsets.US_ASCII));
				assertEquals(step[0], step[1], in.readLine().substring(0, 3));
			}
		}
		// Waits up to 10 s for the server side to finish before closing the listening socket and
		// reading the store.
		session.join(10000);
		server.close();

		List<Message> received = SignedSendSetup.receivedAt(exchange);
		assertEquals(1, received.size());
		// The CRLF before the terminating period is not part of the content.
		assertEquals("Subject: order\r\n\r\nUNB+UNOA:1", new String(VirtualData.valueOf(received.get(0).getContent()), StandardCharsets.US_ASCII));
	}

	/** The client doubles the period that starts a line; the mail data keeps one. */
	@Test
	public void aLineStartingWithAPeriodKeepsOnePeriod() throws Exception {
		// The reader takes the stream that follows DATA: the doubled period becomes one, and the
		// final CRLF and period are dropped.
		VirtualData data = new Data().getMailData(new ByteArrayInputStream(
				"Subject: order\r\n\r\n..UNB+UNOA:1\r\n.\r\n".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("Subject: order\r\n\r\n.UNB+UNOA:1", new String(VirtualData.valueOf(data), StandardCharsets.US_ASCII));
	}
}
