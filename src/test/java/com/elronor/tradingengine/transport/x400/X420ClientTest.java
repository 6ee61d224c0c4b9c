/*
 * setUp loads the schemas, initializes Crossworks and starts a loopback X420ApiServer on a free
 * port over a temporary directory holding the API password. The client helper opens an
 * authenticated X420Client against that server. The test sends once through one client,
 * disconnects it, and then reads three messages in order through a second client before
 * committing. tearDown closes the server and restores the JVM's security providers as they were
 * before Crossworks was initialized.
 */
package com.elronor.tradingengine.transport.x400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrolia.x420api.X420ApiServer;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.crossworks.Crossworks;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A message packaged for X.420 goes out through the X420Client as the producer drives it
 * (connect, authenticate, send) to the loopback user agent, and is taken back in as the
 * consumer drives it (connect, authenticate, receive, commit), request ids coming from the
 * database counter.
 */
public class X420ClientTest {

	/**
	 * Started on a daemon thread in setUp and closed in tearDown.
	 */
	private X420ApiServer server;
	private File dir;
	private Provider[] jvmProviders;

	@Before
	public void setUp() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// This snapshot is taken before Crossworks initializes, so tearDown can return the JVM to
		// this exact provider list.
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		dir = Files.createTempDirectory("x420").toFile();
		new File(dir, "config").mkdirs();
		// The server reads its API password from config/passwd. The client helper passes the same
		// value, so authenticate succeeds.
		Files.write(new File(dir, "config/passwd").toPath(), "secret".getBytes(StandardCharsets.US_ASCII));
		// Port 0 lets the server choose a free port, which client() reads back through getPort.
		server = new X420ApiServer(0, dir);
		Thread t = new Thread(server);
		// A daemon thread cannot keep the JVM alive if the server thread is still running after
		// close.
		t.setDaemon(true);
		t.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		Crossworks.resetInstance();
		// All providers are removed and the saved ones are re-added in their saved order. Because
		// addProvider appends to the end, this order restores their preference.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	/**
	 * connect must come before authenticate. The caller owns the returned client and disconnects
	 * it in a finally block.
	 */
	private X420Client client(String password) throws Exception {
		X400ClientSettings settings = new X400ClientSettings();
		settings.setHost("localhost");
		settings.setPort(server.getPort());
		settings.setApiPassword(password);
		settings.setSubsystemType("X420");
		settings.setSubsystemName("LOCAL");
		X420Client client = new X420Client(settings);
		client.connect();
		client.authenticate();
		return client;
	}

	@Test
	public void sendsAPackagedMessageAndReceivesItBack() throws Exception {
		// The packaged state names a real file that holds the same payload as the message data.
		File backup = new File(dir, "backup.dat");
		Files.write(backup.toPath(), "EDI payload".getBytes(StandardCharsets.US_ASCII));
		Message message = new Message(new VirtualData("EDI payload".getBytes(StandardCharsets.US_ASCII)));
		message.setSenderRoutingId("ALICE");
		message.setReceiverRoutingId("BOB");
		message.setMetadata("X420.P2.Subject", "invoice");
		PackagedMessageState packaged = PackagedMessageState.createInstance(false);
		packaged.setBackupFilename(backup.getAbsolutePath());
		packaged.setMessageId("X420-1");
		packaged.setReceiptRequested(ReceiptType.NONE);
		// No receipt is asked for, but a delivery notice is. With that notice requested, the
		// receiver sees a third message after the content.
		packaged.setDeliveryNoticeRequested(ReceiptType.X400_DELIVERY_AND_NON_DELIVERY);
		message.setCurrentState(packaged);

		// The sender is disconnected before the receiver connects, so everything that is read
		// comes from this single send.
		X420Client sender = client("secret");
		try {
			sender.send(message);
		} finally {
			sender.disconnect();
		}

		X420Client receiver = client("secret");
		try {
			// The first message carries the packaged message id "X420-1" as its P1 content id. The
			// second carries the routing ids, the subject and the payload. The third repeats the
			// content id.
			X420Message sent = receiver.receive();
			assertEquals("1", sent.getMetadata("X400.InboundMessageType"));
			assertEquals("X420-1", sent.getMetadata("X400.P1.ContentId"));
			X420Message inbound = receiver.receive();
			assertEquals("2", inbound.getMetadata("X400.InboundMessageType"));
			assertEquals("ALICE", inbound.getMetadata("SenderRoutingId"));
			assertEquals("BOB", inbound.getMetadata("ReceiverRoutingId"));
			assertEquals("invoice", inbound.getMetadata("X420.P2.Subject"));
			assertEquals("EDI payload", new String(VirtualData.valueOf(inbound.getData()), StandardCharsets.US_ASCII));
			X420Message delivered = receiver.receive();
			assertEquals("3", delivered.getMetadata("X400.InboundMessageType"));
			assertEquals("X420-1", delivered.getMetadata("X400.P1.ContentId"));
			// After the commit, a further receive returns null because no message is left to take.
			receiver.commit();
			assertNull(receiver.receive());
		} finally {
			receiver.disconnect();
		}
	}
}
