/*
 * Loads the schemas and initialises Crossworks with its keystore directory in a temporary folder.
 * keytool generates an RSA key pair into a PKCS#12 file, which is stored as a personal certificate
 * of the UI PSE. Enabled HTTPS settings naming that certificate and a free port are then
 * committed, the HttpsServiceStarter from the starter table is started, and a TLS client checks
 * the subject of the served certificate. The finally block stops the starter and restores
 * Crossworks and the JVM's providers.
 */
package com.elronor.clustercontroller.httpserver;

import static org.junit.Assert.assertEquals;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarterItem;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The control node's HTTPS server, started from the node's starter table, serves with the
 * certificate its settings name from the UI PSE.
 */
public class HttpsServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsOnTheCertificateOfTheUiPse() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Provider[] jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().getProperties().setKeyStoreDirectory(tmp.newFolder("keys").getPath());
		File p12 = new File(tmp.getRoot(), "ui.p12");
		// The -J option passes the keystore.pkcs12.legacy property to keytool's own JVM. Store and
		// key both use changeit, the password given to CertificateAndPrivateKey below.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
				"-genkeypair", "-alias", "ui", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=ui.test,O=Acme", "-validity", "30",
				"-storetype", "pkcs12", "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// The merged output is read to its end before waitFor, so keytool cannot stall on a full
		// output pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		PersonalX509Certificate cert;
		try (FileInputStream in = new FileInputStream(p12)) {
			cert = HttpsServerStarter.getPse().persistPersonalCertificate(new CertificateAndPrivateKey(in, "changeit"));
		}
		int port;
		// Binding port 0 lets the operating system choose a free port. The socket closes at once
		// so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The settings row is persisted and committed before the starter runs, because the starter
		// finds its port and certificate id in the stored settings.
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		CnHttpServerSettings settings = new CnHttpServerSettings();
		settings.setName("CnHttpsServer");
		settings.setLocalPort(port);
		settings.setEnabled(true);
		settings.setCertId(cert.getCertificateId().toString());
		settings.persist();
		PersistenceUtil.currentEntityManager().getTransaction().commit();

		ServiceStarter starter = null;
		// The whole TE-licence table is scanned, and the last name ending in .HttpsServiceStarter
		// is instantiated.
		for (ServiceStarterItem item : ServiceStarterItem.getServiceStarterItems()) {
			String name = item.getStarterName(true, false);
			if (name.endsWith(".HttpsServiceStarter")) starter = (ServiceStarter) Class.forName(name).getConstructor().newInstance();
		}
		starter.start();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// This trust manager accepts any chain, so the handshake succeeds with the self-signed
			// certificate and the test can read what the server presented.
			context.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
				socket.startHandshake();
				X509Certificate served = (X509Certificate) socket.getSession().getPeerCertificates()[0];
				// RFC1779 formatting puts a space after each comma, which gives the expected
				// CN=ui.test, O=Acme.
				assertEquals("CN=ui.test, O=Acme", served.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779));
			}
		} finally {
			starter.stop();
			// Crossworks replaced the JVM's providers
			Crossworks.resetInstance();
			for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
			for (Provider p : jvmProviders) Security.addProvider(p);
		}
	}
}
