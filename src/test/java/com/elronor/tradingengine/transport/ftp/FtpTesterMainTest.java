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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/**
 * The FTP tester writes a numbered test file to send, and, with its answers piped in,
 * sends a file to an FTP server.
 */
public class FtpTesterMainTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesANumberedTestFile() throws Exception {
		File file = new File(dir.getRoot(), "test.txt");
		MainRunner run = MainRunner.run(dir.getRoot(), FtpTester.class.getName(), "-testfile", file.getPath(), "3");
		assertEquals(run.output, 0, run.exitCode);
		String nl = System.lineSeparator();
		assertEquals("1" + nl + "2" + nl + "3" + nl, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
	}

	/** The tester in its own JVM, behind the set-up that a node's start gives it: the installation's conf and a loaded database. */
	public static class Installed {
		public static void main(String[] args) throws Exception {
			InstallConf.conf();
			new SchemaLoader().start("sharedSchemas");
			new SchemaLoader().start("tradingEngineSchemas");
			FtpTester.main(args);
		}
	}

	/** Each prompt, the tester's own and the console's, reads the next piped line. */
	@Test
	public void sendsAFileWithItsAnswersPipedIn() throws Exception {
		File local = dir.newFolder("local");
		Files.write(new File(local, "order.edi").toPath(), "UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII));
		File out = dir.newFolder("root", "out");
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("partner");
		user.setPassword("secret");
		user.setHomeDirectory(out.getParent());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		MainRunner run;
		try {
			// blank answers to the four setting questions, then the commands
			run = MainRunner.run(dir.getRoot(), "\n\n\n\nLCD " + local + "\nSEND order.edi\nQUIT\n",
					Arrays.asList("-Djava.security.properties=" + new File(InstallConf.conf(), "xmldsig.security")), Installed.class.getName(),
					"-host", "127.0.0.1", "-port", Integer.toString(port), "-user", "partner", "-password", "secret", "-pickup", "/out",
					"-inbox", "/in", "-producer", "-overwrite", "false", "-debounce", "false");
		} finally {
			server.stop();
		}
		assertEquals(run.output, 0, run.exitCode);
		assertEquals("UNB+UNOA:1", new String(Files.readAllBytes(new File(out, "order.edi").toPath()), StandardCharsets.US_ASCII));
	}
}
