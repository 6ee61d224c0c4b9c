/*
 * Generates an RSA key pair and a self-signed certificate into a temporary PKCS#12 file, once per
 * class, by running the JDK keytool. It loads them through the security library's keystore and
 * uses the same key and certificate as both signer and recipient. The signed helper writes a
 * multipart/signed message, and read parses its bytes back; the signing tests combine these with a
 * signature-only verify. The enveloped and certs-only tests write and parse a message the same
 * way. Class setup records the JVM's security providers before the library initializes, and
 * teardown resets the library and restores exactly that recorded list.
 */
package com.elronor.packager.mime.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;

import javax.mail.internet.MimeBodyPart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.X509CertificatePathValidator;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.test.InstallConf;

/**
 * S/MIME content as the S/MIME packager layers it (multipart/signed, enveloped-data) and as
 * the unpackager reads it from the wire. The signer and recipient come from a key pair made here
 * instead of a PSE, so no database is needed.
 */
public class SmimeContentTest {

	/**
	 * A ClassRule is needed so the folder already exists in the BeforeClass method that writes the
	 * keystore into it.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Payload used in every test; the enveloped test asserts that its trailing segment text is
	 * absent from the written message.
	 */
	private static final byte[] X12 = "ISA*00*          *00*~\r\nIEA*0*000000001~\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * Snapshot of the providers registered before the security library initializes, used by
	 * restoreProviders.
	 */
	private static Provider[] jvmProviders;
	private static PrivateKey key;
	private static X509Certificate cert;

