/*
 * Adapts the JRE's own PKCS12 key store to the provider SPI, forwarding every engine method to the
 * wrapped store. Where an SPI signature cannot throw KeyStoreException, it is rethrown inside an
 * unchecked ProviderException. Certificates leaving the store pass through X509Certificate.from,
 * and private keys are stored under a fixed cipher. Writing a file briefly sets JVM-wide system
 * properties that choose the certificate cipher and the MAC, then restores them.
 */
package com.elronor.crossworks.provider.pkcs12;

import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * The "pkcs12" key store of the Crossworks provider: PKCS #12 files read and written by the JRE's
 * PKCS #12 key store, which reads both the older PKCS #12 password based ciphers and PBES2 (the
 * form JDK 17 and openssl 3 write by default). Certificates are handed out as Crossworks
 * X509Certificates. The files it writes hold private keys and certificates under PKCS #12 v1
 * password based encryption and a SHA-1 MAC, the form that the pkcs12.PKCS12 reader (Pse -printp12)
 * reads.
 */
public class P12KeyStore extends KeyStoreSpi {

	/**
	 * Passed with each private key entry in engineSetKeyEntry, so it applies per key and needs no
	 * system property.
	 */
	private static final String KEY_PROTECTION = "PBEWithSHA1AndDESede";

	/** The JDK's keystore.pkcs12.* settings for the certificates and the MAC, set only while a file is written. */
	private static final String[][] WRITTEN_FORM = {
			{"keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40"}, {"keystore.pkcs12.macAlgorithm", "HmacPBESHA1"}};

	/**
	 * Must be loaded through engineLoad before any other call; until then its methods throw
	 * KeyStoreException, which the wrappers below turn into ProviderException.
	 */
	private final KeyStore store;

	public P12KeyStore() throws KeyStoreException {
		try {
			// Naming the "SUN" provider picks the JRE's implementation even when another provider
			// registers PKCS12 first.
			store = KeyStore.getInstance("PKCS12", "SUN");
		} catch (java.security.NoSuchProviderException e) {
			throw new KeyStoreException("The JRE's PKCS12 key store is not installed", e);
		}
	}

	public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		store.load(in, password);
	}

	public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// Locking the shared static array keeps two stores writing at once from restoring each
		// other's properties mid-write; other code reading these properties meanwhile still sees
		// the temporary values.
		synchronized (WRITTEN_FORM) {
			String[] before = new String[WRITTEN_FORM.length];
			// setProperty returns the previous value, or null when the property was unset, and the
			// finally block uses it to restore that state.
			for (int i = 0; i < before.length; i++) before[i] = System.setProperty(WRITTEN_FORM[i][0], WRITTEN_FORM[i][1]);
			try {
				store.store(out, password);
			} catch (KeyStoreException e) {
				throw new ProviderException(e);
			} finally {
				for (int i = 0; i < before.length; i++) {
					// A property that was unset before is removed again rather than left with this
					// class's value.
					if (before[i] == null) System.clearProperty(WRITTEN_FORM[i][0]);
					else System.setProperty(WRITTEN_FORM[i][0], before[i]);
				}
			}
		}
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			Certificate[] chain = store.getCertificateChain(alias);
			if (chain == null) return null;
			Certificate[] result = new Certificate[chain.length];
			// Each element is converted, so a chain yields the same certificate type as
			// engineGetCertificate.
			for (int i = 0; i < chain.length; i++) result[i] = X509Certificate.from(chain[i]);
			return result;
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			return X509Certificate.from(store.getCertificate(alias));
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public Date engineGetCreationDate(String alias) {
		try {
			return store.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (key instanceof PrivateKey) {
			// No PBE parameters are given, so the salt and iteration count are left to the JRE
			// store.
			store.setEntry(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain), new KeyStore.PasswordProtection(password, KEY_PROTECTION, null));
		} else {
			// Keys that are not private keys, such as secret keys, take the JRE store's default
			// protection.
			store.setKeyEntry(alias, key, password, chain);
		}
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineContainsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineIsKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public boolean engineIsCertificateEntry(String alias) {
		try {
			return store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new ProviderException(e);
		}
	}
}
