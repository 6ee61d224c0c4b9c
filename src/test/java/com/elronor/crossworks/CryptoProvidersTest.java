/*
 * Generates one RSA key pair and certificate with keytool once for the class and loads them
 * through Crossworks' PKCS #12 key store. The tests then use that key and certificate for
 * certificate decoding, CMS signing and enveloping, and reading and writing PKCS #12. The path
 * validation tests make further certificates in a separate key store, chain.p12, so that one alias
 * can sign another. The shared key, certificate and file are set only in initialize and are then
 * only read.
 */
package com.elronor.crossworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.cms.CertificateSet;
import com.elronor.crossworks.cms.ContentInfo;
import com.elronor.crossworks.cms.Data;
import com.elronor.crossworks.cms.EncryptedData;
import com.elronor.crossworks.cms.EnvelopedData;
import com.elronor.crossworks.cms.KeyTransRecipientInfo;
import com.elronor.crossworks.cms.OriginatorInfo;
import com.elronor.crossworks.cms.RecipientInfo;
import com.elronor.crossworks.message.EnvelopedMessage;
import com.elronor.crossworks.message.SignedMessage;
import com.elronor.crossworks.pkcs.pkcs12.AuthenticatedSafe;
import com.elronor.crossworks.pkcs.pkcs12.PKCS12;
import com.elronor.crossworks.pkcs.pkcs12.SafeBag;
import com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.elronor.crossworks.provider.pkcs12.IntegrityIOException;
import com.elronor.crossworks.provider.pkcs12.PKCS12PBEKeySpec;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

/**
 * The crypto engine on the providers of install/conf/security_providers.xml, with a key pair and
 * certificate that keytool makes in the older PKCS #12 form (3DES and SHA-1 MAC). Crossworks
 * replaces the JVM's providers, so they are put back after the class.
 */
