package com.elronor.tradingengine.transport.ssh.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.After;
import org.apache.sshd.core.CoreModuleProperties;
import org.junit.Test;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.sftp.server.SftpSubdirectory;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshAccessManager;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.sftp.SftpClient;
import com.elronor.tradingengine.transport.sftp.SftpClientFactory;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.nio.DaemonContext;
import com.maverick.sshd.SshContext;

/**
 * A file that an SSH user uploads over SFTP into the folder of an embedded SFTP server
 * exchange point becomes a message of that exchange point. The server is the one SshServer
 * configures for ManagedSshServer; its access check begins behind the system throttle, whose start
 * meets the licence.
 */
public class SshServerTest {

	private org.apache.sshd.server.SshServer listener;

	@After
	public void tearDown() throws Exception {
		if (listener != null) listener.stop(true);
		MembershipManager.getInstance().disconnect();
	}

	@Test
	public void filesThatAnSshUserUploadsAreReceivedAlsoAfterAPasswordChange() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		MembershipManager.getInstance().connect("te1", "TE");
		// the system properties of the client side: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		SystemPropertiesCache.getInstance().put("dmzNode.shouldOutSecurityTerminateInDmz", "false");
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SshEmbeddedServerSettings settings = new SshEmbeddedServerSettings();
		settings.setLocalPort(port);
		settings.setPasswordAuthentication(true);
		SshUser user = new SshUser(null, "trading", "sftpup", "Secret-12345");
		SftpSubdirectory home = new SftpSubdirectory(user, "/");
		SftpEmbeddedServerExchangePoint exchange = new SftpEmbeddedServerExchangePoint();
		exchange.setServerSettings(settings);
		exchange.addSftpSubdirectory(home);
		ConsumptionProperties props = new ConsumptionProperties();
		props.setBusinessProtocolType("RAW");
		props.setBusinessProtocolVersion("1.0");
		exchange.setConsumptionProps(props);
		exchange.setDoBackup(true);
		exchange.setEnabled(true);
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		for (Object entity : new Object[] {settings, user, home, exchange}) store.persist(entity);
		store.getTransaction().commit();
		store.close();

		// as ServerManager hands the stored settings to ManagedSshServer, which keeps a copy
		SshServerSettings running = (SshServerSettings) PersistenceUtil.createEntityManager()
				.find(SftpEmbeddedServerExchangePoint.class, exchange.getJpaId()).getServerSettings().copy();
		final SshContext[] context = new SshContext[1];
		SshServer server = new SshServer(running);
		server.configure(new DaemonContext(server) {
			public void addListeningInterface(String address, int localPort, SshContext listening) { context[0] = listening; }
			public void addListeningInterface(InetAddress address, int localPort, SshContext listening) { context[0] = listening; }
		});
		// the access check's work behind its throttle: a user of the namespace may connect
		context[0].setAccessManager(new SshAccessManager("trading", port) {
			public boolean canConnect(String username) {
				try {
					return new SshUserManager("trading").getUserByName(username) != null;
				} catch (SshServerException e) {
					return false;
				}
			}
			public boolean canConnect(SocketAddress address) { return true; }
		});
		listener = context[0].createServer(new InetSocketAddress("127.0.0.1", port));

		// one I/O thread serves every login, as a pooled thread serves the logins of many sessions
		CoreModuleProperties.NIO_WORKERS.set(listener, 1);
		listener.start();
		byte[] hostKey = Files.readAllBytes(new File(FileRegistryHelper.getInstance().getKeysDir(false), settings.getRSAKeyName() + ".pub").toPath());
		upload(port, hostKey, "Secret-12345", "despatch.edi");
		// the administration changes the password; the user's next login takes the new one
		store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.find(SshUser.class, user.getJpaId()).setPassword("Changed-67890");
		store.getTransaction().commit();
		store.close();
		upload(port, hostKey, "Changed-67890", "despatch2.edi");

		List<Message> received = SignedSendSetup.receivedAt(exchange);
		assertEquals(2, received.size());
		for (Message message : received) {
			assertEquals("Consumed", message.getCurrentStateType());
			assertEquals("UNB+UNOA:1+" + message.getConsumptionFilename(), new String(VirtualData.valueOf(message.getContent()), StandardCharsets.US_ASCII));
		}
	}

	/** Logs in as sftpup with the password and uploads a file of the name, as an SFTP delivery does. */
	private static void upload(int port, byte[] hostKey, String password, String filename) throws Exception {
		SftpClientSettings client = new SftpClientSettings();
		client.setHost("127.0.0.1");
		client.setPort(port);
		client.setUserName("sftpup");
		client.setUserPassword(password);
		client.setPasswordAuthentication(true);
		client.setHostPublicKeyBytes(hostKey);
		client.setPickupDir("");
		client.setReadTimeoutMs(10000);
		client.setConnectTimeoutMs(10000);
		client.setOverrideSSH(true);
		client.setSshCiphers(new String[] {"aes128-ctr"});
		SftpClient sftp = SftpClientFactory.getInstance().createSftpClient(client);
		sftp.connect();
		sftp.authenticate();
		try {
			SftpMessage file = new SftpMessage();
			file.setData(new VirtualData(("UNB+UNOA:1+" + filename).getBytes(StandardCharsets.US_ASCII)));
			file.setFilename(filename);
			sftp.send(file);
		} finally {
			sftp.disconnect();
		}
	}
}
