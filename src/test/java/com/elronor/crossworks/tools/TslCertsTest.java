/*
 * Runs the TslCerts tool in a separate process against a small TSL XML file. The checks cover the
 * files it writes and its failures on bad arguments or input. Service entries and the list wrapper
 * are built as strings by helpers. The tool is started from an install bin folder so that it can
 * find its configuration. The exit code, the sorted output file names and each file's bytes are
 * then compared with the certificate bytes that were embedded.
 */
package com.elronor.crossworks.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.businessprotocols.oftp2.scx.tsl.tools.TslCerts;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/** The CA certificates and the signing certificate of a TSL file are written to a directory. */
public class TslCertsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Four distinct byte arrays that differ only in their last byte, so each written file can be
	 * matched to exactly one embedded certificate.
	 */
	private static final byte[] A = { 0x30, 3, 2, 1, 1 }, B = { 0x30, 3, 2, 1, 2 }, C = { 0x30, 3, 2, 1, 3 },
			S = { 0x30, 3, 2, 1, 9 };

	/**
	 * Builds one TSPService element whose ServiceDigitalIdentity holds one DigitalId per given
	 * array, in argument order. That order decides the a/b suffixes expected in the file names.
	 */
	private static String service(String name, byte[]... certs) {
		StringBuilder ids = new StringBuilder();
		for (byte[] c : certs) {
			// The MIME Base64 text is wrapped in a newline and indentation, so the tool must
			// ignore whitespace inside X509Certificate.
			ids.append("<DigitalId><X509Certificate>\n  ").append(Base64.getMimeEncoder().encodeToString(c))
					.append("\n</X509Certificate></DigitalId>");
		}
		return "<TSPService><ServiceInformation><ServiceTypeIdentifier>urn:ca</ServiceTypeIdentifier>"
				+ "<ServiceName><Name>" + name + "</Name></ServiceName><ServiceStatus>urn:ok</ServiceStatus>"
				+ "<StatusStartingTime>2010-01-01T00:00:00Z</StatusStartingTime>"
				+ "<ServiceDigitalIdentity>" + ids + "</ServiceDigitalIdentity></ServiceInformation></TSPService>";
	}

	/** The install's bin folder: the tool finds ../conf/filereg.xml from it. */
	private static File bin() throws Exception {
		File bin = new File(InstallConf.conf().getParentFile(), "bin");
		bin.mkdirs();
		return bin;
	}

	private File tsl(String body) throws Exception {
		File f = dir.newFile("tsl.xml");
		// Wraps the body in a TrustServiceStatusList with a filled-in SchemeInformation, so that
		// only the provider and signature parts differ between tests.
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?><TrustServiceStatusList><SchemeInformation>"
				+ "<TSLVersionIdentifier>3</TSLVersionIdentifier><TSLSequenceNumber>7</TSLSequenceNumber>"
				+ "<SchemeName><Name>Scheme</Name></SchemeName><ListIssueDateTime>2010-01-01T00:00:00Z</ListIssueDateTime>"
				+ "<NextUpdate/></SchemeInformation>" + body + "</TrustServiceStatusList>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void writesEachServiceCertificateAndTheSigningCertificate() throws Exception {
		// One provider with two services: "Root 1" carries A and B, and "Sub" carries C. The
		// signature's certificate S uses plain Base64 with no line breaks.
		File tsl = tsl("<TrustServiceProviderList>"
				+ "<TrustServiceProvider><TSPInformation><TSPName><Name>My CA (Root)</Name></TSPName></TSPInformation>"
				+ "<TSPServices>" + service("Root 1", A, B) + service("Sub", C) + "</TSPServices></TrustServiceProvider>"
				+ "</TrustServiceProviderList><Signature><KeyInfo><X509Data><X509Certificate>"
				+ Base64.getEncoder().encodeToString(S) + "</X509Certificate></X509Data></KeyInfo></Signature>");
		// The nested out/certs path does not exist before the run, so the passing test needs the
		// tool to create it.
		File out = new File(dir.getRoot(), "out/certs");
		MainRunner r = MainRunner.run(bin(), TslCerts.class.getName(), tsl.getPath(), out.getPath());
		assertEquals(r.output, 0, r.exitCode);
		String[] names = out.list();
		// File.list gives no fixed order, so the names are sorted before they are compared by
		// index.
		Arrays.sort(names);
		// In the expected names, the spaces and parentheses of "My CA (Root)" and "Root 1" appear
		// as underscores. Provider and service are joined by an underscore, and a, b, ... number
		// the certificates within one service.
		assertArrayEquals(new String[] { "My_CA__Root__Root_1_a.cer", "My_CA__Root__Root_1_b.cer",
				"My_CA__Root__Sub_a.cer", "Signing.cer" }, names);
		assertArrayEquals(A, Files.readAllBytes(new File(out, names[0]).toPath()));
		assertArrayEquals(B, Files.readAllBytes(new File(out, names[1]).toPath()));
		assertArrayEquals(C, Files.readAllBytes(new File(out, names[2]).toPath()));
		assertArrayEquals(S, Files.readAllBytes(new File(out, names[3]).toPath()));
	}

	@Test
	public void badInputEndsWithStatusOne() throws Exception {
		// A single argument gives the usage text and status 1.
		MainRunner r = MainRunner.run(bin(), TslCerts.class.getName(), "only-one");
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Usage: TslCerts <tslFile> <outputDir>"));

		// A provider whose TSPInformation is empty is expected to end in a generic "Unexpected
		// error" with status 1.
		File tsl = tsl("<TrustServiceProviderList><TrustServiceProvider><TSPInformation/>"
				+ "</TrustServiceProvider></TrustServiceProviderList>");
		r = MainRunner.run(bin(), TslCerts.class.getName(), tsl.getPath(), dir.getRoot().getPath());
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains("Unexpected error"));

		// Passing the TSL file itself as the output directory is reported by its path.
		r = MainRunner.run(bin(), TslCerts.class.getName(), tsl.getPath(), tsl.getPath());
		assertEquals(1, r.exitCode);
		assertTrue(r.output, r.output.contains(tsl.getPath() + " is not a directory"));
	}
}
