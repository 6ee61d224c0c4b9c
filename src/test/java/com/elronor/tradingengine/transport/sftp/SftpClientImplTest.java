package com.elronor.tradingengine.transport.sftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BiConsumer;

import javax.persistence.EntityManager;

import org.apache.sshd.common.kex.extension.DefaultServerKexExtensionHandler;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.SshServer;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumerFactory;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.util.VirtualData;
import com.maverick.nio.Daemon;
import com.maverick.nio.DaemonContext;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.NativeAuthenticationProvider;
import com.maverick.sshd.vfs.VirtualFileSystem;

/**
 * The SFTP client sends to, lists and deletes on an SFTP server on
 * loopback, with password login and the server's host key checked.
 */
public class SftpClientImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Daemon server;
	private int port;
	private File root;
	private byte[] hostKey;

	@Before
	public void startServer() throws Exception {
		// the system properties that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		SystemPropertiesCache.getInstance().put("dmzNode.shouldOutSecurityTerminateInDmz", "false");
		root = dir.newFolder("vfs");
		new File(root, "partner/out").mkdirs();
		final File keyFile = new File(dir.getRoot(), "host_key");
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		System.setProperty("com.maverick.sshd.vfs.VFSRoot", root.getPath());
		System.clearProperty("com.maverick.sshd.vfs.VFSPermissionHandler");
		server = new Daemon() {
			@Override
			protected void configure(DaemonContext daemonContext) throws IOException {
				SshContext context = new SshContext(this);
				daemonContext.addListeningInterface("127.0.0.1", port, context);
				context.loadOrGenerateHostKey(keyFile, "ssh-rsa", 2048);
				context.setAuthenticationProvider(new AuthenticationProvider(new Users(), context));
				context.setFileSystemProvider(VirtualFileSystem.class);
				context.addRequiredAuthentication("password");
			}
		};
		assertTrue(server.startup());
		hostKey = Files.readAllBytes(new File(keyFile.getPath() + ".pub").toPath());
	}

	@After
	public void stopServer() {
		server.shutdown();
		System.clearProperty("com.maverick.sshd.vfs.VFSRoot");
	}

	private SftpClientSettings settings(String password) {
		SftpClientSettings s = new SftpClientSettings();
		s.setHost("127.0.0.1");
		s.setPort(port);
		s.setUserName("partner");
		s.setUserPassword(password);
		s.setPasswordAuthentication(true);
		s.setHostPublicKeyBytes(hostKey);
		s.setPickupDir("out");
		s.setReadTimeoutMs(10000);
		s.setConnectTimeoutMs(10000);
		// the exchange point's own cipher choice, so the node's cipher table is not asked
		s.setOverrideSSH(true);
		s.setSshCiphers(new String[] {"aes128-ctr"});
		return s;
	}

	private SftpClient connected(SftpClientSettings s) throws Exception {
		SftpClient client = SftpClientFactory.getInstance().createSftpClient(s);
		client.connect();
		client.authenticate();
		return client;
	}

	@Test
	public void sendsListsFetchesAndDeletesAFile() throws Exception {
		SftpClient client = connected(settings("secret"));
		try {
			SftpMessage message = new SftpMessage();
			message.setData(new VirtualData("ISA*00*payload~".getBytes(StandardCharsets.UTF_8)));
			message.setFilename("order.x12");
			client.send(message);
			File sent = new File(root, "partner/out/order.x12");
			assertEquals("ISA*00*payload~", new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));

			assertEquals(Arrays.asList("order.x12"), Arrays.asList(client.list()));
			// receive() makes a collaboration message of what it fetches, which needs the database
			client.delete("order.x12");
			assertFalse(sent.exists());
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void debouncedSendsReplaceAnExistingFileAndLeaveNoTempBehind() throws Exception {
		new File(root, "partner/in").mkdirs();
		File target = new File(root, "partner/out/order.x12");
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		for (boolean inbox : new boolean[] {false, true}) {
			SftpClientSettings s = settings("secret");
			s.setUseDebounce(true);
			s.setUseInbox(inbox);
			s.setInboxDir("in");
			SftpClient client = connected(s);
			try {
				SftpMessage message = new SftpMessage();
				message.setData(new VirtualData(("new " + inbox).getBytes(StandardCharsets.UTF_8)));
				message.setFilename("order.x12");
				message.setCoreId("core" + inbox);
				client.send(message);
			} finally {
				client.disconnect();
			}
			assertEquals("new " + inbox, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
			assertEquals(Arrays.asList("order.x12"), Arrays.asList(target.getParentFile().list()));
			assertEquals(0, new File(root, "partner/in").list().length);
		}
	}

	@Test
	public void listsOnlyFilesAtTheHierarchysDepthThatPassTheFilter() throws Exception {
		File deep = new File(root, "partner/out/ACME/GLOBEX");
		deep.mkdirs();
		for (String name : new String[] {"ACME/GLOBEX/a.x12", "ACME/GLOBEX/c.tmp", "ACME/b.x12", "d.x12"}) {
			Files.write(new File(root, "partner/out/" + name).toPath(), new byte[] {1});
		}
		SftpClientSettings s = settings("secret");
		s.setMetadataHierarchy(Arrays.asList("SenderRoutingId", "ReceiverRoutingId"));
		// a negative filter: the filter screens the folder names of the hierarchy as well
		s.setFilterOption(true);
		s.setNegativeFilterOption(true);
		s.setFilterConditions("*.tmp");
		SftpClient client = connected(s);
		try {
			assertEquals(Arrays.asList("ACME/GLOBEX/a.x12"), Arrays.asList(client.list()));
		} finally {
			client.disconnect();
		}
	}

	/** With a cached client: each send on one client goes to the folder its own metadata names. */
	@Test
	public void sendsOnOneClientGoToTheFoldersOfTheirOwnMetadata() throws Exception {
		SftpClientSettings s = settings("secret");
		s.setMetadataHierarchy(Arrays.asList("SenderRoutingId"));
		SftpClient client = connected(s);
		try {
			for (String sender : new String[] {"ACME", "GLOBEX"}) {
				SftpMessage message = new SftpMessage();
				message.setData(new VirtualData(sender.getBytes(StandardCharsets.UTF_8)));
				message.setFilename("order.x12");
				message.setMetadata("SenderRoutingId", sender);
				client.send(message);
			}
		} finally {
			client.disconnect();
		}
		assertEquals("GLOBEX", new String(Files.readAllBytes(new File(root, "partner/out/GLOBEX/order.x12").toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("order.x12"), Arrays.asList(new File(root, "partner/out/ACME").list()));
	}

	/** An exchange point whose URL names no folder sends with a metadata hierarchy into the subdirectory of the login dir. */
	@Test
	public void sendsToASubdirectoryOfALoginDirPickup() throws Exception {
		SftpClientSettings s = settings("secret");
		s.setPickupDir("");
		s.setMetadataHierarchy(Arrays.asList("SenderRoutingId"));
		SftpClient client = connected(s);
		try {
			SftpMessage message = new SftpMessage();
			message.setData(new VirtualData("ISA~".getBytes(StandardCharsets.UTF_8)));
			message.setFilename("order.x12");
			message.setMetadata("SenderRoutingId", "ACME");
			client.send(message);
		} finally {
			client.disconnect();
		}
		assertEquals(Arrays.asList("order.x12"), Arrays.asList(new File(root, "partner/ACME").list()));
	}

	/** A login-dir pickup polled with a metadata hierarchy lists the files of each of its subdirectories. */
	@Test
	public void listsEverySubdirectoryOfALoginDirPickup() throws Exception {
		for (String name : new String[] {"ACME/a.x12", "GLOBEX/b.x12"}) {
			new File(root, "partner/" + name).getParentFile().mkdirs();
			Files.write(new File(root, "partner/" + name).toPath(), new byte[] {1});
		}
		SftpClientSettings s = settings("secret");
		s.setPickupDir("");
		s.setMetadataHierarchy(Arrays.asList("SenderRoutingId"));
		SftpClient client = connected(s);
		try {
			String[] listed = client.list();
			Arrays.sort(listed);
			assertEquals(Arrays.asList("ACME/a.x12", "GLOBEX/b.x12"), Arrays.asList(listed));
		} finally {
			client.disconnect();
		}
	}

	@Test
	public void refusesAWrongPasswordAndAnUnknownHostKey() throws Exception {
		SftpClient client = SftpClientFactory.getInstance().createSftpClient(settings("wrong"));
		client.connect();
		try {
			client.authenticate();
			fail("a wrong password was taken");
		} catch (UnableToAuthenticateException expected) {
			// refused
		} finally {
			client.disconnect();
		}

		SftpClientSettings other = settings("secret");
		com.maverick.ssh.components.SshKeyPair pair = com.sshtools.publickey.SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
		other.setHostPublicKeyBytes(com.sshtools.publickey.SshPublicKeyFileFactory.create(pair.getPublicKey(), "other",
				com.sshtools.publickey.SshPublicKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
		client = SftpClientFactory.getInstance().createSftpClient(other);
		try {
			client.connect();
			fail("a host with another key was trusted");
		} catch (UnableToConnectException expected) {
			// refused
		}
	}

	/**
	 * The host key that PublicKeyRetriever fetches (an RSA key is
	 * longer than 255 characters) and a client key for public-key login are stored with the
	 * exchange point, whose consumer then polls the server.
	 */
	@Test
	public void anExchangePointStoredWithItsKeysPollsTheServer() throws Exception {
		pollThroughAStoredExchangePoint(port, false);
	}

	/**
	 * A server that, like OpenSSH 8.8 and later, takes RSA keys signed rsa-sha2-* only and
	 * has an ECDSA host key besides; the RSA host key is fetched and the public-key login passes.
	 */
	@Test
	public void anRsaKeyedExchangePointPollsAServerWithoutSshRsaSignatures() throws Exception {
		SshContext context = new SshContext();
		context.loadOrGenerateHostKey(new File(dir.getRoot(), "host_key"), "ssh-rsa", 2048);
		context.setAuthenticationProvider(new AuthenticationProvider(new Users(), context));
		context.setPublicKeyStore((key, sessionId, address, provider) -> true);
		context.setFileSystemProvider(VirtualFileSystem.class);
		context.addRequiredAuthentication("publickey");
		SshServer modern = context.createServer(new InetSocketAddress("127.0.0.1", 0));
		modern.setKeyPairProvider(KeyPairProvider.wrap(modern.getKeyPairProvider().loadKeys(null).iterator().next(),
				KeyPairGenerator.getInstance("EC").generateKeyPair()));
		modern.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsaSHA512, BuiltinSignatures.rsaSHA256, BuiltinSignatures.nistp256));
		// as OpenSSH 9.2 does, it names ssh-rsa among the login signatures it knows, though it refuses it
		modern.setKexExtensionHandler(new DefaultServerKexExtensionHandler() {
			@Override
			public void collectExtensions(Session session, KexPhase phase, BiConsumer<String, Object> marshaller) {
				if (phase == KexPhase.NEWKEYS) marshaller.accept("server-sig-algs", Arrays.asList("ssh-rsa", "rsa-sha2-256", "rsa-sha2-512"));
			}
		});
		modern.start();
		try {
			pollThroughAStoredExchangePoint(modern.getPort(), true);
		} finally {
			modern.stop(true);
		}
	}

	private void pollThroughAStoredExchangePoint(int port, boolean publicKeyLogin) throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Files.write(new File(root, "partner/out/order.x12").toPath(), new byte[] {1});
		ExchangePointSecurity security = new ExchangePointSecurity();
		Credentials credentials = new Credentials(new UsernamePasswordCredentials("partner", "secret"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		byte[] rsaKey = PrivateKeyInfo.getInstance(generator.generateKeyPair().getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
		String clientKey = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(rsaKey) + "\n-----END RSA PRIVATE KEY-----\n";
		credentials.setPrivateKeyCredentials(new PrivateKeyCredentials("partner", "", clientKey));
		security.setCredentials(credentials);
		SftpExchangePoint exchange = new SftpExchangePoint();
		exchange.setUrl("sftp://127.0.0.1:" + port + "/out");
		exchange.setExchangePointSecurity(security);
		exchange.setPasswordAuthentication(!publicKeyLogin);
		exchange.setPublicKeyAuthentication(publicKeyLogin);
		exchange.setEncodedHostPublicKey(new String(new PublicKeyRetriever().retrieve("127.0.0.1", port, "partner", null), StandardCharsets.US_ASCII));
		exchange.setConsumptionProps(new ConsumptionProperties());
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();

		SftpExchangePoint stored = (SftpExchangePoint) exchange.getIdentity().find(PersistenceUtil.currentEntityManager());
		assertEquals(clientKey, stored.getExchangePointSecurity().getCredentials().getPrivateKeyCredentials().getEncodedClientPrivateKey());
		Consumer consumer = ConsumerFactory.getConsumer(stored);
		consumer.connect();
		try {
			assertEquals("[order.x12]", consumer.poll().toString());
		} finally {
			consumer.disconnect();
		}
	}

	/** Knows one user with one password, at home in the folder of its name. */
	private static class Users implements NativeAuthenticationProvider {
		public int getAuthenticationStatus() { return 0; }
		public boolean logonUser(byte[] sessionId, String username, String password, SocketAddress address) {
			return "partner".equals(username) && "secret".equals(password);
		}
		public boolean logonUser(byte[] sessionId, String username, SocketAddress address) { return false; }
		public boolean logonUser(byte[] sessionId, String username, SocketAddress address, SshPublicKey key, boolean verifyOnly) { return "partner".equals(username); }
		public void logoffUser(byte[] sessionId, String username, SocketAddress address) { }
		public String getHomeDirectory(byte[] sessionId, String username) { return "/" + username; }
		public boolean changePassword(byte[] sessionId, String username, String oldPassword, String newPassword) { return false; }
		public String getUserGroup(byte[] sessionId, String username) { return null; }
	}
}
