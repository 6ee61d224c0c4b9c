/*
 * Drives CrossworksTool in this JVM against the installed shared and trading-engine schemas, with
 * key stores and CRLs kept under a temporary folder. Each test captures standard output from one
 * or more runs and checks it, and later runs see what earlier runs in the same test stored. Inputs
 * come from keytool, from X509CRL objects built and signed in the test, and from an in-memory LDAP
 * directory.
 */
package com.elronor.crossworks.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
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
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

/**
 * The certificate database tool on the installed schemas, run in this JVM as its main runs
 * it. Crossworks replaces the JVM's providers, so they are put back after the class.
 */
public class CrossworksToolTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		// Both schema sets are loaded once for the class, before Crossworks is initialized.
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// The providers are saved before initialize, so restoreProviders can put back the JVM's
		// own list.
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setKeyStoreDirectory(dir.newFolder("keys").getPath()); // the PSEs' key stores
		Crossworks.getInstance().setCRLDirectory(dir.newFolder("crls").getPath()); // the imported CRLs
	}

	@AfterClass
	public static void restoreProviders() {
		// The instance is reset, then every provider now registered is removed and the saved ones
		// are added back in their former order.
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	/** What the tool prints for these arguments. */
	private static String run(String... args) throws Throwable {
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Calling run directly lets any Throwable it throws reach the test, and the finally
			// block restores the output stream even then.
			new CrossworksTool().run(args);
		} finally {
			System.setOut(oldOut);
		}
		return out.toString();
	}

	private static String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	@Test
	public void printCrlPrintsTheCrlOfAFile() throws Throwable {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair key = generator.generateKeyPair();
		// An empty CRL with only an issuer and a this-update time, signed with a fresh key that
		// nothing else uses.
		X509CRL crl = new X509CRL();
		crl.setIssuer(new X500Name(new X500Principal("CN=Test CA,O=Acme")));
		crl.setThisUpdate(new Date());
		crl.setSignatureAlgorithm(AlgorithmIdentifier.sha256WithRSAEncryption);
		crl.sign(key.getPrivate());
		// The DER encoding is what -printcrl reads from the file.
		Files.write(new File(path("t.crl")).toPath(), crl.getEncoded());

		String out = run("-printcrl", "-file", path("t.crl"));
		assertTrue(out, out.contains("CRL: "));
		assertTrue(out, out.contains("Issuer: CN=Test CA, O=Acme"));
		// No revoked entries were added, so the count is 0.
		assertTrue(out, out.contains("Number of certs in list: 0"));
	}

	/** PKCS #12 files of keytool in its legacy form and in JDK 17's default form both go into a PSE. */
	@Test
	public void importPersonalTakesLegacyAndCurrentPkcs12() throws Throwable {
		// The shared helper passes -J-Dkeystore.pkcs12.legacy, so this store is written in
		// keytool's legacy form.
		CertificateToolsTest.keytool("-genkeypair", "-alias", "old", "-keyalg", "RSA", "-dname", "CN=Old,O=Acme",
				"-storetype", "pkcs12", "-keystore", path("old.p12"), "-storepass", "pw1234");
		// Started without that flag, this keytool writes its default form.
		ProcessBuilder current = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "new", "-keyalg", "RSA", "-dname", "CN=New,O=Acme", "-storetype", "pkcs12",
				"-keystore", path("new.p12"), "-storepass", "pw1234").redirectErrorStream(true);
		Process p = current.start();
		String keytoolOut = new String(p.getInputStream().readAllBytes());
		// If keytool exits non-zero, its output becomes the failure message.
		assertEquals(keytoolOut, 0, p.waitFor());

		// The PSE is created first, because both imports name it by -psename.
		run("-createpse", "-psename", "imports");
		run("-importpersonal", "-psename", "imports", "-file", path("old.p12"), "-passwd", "pw1234", "-certname", "old");
		run("-importpersonal", "-psename", "imports", "-file", path("new.p12"), "-passwd", "pw1234", "-certname", "new");
		// Each import's -certname shows up as a friendly name in the verbose listing.
		String out = run("-listpersonal", "-psename", "imports", "-v");
		assertTrue(out, out.contains("Friendly Name: old"));
		assertTrue(out, out.contains("Friendly Name: new"));
	}

	/** -getpse -v prints a trusted certificate of the PSE's key store as its file gives it back (a JDK certificate). */
	@Test
	public void getPsePrintsATrustedCertificateOfTheKeyStoreFile() throws Throwable {
		CertificateToolsTest.keytool("-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=Peer,O=Acme",
				"-storetype", "pkcs12", "-keystore", path("peer.p12"), "-storepass", "pw1234");
		CertificateToolsTest.keytool("-exportcert", "-alias", "peer", "-keystore", path("peer.p12"), "-storepass", "pw1234",
				"-file", path("peer.cer"));
		// The certificate is first stored under the name peer, then added to the new PSE as
		// trusted by that name.
		run("-importcert", "-file", path("peer.cer"), "-certname", "peer");
		run("-createpse", "-psename", "trusting");
		run("-addtrusted", "-psename", "trusting", "-certname", "peer");
		PSE.refresh(PSE.getInstanceNamed("trusting").getId()); // the key store read again from its file, as a new run reads it

		String out = run("-getpse", "-psename", "trusting", "-v");
		assertTrue(out, out.contains("Entry type: Trusted Certificate"));
		assertTrue(out, out.contains("Subject: CN=Peer, O=Acme"));
	}

	/** A certificate whose names take over 191 DER bytes (255 base64 characters) is stored and found by its subject. */
	@Test
	public void importCertStoresACertificateWithLongNames() throws Throwable {
		String dn = "CN=Example Pharmaceutical Distribution Signing Authority,OU=Controlled Substance Ordering System,"
				+ "O=Example Pharmaceutical Distribution Incorporated,L=Springfield,ST=Massachusetts,C=US";
		CertificateToolsTest.keytool("-genkeypair", "-alias", "long", "-keyalg", "RSA", "-dname", dn,
				"-storetype", "pkcs12", "-keystore", path("long.p12"), "-storepass", "pw1234");
		CertificateToolsTest.keytool("-exportcert", "-alias", "long", "-storetype", "pkcs12", "-keystore", path("long.p12"),
				"-storepass", "pw1234", "-file", path("long.cer"));
		run("-importcert", "-file", path("long.cer"), "-certname", "longnames");
		// The search uses the DN exactly as written for keytool, with no spaces after the commas,
		// and still finds the one certificate.
		String out = run("-findcert", "-subject", dn, "-v");
		assertTrue(out, out.contains("Number of Certificates: 1"));
		assertTrue(out, out.contains("Friendly Name: longnames"));
	}

	/**
	 * -importcert -host and -importcrl -host: a certificate looked up by the subject DN string and a
	 * CRL by its issuer's, in a directory on loopback.
	 */
	@Test
	public void importCertFromDirectoryBySubject() throws Throwable {
		CertificateToolsTest.keytool("-genkeypair", "-alias", "dir", "-keyalg", "RSA", "-dname", "CN=Dir User,O=Acme",
				"-storetype", "pkcs12", "-keystore", path("dir.p12"), "-storepass", "pw1234");
		CertificateToolsTest.keytool("-exportcert", "-alias", "dir", "-keystore", path("dir.p12"), "-storepass", "pw1234",
				"-file", path("dir.cer"));
		// The directory's only suffix is o=Acme, and all three entries are added under it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Acme");
		// With no schema, the server accepts the entries' object classes and attributes without
		// checking them.
		config.setSchema(null);
		// Port 0 on loopback, so the port the system picks is read back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		// The base entry goes in before its children, since an LDAP entry's parent must exist.
		directory.add("o=Acme", new Attribute("objectClass", "organization"), new Attribute("o", "Acme"));
		// The DER bytes of the certificate file go into the binary user certificate attribute.
		directory.add("cn=Dir User,o=Acme", new Attribute("objectClass", "inetOrgPerson"), new Attribute("cn", "Dir User"),
				new Attribute("userCertificate;binary", Files.readAllBytes(new File(path("dir.cer")).toPath())));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A CRL for CN=Dir CA, signed with a throwaway key and stored under that CA's entry.
		X509CRL crl = new X509CRL();
		crl.setIssuer(new X500Name(new X500Principal("CN=Dir CA,O=Acme")));
		crl.setThisUpdate(new Date());
		crl.setSignatureAlgorithm(AlgorithmIdentifier.sha256WithRSAEncryption);
		crl.sign(generator.generateKeyPair().getPrivate());
		directory.add("cn=Dir CA,o=Acme", new Attribute("objectClass", "certificationAuthority"), new Attribute("cn", "Dir CA"),
				new Attribute("certificateRevocationList;binary", crl.getEncoded()));
		// Listening starts only after all entries are in place.
		directory.startListening();
		try {
			// -dname names the entry to fetch, and -v adds the retrieved objects to the output
			// checked below.
			String out = run("-importcert", "-host", "127.0.0.1", "-port", String.valueOf(directory.getListenPort()),
					"-dname", "CN=Dir User,O=Acme", "-v");
			assertTrue(out, out.contains("Retrieved 1 certificate(s) from directory"));
			// Verbose output prints the retrieved certificate as a ManagedX509Certificate.
			assertTrue(out, out.contains("ManagedX509Certificate: [") && out.contains("Subject: CN=Dir User, O=Acme"));
			out = run("-importcrl", "-host", "127.0.0.1", "-port", String.valueOf(directory.getListenPort()),
					"-dname", "CN=Dir CA,O=Acme", "-v");
			assertTrue(out, out.contains("Retrieved 1 CRL(s) from directory"));
			assertTrue(out, out.contains("Issuer: CN=Dir CA, O=Acme"));
		} finally {
			// The server shuts down even when an assertion fails, closing any open connections.
			directory.shutDown(true);
		}
	}
}
