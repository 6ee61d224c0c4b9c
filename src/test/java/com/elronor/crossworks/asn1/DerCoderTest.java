/*
 * Compares the DER coder and the x509 classes with the JDK's reading of one certificate, which
 * class setup has keytool generate and export into a temporary folder and which the tests only
 * read. Two tests decode that certificate, re-encode it and read its fields and extensions by
 * index; the rest feed hand-built byte arrays for minimal encodings, indefinite-length BER, a
 * segmented octet string and malformed input.
 */
package com.elronor.crossworks.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;

/** DER decoding and encoding of a real certificate, its extensions and the primitives it is made of. */
public class DerCoderTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static byte[] cert;

	@BeforeClass
	public static void makeCertificate() throws Exception {
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		File ks = new File(dir.getRoot(), "ks.p12"), cer = new File(dir.getRoot(), "me.cer");
		// The subject's first RDN is multi-valued with an escaped comma in the CN; KU and BC are
		// marked critical with :c, while SAN, EKU and the CRL distribution point stay
		// non-critical.
		run(keytool, "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret1",
				"-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
				"-dname", "CN=Test\\, Signer+OU=Unit, O=Ex Co, C=DE", "-validity", "30",
				"-ext", "SAN=dns:a.example.com,email:x@example.com,ip:10.1.2.3", "-ext", "KU:c=digitalSignature,keyEncipherment",
				"-ext", "BC:c=ca:true,pathlen:2", "-ext", "EKU=serverAuth,clientAuth", "-ext", "crl=uri:http://crl.example.com/ca.crl");
		run(keytool, "-exportcert", "-keystore", ks.getPath(), "-storepass", "secret1", "-alias", "me",
				"-file", cer.getPath());
		cert = Files.readAllBytes(cer.toPath());
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@Test
	public void certificateDecodesToItsFieldsAndReencodesByteForByte() throws Exception {
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert));
		ASN1Object decoded = DerCoder.decode(cert);
		assertArrayEquals(cert, DerCoder.encode(decoded));

		assertEquals(3, decoded.countComponents());
		ASN1Object tbs = decoded.getComponentAt(0);
		// A v3 tbsCertificate without unique IDs has eight parts: version, serial, signature,
		// issuer, validity, subject, key info and extensions, so index 1 is the serial, 4 the
		// validity, 5 the subject and 7 the extensions.
		assertEquals(8, tbs.countComponents());
		assertEquals(jdk.getSerialNumber(), tbs.getComponentAt(1).getValue());
		// Component 1 of the certificate is its signature AlgorithmIdentifier; the OID is
		// sha256WithRSAEncryption, matching -sigalg SHA256withRSA.
		assertEquals("1.2.840.113549.1.1.11", decoded.getComponentAt(1).getComponentAt(0).getValue().toString());
		X500Name subject = new X500Name(tbs.getComponentAt(5));
		assertEquals(new X500Name(jdk.getSubjectX500Principal()), subject);
		assertEquals("OU=Unit+CN=\"Test, Signer\", O=Ex Co, C=DE", subject.toString());
		// UTCTime carries two-digit years, seconds and a Z, so formatting notBefore this way in
		// UTC gives the same string.
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(jdk.getNotBefore()),
				new UTCTime(tbs.getComponentAt(4).getComponentAt(0)).getValue());
	}

	@Test
	public void extensionsDecodeAsTheJdkReadsThem() throws Exception {
		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert));
		// Component 7 is the explicit [3] tag; its value is the SEQUENCE of extensions.
		ASN1Object encoded = (ASN1Object) DerCoder.decode(cert).getComponentAt(0).getComponentAt(7).getValue();
		X509Extensions ext = new X509Extensions(encoded);
		assertArrayEquals(DerCoder.encode(encoded), DerCoder.encode(ext.toASN1Object()));
		assertEquals(jdk.getCriticalExtensionOIDs(), ext.getCriticalExtensionOIDs());
		assertEquals(jdk.getNonCriticalExtensionOIDs(), ext.getNonCriticalExtensionOIDs());
		for (String oid : jdk.getNonCriticalExtensionOIDs()) {
			assertArrayEquals(oid, jdk.getExtensionValue(oid), ext.getExtensionValue(oid));
		}
		assertFalse(ext.hasUnsupportedCriticalExtension());
		KeyUsage ku = (KeyUsage) ext.getExtension(ObjectID.keyUsage);
		assertEquals("digitalSignature|keyEncipherment", ku.toString());
		// getKeyUsage holds nine flags whose first three, digitalSignature, nonRepudiation and
		// keyEncipherment, are here true, false, true; the library's array is expected to end at
		// that last set flag.
		assertArrayEquals(Arrays.copyOf(jdk.getKeyUsage(), 3), ku.toBooleanArray());
		assertEquals("cA: yes    pathLenConstraint: 2", ext.getExtension(ObjectID.basicConstraints).toString());
		assertEquals("{a.example.com, x@example.com, 10.1.2.3}", ext.getExtension(ObjectID.subjectAltName).toString());
		assertEquals("serverAuth|clientAuth", ext.getExtension(ObjectID.extKeyUsage).toString());
		assertEquals("{http://crl.example.com/ca.crl}", ext.getExtension(ObjectID.crlDistributionPoints).toString());
	}

	@Test
	public void primitivesEncodeInMinimalDer() throws Exception {
		// -129 does not fit one signed octet (-128 to 127), so its two's complement 0xFF7F takes
		// two.
		assertArrayEquals(new byte[] { 2, 2, (byte) 0xFF, 0x7F }, DerCoder.encode(new INTEGER(-129)));
		// 128 alone would be 0x80 and read back as negative, so a leading zero octet is needed.
		assertArrayEquals(new byte[] { 2, 2, 0, (byte) 0x80 }, DerCoder.encode(new INTEGER(128)));
		assertEquals(BigInteger.valueOf(-129), DerCoder.decode(new byte[] { 2, 2, (byte) 0xFF, 0x7F }).getValue());
		// The first two arcs combine to 40*1+2 = 0x2A; 840 becomes 0x86 0x48 (6*128+72) and 113549
		// becomes 0x86 0xF7 0x0D (6*16384+119*128+13).
		assertArrayEquals(new byte[] { 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B },
				DerCoder.encode(new ObjectID("1.2.840.113549.1.1.11")));
		byte[] long300 = DerCoder.encode(new OCTET_STRING(new byte[300]));
		// A length of 300 (0x012C) needs the long form: 0x82 says two length octets follow, so the
		// encoding is 4 header octets plus 300.
		assertArrayEquals(new byte[] { 4, (byte) 0x82, 1, 0x2C }, Arrays.copyOf(long300, 4));
		assertEquals(304, long300.length);
		assertArrayEquals(new byte[300], (byte[]) DerCoder.decode(long300).getValue());
	}

	@Test
	public void indefiniteLengthBerIsRead() throws Exception {
		// 0x30 0x80 opens an indefinite-length SEQUENCE of INTEGER 5 and OCTET STRING "ab", closed
		// by the end-of-contents octets 00 00; 0x24 below is a constructed OCTET STRING whose two
		// segments are joined.
		ASN1Object seq = DerCoder.decode(new byte[] { 0x30, (byte) 0x80, 2, 1, 5, 4, 2, 0x61, 0x62, 0, 0 });
		assertEquals(2, seq.countComponents());
		assertEquals(BigInteger.valueOf(5), seq.getComponentAt(0).getValue());
		assertArrayEquals("ab".getBytes(), (byte[]) seq.getComponentAt(1).getValue());
		ASN1Object chunked = DerCoder.decode(new byte[] { 0x24, (byte) 0x80, 4, 1, 0x61, 4, 1, 0x62, 0, 0 });
		assertArrayEquals("ab".getBytes(), (byte[]) chunked.getValue());
	}

	@Test
	public void constructedOctetStringWithLongFormSegmentEndsAtItsLength() throws Exception {
		// 24 81 CC { 04 82 00 C8 <200 octets> } then a NULL: the segment's long-form length takes three octets
		byte[] enc = Arrays.copyOf(new byte[] { 0x24, (byte) 0x81, (byte) 0xCC, 4, (byte) 0x82, 0, (byte) 0xC8 }, 209);
		// The outer content is 0xCC = 204 octets, 4 of segment header and 200 of data, so the NULL
		// tag lands at 3+204 = 207 and its zero length at 208; the next tag read must be that
		// NULL's.
		enc[207] = 5;
		ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(enc));
		assertArrayEquals(new byte[200], in.getOctetStringStream().readAllBytes());
		assertEquals(5, in.readTag());
	}

	@Test
	public void malformedEncodingsAreRejected() {
		// Cases: a truncated certificate, no input, a SEQUENCE claiming 5 content octets with 3
		// present, an INTEGER whose 0x85 announces five length octets and no content, and an
		// INTEGER claiming 5 octets inside a 3-octet SEQUENCE.
		byte[][] bad = { Arrays.copyOf(cert, cert.length - 10), {}, { 0x30, 0x05, 2, 1, 5 },
				{ 2, (byte) 0x85, 1, 1, 1, 1, 1 }, { 0x30, 0x03, 2, 5, 1 } };
		for (byte[] b : bad) {
			try {
				DerCoder.decode(b);
				fail("decoded " + Arrays.toString(Arrays.copyOf(b, Math.min(b.length, 8))));
			} catch (CodingException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("DER decode"));
			}
		}
	}
}
