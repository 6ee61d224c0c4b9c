/*
 * Plugs X.509 specifics into the inherited CertificatePathValidator. The validator and certificate
 * factory come from the configured security provider, path builders are X509CertificatePathBuilder
 * instances, and validation parameters are PKIXParameters whose only certificate store is the JDBC
 * store. Each constructor chooses where the trust anchors come from, and the inherited parameters
 * field then holds the PKIXParameters that setRevocationEnabled and setDate change in place.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Validates X.509 certificate paths with the X.509 CertPathValidator of the configured security
 * provider; paths are built from the certificates in the database.
 */
public class X509CertificatePathValidator extends CertificatePathValidator {

	/**
	 * Validates against the default trust anchors.
	 */
	public X509CertificatePathValidator() throws CertificateManagementException {
		super();
	}

	/**
	 * Validates against the trusted certificates of the PSE.
	 */
	public X509CertificatePathValidator(PSE pse) throws CertificateManagementException {
		super(pse);
	}

	/**
	 * Validates against the trusted certificates of the key store.
	 */
	public X509CertificatePathValidator(KeyStore keyStore) throws CertificateManagementException {
		super(keyStore);
	}

	/**
	 * Validates against the given trust anchors.
	 */
	public X509CertificatePathValidator(Set<TrustAnchor> trustAnchors) throws CertificateManagementException {
		// Runs the inherited no-argument constructor first, then overwrites the parameters field
		// with parameters on the given anchors, so the caller's anchors are the ones used.
		super();
		this.parameters = buildParameters(trustAnchors);
	}

	/**
	 * Validates the certificates of the path, in the order they were added.
	 */
	public void validate(X509CertificatePath x509CertificatePath) throws CertificateValidationException {
		// The path itself carries out the validation and is handed this validator to do it.
		x509CertificatePath.validateUsing(this);
	}

	protected CertPathValidator getCertPathValidator() throws GeneralSecurityException {
		return Crossworks.getInstance().getSecurityProvider().getX509CertPathValidator();
	}

	protected CertificatePathBuilder getCertificatePathBuilder() {
		return new X509CertificatePathBuilder();
	}

	/**
	 * If the PSE's trusted certificates cannot be read, this returns a builder that trusts the
	 * default anchors instead of failing.
	 */
	protected CertificatePathBuilder getCertificatePathBuilder(PSE pse) {
		try {
			return new X509CertificatePathBuilder(pse);
		} catch (CertificateManagementException e) {
			return new X509CertificatePathBuilder();
		}
	}

	protected CertificatePathBuilder getCertificatePathBuilder(KeyStore keyStore) {
		return new X509CertificatePathBuilder(keyStore);
	}

	protected CertPathParameters buildParameters(KeyStore keyStore) throws CertificateManagementException {
		// A key store without trusted certificates gets the default trust anchors, because
		// PKIXParameters cannot be built from such a store.
		if (!hasTrustedCerts(keyStore)) {
			return buildDefaultParameters();
		}
		try {
			PKIXParameters params = new PKIXParameters(keyStore);
			params.setCertStores(Collections.singletonList(
				CertificateStore.getInstance("JDBC", null).getCertStore()));
			return params;
		} catch (GeneralSecurityException e) {
			throw new CertificateManagementException("Unable to create PKIXParameters from key store", e);
		}
	}

	protected CertPathParameters buildDefaultParameters() throws CertificateManagementException {
		return buildParameters(getDefaultTrustAnchors());
	}

	private static CertPathParameters buildParameters(Set<TrustAnchor> trustAnchors) throws CertificateManagementException {
		try {
			PKIXParameters params = new PKIXParameters(trustAnchors);
			params.setCertStores(Collections.singletonList(
				CertificateStore.getInstance("JDBC", null).getCertStore()));
			return params;
		} catch (GeneralSecurityException e) {
			throw new CertificateManagementException("Unable to create PKIXParameters from trust anchors", e);
		}
	}

	/**
	 * Array order is kept, so the first certificate becomes the first element of the CertPath.
	 */
	protected CertPath buildCertPath(Certificate[] certArray) throws GeneralSecurityException {
		return buildCertPath(Arrays.asList(certArray));
	}

	protected CertPath buildCertPath(List<? extends Certificate> chain) throws GeneralSecurityException {
		return Crossworks.getInstance().getSecurityProvider().getX509CertificateFactory().generateCertPath(chain);
	}

	/**
	 * Casts parameters to PKIXParameters, which every buildParameters variant here returns; the
	 * setting applies to later validations by this validator.
	 */
	public void setRevocationEnabled(boolean enabled) {
		((PKIXParameters) parameters).setRevocationEnabled(enabled);
	}

	/**
	 * Keeps the inherited date and the PKIX validation date in step; a null date makes
	 * PKIXParameters use the current time.
	 */
	public void setDate(Date validationDate) {
		super.setDate(validationDate);
		((PKIXParameters) parameters).setDate(validationDate);
	}
}
