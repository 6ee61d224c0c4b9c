/*
 * Runs a TLS handshake twice between a server socket that SSLSecurity builds from a setup's
 * personal certificate and a client that SSLSecurity builds from HTTPS client settings. The
 * client's key comes from a keytool PKCS #12 file persisted into one PSE, while a second PSE
 * trusts the server's certificate. The first handshake must be refused; once the server's PSE
 * trusts the client certificate, the second must return the client's subject while a log4j
 * appender collects debug messages.
 */
package com.elronor.crossworks.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.test.SignedSendSetup;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A TLS server that SSLSecurity builds from a personal certificate and that needs client
 * authentication takes the client certificate that an HTTPS client's SSLSecurity offers from the
 * client-auth PSE of its settings, trusting the server by the settings' other PSE, once the
 * server's PSE trusts that certificate, and refuses it before; with debug logging, the client logs
 * the server it reached once the handshake is complete.
 */
public class SSLSecurityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only when no node had joined before the test, so teardown disconnects only a membership
	 * this test made.
	 */
	private boolean joined;

	@After
	public void leaveTheCluster() {
		if (joined) MembershipManager.getInstance().disconnect();
	}

	@Test
	public void authenticatesTheClientByTheCertificateOfItsClientAuthPse() throws Exception {
		// SignedSendSetup joins the cluster as te1 when no node has joined yet
		joined = MembershipManager.getInstance().getLocalNodeId() == null;
		try (SignedSendSetup server = new SignedSendSetup(tmp.getRoot(), "tlsserver", "ZZ")) {
			File p12 = new File(tmp.getRoot(), "tlsclient.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
					"-genkeypair", "-alias", "tlsclient", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=tlsclient.test,O=Acme",
					"-validity", "30", "-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).start();
			// Drained before waitFor so keytool cannot stall on a full pipe.
			keytool.getInputStream().readAllBytes();
			assertEquals(0, keytool.waitFor());
			PSE clientKeys = PSE.getInstance("tlsclient keys");
			PersonalX509Certificate clientCert;
			try (FileInputStream in = new FileInputStream(p12)) {
				clientCert = clientKeys.persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
			}
			PSE clientTrust = PSE.getInstance("tlsclient trust");
			// The settings' PSE decides which servers the client trusts; the client-auth PSE and
			// the chosen certificate decide what it presents.
			clientTrust.addTrustedCertificate(server.cert.getCertificateId());
			HttpsClientSettings settings = new HttpsClientSettings();
			settings.setPSE(clientTrust);
			settings.setClientAuthPSE(clientKeys);
			settings.setCertificate(clientCert.getManagedCertificate());

			try {
				handshake(server.cert, settings);
				// Reaching fail means the server took an untrusted client certificate; the
				// expected outcome is an IOException from handshake.
				fail("a client certificate that the server's PSE does not trust was taken");
			} catch (IOException e) {
				// refused
			}
			server.pse.addTrustedCertificate(clientCert.getCertificateId());
			// A copy-on-write list lets the appender add from another thread while this thread
			// scans it.
			List<String> log = new CopyOnWriteArrayList<>();
			Logger logger = Logger.getLogger(SSLSecurity.class.getName());
			AppenderSkeleton appender = new AppenderSkeleton() {
				protected void append(LoggingEvent event) {
					log.add(event.getRenderedMessage());
				}

				public void close() {
				}

				public boolean requiresLayout() {
					return false;
				}
			};
			logger.addAppender(appender);
			// DEBUG is needed for the connection message to be logged; it is undone in finally.
			logger.setLevel(Level.DEBUG);
			try {
				// RFC 1779 form separates the subject's parts with a comma and a space.
				assertEquals("CN=tlsclient.test, O=Acme", handshake(server.cert, settings));
				// the handshake listener logs on a thread of its own
				for (int i = 0; i < 100 && log.stream().noneMatch(m -> m.startsWith("Secure connection established")); i++) Thread.sleep(100);
				// The wait loop gives up after 100 polls of 100 ms, about ten seconds; a message
				// must then start with the connection text and end with the server's subject.
				assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("Secure connection established") && m.endsWith("to CN=tlsserver.test, O=Acme")));
			} finally {
				logger.removeAppender(appender);
				// A null level lets the logger inherit its level again.
				logger.setLevel(null);
			}
		}
	}

	/** Gives the subject of the client certificate that the server took. */
	private static String handshake(PersonalX509Certificate serverCert, HttpsClientSettings settings) throws Exception {
		// The server socket is bound to an ephemeral loopback port with a backlog of one
		// connection.
		try (SSLServerSocket listener = (SSLServerSocket) new SSLSecurity(serverCert).createServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			listener.setNeedClientAuth(true);
			// accept blocks, so the server side runs asynchronously while this thread connects; an
			// IOException there yields null instead of failing.
			CompletableFuture<String> taken = CompletableFuture.supplyAsync(() -> {
				try (SSLSocket socket = (SSLSocket) listener.accept()) {
					socket.startHandshake();
					X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
					// The client's handshake can complete before the server has judged its
					// certificate, so the server sends one byte only after accepting, and the
					// client's read of it is where a refusal shows.
					socket.getOutputStream().write(1);
					return client.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779);
				} catch (IOException e) {
					return null;
				}
			});
			try (SSLSocket socket = new SSLSecurity(settings).connect(new InetSocketAddress(listener.getInetAddress(), listener.getLocalPort()))) {
				socket.startHandshake();
				if (socket.getInputStream().read() != 1) throw new IOException("refused");
			}
			// Waits up to 60 seconds for the subject the server side read.
			return taken.get(60, TimeUnit.SECONDS);
		}
	}
}
