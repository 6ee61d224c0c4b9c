package com.elronor.crossworks.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

/**
 * SEC-24: the certificate database tool on the installed schemas, run in this JVM as its main runs
 * it. Crossworks replaces the JVM's providers, so they are put back after the class.
 */
public class CrossworksToolTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setKeyStoreDirectory(dir.newFolder("keys").getPath()); // the PSEs' key stores
	}

	@AfterClass
	public static void restoreProviders() {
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
		X509CRL crl = new X509CRL();
		crl.setIssuer(new X500Name(new X500Principal("CN=Test CA,O=Acme")));
		crl.setThisUpdate(new Date());
		crl.setSignatureAlgorithm(AlgorithmIdentifier.sha256WithRSAEncryption);
		crl.sign(key.getPrivate());
		Files.write(new File(path("t.crl")).toPath(), crl.getEncoded());

		String out = run("-printcrl", "-file", path("t.crl"));
		assertTrue(out, out.contains("CRL: "));
		assertTrue(out, out.contains("Issuer: CN=Test CA, O=Acme"));
		assertTrue(out, out.contains("Number of certs in list: 0"));
	}

	/** PKCS #12 files of keytool in its legacy form and in JDK 17's default form both go into a PSE. */
	@Test
	public void importPersonalTakesLegacyAndCurrentPkcs12() throws Throwable {
		CertificateToolsTest.keytool("-genkeypair", "-alias", "old", "-keyalg", "RSA", "-dname", "CN=Old,O=Acme",
				"-storetype", "pkcs12", "-keystore", path("old.p12"), "-storepass", "pw1234");
		ProcessBuilder current = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "new", "-keyalg", "RSA", "-dname", "CN=New,O=Acme", "-storetype", "pkcs12",
				"-keystore", path("new.p12"), "-storepass", "pw1234").redirectErrorStream(true);
		Process p = current.start();
		String keytoolOut = new String(p.getInputStream().readAllBytes());
		assertEquals(keytoolOut, 0, p.waitFor());

		run("-createpse", "-psename", "imports");
		run("-importpersonal", "-psename", "imports", "-file", path("old.p12"), "-passwd", "pw1234", "-certname", "old");
		run("-importpersonal", "-psename", "imports", "-file", path("new.p12"), "-passwd", "pw1234", "-certname", "new");
		String out = run("-listpersonal", "-psename", "imports", "-v");
		assertTrue(out, out.contains("Friendly Name: old"));
		assertTrue(out, out.contains("Friendly Name: new"));
	}

	/** SEC-24: a certificate whose names take over 191 DER bytes (255 base64 characters) is stored and found by its subject. */
	@Test
	public void importCertStoresACertificateWithLongNames() throws Throwable {
		String dn = "CN=Example Pharmaceutical Distribution Signing Authority,OU=Controlled Substance Ordering System,"
				+ "O=Example Pharmaceutical Distribution Incorporated,L=Springfield,ST=Massachusetts,C=US";
		CertificateToolsTest.keytool("-genkeypair", "-alias", "long", "-keyalg", "RSA", "-dname", dn,
				"-storetype", "pkcs12", "-keystore", path("long.p12"), "-storepass", "pw1234");
		CertificateToolsTest.keytool("-exportcert", "-alias", "long", "-storetype", "pkcs12", "-keystore", path("long.p12"),
				"-storepass", "pw1234", "-file", path("long.cer"));
		run("-importcert", "-file", path("long.cer"), "-certname", "longnames");
		String out = run("-findcert", "-subject", dn, "-v");
		assertTrue(out, out.contains("Number of Certificates: 1"));
		assertTrue(out, out.contains("Friendly Name: longnames"));
	}
}
