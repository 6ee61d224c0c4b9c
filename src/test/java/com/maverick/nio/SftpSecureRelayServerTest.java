/*
 * Sets up an SshContext whose virtual file system is rooted in a temporary folder and whose native
 * authentication is a proxy that accepts everything. It injects that context into the relay by
 * reflection and registers login parameter 7 for "partner". One relay ServiceProcess then runs
 * over a loopback socket pair; the client sends a prefix whose length field exceeds the limit and
 * expects the relay to close the connection.
 */
package com.maverick.nio;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.auth.impl.LoginServiceImpl;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.NativeAuthenticationProvider;
import com.maverick.sshd.vfs.VirtualFileSystem;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The relay passes SFTP frames from the DMZ to the SFTP subsystem of a logged-in user. */
public class SftpSecureRelayServerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test(timeout = 60000)
	@SuppressWarnings("unchecked")
	public void dropsTheConnectionOnAFrameLongerThanAnSftpMessage() throws Exception {
		System.setProperty("com.maverick.sshd.vfs.VFSRoot", dir.getRoot().getPath());
		// The permission handler property is cleared so that a value left by other code in the
		// same JVM does not apply.
		System.clearProperty("com.maverick.sshd.vfs.VFSPermissionHandler");
		SshContext context = new SshContext();
		context.setAuthenticationProvider(new AuthenticationProvider((NativeAuthenticationProvider) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {NativeAuthenticationProvider.class},
				(p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null), context));
		context.setFileSystemProvider(VirtualFileSystem.class);
		SftpSecureRelayServer relay = new SftpSecureRelayServer(null);
		// The private context field is set by reflection; a relay built with null has no context
		// of its own.
		Field f = SftpSecureRelayServer.class.getDeclaredField("context");
		f.setAccessible(true);
		f.set(relay, context);
		f = LoginServiceImpl.class.getDeclaredField("loginParams");
		f.setAccessible(true);
		((Map<Integer, String>) f.get(LoginServiceImpl.getInstance())).put(7, "partner");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 picks any free port, with a backlog of one connection.
		try (ServerSocket listener = new ServerSocket(0, 1, loopback);
				Socket client = new Socket(loopback, listener.getLocalPort())) {
			relay.new ServiceProcess(listener.accept()).start();
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			out.write(new byte[15]);
			out.writeLong(7);
			// (1 << 24) + 1 is 16777217, one more than 16 MiB.
			out.writeInt((1 << 24) + 1);
			// The 10-second read timeout makes a relay that keeps the connection open fail with
			// SocketTimeoutException well before the 60-second test timeout.
			client.setSoTimeout(10000);
			// A read of -1 means the relay closed the connection.
			assertEquals(-1, client.getInputStream().read());
		}
	}
}
