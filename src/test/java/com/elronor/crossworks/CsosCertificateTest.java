/*
 * Checks the CSOS validator's DEA-number test against certificates that keytool makes in a
 * temporary folder. Class setup loads the configuration and has keytool make and export a plain
 * certificate, ee. It then records the JVM's providers and only after that initializes the library
 * singleton, so the record holds the providers from before that call. The test makes one
 * hash-carrying certificate per digest and checks each one and ee. Class teardown resets the
 * singleton and reinstalls the recorded providers.
 */
package com.elronor.crossworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.csos.CsosCertificateValidator;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.test.InstallConf;

/**
 * CSOS signer certificates on the providers of install/conf/security_providers.xml, made by
 * keytool. Crossworks replaces the JVM's providers, so they are put back after the class.
 */
public class CsosCertificateTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static final String DEA_NUMBER = "AB1234563";
	private static Provider[] jvmProviders;
	private static X509Certificate ee;

	@BeforeClass
	public static void initialize() throws Exception {
		InstallConf.conf();
		keytool("-genkeypair", "-alias", "ee", "-dname", "CN=EE,O=Acme");
		keytool("-exportcert", "-alias", "ee", "-file", path("ee.cer"));
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		ee = new X509Certificate(Files.readAllBytes(new File(path("ee.cer")).toPath()));
	}

	@AfterClass
	public static void restoreProviders() {
		Crossworks.resetInstance();
		// Every provider present now is removed, then the recorded ones are added back in their
		// recorded order, since addProvider appends each at the end of the list.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	private static String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	/** keytool on the test's PKCS #12 key store, in its older form. */
	private static void keytool(String... args) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
				System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy"));
		command.addAll(java.util.Arrays.asList(args));
		// Only -genkeypair gets the RSA 2048-bit key and 30-day validity options; -exportcert is
		// given none of them.
		if (args[0].equals("-genkeypair")) command.addAll(java.util.Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-validity", "30"));
		// Every call uses the one ks.p12 store of the class's folder, and keytool refuses to
		// generate an alias twice, hence the distinct aliases ee, dea32 and dea20.
		command.addAll(java.util.Arrays.asList("-storetype", "pkcs12", "-keystore", path("ks.p12"), "-storepass", "changeit"));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Draining the merged output before waitFor keeps keytool from blocking on a full pipe,
		// and the text becomes the failure message when the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/**
	 * A CSOS signer certificate carries a hash of the DEA number and its subject's serial
	 * number; SHA-256 and SHA-1 hashes both match, another number doesn't, and a certificate
	 * without the hash is no DEA certificate.
	 */
	@Test
	public void deaNumberIsCheckedAgainstTheCertificateHash() throws Exception {
		for (String digest : new String[] {"SHA-256", "SHA-1"}) {
			// The hashed text is the DEA number followed by S0042, the SERIALNUMBER of the subject
			// generated below.
			byte[] hash = MessageDigest.getInstance(digest).digest((DEA_NUMBER + "S0042").getBytes(StandardCharsets.UTF_8));
			// The value is written as a DER OCTET STRING: tag 04, the hash length in hex, then the
			// hash bytes, so SHA-256 gives 04:20 and 32 bytes and SHA-1 gives 04:14 and 20.
			StringBuilder ext = new StringBuilder("2.16.840.1.101.3.5.6=04:").append(String.format("%02x", hash.length));
			for (byte b : hash) ext.append(String.format(":%02x", b));
			String alias = "dea" + hash.length;
			keytool("-genkeypair", "-alias", alias, "-dname", "CN=Pharmacy,SERIALNUMBER=S0042", "-ext", ext.toString());
			keytool("-exportcert", "-alias", alias, "-file", path(alias + ".cer"));
			X509Certificate dea = new X509Certificate(Files.readAllBytes(new File(path(alias + ".cer")).toPath()));
			assertTrue(digest, CsosCertificateValidator.isDEACert(dea));
			assertTrue(digest, CsosCertificateValidator.validateDeaNumber(DEA_NUMBER, dea));
			// A number differing from the hashed one only in its last character must fail on the
			// same certificate.
			assertFalse(digest, CsosCertificateValidator.validateDeaNumber("AB1234564", dea));
		}
		assertFalse(CsosCertificateValidator.isDEACert(ee));
		assertFalse(CsosCertificateValidator.validateDeaNumber(DEA_NUMBER, ee));
	}
}
