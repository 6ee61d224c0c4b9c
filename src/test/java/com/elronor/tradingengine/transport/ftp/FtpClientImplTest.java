package com.elronor.tradingengine.transport.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.FtpConsumer;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;

/**
 * The FTP client sends a file through the installation's command set (ftpcommandset.xml,
 * found through the file registry as the transport settings find it) to an FTP server on loopback:
 * it makes the pickup folders, uploads to a temp name in the inbox, deletes the file it replaces
 * and renames the upload into place.
 */
public class FtpClientImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private File home;
	/** The data ports that the client named in its PORT commands. */
	private final List<Integer> dataPorts = Collections.synchronizedList(new ArrayList<Integer>());

	@Before
	public void startServer() throws Exception {
		InstallConf.conf();
		// the system properties that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		SystemPropertiesCache.getInstance().put("dmzNode.shouldOutSecurityTerminateInDmz", "false");
		home = dir.newFolder("partner");
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("partner");
		user.setPassword("secret");
		user.setHomeDirectory(dir.getRoot().getPath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		// the session starts in /partner below the server's root, as on a server that doesn't chroot
		serverFactory.setFileSystem(u -> {
			FileSystemView view = new NativeFileSystemFactory().createFileSystemView(u);
			view.changeWorkingDirectory("/partner");
			return view;
		});
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("ports", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				if ("PORT".equals(request.getCommand())) {
					String[] fields = request.getArgument().split(",");
					dataPorts.add(Integer.parseInt(fields[4]) * 256 + Integer.parseInt(fields[5]));
				}
				return FtpletResult.DEFAULT;
			}
		});
		serverFactory.setFtplets(ftplets);
		server = serverFactory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The settings of a client of the partner's account with the installation's command set. */
	private FtpClientSettings settings(String pickupDir) throws Exception {
		FtpClientSettings settings = new FtpClientSettings();
		settings.setTransportId("FtpClientImplTest");
		settings.setHost("127.0.0.1");
		settings.setControlPort(port);
		settings.setUser("partner");
		settings.setPassword("secret");
		settings.setConnectTimeoutMs(10000);
		settings.setReadTimeoutMs(10000);
		settings.setPickupDir(pickupDir);
		settings.setCommandSet(new FtpClientCommandSet(
				FileRegistry.getInstance().getFile(FtpConstants.DEFAULT_COMMANDSET_FILENAME, FtpConstants.DEFAULT_COMMANDSET_PATH)));
		return settings;
	}

	@Test
	public void sendsThroughTheInboxAndReplacesTheFileInThePickupFolder() throws Exception {
		File target = new File(home, "out/ACME/order.x12");
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		FtpClientSettings settings = settings("out/ACME");
		settings.setUseDebounce(true);
		settings.setUseInbox(true);
		settings.setInboxDir("in");
		settings.setOverwriteIfDuplicate(true);
		settings.setUseTokenProtection(false);

		FtpClient client = connected(settings);
		try {
			client.send(message("order.x12", "ISA*00*payload~", "core1"));
			assertEquals(15, ((FtpClientImpl) client).getBytesTransferred());
		} finally {
			client.disconnect();
		}
		assertEquals("ISA*00*payload~", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("order.x12"), Arrays.asList(target.getParentFile().list()));
		assertEquals(0, new File(home, "in").list().length);
	}

	/** The user commands sent after login skip a blank line of the list and go on with the next. */
	@Test
	public void sendsTheUserCommandsAroundABlankLine() throws Exception {
		FtpClientSettings settings = settings("");
		settings.setUserCommands(new ArrayList<String>(Arrays.asList("MKD first", "", "MKD second")));
		connected(settings).disconnect();
		assertTrue(new File(home, "first").isDirectory());
		assertTrue(new File(home, "second").isDirectory());
	}

	/** A pickup folder that is the login dir, sent to with a metadata hierarchy, gets the subdirectory there. */
	@Test
	public void sendsToASubdirectoryOfALoginDirPickup() throws Exception {
		FtpClientSettings settings = settings("");
		settings.setMetadataHierarchy(new ArrayList<String>(Arrays.asList("SenderRoutingId")));
		FtpClient client = connected(settings);
		try {
			FtpMessage message = message("order.x12", "ISA~", "core1");
			message.setMetadata("SenderRoutingId", "ACME");
			client.send(message);
		} finally {
			client.disconnect();
		}
		assertEquals(Arrays.asList("order.x12"), Arrays.asList(new File(home, "ACME").list()));
	}

	/** Each send of a client with a metadata hierarchy goes below the configured pickup folder. */
	@Test
	public void sendsOfOneClientEachGoBelowThePickupFolder() throws Exception {
		FtpClientSettings settings = settings("out");
		settings.setMetadataHierarchy(new ArrayList<String>(Arrays.asList("SenderRoutingId")));
		FtpClient client = connected(settings);
		try {
			for (String sender : Arrays.asList("ACME", "GLOBEX")) {
				FtpMessage message = message(sender + ".x12", "ISA~", sender);
				message.setMetadata("SenderRoutingId", sender);
				client.send(message);
			}
		} finally {
			client.disconnect();
		}
		assertEquals("[GLOBEX.x12]", Arrays.toString(new File(home, "out/GLOBEX").list()));
	}

	/**
	 * A pickup folder polled with a metadata hierarchy lists the files of its subdirectories;
	 * a session that takes more than one of them (the exchange point's messages a connection) receives
	 * and deletes each, with its subdirectory as metadata.
	 */
	@Test
	public void receivesTheFilesOfTwoSubdirectoriesInOneSession() throws Exception {
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		NodeId node = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		try {
			for (String partner : Arrays.asList("ACME", "BETA")) {
				File file = new File(home, "out/" + partner + "/order.x12");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), ("ISA*" + partner + "~").getBytes(StandardCharsets.UTF_8));
			}
			FtpExchangePoint pickup = new FtpExchangePoint();
			pickup.setUrl("ftp://127.0.0.1:" + port + "/out");
			ExchangePointSecurity security = new ExchangePointSecurity();
			security.setCredentials(new Credentials(new UsernamePasswordCredentials("partner", "secret")));
			pickup.setExchangePointSecurity(security);
			pickup.setMetadataHierarchy(new ArrayList<String>(Arrays.asList("SenderRoutingId")));
			ConsumptionProperties props = new ConsumptionProperties();
			props.setBusinessProtocolType("RAW");
			props.setBusinessProtocolVersion("1.0");
			pickup.setConsumptionProps(props);
			pickup.setEnabled(true);
			pickup.persist();

			// the poll has a session of its own, as ExchangePointPoller has
			FtpConsumer consumer = new FtpConsumer(pickup);
			consumer.connect();
			List<ConsumptionFileDescription> files = new ArrayList<ConsumptionFileDescription>(consumer.poll());
			consumer.disconnect();
			assertEquals(2, files.size());
			List<String> received = new ArrayList<String>();
			consumer.connect();
			try {
				for (ConsumptionFileDescription file : files) {
					FtpMessage message = (FtpMessage) consumer.consume(file.getFileName());
					received.add(message.getMetadata("SenderRoutingId") + ":" + new String(VirtualData.valueOf(message.getData()), StandardCharsets.UTF_8));
					consumer.delete(file.getFileName());
				}
			} finally {
				consumer.disconnect();
			}
			Collections.sort(received);
			assertEquals(Arrays.asList("ACME:ISA*ACME~", "BETA:ISA*BETA~"), received);
			assertEquals(0, new File(home, "out/ACME").list().length + new File(home, "out/BETA").list().length);
		} finally {
			MembershipManager.getInstance().disconnect();
		}
	}

	/**
	 * A pickup folder that is the login dir, polled with a metadata hierarchy, lists the files
	 * of its subdirectories by their paths from it.
	 */
	@Test
	public void listsTheSubdirectoriesOfALoginDirPickup() throws Exception {
		for (String partner : Arrays.asList("ACME", "BETA")) {
			new File(home, partner).mkdirs();
			Files.write(new File(home, partner + "/order.x12").toPath(), "ISA~".getBytes(StandardCharsets.UTF_8));
		}
		FtpClientSettings settings = settings("");
		settings.setMetadataHierarchy(new ArrayList<String>(Arrays.asList("SenderRoutingId")));
		FtpClient client = connected(settings);
		try {
			List<String> listed = new ArrayList<String>(Arrays.asList(client.list()));
			Collections.sort(listed);
			assertEquals(Arrays.asList("ACME/order.x12", "BETA/order.x12"), listed);
		} finally {
			client.disconnect();
		}
	}

	/**
	 * In active mode each transfer listens on a port of the exchange point's
	 * range that the cluster's port singleton hands out, a port just freed coming last, so the
	 * second send of a session takes the next port.
	 */
	@Test
	public void sendsInActiveModeFromTheReservedDataPorts() throws Exception {
		NodeId node = MembershipManager.getInstance().connect("te1", "TE");
		MembershipManager.getInstance().setState(node, State.Started);
		int first = 0;
		// two free neighbouring ports
		while (first == 0) {
			try (ServerSocket probe = new ServerSocket(0); ServerSocket next = new ServerSocket(probe.getLocalPort() + 1)) {
				first = probe.getLocalPort();
			} catch (BindException taken) {
			}
		}
		try {
			FtpClientSettings settings = settings("out");
			settings.setPassive(false);
			settings.setActiveFTPPorts(first + "-" + (first + 1));
			settings.setPreserveFilename(true);
			settings.setOverwriteIfDuplicate(true);
			settings.setUseTokenProtection(false);
			FtpClient client = connected(settings);
			try {
				for (String name : Arrays.asList("a.x12", "b.x12")) {
					client.send(message(name, "ISA*" + name + "~", "core-" + name));
				}
			} finally {
				client.disconnect();
			}
		} finally {
			MembershipManager.getInstance().disconnect();
		}
		assertEquals("ISA*b.x12~", new String(Files.readAllBytes(new File(home, "out/b.x12").toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList(first, first + 1), dataPorts);
	}

	private static FtpMessage message(String filename, String payload, String coreId) {
		FtpMessage message = new FtpMessage();
		message.setData(new VirtualData(payload.getBytes(StandardCharsets.UTF_8)));
		message.setFilename(filename);
		message.setCoreId(coreId);
		return message;
	}

	/** A client of the settings, connected and logged in. */
	private static FtpClient connected(FtpClientSettings settings) throws Exception {
		FtpClient client = FtpClientFactory.getInstance().createFtpClient(settings);
		client.connect();
		client.authenticate();
		return client;
	}
}
