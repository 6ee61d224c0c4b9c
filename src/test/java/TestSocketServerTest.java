/*
 * Starts TestSocketServer in its own JVM with "-log" and a free port, connects, sends one string
 * and closes the connection. The test then checks that the process exits with 0 and that the log
 * it wrote in the temporary working folder holds both the text and the end-of-file message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The raw socket listener logs the bytes a client sends on a loopback port. */
public class TestSocketServerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void logsReceivedBytesAndEndsAtEndOfStream() throws Exception {
		int port;
		// Binding port 0 and closing again finds a port that was free a moment ago; another
		// process could take it before the server binds.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// The classpath is the folder or jar that TestSocketServer was loaded from, so the child
		// JVM sees the compiled test classes.
		String classes = new File(TestSocketServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classes, "TestSocketServer", "-log", String.valueOf(port))
				.directory(dir.getRoot()).redirectErrorStream(true).start();
		Socket socket = null;
		// Retries up to 100 times, 100 ms apart, about ten seconds in all, while the child JVM
		// starts; if it never listens, socket stays null and the next step throws.
		for (int i = 0; socket == null && i < 100; i++) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(100);
			}
		}
		// Closing the stream ends the connection, which the server reads as end of stream.
		try (OutputStream out = socket.getOutputStream()) {
			out.write("hello trading partner".getBytes(StandardCharsets.ISO_8859_1));
		}
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
		// The log is read from the process's working directory, the temporary folder set on the
		// process builder.
		String log = new String(Files.readAllBytes(new File(dir.getRoot(), "TestSocketServer.log").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(log, log.contains("hello trading partner"));
		assertTrue(log, log.contains("End of file reached."));
	}
}
