package com.elronor.crossworks.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.elronor.crossworks.Crossworks;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/**
 * The certificate tools, each run as its own program in bin/ of a temporary install. The tools
 * that don't initialize the file registry find conf/security_providers.xml on their class path,
 * so conf/ is put before it.
 */
public class CertificateToolsTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static File conf;
	private static File bin;
	private static File cert;
	private static java.security.cert.X509Certificate jdkCert;
	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		conf = InstallConf.conf();
		jvmProviders = Security.getProviders();
		bin = new File(conf.getParentFile(), "bin");
		bin.mkdir();
		cert = new File(dir.getRoot(), "t.cer");
		keytool("-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test,O=Acme",
				"-validity", "30", "-storetype", "pkcs12", "-keystore", new File(dir.getRoot(), "t.p12").getPath(),
				"-storepass", "changeit", "-keypass", "changeit");
		keytool("-exportcert", "-alias", "t", "-keystore", new File(dir.getRoot(), "t.p12").getPath(),
				"-storepass", "changeit", "-file", cert.getPath());
		try (FileInputStream in = new FileInputStream(cert)) {
			jdkCert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		// The same key in the JDK's current form (PBES2, HmacPBESHA256), as the JRE writes a new store.
		KeyStore legacy = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir.getRoot(), "t.p12"))) {
			legacy.load(in, "changeit".toCharArray());
		}
		KeyStore current = KeyStore.getInstance("PKCS12", "SUN");
		current.load(null, null);
		current.setKeyEntry("t", legacy.getKey("t", "changeit".toCharArray()), "changeit".toCharArray(), legacy.getCertificateChain("t"));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir.getRoot(), "current.p12"))) {
			current.store(out, "changeit".toCharArray());
		}
	}

	/** ListCerts initializes Crossworks in this JVM, which replaces the JVM's providers. */
	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		command[1] = "-J-Dkeystore.pkcs12.legacy";
		System.arraycopy(args, 0, command, 2, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	private static MainRunner run(Class<?> main, String... args) throws Exception {
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", conf + File.pathSeparator + classPath);
		try {
			return MainRunner.run(bin, main.getName(), args);
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	private String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	/** Serial number (in the base asked for), issuer and subject of a certificate file. */
	@Test
	public void certificateUtilPrintsSerialIssuerAndSubject() throws Exception {
		MainRunner r = run(com.elronor.webservices.soap.security.utils.CertificateUtil.class, cert.getPath(), "16");
		assertEquals(r.output, 0, r.exitCode);
		assertTrue(r.output, r.output.contains("Serial number (Base16): " + jdkCert.getSerialNumber().toString(16)));
		assertTrue(r.output, r.output.contains("Issuer Name: CN=Test, O=Acme"));
		assertTrue(r.output, r.output.contains("Subject Name: CN=Test, O=Acme"));
	}

	/** The written KeyInfo is namespace-well-formed XMLDSIG and carries the certificate. */
	@Test
	public void keyInfoWriterWritesTheCertificate() throws Exception {
		File out = new File(dir.getRoot(), "keyinfo.xml");
		MainRunner r = run(com.elronor.webservices.collaboration.profiles.cppa.util.KeyInfoWriter.class, cert.getPath(),
				out.getPath());
		assertTrue(r.output, r.output.contains("XMLDSIG KeyInfo element write operation complete"));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element keyInfo = f.newDocumentBuilder().parse(out).getDocumentElement();
		String ds = "http://www.w3.org/2000/09/xmldsig#";
		assertEquals(ds, keyInfo.getNamespaceURI());
		assertEquals("KeyInfo", keyInfo.getLocalName());
		assertArrayEquals(jdkCert.getEncoded(), Base64.getMimeDecoder().decode(
				keyInfo.getElementsByTagNameNS(ds, "X509Certificate").item(0).getTextContent()));
	}

	/** With "stdout" as the output the KeyInfo goes to standard output, which stays open for the last line. */
	@Test
	public void keyInfoWriterToStandardOutputKeepsItOpen() throws Exception {
		MainRunner r = run(com.elronor.webservices.collaboration.profiles.cppa.util.KeyInfoWriter.class, cert.getPath(),
				"stdout");
		assertTrue(r.output, r.output.contains("X509Certificate"));
		assertTrue(r.output, r.output.contains("XMLDSIG KeyInfo element write operation complete"));
	}

	/**
	 * A CA's self-signed certificate, an end entity's request, the CA's certificate for it
	 * and its import into the end entity's key store, which then holds the chain of two.
	 */
	@Test
	public void certToolIssuesACertificateForARequestAndImportsIt() throws Exception {
		MainRunner r = run(CertTool.class, "-selfcert", "-keystore", path("ca.p12"), "-storepass", "capw", "-alias", "ca",
				"-keypass", "capw", "-dname", "CN=CA,O=Acme", "-ca");
		assertTrue(r.output, r.output.contains("Created PSE for: ca"));
		r = run(CertTool.class, "-certreq", "-keystore", path("ee.p12"), "-storepass", "eepw", "-alias", "ee",
				"-keypass", "eepw", "-dname", "CN=EE,O=Acme", "-file", path("req.p10"));
		assertTrue(r.output, r.output.contains("Saved following certificate request to: " + path("req.p10")));
		r = run(CertTool.class, "-issuecert2", "-keystore", path("ca.p12"), "-storepass", "capw", "-alias", "ca",
				"-keypass", "capw", "-file", path("req.p10"));
		assertTrue(r.output, r.output.contains("Saved following certs in : " + path("req.p7c")));
		run(CertTool.class, "-importreqcert", "-keystore", path("ee.p12"), "-storepass", "eepw", "-alias", "ee",
				"-keypass", "eepw", "-file", path("req.p7c"));
		r = run(CertTool.class, "-list", "-keystore", path("ee.p12"), "-storepass", "eepw");
		assertTrue(r.output, r.output.contains("Alias: 'ee'"));
		assertTrue(r.output, r.output.contains("Chain length: 2"));
		assertTrue(r.output, r.output.contains("Subject: CN=CA, O=Acme"));
		// the issued certificate's authority key identifier is its issuer's subject key identifier
		java.security.cert.X509Certificate ca = null, ee = null;
		for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new FileInputStream(path("req.p7c")))) {
			java.security.cert.X509Certificate x = (java.security.cert.X509Certificate) c;
			if (x.getSubjectX500Principal().getName().startsWith("CN=EE")) ee = x; else ca = x;
		}
		byte[] caKeyId = ca.getExtensionValue("2.5.29.14"), eeAuthorityKeyId = ee.getExtensionValue("2.5.29.35");
		assertArrayEquals(Arrays.copyOfRange(caKeyId, caKeyId.length - 20, caKeyId.length), // the SHA-1 key ids end the values
				Arrays.copyOfRange(eeAuthorityKeyId, eeAuthorityKeyId.length - 20, eeAuthorityKeyId.length));

		// The issued chain is linted; the end entity outlives its issuer, which is told
		r = run(CertScan.class, path("req.p7c"));
		assertTrue(r.output, r.output.contains(">>> Scanning 2 certificates in " + path("req.p7c")));
		assertTrue(r.output, r.output.contains("conflicts with issuer validity period"));
		assertTrue(r.output, r.output.contains("  Errors: 0"));
	}

	/**
	 * The PKCS #12 file that -issuecert writes goes into a key store through
	 * CertTool, and one in the JDK's current form through Pse.
	 */
	@Test
	public void pkcs12FilesOfBothFormsAreImportedIntoAKeyStore() throws Exception {
		run(CertTool.class, "-selfcert", "-keystore", path("ca2.p12"), "-storepass", "capw", "-alias", "ca",
				"-keypass", "capw", "-dname", "CN=CA2,O=Acme", "-ca");
		MainRunner r = run(CertTool.class, "-issuecert", "-keystore", path("ca2.p12"), "-storepass", "capw", "-alias", "ca",
				"-keypass", "capw", "-dname", "CN=Issued,O=Acme", "-file", path("issued.p12"));
		assertTrue(r.output, r.output.contains("Saved following certs in : " + path("issued.p12")));
		r = run(CertTool.class, "-importpersonal", "-keystore", path("imported.p12"), "-storepass", "pw", "-alias", "me",
				"-keypass", "pw", "-file", path("issued.p12"), "-novalid");
		assertFalse(r.output, r.output.contains("Exception"));
		r = run(CertTool.class, "-list", "-keystore", path("imported.p12"), "-storepass", "pw");
		assertTrue(r.output, r.output.contains("Alias: 'me_signing'"));
		assertTrue(r.output, r.output.contains("Chain length: 2"));
		assertTrue(r.output, r.output.contains("Subject: CN=Issued, O=Acme"));

		r = run(Pse.class, "-import", "-keystore", path("pse-imported.p12"), "-storepass", "pw", "-alias", "t",
				"-keypass", "pw", "-file", path("current.p12"), "-p12passwd", "changeit", "-novalid");
		assertFalse(r.output, r.output.contains("Exception"));
		r = run(Pse.class, "-list", "-keystore", path("pse-imported.p12"), "-storepass", "pw");
		assertTrue(r.output, r.output.contains("Alias: 't_signing'"));
		assertTrue(r.output, r.output.contains("Subject: CN=Test, O=Acme"));
	}

	/** -help prints the usage of the commands. */
	@Test
	public void certToolHelpPrintsTheUsage() throws Exception {
		MainRunner r = run(CertTool.class, "-help");
		assertFalse(r.output, r.output.contains("Exception"));
		assertTrue(r.output, r.output.contains("-issuecert"));
		assertTrue(r.output, r.output.contains("-autoalias <isnb64,isnhash,fingerprint,subject,subkeyid>"));
	}

	/** Pse makes a self-signed key for any usage, saved for signing and for encryption. */
	@Test
	public void pseSelfCertifiesAndLists() throws Exception {
		MainRunner r = run(Pse.class, "-selfcert", "-keystore", path("pse.p12"), "-storepass", "pw", "-alias", "me",
				"-keypass", "pw", "-dname", "CN=Me,O=Acme", "-usage", "any");
		assertTrue(r.output, r.output.contains("Saved keys for: me"));
		r = run(Pse.class, "-list", "-keystore", path("pse.p12"), "-storepass", "pw");
		assertTrue(r.output, r.output.contains("Alias: 'me_signing'"));
		assertTrue(r.output, r.output.contains("Alias: 'me_encryption'"));
		assertTrue(r.output, r.output.contains("Subject: CN=Me, O=Acme"));

		r = run(Pse.class, "-selfcert", "-keystore", path("pse2.p12"), "-storepass", "pw", "-alias", "me",
				"-keypass", "pw", "-dname", "CN=Me", "-usage", "both");
		assertTrue(r.output, r.output.contains("Invalid usage: both"));
		assertFalse(new File(path("pse2.p12")).exists());
	}

	/** The PKCS #12 file that -export writes is read and decrypted by -printp12. */
	@Test
	public void pseExportIsPrintedByPrintp12() throws Exception {
		run(Pse.class, "-selfcert", "-keystore", path("pse-export.p12"), "-storepass", "pw", "-alias", "me",
				"-keypass", "pw", "-dname", "CN=Me,O=Acme", "-usage", "any");
		MainRunner r = run(Pse.class, "-export", "-keystore", path("pse-export.p12"), "-storepass", "pw", "-alias", "me",
				"-keypass", "pw", "-sign", "-file", path("exported.p12"), "-p12passwd", "pp");
		assertFalse(r.output, r.output.contains("Exception"));
		r = run(Pse.class, "-printp12", "-file", path("exported.p12"), "-p12passwd", "pp");
		assertFalse(r.output, r.output.contains("Exception"));
		assertTrue(r.output, r.output.contains("==== After key decryption ====\nsun.security.rsa.RSAPrivateCrtKeyImpl"));
	}

	/** A certificate in force passes; an expired one is an error. */
	@Test
	public void certScanReportsAnExpiredCertificate() throws Exception {
		File old = new File(dir.getRoot(), "old.cer");
		keytool("-genkeypair", "-alias", "o", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Old",
				"-startdate", "-10d", "-validity", "2", "-storetype", "pkcs12", "-keystore", path("old.p12"),
				"-storepass", "changeit", "-keypass", "changeit");
		keytool("-exportcert", "-alias", "o", "-keystore", path("old.p12"), "-storepass", "changeit", "-file", old.getPath());
		MainRunner r = run(CertScan.class, cert.getPath());
		assertTrue(r.output, r.output.contains(">>> Scanning 1 certificate "));
		assertTrue(r.output, r.output.contains("  Errors: 0"));
		r = run(CertScan.class, old.getPath());
		assertTrue(r.output, r.output.contains("Certificate issued to \"CN=Old\" expired on"));
		assertTrue(r.output, r.output.contains("  Errors: 1"));
	}

	/** The SHA-1 digest of a file, and serial numbers read as decimal first, then hex. */
	@Test
	public void msgDigestsAndReadsSerialNumbers() throws Exception {
		MainRunner r = run(Msg.class, "-digest", "-file", cert.getPath());
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(cert.toPath()));
		assertTrue(r.output, r.output.contains("Base64 Digest(SHA1) = " + Base64.getEncoder().encodeToString(sha1)));
		r = run(Msg.class, "-serialno", "-value", "10");
		assertTrue(r.output, r.output.contains("SerialNo (Dec): 10") && r.output.contains("SerialNo (Hex): a"));
		r = run(Msg.class, "-serialno", "-value", "1f");
		assertTrue(r.output, r.output.contains("SerialNo (Dec): 31"));
		r = run(Msg.class, "-serialno", "-value", "0x1f");
		assertTrue(r.output, r.output.contains("Unable to parse serial number \"0x1f\""));
	}

	/**
	 * The sorter needs the licence; with none in conf/ it stops before it touches the
	 * folder. The sorting itself (CSOS issuer, CRL number of the distribution point) is behind it.
	 */
	@Test
	public void csosSorterStopsAtTheLicenceCheck() throws Exception {
		File certs = dir.newFolder("csos");
		Files.copy(cert.toPath(), new File(certs, "t.cer").toPath());
		MainRunner r = run(CsosCertCrlSorter.class, certs.getPath());
		assertEquals(r.output, 255, r.exitCode);
		assertEquals(1, certs.list().length);
		assertTrue(new File(certs, "t.cer").isFile());
	}

	/** Each CSV line of standard input is printed as a block; a bad line only in its own. */
	@Test
	public void listCertsPrintsEachLine() throws Exception {
		String line = "\"CN=Test\",\"0a\",\"CN=Test\",\"" + Base64.getEncoder().encodeToString(jdkCert.getEncoded()) + "\"\n";
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream((line + "\"CN=Test\",\"0b\"\n").getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(out, true));
		try {
			ListCerts.main(new String[0]);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		String text = out.toString();
		assertTrue(text, text.contains("Line: 1"));
		assertTrue(text, text.contains("Serial Number: 0a"));
		assertTrue(text, text.contains("Subject: CN=Test, O=Acme"));
		assertTrue(text, text.contains("Serial Number: " + jdkCert.getSerialNumber().toString(16)));
		assertTrue(text, text.contains("Line: 2"));
		assertTrue(text, text.contains("Error processing line: java.util.NoSuchElementException"));
	}
}
