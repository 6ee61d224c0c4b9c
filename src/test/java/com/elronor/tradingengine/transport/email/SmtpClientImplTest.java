/*
 * Each test starts a fake relay on a free loopback port; its thread logs every received line into
 * a queue and appends <closed> when a session ends. Tests drive a client built from settings for
 * that port. They then read the queue in order through next(), which waits up to 5 s per line and
 * strips the host name after EHLO or HELO. Because the queue is read strictly in order, each
 * assertion pins the exact command sequence the client sent. The last test uses a socket that
 * never accepts, to check the read timeout.
 */
package com.elronor.tradingengine.transport.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.email.smtp.SmtpClient;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientFactory;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientSettings;
import com.elronor.tradingengine.transport.security.Account;
import com.elronor.util.UnitOfTime;
import com.elronor.util.VirtualData;

/**
 * The SMTP client delivers a packaged message to a relay on loopback (EHLO, envelope,
 * DATA, QUIT); a recipient the relay refuses for good ends the session as a fatal failure; a
 * delivery exchange point's read timeout ends the wait for a relay that never answers.
 */
public class SmtpClientImplTest {

	private ServerSocket relay;
	/**
	 * The relay thread fills this queue and the test drains it; the blocking queue lets next()
	 * wait for lines still in flight.
	 */
	private final LinkedBlockingQueue<String> transcript = new LinkedBlockingQueue<String>();

