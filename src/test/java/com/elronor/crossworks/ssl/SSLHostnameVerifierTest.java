/*
 * Class setup has keytool make three EC certificates in one temporary key store: one with an
 * email, a wildcard DNS and a second DNS name, one with only a subject CN, and one with an IP
 * name. Each check builds a new verifier and passes the host with a certificate chain, empty in
 * one case.
 */
package com.elronor.crossworks.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A TLS peer's host name is checked against the DNS or IP names of its certificate, else its CN. */
public class SSLHostnameVerifierTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Certificate wildcard, cnOnly, ip;

	/**
	 * Each alias is generated and then exported from the shared store, so aliases must differ;
	 * extra arguments follow the generation options.
	 */
	private static Certificate cert(String alias, String dname, String... ext) throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		String ks = new File(dir.getRoot(), "ks.p12").getPath();
		File cer = new File(dir.getRoot(), alias + ".cer");
		String[] gen = { keytool, "-genkeypair", "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret1",
				"-alias", alias, "-keyalg", "EC", "-dname", dname };
		String[] command = new String[gen.length + ext.length];
		System.arraycopy(gen, 0, command, 0, gen.length);
		System.arraycopy(ext, 0, command, gen.length, ext.length);
		run(command);
		run(keytool, "-exportcert", "-keystore", ks, "-storepass", "secret1", "-alias", alias, "-file", cer.getPath());
		try (InputStream in = new FileInputStream(cer)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@BeforeClass
	public static void certificates() throws Exception {
		// The email name comes first, so getServername has to pass over it to return the wildcard
		// DNS name.
		wildcard = cert("w", "CN=ignored.example.org, O=Ex Co", "-ext", "SAN=email:a@example.com,dns:*.example.com,dns:other.example.net");
		cnOnly = cert("c", "CN=Host.Example.com, O=\"Ex, Co\", C=DE");
		ip = cert("i", "CN=ignored.example.org", "-ext", "SAN=ip:10.1.2.3");
	}

	private static boolean verify(String host, Certificate... chain) {
		return new SSLHostnameVerifier().verify(host, chain);
	}

	@Test
	public void hostMatchesTheCertificatesServerName() {
		assertEquals("*.example.com", SSLHostnameVerifier.getServername((java.security.cert.X509Certificate) wildcard));
		// A second certificate after the matching one does not prevent the match.
		assertTrue(verify("www.example.com", wildcard, cnOnly));
		assertTrue(verify("WWW.Example.COM", wildcard));
		// The wildcard stands for exactly one label: not the bare domain and not two labels.
		assertFalse(verify("example.com", wildcard));
		assertFalse(verify("a.www.example.com", wildcard));
		// With DNS names present the CN is not consulted.
		assertFalse(verify("ignored.example.org", wildcard));

		// The CN is compared without regard to case.
		assertTrue(verify("host.example.com", cnOnly));
		assertFalse(verify("other.example.com", cnOnly));

		assertTrue(verify("10.1.2.3", ip));
		assertFalse(verify("10.1.2.4", ip));
	}

	@Test
	public void hostMatchesALaterDnsNameOfTheCertificate() {
		assertTrue(verify("other.example.net", wildcard));
	}

	@Test
	public void noCertificateMeansNoMatch() {
		assertFalse(verify("www.example.com"));
		// An empty chain and a null array both give false rather than an exception.
		assertFalse(new SSLHostnameVerifier().verify("www.example.com", (Certificate[]) null));
	}
}
