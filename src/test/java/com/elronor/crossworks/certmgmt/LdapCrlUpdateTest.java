package com.elronor.crossworks.certmgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.TuningParameters;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.sun.net.httpserver.HttpServer;

/**
 * A CRL named by an ldap:// address, on an in-memory directory, read through the URL
 * handler that Crossworks registers and downloaded by an update schedule into the database; and
 * one named by an http:// address, read with the timeouts of the tuning parameters.
 * Crossworks replaces the JVM's providers, so they are put back after the class.
 */
public class LdapCrlUpdateTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;
	private static InMemoryDirectoryServer directory;
	private static byte[] crl;

	@BeforeClass
	public static void start() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setCRLDirectory(dir.newFolder("crls").getPath()); // the downloaded CRLs

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		X509CRL issued = new X509CRL();
		issued.setIssuer(new X500Name(new X500Principal("CN=Test CA,O=Acme")));
		issued.setThisUpdate(new Date());
		// nextUpdate is 86,400,000 ms, one day, after thisUpdate.
		issued.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		issued.setSignatureAlgorithm(AlgorithmIdentifier.sha256WithRSAEncryption);
		issued.sign(key.getPrivate());
		// These encoded bytes are the reference that every download is compared with.
		crl = issued.getEncoded();

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Acme");
		// A null schema turns off schema checking, so the certificationAuthority class and the
		// ;binary attribute option are accepted without definitions.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		// The parent entry is added first, since the directory refuses a child whose parent is
		// absent.
		directory.add("o=Acme", new Attribute("objectClass", "organization"), new Attribute("o", "Acme"));
		directory.add("cn=Test CA,o=Acme", new Attribute("objectClass", "certificationAuthority"),
				new Attribute("cn", "Test CA"), new Attribute("certificateRevocationList;binary", crl));
		directory.startListening();
	}

	@AfterClass
	public static void stop() {
		directory.shutDown(true);
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	@Test
	public void crlIsReadAndDownloadedFromAnLdapAddress() throws Exception {
		// %20 escapes the space in the DN, and the part after ? names the one attribute to return.
		String url = "ldap://localhost:" + directory.getListenPort()
				+ "/cn=Test%20CA,o=Acme?certificateRevocationList;binary";
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(crl, in.readAllBytes());
		}

		ManagedX509CRLUpdateSchedule schedule = ManagedX509CRLUpdateSchedule.getInstance(url);
		schedule.updateNow();
		// updateNow is expected to have finished on return, as the checks follow at once;
		// getStatus serves as the failure message.
		assertTrue(schedule.getStatus(), schedule.didLastUpdateSucceeded());
		assertEquals(url, schedule.getLastCRL().getDistributionPoint());
		// The stored CRL must keep the URL as its distribution point and the exact bytes.
		assertArrayEquals(crl, schedule.getLastCRL().getCRL().getEncoded());
	}

	/** A pause in the body longer than crl.http.connect.timeout but within crl.http.read.timeout is waited for. */
	@Test
	public void httpCrlDownloadWaitsAsLongAsTheReadTimeout() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/crl/", exchange -> {
			// The announced length is the whole CRL, so the client keeps reading until all of it
			// arrives.
			exchange.sendResponseHeaders(200, crl.length);
			OutputStream out = exchange.getResponseBody();
			out.write(crl, 0, 10);
			out.flush();
			try {
				// After 10 flushed bytes the body stalls 1500 ms, longer than the 500 ms connect
				// timeout but within the 5000 ms read timeout, so the download succeeds only if
				// the read timeout governs reading.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to send the rest.
				Thread.currentThread().interrupt();
			}
			out.write(crl, 10, crl.length - 10);
			out.close();
		});
		server.start();
		TuningParameters.getInstance().set("crl.http.connect.timeout", "500");
		TuningParameters.getInstance().set("crl.http.read.timeout", "5000");
		try {
			ManagedX509CRLUpdateSchedule schedule = ManagedX509CRLUpdateSchedule.getInstance(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/crl/ca.crl");
			schedule.updateNow();
			assertTrue(schedule.getStatus(), schedule.didLastUpdateSucceeded());
			assertArrayEquals(crl, schedule.getLastCRL().getCRL().getEncoded());
		} finally {
			server.stop(0);
			// Stopping the server and resetting the tuning parameters in finally keeps the
			// timeouts set here from reaching later tests, pass or fail.
			TuningParameters.resetInstance();
		}
	}
}