public class CryptoProvidersTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * One password serves both the store and the key, matching the -storepass and -keypass given
	 * to keytool.
	 */
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static Provider[] jvmProviders;
	private static File p12;
	private static PrivateKey key;
	private static X509Certificate cert;

	@BeforeClass
	public static void initialize() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas"); // the path validator reads its configuration
		p12 = new File(dir.getRoot(), "t.p12");
		// keytool runs as a child process, and -J passes keystore.pkcs12.legacy to its JVM.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=Test,O=Acme", "-validity", "30", "-storetype", "pkcs12", "-keystore", p12.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// A nonzero exit means there is no key store, so every test would fail later.
		assertEquals(0, keytool.waitFor());
		// The JVM's providers are saved before Crossworks initializes, so restoreProviders can put
		// this list back.
		jvmProviders = Security.getProviders();
		Crossworks.getInstance().initialize();
		// The key store comes from the Crossworks provider, so loading keytool's file also
		// exercises that provider's PKCS #12 reading.
		KeyStore ks = Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PASSWORD);
		}
		key = (PrivateKey) ks.getKey("t", PASSWORD);
		// The certificate is re-encoded and decoded as a Crossworks X509Certificate, the type that
		// the message and PKCS #12 calls below take.
		cert = new X509Certificate(ks.getCertificate("t").getEncoded());
	}

	@AfterClass
	public static void restoreProviders() {
		// The instance is reset first, and then every provider is removed and the saved providers
		// are added back in their saved order.
		Crossworks.resetInstance();
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	/** The providers that SecurityProvider names are installed and serve its algorithms. */
	@Test
	public void namedProvidersServeTheAlgorithms() throws Exception {
		// Security.getProvider returns null for a name that is not installed, so each assertion
		// names the missing provider.
		for (String name : new String[] {"IAIK", "Crossworks", "CrossworksJCE"}) assertNotNull(name, Security.getProvider(name));
		assertNotNull("Cast5MAC default parameters", AlgorithmIdentifier.cast5Mac.getParameters());
		assertNotNull("PBM default parameters", AlgorithmIdentifier.passwordBasedMac.getParameters());
	}

	/** A certificate is decoded and its signature checked; a changed signature fails. */
	@Test
	public void certificateIsDecodedAndVerified() throws Exception {
		// The subject is rendered with a comma and a space between its parts. SHA256withRSA is the
		// algorithm keytool signed the 2048-bit RSA certificate with.
		assertEquals("CN=Test, O=Acme", cert.getSubjectDN().toString());
		assertEquals("SHA256withRSA", cert.getSigAlgName());
		// verify throws when it fails, so returning normally is the pass.
		cert.verify(cert.getPublicKey());

		// The bytes are cloned before being changed, so the shared certificate's own encoding is
		// not touched.
		byte[] der = cert.getEncoded().clone();
		der[der.length - 1] ^= 1; // the last octet of the signature
		try {
			// Decoding must still succeed, and only verify may fail, with SignatureException. Any
			// other exception leaves the catch and fails the test.
			new X509Certificate(der).verify(cert.getPublicKey());
			fail("a changed signature verified");
		} catch (SignatureException expected) {
		}
	}

	/** A CMS signed message is signed, encoded, read back and verified. */
	@Test
	public void signedMessageVerifies() throws Exception {
		SignedMessage message = new SignedMessage();
		message.setDataStream(new ByteArrayInputStream("payload".getBytes(StandardCharsets.UTF_8)));
		// Signs with SHA-256, using the shared certificate and private key.
		message.setSigner(AlgorithmIdentifier.sha256, cert, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);

		SignedMessage read = new SignedMessage(new ByteArrayInputStream(out.toByteArray()));
		assertArrayEquals("payload".getBytes(StandardCharsets.UTF_8), read.getDataStream().readAllBytes());
		// The null cast selects the CertificatePathValidator overload. The certificate that verify
		// reports must be the same one that signed the message.
		assertArrayEquals(cert.getEncoded(), read.verify((CertificatePathValidator) null).getValidatedCertificate().getEncoded());
	}

	/** An enveloped message (RC2 content, RSA key transport) is decrypted with the recipient's key. */
	@Test
	public void envelopedMessageDecrypts() throws Exception {
		// RC2 with a 128-bit key. The anonymous subclass gives validateCertificate an empty body,
		// so the self-signed recipient certificate is not checked against a trust store.
		EnvelopedMessage message = new EnvelopedMessage(AlgorithmIdentifier.rc2_CBC, 128) {
			@Override
			protected void validateCertificate(X509Certificate certificate) { // no trust store here
			}
		};
		message.addRecipient(cert, AlgorithmIdentifier.rsaEncryption);
		message.setDataStream(new ByteArrayInputStream("payload".getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);

		EnvelopedMessage read = new EnvelopedMessage(new ByteArrayInputStream(out.toByteArray()));
		// The content is decrypted with the shared private key and must equal the original bytes.
		assertArrayEquals("payload".getBytes(StandardCharsets.UTF_8), read.getDataStream(0, key).readAllBytes());
	}

	/** An originator set on an envelope is encoded as its [0] field, after the version 2 it brings. */
	@Test
	public void envelopedDataEncodesItsOriginator() throws Exception {
		// Content is encrypted with 3DES, and the key is transported to the shared certificate
		// with RSA.
		EnvelopedData envelope = new EnvelopedData(new RecipientInfo[] { new KeyTransRecipientInfo(cert, AlgorithmIdentifier.rsaEncryption) },
				new Data("payload".getBytes(StandardCharsets.UTF_8)), AlgorithmIdentifier.des_EDE3_CBC);
		envelope.setOriginator(new OriginatorInfo(new CertificateSet(new X509Certificate[] { cert })));
		// 192 is the 3DES key length in bits.
		envelope.initializeCipher(192);

		// Encoding and then decoding gives a plain ASN.1 tree, so the checks see what was written
		// and not the object's fields.
		ASN1Object encoded = DerCoder.decode(DerCoder.encode(envelope.toASN1Object()));
		// The four components are the version, the originator in context tag 0, the recipient
		// infos and the encrypted content info. There are no unprotected attributes.
		assertEquals(BigInteger.valueOf(2), encoded.getComponentAt(0).getValue());
		assertEquals(4, encoded.countComponents());
		assertEquals(0, encoded.getComponentAt(1).getAsnType().getTag());
	}

	/** A PKCS #12 file is read by the Crossworks key store and by PKCS12; a wrong password is refused. */
	@Test
	public void pkcs12IsRead() throws Exception {
		assertEquals("RSA", key.getAlgorithm());

		PKCS12 pkcs12 = new PKCS12(new FileInputStream(p12));
		// unprotect checks the file with the password. The wrong-password case below expects the
		// same call to throw IntegrityIOException.
		pkcs12.unprotect(PASSWORD);
		PrivateKey shrouded = null;
		// The loop keeps the key from the last safe that holds a shrouded key bag. If no safe
		// holds one, shrouded stays null and the comparison below throws a NullPointerException.
		for (AuthenticatedSafe safe : pkcs12.getAuthenticatedSafes()) {
			if (safe.getSafeBag(ObjectID.pkcs12_pkcs8ShroudedKeyBag) != null) {
				shrouded = ((EncryptedPrivateKeyInfo) safe.getSafeBag(ObjectID.pkcs12_pkcs8ShroudedKeyBag).getContent())
						.decrypt(new PKCS12PBEKeySpec(PASSWORD));
			}
		}
		// The decrypted key must match the one from the key store byte for byte.
		assertArrayEquals(key.getEncoded(), shrouded.getEncoded());

		try {
			new PKCS12(new FileInputStream(p12)).unprotect("wrong".toCharArray());
			fail("a wrong password was taken");
		} catch (IntegrityIOException expected) {
		}
	}

	/** A PKCS #12 file that PKCS12 writes keeps its safe under 3DES and is read back by PKCS12 and the JDK. */
	@Test
	public void pkcs12IsWrittenAndRead() throws Exception {
		EncryptedPrivateKeyInfo shrouded = new EncryptedPrivateKeyInfo(key);
		shrouded.encrypt(PASSWORD, AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC, null);
		SafeBag keyBag = new SafeBag(shrouded);
		keyBag.setFriendlyName("t");
		// The same local key id on both bags ties the key to its certificate, and the friendly
		// name t is the alias looked up in the JDK key store below.
		keyBag.setLocalKeyID(new byte[] {1});
		SafeBag certBag = new SafeBag(cert);
		certBag.setLocalKeyID(new byte[] {1});
		// A single authenticated safe holds both bags, and the file is protected with the shared
		// password.
		byte[] written = new PKCS12(new AuthenticatedSafe[] {new AuthenticatedSafe(new SafeBag[] {keyBag, certBag})}, PASSWORD).toByteArray();

		PKCS12 read = new PKCS12(written);
		// The first safe is re-encoded and parsed as a ContentInfo to reach its EncryptedData. Its
		// algorithm is readable before unprotect, because the algorithm identifier is not
		// encrypted.
		EncryptedData safe = (EncryptedData) new ContentInfo(DerCoder.encode(read.getAuthenticatedSafes()[0].toASN1Object())).getContent();
		assertEquals(ObjectID.pbeWithSHAAnd3_KeyTripleDES_CBC, safe.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm());
		read.unprotect(PASSWORD);
		EncryptedPrivateKeyInfo readKey = (EncryptedPrivateKeyInfo) read.getAuthenticatedSafes()[0].getSafeBag(ObjectID.pkcs12_pkcs8ShroudedKeyBag).getContent();
		assertArrayEquals(key.getEncoded(), readKey.decrypt(PASSWORD).getEncoded());
		// The JDK's SUN provider is requested by name, so the written file is also read
		// independently of the Crossworks providers.
		KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
		jdk.load(new ByteArrayInputStream(written), PASSWORD);
		assertArrayEquals(key.getEncoded(), jdk.getKey("t", PASSWORD).getEncoded());
	}

	/** A private key is shrouded as the DB key store's entries keep it, and recovered. */
	@Test
	public void privateKeyIsShroudedAndRecovered() throws Exception {
		EncryptedPrivateKeyInfo shrouded = new EncryptedPrivateKeyInfo(key);
		shrouded.encrypt(PASSWORD, AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC, null);
		// The shrouded key goes through its encoding and back before it is decrypted, so what is
		// checked is the stored form.
		assertArrayEquals(key.getEncoded(), new EncryptedPrivateKeyInfo(shrouded.getEncoded()).decrypt(PASSWORD).getEncoded());
	}

	/** A path validator used again finds no anchor for an untrusted self-signed certificate, and sets no date on the caller's parameters. */
	@Test
	public void reusedPathValidatorRefusesUntrustedCertificate() throws Exception {
		// One validator instance serves both validations, so any state left from the first call
		// would show up in the second.
		CertPathValidator validator = Crossworks.getInstance().getSecurityProvider().getX509CertPathValidator();
		X509Certificate root = issued("root", null);
		X509Certificate other = issued("other", null);
		// Only root is a trust anchor, and the same parameters object is passed to both calls.
		PKIXParameters params = anchoredParameters(root);
		validator.validate(path(root), params);
		try {
			// other is self-signed and unrelated to root, so this call must throw
			// TrustAnchorException.
			validator.validate(path(other), params);
			fail("an untrusted certificate was validated");
		} catch (TrustAnchorException expected) {
		}
		// The date is still null afterwards, so the validator did not write a date into the
		// caller's parameters, and PKIX falls back to the current time.
		assertNull(params.getDate());
	}

	/** A certificate that an end entity's key signed does not validate. */
	@Test
	public void endEntityCannotIssueCertificates() throws Exception {
		// ca is self-signed, ee is signed with ca's key, and sub is signed with ee's key. The path
		// lists the leaf first and the anchor last.
		X509Certificate ca = issued("ca", null);
		X509Certificate ee = issued("ee", "ca");
		try {
			Crossworks.getInstance().getSecurityProvider().getX509CertPathValidator()
					.validate(path(issued("sub", "ee"), ee, ca), anchoredParameters(ca));
			fail("an end entity issued a valid certificate");
		} catch (CertificateExtensionException expected) {
		}
	}

	/**
	 * One trust anchor with no name constraints, and revocation checking off, so no revocation
	 * status is looked up.
	 */
	private static PKIXParameters anchoredParameters(X509Certificate anchor) throws Exception {
		PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
		params.setRevocationEnabled(false);
		return params;
	}

	/**
	 * Builds the path through the Crossworks certificate factory, keeping the given order.
	 */
	private static CertPath path(X509Certificate... certs) throws Exception {
		return Crossworks.getInstance().getSecurityProvider().getX509CertificateFactory().generateCertPath(Arrays.asList(certs));
	}

	/** A keytool certificate for CN=alias in a key store of its own, signed with signer's key or, without a signer, self-signed. */
	private static X509Certificate issued(String alias, String signer) throws Exception {
		// Each alias gets its own .cer file, and a signed certificate's request is written beside
		// it with .csr appended.
		String file = new File(dir.getRoot(), alias + ".cer").getPath();
		// keytool refuses an alias that already exists, and chain.p12 is shared by the whole
		// class, so every alias used across the tests must be distinct.
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias);
		if (signer == null) {
			// Without a signer, the self-signed certificate made by -genkeypair is exported.
			keytool("-exportcert", "-alias", alias, "-file", file);
		} else {
			// With a signer, a request is made and then a certificate is issued with the signer
			// alias's key. The signer must already be in chain.p12.
			keytool("-certreq", "-alias", alias, "-file", file + ".csr");
			keytool("-gencert", "-alias", signer, "-infile", file + ".csr", "-outfile", file);
		}
		return new X509Certificate(Files.readAllBytes(new File(file).toPath()));
	}

	/**
	 * Appends the store type, chain.p12 and its password to every call, so all aliases live in one
	 * key store. Any nonzero exit fails the test.
	 */
	private static void keytool(String... args) throws Exception {
		java.util.List<String> command = new java.util.ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(Arrays.asList(args));
		command.addAll(Arrays.asList("-storetype", "pkcs12", "-keystore", new File(dir.getRoot(), "chain.p12").getPath(), "-storepass", "changeit"));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
