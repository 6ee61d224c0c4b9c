/*
 * Loads the install configuration and schemas once and reinitializes the crypto layer with a
 * temporary key store directory; the JVM's providers are restored afterwards. One test persists a
 * TslUser for a PSE and checks that deleting the PSE removes it. The other serves TSL files from a
 * local HttpServer and associates a PSE with the first list. It then publishes a higher-sequence
 * list with a new CA plus an update file and checks that updateAllTsls replaces both the list and
 * the PSE's trusted set.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificateBuilder;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PSE observers of the install's crossworks.properties are registered on each PSE, so
 * a deleted PSE drops its TSL user; and a TSL is read from the URL base and updated from it. Crossworks replaces the JVM's providers, so they are put back
 * after the class.
 */
public class TslPseObserverTest {

	/**
	 * The folder is class-scoped, so the key store lives across both tests and is deleted after
	 * the class.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		jvmProviders = Security.getProviders();
		Crossworks.resetInstance(); // its properties are read anew from the install's file
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setKeyStoreDirectory(dir.newFolder("keys").getPath());
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		// Removing every current provider and re-adding the snapshot restores the original order,
		// because addProvider appends each one.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	@Test
	public void deletedPseDropsItsTslUser() throws Exception {
		PSE pse = PSE.getInstance("tsl user");
		String id = pse.getId().toString();
		// The TslUser ties the scheme name to the PSE id as a string, the same key the lookup uses
		// after the deletion.
		new TslUser("scheme", id).persist();
		assertEquals("scheme", TslUser.getInstanceForUser(id).getTslName());

		PSE.delete(pse.getId());
		assertNull(TslUser.getInstanceForUser(id));
	}

	/** A TSL of one service that holds the certificate, with the sequence number and issue time given. */
	private static byte[] tsl(int sequenceNumber, String issued, X509Certificate ca) throws Exception {
		// The CA's DER encoding goes in Base64 as the only service's digital identity. No
		// signature is included, which is why the test sets oftpscx.tslRequireSignature to false.
		return ("<?xml version=\"1.0\"?><TrustServiceStatusList><SchemeInformation><TSLVersionIdentifier>3</TSLVersionIdentifier>"
				+ "<TSLSequenceNumber>" + sequenceNumber + "</TSLSequenceNumber><SchemeName><Name>Scheme</Name></SchemeName>"
				+ "<ListIssueDateTime>" + issued + "</ListIssueDateTime><NextUpdate/></SchemeInformation><TrustServiceProviderList>"
				+ "<TrustServiceProvider><TSPInformation><TSPName><Name>Acme</Name></TSPName></TSPInformation><TSPServices><TSPService>"
				+ "<ServiceInformation><ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/PKC</ServiceTypeIdentifier>"
				+ "<ServiceName><Name>CA</Name></ServiceName><ServiceStatus>urn:ok</ServiceStatus>"
				+ "<StatusStartingTime>2010-01-01T00:00:00Z</StatusStartingTime><ServiceDigitalIdentity><DigitalId><X509Certificate>"
				+ Base64.getEncoder().encodeToString(ca.getEncoded()) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
				+ "</ServiceInformation></TSPService></TSPServices></TrustServiceProvider></TrustServiceProviderList>"
				+ "</TrustServiceStatusList>").getBytes(StandardCharsets.UTF_8);
	}

	private static X509Certificate ca(String name) throws Exception {
		// Each call makes a fresh 2048-bit RSA key and a SHA-256 RSA self-issued certificate valid
		// for 30 days, so the two CAs differ in key and subject.
		return new X509CertificateBuilder().generateSelfIssuedCertificate(AlgorithmIdentifier.rsaEncryption, 2048, 0x06,
				new ValidityPeriod(30, Calendar.DATE), X500Name.getInstance(name), AlgorithmIdentifier.sha256WithRSAEncryption)
				.getCertificate();
	}

	/** A TSL announced as newer at the URL base replaces the stored one, and its PSE then trusts the new list's CA alone. */
	@Test
	public void newerTslFromTheUrlBaseReplacesThePseTrusts() throws Exception {
		X509Certificate first = ca("CN=First CA,O=Acme"), second = ca("CN=Second CA,O=Acme");
		Map<String, byte[]> files = new ConcurrentHashMap<>();
		// Port 0 lets the system pick a free port, which getAddress reports back for the URL base.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/TSL/", exchange -> {
			// Paths missing from the map get a 404; a length of -1 tells HttpServer the response
			// has no body.
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The map keys such as /TSL/TSL_Scheme.XML sit under this base, so the names the manager
		// requests resolve to them.
		SystemProperties.setValue("oftpscx.tslUrlBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/TSL/");
		SystemProperties.setValue("oftpscx.tslRequireSignature", false);
		try {
			files.put("/TSL/TSL_Scheme.XML", tsl(7, "2026-01-01T00:00:00Z", first));
			PSE pse = PSE.getInstance("tsl trusting");
			// getTsl reads Scheme from the URL base, with sequence number 7 and the first CA, and
			// the PSE is bound to that list.
			TslManager.associatePsesWithTsl(new PSE[] { pse }, TslManager.getTsl("Scheme"));

			files.put("/TSL/TSL_Scheme.XML", tsl(8, "2026-02-01T00:00:00Z", second));
			// The .UPD file carries the new issue time; updateAllTsls returns 1 because exactly
			// one list was replaced.
			files.put("/TSL/TSL_Scheme.UPD", "2026-02-01T00:00:00Z".getBytes(StandardCharsets.UTF_8));
			assertEquals(1, TslManager.updateAllTsls());
			assertEquals(8, TslManager.getTsl("Scheme").getSequenceNumber());
			// The PSE is reloaded by id, so its trusted certificates come from stored state rather
			// than from the instance held since association.
			Collection<?> trusted = PSE.getInstance(pse.getId()).getTrustedCertificates();
			assertEquals(1, trusted.size());
			assertEquals(second.getSubject(), ((ManagedX509Certificate) trusted.iterator().next()).getCertificate().getSubject());
		} finally {
			server.stop(0);
			SystemProperties.removeProperty("oftpscx.tslUrlBase");
			SystemProperties.removeProperty("oftpscx.tslRequireSignature");
		}
	}
}
