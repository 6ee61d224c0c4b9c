package com.elronor.tradingengine.transport.ftp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;

/**
 * TR-19: the FTP client sends a file through the installation's command set (ftpcommandset.xml,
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
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void sendsThroughTheInboxAndReplacesTheFileInThePickupFolder() throws Exception {
		File target = new File(home, "out/ACME/order.x12");
		target.getParentFile().mkdirs();
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		FtpClientSettings settings = new FtpClientSettings();
		settings.setTransportId("FtpClientImplTest");
		settings.setHost("127.0.0.1");
		settings.setControlPort(port);
		settings.setUser("partner");
		settings.setPassword("secret");
		settings.setConnectTimeoutMs(10000);
		settings.setReadTimeoutMs(10000);
		settings.setPickupDir("out/ACME");
		settings.setUseDebounce(true);
		settings.setUseInbox(true);
		settings.setInboxDir("in");
		settings.setOverwriteIfDuplicate(true);
		settings.setUseTokenProtection(false);
		settings.setCommandSet(new FtpClientCommandSet(
				FileRegistry.getInstance().getFile(FtpConstants.DEFAULT_COMMANDSET_FILENAME, FtpConstants.DEFAULT_COMMANDSET_PATH)));

		FtpClient client = FtpClientFactory.getInstance().createFtpClient(settings);
		client.connect();
		try {
			client.authenticate();
			FtpMessage message = new FtpMessage();
			message.setData(new VirtualData("ISA*00*payload~".getBytes(StandardCharsets.UTF_8)));
			message.setFilename("order.x12");
			message.setCoreId("core1");
			client.send(message);
			assertEquals(15, ((FtpClientImpl) client).getBytesTransferred());
		} finally {
			client.disconnect();
		}
		assertEquals("ISA*00*payload~", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("order.x12"), Arrays.asList(target.getParentFile().list()));
		assertEquals(0, new File(home, "in").list().length);
	}
}
