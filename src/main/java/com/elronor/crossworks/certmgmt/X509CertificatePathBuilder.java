package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Builds the X.509 path of a certificate from the certificates of a certificate store, with the
 * X.509 CertPathBuilder of the configured security provider. The target is looked up in the
 * store by issuer and serial number, and its issuers are found there.
 */
public class X509CertificatePathBuilder implements CertificatePathBuilder {

	private final CertificateStore certificateStore;
	private final Set<TrustAnchor> trustAnchors;
	private Date date;

	/**
	 * Builds from the certificates in the database.
	 */
	public X509CertificatePathBuilder() {
		this(CertificateStore.getInstance("JDBC", null));
	}

	public X509CertificatePathBuilder(CertificateStore certificateStore) {
		this(certificateStore, CertificatePathValidator.getDefaultTrustAnchors());
	}

	/**
	 * Builds from the certificates in the database, trusting the PSE's trusted certificates.
	 */
	public X509CertificatePathBuilder(PSE pse) throws CertificateManagementException {
		this(CertificateStore.getInstance("JDBC", null), trustAnchorsOf(pse));
	}

	/**
	 * Builds from the certificates in the database, trusting the key store's trusted
	 * certificates.
	 */
	public X509CertificatePathBuilder(KeyStore keyStore) {
		this(CertificateStore.getInstance("JDBC", null), trustAnchorsOf(keyStore));
	}

	private X509CertificatePathBuilder(CertificateStore certificateStore, Set<TrustAnchor> trustAnchors) {
		this.certificateStore = certificateStore;
		this.trustAnchors = trustAnchors;
	}

	private static Set<TrustAnchor> trustAnchorsOf(PSE pse) throws CertificateManagementException {
		try {
			return pse.getTrustAnchors();
		} catch (java.security.KeyStoreException e) {
			throw new CertificateManagementException("Unable to read the trusted certificates of " + pse, e);
		}
	}

	private static Set<TrustAnchor> trustAnchorsOf(KeyStore keyStore) {
		try {
			return new java.security.cert.PKIXParameters(keyStore).getTrustAnchors();
		} catch (GeneralSecurityException e) {
			// No trusted certificate in the key store.
			return CertificatePathValidator.getDefaultTrustAnchors();
		}
	}

	public CertPathBuilderResult build(Certificate targetCertificate) throws CertPathBuilderException {
		try {
			com.elronor.crossworks.x509.X509Certificate target =
				com.elronor.crossworks.x509.X509Certificate.from(targetCertificate);
			CertStore certStore = certificateStore.getCertStore();
			X509CertSelector selector = "JDBC".equalsIgnoreCase(certStore.getType())
				? new ManagedX509CertSelector() : new X509CertSelector();
			selector.setIssuer(target.getIssuer());
			selector.setSerialNumber(target.getSerialNumber());
			PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
			params.setCertStores(Collections.singletonList(certStore));
			if (date != null) {
				params.setDate(date);
			}
			return Crossworks.getInstance().getSecurityProvider().getX509CertPathBuilder().build(params);
		} catch (CertPathBuilderException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertPathBuilderException("Unable to build certificate path for:\n" + targetCertificate, e);
		} catch (IllegalArgumentException e) {
			throw new CertPathBuilderException("Unable to build certificate path for:\n" + targetCertificate, e);
		}
	}

	public X509CertificatePath buildPath(Certificate targetCertificate) throws CertPathBuilderException {
		return new X509CertificatePath(build(targetCertificate));
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
