/*
 * setUp starts a loopback X435ApiServer on a port chosen by the system, over a temporary directory
 * whose config/passwd holds the API password. The client helper connects and authenticates an
 * X435Client against that server. One client sends the packaged message and disconnects, and a
 * second client receives two messages, commits, and finds nothing more. tearDown closes the
 * server, resets Crossworks and restores the provider list that was saved before initialization.
 */
package com.elronor.tradingengine.transport.x400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrolia.x435api.X435ApiServer;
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
 * A message packaged for X.435 goes out through the X435Client as the producer drives it
 * (connect, authenticate, send) to the loopback user agent, and is taken back in as the
 * consumer drives it (connect, authenticate, receive, commit), request ids coming from the
 * database counter.
 */
public class X435ClientTest {

	private X435ApiServer server;
	private File dir;
	/**
	 * This is the JVM's provider list from before Crossworks.initialize. tearDown removes every
	 * provider and re-adds these in order.
	 */
	private Provider[] jvmProviders;

	@Before
	public void setUp() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		dir = Files.createTempDirectory("x435").toFile();
		new File(dir, "config").mkdirs();
		Files.write(new File(dir, "config/passwd").toPath(), "secret".getBytes(StandardCharsets.US_ASCII));
		// Port 0 lets the server pick a free port, which is passed to the client settings through
		// getPort.
		server = new X435ApiServer(0, dir);
		Thread t = new Thread(server);
		t.setDaemon(true);
		// The server runs on a daemon thread, so it does not hold the JVM open.
		t.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	/**
	 * Settings select the X435 subsystem type on the local server. Authentication depends on the
	 * password matching config/passwd, and authenticate must follow connect.
	 */
	private X435Client client(String password) throws Exception {
		X400ClientSettings settings = new X400ClientSettings();
		settings.setHost("localhost");
		settings.setPort(server.getPort());
		settings.setApiPassword(password);
		settings.setSubsystemType("X435");
		settings.setSubsystemName("LOCAL");
		X435Client client = new X435Client(settings);
		client.connect();
		client.authenticate();
		return client;
	}

	@Test
	public void sendsAPackagedMessageAndReceivesItBack() throws Exception {
		// The packaged state points at this backup file, which holds the same bytes as the message
		// data.
		File backup = new File(dir, "backup.dat");
		Files.write(backup.toPath(), "EDI payload".getBytes(StandardCharsets.US_ASCII));
		Message message = new Message(new VirtualData("EDI payload".getBytes(StandardCharsets.US_ASCII)));
		message.setSenderRoutingId("ALICE");
		message.setReceiverRoutingId("BOB");
		PackagedMessageState packaged = PackagedMessageState.createInstance(false);
		packaged.setBackupFilename(backup.getAbsolutePath());
		packaged.setMessageId("X435-1");
		// A class 0 receipt is requested and no delivery notice, so only two messages come back,
		// where the X.420 case with a delivery notice gets three.
		packaged.setReceiptRequested(ReceiptType.X435_CLASS_0);
		packaged.setDeliveryNoticeRequested(ReceiptType.NONE);
		message.setCurrentState(packaged);

		X435Client sender = client("secret");
		try {
			sender.send(message);
		} finally {
			sender.disconnect();
		}

		X435Client receiver = client("secret");
		try {
			// The first message carries "X435-1" as its P1 content id. The second carries the
			// sender and receiver routing ids and the payload.
			X435Message sent = receiver.receive();
			assertEquals("1", sent.getMetadata("X400.InboundMessageType"));
			assertEquals("X435-1", sent.getMetadata("X400.P1.ContentId"));
			X435Message inbound = receiver.receive();
			assertEquals("2", inbound.getMetadata("X400.InboundMessageType"));
			assertEquals("ALICE", inbound.getMetadata("SenderRoutingId"));
			assertEquals("BOB", inbound.getMetadata("ReceiverRoutingId"));
			assertEquals("EDI payload", new String(VirtualData.valueOf(inbound.getData()), StandardCharsets.US_ASCII));
			// The commit takes place before the last receive, which returns null because the queue
			// is now empty.
			receiver.commit();
			assertNull(receiver.receive());
		} finally {
			receiver.disconnect();
		}
	}
}
