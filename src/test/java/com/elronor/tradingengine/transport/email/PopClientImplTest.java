/*
 * Each test gets a fresh single-threaded POP3 server on a free loopback port. The server answers
 * one line per command and records each DELE it receives. The helper builds client settings for
 * that port, with APOP and a limit of two messages, and connects. The tests then authenticate,
 * count, delete or disconnect. The RETR test bypasses the network and feeds a canned reply
 * straight to the command.
 */
package com.elronor.tradingengine.transport.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.email.pop.PopClient;
import com.elronor.tradingengine.transport.email.pop.PopClientFactory;
import com.elronor.tradingengine.transport.email.pop.PopClientSettings;
import com.elronor.tradingengine.transport.email.pop.commands.Retr;
import com.elronor.tradingengine.transport.security.Account;
import com.elronor.util.VirtualData;

/**
 * The POP3 client signs in to a mailbox on loopback with APOP, counts the waiting
 * messages and deletes no more of them than the exchange point's limit, and a fetched message
 * keeps its 8-bit octets. (Fetching through the client makes a collaboration message of it, which
 * needs the database; the RETR command is the part that reads the message.)
 */
public class PopClientImplTest {

	/**
	 * Greeting timestamp; APOP hashes it together with the password, so client and server produce
	 * the same digest only when the passwords match.
	 */
	private static final String TIMESTAMP = "<1896.697170952@mail.globex.example>";

	private ServerSocket mailbox;
	/**
	 * The server thread writes this list and the test reads it, so both sides synchronize on it.
	 */
	private final List<String> deleted = new ArrayList<String>();

	@Before
	public void startMailbox() throws Exception {
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		// The expected APOP digest is the MD5 of the timestamp plus the correct password, as 32
		// lowercase hex digits; %032x restores leading zeros that BigInteger drops.
		String digest = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest((TIMESTAMP + "tanstaaf").getBytes(StandardCharsets.US_ASCII))));
		// Port 0 picks a free port, and binding to loopback keeps the server local.
		mailbox = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Serves one connection at a time until stopMailbox closes the socket; accept then
			// throws and the loop ends.
			while (!mailbox.isClosed()) {
				try (Socket s = mailbox.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					OutputStream out = s.getOutputStream();
					out.write(("+OK POP3 ready " + TIMESTAMP + "\r\n").getBytes(StandardCharsets.US_ASCII));
					for (String line; (line = in.readLine()) != null;) {
						String answer;
						if (line.startsWith("APOP")) {
							// Only the exact digest of the correct password is accepted; anything
							// else gets -ERR.
							answer = line.equals("APOP mrose " + digest) ? "+OK maildrop locked" : "-ERR permission denied";
						} else if (line.startsWith("STAT")) {
							// Always reports three messages, one more than the client's limit.
							answer = "+OK 3 960";
						} else if (line.startsWith("DELE")) {
							synchronized (deleted) {
								deleted.add(line);
							}
							answer = "+OK deleted";
						} else {
							// Any other command, QUIT included, gets a bare +OK.
							answer = "+OK";
						}
						out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
						// QUIT ends the session after its reply; the socket closes and the loop
						// returns to accept.
						if (line.startsWith("QUIT")) {
							break;
						}
					}
				} catch (Exception closed) {
					// mailbox closed
				}
			}
		}, "pop mailbox");
		// A daemon thread, so a thread still blocked in accept cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopMailbox() throws Exception {
		mailbox.close();
	}

	private PopClient connected(String password) throws Exception {
		PopClientSettings settings = new PopClientSettings();
		settings.setHost("127.0.0.1");
		settings.setPort(mailbox.getLocalPort());
		settings.setConnectTimeoutMs(5000);
		settings.setReadTimeoutMs(5000);
		// At most two messages, against the three the server reports.
		settings.setMaxMessages(2);
		settings.setAuthorizationType(PopClientSettings.AuthorizationType.APOP);
		settings.setAccount(new Account("mrose", password));
		PopClient client = PopClientFactory.getInstance().createPopClient(settings);
		client.connect();
		return client;
	}

	@Test
	public void signsInWithApopCountsAndDeletesUpToTheLimit() throws Exception {
		PopClient client = connected("tanstaaf");
		client.authenticate();
		assertEquals(3, client.getNumberOfMessages());
		// Deletes only messages 1 and 2, the limit, not all 3.
		client.delete();
		client.disconnect();
		synchronized (deleted) {
			assertEquals("[DELE 1, DELE 2]", deleted.toString());
		}
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		PopClient client = connected("guess");
		try {
			client.authenticate();
			fail("signed in with a wrong password");
		} catch (UnableToAuthenticateException expected) {
			// refused
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void aRetrievedMessageKeepsItsEightBitOctets() throws Exception {
		// The body holds two characters that ISO-8859-1 encodes as single octets above 127, and
		// its header marks it 8bit.
		byte[] body = "Subject: order\r\nContent-Transfer-Encoding: 8bit\r\n\r\nUNB+UNOC:3 M\u00fcller Stra\u00dfe"
				.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write("+OK message follows\r\n".getBytes(StandardCharsets.US_ASCII));
		reply.write(body);
		// CRLF, a lone period and CRLF end the multi-line reply; the assertion expects the message
		// without this terminator and without the +OK line.
		reply.write("\r\n.\r\n".getBytes(StandardCharsets.US_ASCII));
		// The command writes its request to a discarded buffer and reads the canned reply; 1 is
		// the message number.
		Retr retr = new Retr(new ByteArrayOutputStream(), new ByteArrayInputStream(reply.toByteArray()), 1);
		retr.execute();
		assertArrayEquals(body, VirtualData.valueOf(retr.getMessage()));
	}
}