	@BeforeClass
	public static void providers() throws Exception {
		InstallConf.conf();
		File p12 = new File(dir.getRoot(), "t.p12");
		// -J passes the keystore.pkcs12.legacy system property to keytool's own JVM, which makes
		// it write the file with the older PKCS#12 algorithms. The certificate is valid for 30
		// days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=Test,O=Acme", "-validity", "30", "-storetype", "pkcs12", "-keystore", p12.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A non-zero exit means no keystore was written, so setup stops here instead of failing
		// later on load.
		assertEquals(0, keytool.waitFor());
		// Recorded before initialize, so teardown can restore this set whatever providers
		// initialize adds.
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		KeyStore ks = Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PASSWORD);
		}
		key = (PrivateKey) ks.getKey("t", PASSWORD);
		// Re-parsed from its DER encoding into the library's own X509Certificate type, which
		// setSigner, addRecipient and Pkcs7MimeCertsOnly take.
		cert = new X509Certificate(ks.getCertificate("t").getEncoded());
	}

	@AfterClass
	public static void restoreProviders() {
		// Removing every provider and re-adding the snapshot one by one puts back the original
		// list in its original priority order, since addProvider appends to the end.
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	private static DocumentContent payload() throws Exception {
		// This content type is what the decrypted inner part must report in the enveloped test.
		DocumentContent payload = DocumentContent.getInstance("application/EDI-X12");
		payload.setContent(X12);
		return payload;
	}

	/** The packager's signContent: the payload goes into a multipart/signed and the message is written. */
	private static byte[] signed(AlgorithmIdentifier digest) throws Exception {
		// The payload becomes the signed content first, then the signer is set with the chosen
		// digest. The wire checks show that digest named again as the micalg parameter.
		MimeMultipartSigned signed = new MimeMultipartSigned();
		payload().setAsContent(signed);
		signed.getSignature().getSignedMessage().setSigner(digest, cert, key);
		StreamingMimeMessage message = new StreamingMimeMessage();
		signed.setAsContent(message);
		// Headers must be brought up to date before writeTo, or the protocol and micalg parameters
		// checked by callers are missing.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Fails the test unless parsing the wire bytes yields the signed-multipart class itself.
	 */
	private static MimeMultipartSigned read(byte[] wire) throws Exception {
		Object content = new StreamingMimeMessage(new ByteArrayInputStream(wire)).getContent();
		assertTrue(String.valueOf(content), content instanceof MimeMultipartSigned);
		return (MimeMultipartSigned) content;
	}

	private static void verify(MimeMultipartSigned signed) throws Exception {
		// path validation looks in the DB certificate store, so only the signature is checked here
		signed.getSignature().getSignedMessage().verify((CertificatePathValidator) null);
	}

	@Test
	public void multipartSignedVerifies() throws Exception {
		// The wire must name the digest as micalg=sha-256, and parsing must map that name back to
		// the same AlgorithmIdentifier.
		byte[] wire = signed(AlgorithmIdentifier.sha256);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		assertTrue(text, text.contains("protocol=\"application/pkcs7-signature\""));
		assertTrue(text, text.contains("micalg=sha-256"));

		MimeMultipartSigned in = read(wire);
		assertEquals(AlgorithmIdentifier.sha256, in.getDigestAlgorithm());
		verify(in);
		Object payload = in.getContent();
		assertTrue(String.valueOf(payload), payload instanceof DocumentContent);
		assertArrayEquals(X12, ((DocumentContent) payload).getInputStream().readAllBytes());
		// the MIC a receipt returns is the digest the signature covers
		assertArrayEquals(in.getSignature().getSignedMessage().getDigest(), in.getDigest());
	}

	@Test
	public void changedContentOrUnknownMicalgFailsVerification() throws Exception {
		// SHA-1 is used so that the literal micalg=sha1 text exists for the replace below.
		byte[] wire = signed(AlgorithmIdentifier.sha1);
		String text = new String(wire, StandardCharsets.ISO_8859_1);
		// Only the first occurrence is changed, leaving the signature part as written, so the
		// content digest no longer matches and verify must throw SignatureException.
		try {
			// the base64 body of the content part, "ISA*00*" becoming "ISA*01*"
			verify(read(text.replaceFirst("SVNBKjAw", "SVNBKjAx").getBytes(StandardCharsets.ISO_8859_1)));
			fail("changed content verified");
		} catch (SignatureException expected) {
		}
		// an unknown micalg leaves the parts unsigned rather than checked with a guessed digest
		MimeMultipartSigned unknown = read(text.replace("micalg=sha1", "micalg=sha-0").getBytes(StandardCharsets.ISO_8859_1));
		// Here the multipart's own verify is called, and it must throw SignatureException rather
		// than accept the parts.
		try {
			unknown.verify();
			fail("content under an unknown micalg verified");
		} catch (SignatureException expected) {
		}
	}

	/** The packager's encryptContent: the payload is enveloped for the recipient and decrypted with its key. */
	@Test
	public void envelopedDataDecryptsOnlyWithTheRecipientsKey() throws Exception {
		Pkcs7MimeEnvelopedData enveloped = new Pkcs7MimeEnvelopedData();
		// Triple-DES CBC with a 192-bit key; the parsed message must report the same algorithm
		// back.
		enveloped.setContentEncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC, 192);
		// An empty validate means path validation rejects no certificate here.
		enveloped.setCertificatePathValidator(new X509CertificatePathValidator() {
			@Override
			public void validate(java.security.cert.Certificate certificate) { // the trust store is in the database
			}
		});
		enveloped.getEnvelopedMessage().addRecipient(cert, AlgorithmIdentifier.rsaEncryption);
		payload().setAsContent(enveloped);
		StreamingMimeMessage message = new StreamingMimeMessage();
		enveloped.setAsContent(message);
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		String text = out.toString("ISO-8859-1");
		assertTrue(text, text.contains("smime-type=enveloped-data"));
		// The payload's trailer text must not appear anywhere in the written message.
		assertTrue(text, !text.contains("IEA*0"));

		Object content = new StreamingMimeMessage(new ByteArrayInputStream(out.toByteArray())).getContent();
		assertTrue(String.valueOf(content), content instanceof Pkcs7MimeEnvelopedData);
		Pkcs7MimeEnvelopedData in = (Pkcs7MimeEnvelopedData) content;
		assertEquals(AlgorithmIdentifier.des_EDE3_CBC, in.getContentEncryptionAlgorithm());
		// The decrypted stream holds a whole MIME part, headers included, so it is parsed as a
		// MimeBodyPart to reach its content type and body.
		MimeBodyPart inner = new MimeBodyPart(in.getEnvelopedMessage().getDataStream(0, key));
		assertEquals("application/EDI-X12", inner.getContentType());
		assertArrayEquals(X12, inner.getInputStream().readAllBytes());

		// A fresh key pair unrelated to the certificate; decrypting with its private key must
		// throw GeneralSecurityException.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		// The message is parsed again from the bytes, so the failed attempt runs on a new object
		// rather than the one already decrypted.
		try {
			((Pkcs7MimeEnvelopedData) new StreamingMimeMessage(new ByteArrayInputStream(out.toByteArray())).getContent())
					.getEnvelopedMessage().getDataStream(0, kpg.generateKeyPair().getPrivate()).readAllBytes();
			fail("decrypted with a wrong key");
		} catch (GeneralSecurityException expected) {
		}
	}

	/** A certs-only entity, as a certificate exchange carries it, gives back the certificates it was built with. */
	@Test
	public void certsOnlyCarriesTheCertificate() throws Exception {
		StreamingMimeMessage message = new StreamingMimeMessage();
		// Built with the one certificate; after the round trip exactly one must come back,
		// compared by DER encoding.
		new Pkcs7MimeCertsOnly(new X509Certificate[] {cert}).setAsContent(message);
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		String text = out.toString("ISO-8859-1");
		assertTrue(text, text.contains("smime-type=certs-only"));

		Object content = new StreamingMimeMessage(new ByteArrayInputStream(out.toByteArray())).getContent();
		assertTrue(String.valueOf(content), content instanceof Pkcs7MimeCertsOnly);
		X509Certificate[] certs = ((Pkcs7MimeCertsOnly) content).getCertificates();
		assertEquals(1, certs.length);
		assertArrayEquals(cert.getEncoded(), certs[0].getEncoded());
	}
}
