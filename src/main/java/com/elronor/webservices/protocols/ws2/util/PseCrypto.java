/*
 * Adapts a PSE to the WSS4J crypto interface so signing and encryption code can reach its keys and
 * certificates. Each constructor resolves or receives a PSE and hands its keystore to
 * AbstractCrypto, and the PSE is kept for private-key lookups. Certificates come from that
 * keystore first and from the managed certificate store when the keystore has none. Alias lookup
 * by issuer and serial number queries a JDBC certificate store. Keystore aliases are turned into
 * certificate ids by a small prefix and case rewrite.
 */
package com.elronor.webservices.protocols.ws2.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.AbstractCrypto;
import org.apache.ws.security.components.crypto.CredentialException;

public class PseCrypto extends AbstractCrypto {

	private static final Logger logger = Logger.getLogger(PseCrypto.class.getName());

	public static final String PSE_ID_KEY = "pseid";
	private PSE pse;

	public PseCrypto(Properties properties) throws CredentialException, IOException {
		// No properties go to the base class; the keystore is supplied afterwards through
		// setKeyStore.
		super(null);
		String pseId = properties.getProperty(PSE_ID_KEY);
		if (StringUtil.isNullEmptyOrBlank(pseId)) throw new IllegalArgumentException("pse cannot be null");
		try {
			pse = PSE.getInstance(PSEId.getInstance(pseId));
		} catch (CertificateManagementException e) {
			// A failed PSE lookup becomes a CredentialException with code -1, keeping the PSE id
			// in the message.
			throw new CredentialException(-1, "Error getting keystore from PSEId " + pseId, e);
		}
		if (pse == null) throw new IllegalArgumentException("pse cannot be null");
		setKeyStore(pse);
	}

	public PseCrypto(Properties properties, ClassLoader loader) throws CredentialException, IOException {
		// Builds exactly what the properties-only constructor builds, so the PSE id property is
		// still required.
		this(properties);
	}

	public PseCrypto(PSE pse) throws CredentialException, IOException {
		super(null);
		// The keystore is set before the field is assigned, so a null PSE throws
		// IllegalArgumentException and the instance never holds one.
		setKeyStore(pse);
		this.pse = pse;
	}

	/**
	 * Overloads the base setKeyStore with a PSE argument, rejecting null and wrapping a
	 * CertificateManagementException from reading the keystore in a CredentialException with code
	 * -1.
	 */
	private void setKeyStore(PSE pse) throws CredentialException {
		if (pse == null) throw new IllegalArgumentException("pse cannot be null");
		try {
			super.setKeyStore(pse.getKeystore());
		} catch (CertificateManagementException e) {
			throw new CredentialException(-1, "Error getting keystore from PSE: " + pse.getId(), e);
		}
	}

	/**
	 * Find out the alias of the X509Certificate using the issuer String of
	 * the Certificate
	 * 
	 * @param issuer
	 *        the issuer name of the certificate
	 * @return the alias name or null if alias not found
	 */
	public String getAliasForX509Cert(String issuer) throws WSSecurityException {
		// Passes a null serial number, so only the issuer is set as a real constraint on the
		// selector.
		return getAliasForX509Cert(issuer, null);
	}

	/**
	 * Find out the alias of the X509Certificate using the issuer String and
	 * serialNumber of the Certificate
	 * 
	 * @param issuer
	 *        the issuer name of the certificate
	 * @param serialNumber
	 *        the serial number of the certificate
	 * @return the alias name or null if alias not found
	 */
	public String getAliasForX509Cert(String issuer, BigInteger serialNumber) throws WSSecurityException {
		// A null issuer returns null without parsing it or querying the store.
		if (null == issuer)
			return null;
		
		try {
			X500Name issuerX500Name  = X500Name.getInstance(issuer);
			
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setSerialNumber(serialNumber);
			selector.setIssuer(issuerX500Name);
			// The lookup goes to the store obtained as "JDBC" on every call, not to the PSE
			// keystore set in the constructor.
			CertificateStore certStore = CertificateStore.getInstance("JDBC", null);
			Collection mcertList = certStore.getCertificates(selector);
			
			// No match gives null; when several certificates match, the first one the iterator
			// returns wins and its certificate id, as a string, serves as the alias.
			if(mcertList.isEmpty())
				return null;
			else
				return ((ManagedX509Certificate)mcertList.iterator().next()).getId().toString();
		} catch (ParseException e) {			
			logger.debug("Error finding alias for issuee: " + issuer, e);
			throw new WSSecurityException("Error finding alias for issuer: " + issuer, e);
		} catch (CertStoreException e) {
			logger.debug("Error finding alias for issuee: " + issuer, e);
			throw new WSSecurityException("Error finding alias for issuer: " + issuer, e);
		}
	}