	/** A relay that takes every command but AUTH LOGIN and refuses the recipient "nobody". */
	@Before
	public void startRelay() throws Exception {
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!relay.isClosed()) {
				try (Socket s = relay.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = s.getOutputStream();
					out.write("220 relay ready\r\n".getBytes(StandardCharsets.ISO_8859_1));
					// data is true between DATA and the lone period, so body lines get no reply;
					// auth is true for the one line after AUTH PLAIN, which is taken as the
					// credentials.
					boolean data = false;
					boolean auth = false;
					for (String line; (line = in.readLine()) != null;) {
						// Every line is logged before it is answered, body lines and credentials
						// included.
						transcript.add(line);
						// A null answer sends no reply, as for body lines.
						String answer = null;
						if (auth) {
							auth = false;
							answer = "235 authenticated";
						} else if (data) {
							if (line.equals(".")) {
								data = false;
								answer = "250 queued";
							}
						} else if (line.startsWith("DATA")) {
							data = true;
							answer = "354 go ahead";
						} else if (line.startsWith("AUTH LOGIN")) {
							// Refusing AUTH LOGIN makes the client fall back to AUTH PLAIN, as the
							// long-credentials test expects.
							answer = "504 unrecognized authentication type";
						} else if (line.startsWith("AUTH PLAIN")) {
							auth = true;
							// 334 with an empty challenge asks for the credentials on the next
							// line.
							answer = "334 ";
						} else if (line.startsWith("RCPT") && line.contains("nobody")) {
							// Any RCPT containing nobody gets a permanent 5xx refusal.
							answer = "550 no such user";
						} else if (line.startsWith("QUIT")) {
							// QUIT is answered here and the loop left, so the socket closes and
							// <closed> is logged.
							out.write("221 bye\r\n".getBytes(StandardCharsets.ISO_8859_1));
							break;
						} else {
							answer = "250 ok";
						}
						if (answer != null) {
							out.write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
							out.flush();
						}
					}
				} catch (Exception closed) {
					// relay closed
				}
				// Logged after each session ends, so a test can see that the client closed the
				// connection.
				transcript.add("<closed>");
			}
		}, "smtp relay");
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopRelay() throws Exception {
		relay.close();
	}

	private SmtpClient connected(String mailTo) throws Exception {
		return connected(mailTo, null);
	}

	/**
	 * Connects and authenticates before returning, so the transcript opens with the greeting
	 * exchange; without an account the relay sees no AUTH line at all.
	 */
	private SmtpClient connected(String mailTo, Account account) throws Exception {
		SmtpClientSettings settings = new SmtpClientSettings();
		if (account != null) {
			settings.setAccount(account);
		}
		settings.setHost("127.0.0.1");
		settings.setPort(relay.getLocalPort());
		settings.setConnectTimeoutMs(5000);
		settings.setReadTimeoutMs(5000);
		settings.setMailFrom(new URL("mailto:engine@acme.example"));
		settings.setMailTo(new URL("mailto:" + mailTo));
		SmtpClient client = SmtpClientFactory.getInstance().createSmtpClient(settings);
		client.connect();
		client.authenticate();
		return client;
	}

	/**
	 * Each cc address becomes an extra recipient and gets its own RCPT TO after the main one.
	 */
	private static EmailMessage message(String... cc) throws Exception {
		EmailMessage message = new EmailMessage();
		message.setData(new VirtualData("Subject: order\r\n\r\nUNB+UNOA:1'".getBytes(StandardCharsets.ISO_8859_1)));
		List<URL> list = new java.util.ArrayList<URL>();
		for (String address : cc) {
			list.add(new URL("mailto:" + address));
		}
		message.setAddressList(list);
		return message;
	}

	private String next() throws InterruptedException {
		String line = transcript.poll(5, TimeUnit.SECONDS);
		// EHLO and HELO carry the client's host name, which varies, so only the verb is kept; a
		// timeout yields <nothing>, so assertEquals fails with a readable value.
		return line == null ? "<nothing>" : line.replaceAll("^(EHLO|HELO) .*", "$1");
	}

	@Test
	public void deliversTheMessageToEveryRecipient() throws Exception {
		SmtpClient client = connected("partner@globex.example");
		client.send(message("copy@globex.example"));
		client.disconnect();
		// The body has no final CRLF, yet the relay sees its last line, followed by the lone
		// period the client adds.
		List<String> expected = Arrays.asList("EHLO", "MAIL FROM:<engine@acme.example>", "RCPT TO:<partner@globex.example>",
				"RCPT TO:<copy@globex.example>", "DATA", "Subject: order", "", "UNB+UNOA:1'", ".", "QUIT", "<closed>");
		for (String line : expected) {
			assertEquals(line, next());
		}
	}

	/** A body line that starts with a period goes out with a second one, as the relay removes one. */
	@Test
	public void doublesThePeriodThatStartsABodyLine() throws Exception {
		SmtpClient client = connected("partner@globex.example");
		EmailMessage message = message();
		// One body line starts with a period and the last line is a lone period; both go out
		// doubled, then the client adds its own terminator.
		message.setData(new VirtualData("Subject: order\r\n\r\n.UNB+UNOA:1'\r\n.".getBytes(StandardCharsets.ISO_8859_1)));
		client.send(message);
		client.disconnect();
		// Skips EHLO, MAIL and RCPT up to DATA.
		while (!next().equals("DATA")) {
			// envelope
		}
		for (String line : Arrays.asList("Subject: order", "", "..UNB+UNOA:1'", "..", ".", "QUIT")) {
			assertEquals(line, next());
		}
	}

	/** A relay that offers AUTH PLAIN alone gets credentials longer than one base64 line on one line. */
	@Test
	public void signsInWithLongCredentialsThroughAuthPlain() throws Exception {
		// A 49-character user and a 20-character password make credentials long enough that their
		// base64 exceeds the usual 76-character line.
		String user = "integration.engine@subsidiary-company.example.com";
		SmtpClient client = connected("partner@globex.example", new Account(user, "Secret-Passw0rd-2026"));
		client.disconnect();
		for (String line : Arrays.asList("EHLO", "AUTH LOGIN", "AUTH PLAIN")) {
			assertEquals(line, next());
		}
		// AUTH PLAIN credentials: an empty authorization identity, then user and password, each
		// preceded by a NUL, 1 + 49 + 1 + 20 = 71 bytes.
		String credentials = "\0" + user + "\0Secret-Passw0rd-2026";
		// 71 bytes encode to 96 base64 characters, which must arrive as one line.
		assertEquals(java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1)), next());
		assertEquals("QUIT", next());
	}

	@Test
	public void aRefusedRecipientIsAFatalFailureAndEndsTheSession() throws Exception {
		SmtpClient client = connected("nobody@globex.example");
		try {
			client.send(message());
			fail("a refused recipient was taken");
		} catch (FatalUnableToProduceException expected) {
			// The exception message names the refused address.
			assertTrue(expected.getMessage(), expected.getMessage().contains("nobody@globex.example"));
		}
		String line;
		// Skips EHLO and MAIL up to the refused RCPT.
		while (!(line = next()).startsWith("RCPT")) {
			// envelope so far
		}
		// After the 550 the client sends QUIT right away, without DATA, and closes.
		assertEquals("QUIT", next());
		assertEquals("<closed>", next());
	}

	/** The client takes its timeouts from the delivery exchange point, not its own default of 30 s. */
	@Test
	public void theExchangePointsReadTimeoutEndsTheWaitForASilentRelay() throws Exception {
		// This socket never calls accept: the client's TCP connect completes through the backlog,
		// but no greeting ever arrives.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			SmtpExchangePoint exchange = new SmtpExchangePoint();
			// Uses the exchange point's own host instead of the global SMTP settings, so the
			// client targets the silent socket.
			exchange.setUseGlobalSmtp(false);
			exchange.setHost("127.0.0.1");
			exchange.setPort(silent.getLocalPort());
			exchange.setMailTo("partner@globex.example");
			exchange.setMailFrom("engine@acme.example");
			exchange.setReadTimeout(UnitOfTime.createMilliseconds(500));
			// Settings come from the exchange point through TransportSettingsBuilder, which
			// carries the 500 ms read timeout into the client.
			SmtpClient client = SmtpClientFactory.getInstance().createSmtpClient(TransportSettingsBuilder.getSettings(exchange));
			long start = System.currentTimeMillis();
			try {
				client.connect();
				fail("a relay that never greets was taken");
			} catch (UnableToConnectException expected) {
			}
			// Ten seconds is well under the 30 s default and far above 500 ms, so the check tells
			// the two apart without being timing-sensitive.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
	}
}