	@Override
	public X509Certificate[] getCertificates(String alias) throws WSSecurityException {
		X509Certificate[] certs = super.getCertificates(alias);
		// Any non-null result from the keystore is returned unchanged; the managed store is
		// consulted only when the keystore gives null.
		if (certs != null) return certs;
		try {
			// The alias is used as a certificate id as it stands, without the rewrite that
			// toCertificateId applies, and the result holds one certificate, not a chain.
			ManagedX509Certificate certificate = ManagedX509Certificate.getInstance(CertificateId.getInstance(alias));
			return new X509Certificate[] { certificate.getCertificate() };
		} catch (CertificateManagementException e) {
			throw new WSSecurityException("Error loading " + alias + " from certificate store.", e);
		}
	}

	/**
	 * Caches the factory in the inherited certFact field; synchronized so concurrent first calls
	 * create it only once.
	 */
	public synchronized CertificateFactory getCertificateFactory() throws WSSecurityException {
		if (certFact != null) return certFact;
		try {
			return certFact = CertificateFactory.getInstance("X.509", "Crossworks");
		} catch (CertificateException e) {
			// A missing "Crossworks" provider and an X.509 setup failure both produce the same
			// WSSecurityException with code 7.
			throw new WSSecurityException(7, "unsupportedCertType");
		} catch (NoSuchProviderException e) {
			throw new WSSecurityException(7, "unsupportedCertType");
		}
	}

	public X509Certificate[] getX509Certificates(byte[] pkcs7, boolean reverse) throws WSSecurityException {
		throw new IllegalStateException("PseCrypto.getX509Certificates is not implemented");
	}

	public byte[] getCertificateData(boolean chainGeneration, X509Certificate[] certs) throws WSSecurityException {
		throw new IllegalStateException("PseCrypto.getCertificateData is not implemented");
	}

	public boolean validateCertPath(X509Certificate[] certs) throws WSSecurityException {
		throw new IllegalStateException("PseCrypto.validateCertPath is not implemented");
	}

	public PrivateKey getPrivateKey(String alias, String password) throws Exception {
		// The password is not used; a null alias returns null, and any other alias is rewritten to
		// a certificate id before the PSE lookup.
		return alias == null ? null : pse.getPrivateKey(toCertificateId(alias));
	}

	public static CertificateId toCertificateId(String keystoreAlias) {
		if (logger.isDebugEnabled()) logger.debug("Creating CertificateId for alias: " + keystoreAlias);
		// For example "keycert1" becomes "Cert1", and "Cert1" stays as it is.
		return CertificateId.getInstance(getInterchangeCertificateAlias(keystoreAlias));
	}

	/**
	 * At most one leading "key" is removed. Since replaceFirst only runs when the string starts
	 * with "c", it upper-cases just that first character: "keycabc" gives "cabc", then "Cabc".
	 */
	private static String getInterchangeCertificateAlias(String keystoreAlias) {
		// remove key prefix from alias if present
		String certAlias = keystoreAlias.startsWith("key") ? keystoreAlias.substring(3) : keystoreAlias;
		// interchange certificate ids start with a capital C
		return certAlias.startsWith("c") ? certAlias.replaceFirst("c", "C") : certAlias;
	}

}
