package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.BadCertificateChainException;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A class that is responsible for validating certificate paths. In order to
 * validate certificate paths, the <tt>CertificatePathValidator</tt> requires
 * two things:
 * <ul>
 * <li>A set of certificate path parameters ({@link CertPathParameters}).
 * <li>A certificate to validate.
 * </ul>
 * Generally, the <tt>CertificatePathValidator</tt> uses a
 * {@link CertificatePathBuilder} to internally generate the certificate path
 * from a list of chained certificates that need to be validated. For
 * validations of X509 certificates, the subclass X509CertificatePathValidator
 * is normally used.
 * 
 * @see CertPathParameters
 * @see CertificatePathBuilder
 * @see X509CertificatePathValidator
 */
public abstract class CertificatePathValidator {
	protected CertPathValidator validator;
	/**
	 * The certificate path parameters used for validation.
	 */
	protected CertPathParameters parameters;
	/**
	 * The CertificatePathBuilder to use when constructing certificate chains.
	 */
	protected CertificatePathBuilder certificatePathBuilder;

	/**
	 * A logger for certificate path validation events.
	 */
	private static final Logger logger = Logger
			.getLogger(CertificatePathValidator.class);

	/**
	 * Default constructor for the <tt>CertificatePathValidator</tt>. The
	 * default constructor creates a certificate path validator that uses a
	 * CertificatePathBuilder instance obtained from getCertificatePathBuilder.
	 * The default constructor is protected to ensure that applications can only
	 * create subclasses of the <tt>CertificatePathValidator</tt>.
	 * 
	 * @see CertificatePathBuilder
	 */
	protected CertificatePathValidator() throws CertificateManagementException {
		parameters = buildDefaultParameters();
		certificatePathBuilder = getCertificatePathBuilder();
	}

	/**
	 * A constructor for the <tt>CertificatePathValidator</tt>. The
	 * constructor creates a certificate path validator that uses a
	 * CertificatePathBuilder instance initialized using the specified PSE.
	 * The constructor is protected to ensure that applications can only
	 * create subclasses of the <tt>CertificatePathValidator</tt>.
	 * 
	 * @param pse
	 *            The PSE used to initialize the parameters and the
	 *            CertificatePathBuilder instance for this
	 *            <tt>CertificatePathValidator</tt>.
	 * @see CertificatePathBuilder
	 */
	protected CertificatePathValidator(PSE pse)
			throws CertificateManagementException {
		parameters = buildParameters(pse);
		certificatePathBuilder = getCertificatePathBuilder(pse);
	}

	/**
	 * A constructor for the CertificatePathValidator. The constructor creates
	 * a certificate path validator that uses a CertificatePathBuilder instance
	 * initialized using the specified KeyStore. The constructor is protected
	 * to ensure that applications can only create subclasses of the
	 * CertificatePathValidator.
	 * 
	 * @param keyStore
	 *            The KeyStore used to initialize the parameters and the
	 *            CertificatePathBuilder instance for this
	 *            CertificatePathValidator.
	 * @see CertificatePathBuilder
	 */
	protected CertificatePathValidator(KeyStore keyStore)
			throws CertificateManagementException {
		parameters = buildParameters(keyStore);
		certificatePathBuilder = getCertificatePathBuilder(keyStore);
	}

	/**
	 * Retrieves the underlying CertPathParameters used by this validator.
	 */
	public CertPathParameters getParameters() {
		return parameters;
	}

	/**
	 * Validate the specified certificate based on the certificates found in the
	 * underlying certificate data source. Note, this call is equivalent to
	 * validate(certificate, null).
	 * 
	 * @param certificate
	 *            The certificate to validate based on the certificate chain
	 *            stored in the underlying data source.
	 * @exception CertificateValidationException
	 *                If unable to validate the specified certificate or if the
	 *                certificate fails validation.
	 */
	public void validate(Certificate certificate)
			throws CertificateValidationException {
		validate(certificate, null);
	}

	/**
	 * Validate the specified certificate based on the certificates found in the
	 * underlying certificate data source.
	 * 
	 * @param certificate
	 *            The certificate to validate based on the certificate chain
	 *            stored in the underlying data source.
	 * @param validationDate
	 *            The date upon which to validate the certificate path
	 * @exception CertificateValidationException
	 *                If unable to validate the specified certificate or if the
	 *                certificate fails validation.
	 */
	public void validate(Certificate certificate, Date validationDate)
			throws CertificateValidationException {
		try {
			setDate(validationDate);

			validate(certificatePathBuilder.build(certificate));
		} catch (IncompleteCertificatePathException e) {
			String msg = "Unable to build certificate path for validation for:\n"
					+ certificate;
			logger.error(msg, e);
			// Try to retrieve the certpath which was built
			CertPath certPath = null;
			int pathIndex = -1;
			try {
				if (e.getKnownPath() != null) {
					certPath = buildCertPath(e.getKnownPath());
					pathIndex = e.getKnownPath().size() - 1;
				} else {
					certPath = buildCertPath(new Certificate[] { certificate });
					pathIndex = 0;
				}
			} catch (GeneralSecurityException gse) {
				logger
						.warn("Unable to retrieve incomplete certificate path built for validation of:\n"
								+ certificate);
			}
			throw new BadCertificateChainException(msg, e, certPath, pathIndex);
		} catch (CertPathBuilderException e) {
			String msg = "Unable to build certificate path for validation for:\n"
					+ certificate;
			logger.error(msg, e);
			throw new BadCertificateChainException(msg, e);
		}
	}

	/**
	 * Validate the specified certificate chain based on the default certificate
	 * validation parameters.
	 * 
	 * @param chain
	 *            The certificate chain to validate
	 * @exception CertificateValidationException
	 *                If unable to validate the specified chain or if the chain
	 *                fails validation.
	 */
	public void validate(Certificate[] chain)
			throws CertificateValidationException {
		validate(chain, null);
	}

	/**
	 * Validate the specified certificate chain based on the default certificate
	 * validation parameters.
	 * 
	 * @param chain
	 *            The certificate chain to validate
	 * @param validationDate The date upon which to validate the certificate path
	 * @exception CertificateValidationException
	 *                If unable to validate the specified chain or if the chain
	 *                fails validation.
	 */
	public void validate(Certificate[] chain, Date validationDate)
			throws CertificateValidationException {
		// Build the certPath
		CertPath certPath = null;
		try {
			certPath = buildCertPath(chain);
		} catch (GeneralSecurityException e) {
			String msg = "Unable to build CertPath from chain array for validation";
			logger.error(msg, e);
			throw new CertificateValidationException(msg, e);
		}
		// Validate the certPath
		setDate(validationDate);
		validate(certPath, this.parameters);
	}

	/**
	 * Validate the specified certificate path with a default set of parameters.
	 * These parameters may include validation date, expected certificate path
	 * length, and identity of trusted certificates.
	 * 
	 * @param chain
	 *            The certificate path to validate
	 * @exception CertificateValidationException
	 *                If unable to validate the specified certificate path or if
	 *                the path fails validation.
	 */
	public void validate(CertPath chain) throws CertificateValidationException {
		validate(chain, this.parameters);
	}

	/**
	 * Validating an X509CertificatePath is not supported and an exception will
	 * always be thrown.
	 * 
	 * @param x509CertificatePath
	 *            The certificate path to validate
	 * @exception UnsupportedOperationException
	 *                Always.
	 */
	public void validate(X509CertificatePath x509CertificatePath)
			throws CertificateValidationException {
		throw new UnsupportedOperationException(
				"Validating an X509CertificatePath is not supported.");
	}

	/**
	 * Validate the certificate path contained in the specified
	 * CertPathBuilderResult instance with a default set of parameters.
	 * 
	 * @param builderResult
	 *            A result of a successful build of a certificate path.
	 */
	public void validate(CertPathBuilderResult builderResult)
			throws CertificateValidationException {
		validate(builderResult.getCertPath());
	}

	/**
	 * Retrieves the CertPathValidator instance used by this subclass. This
	 * method will be used to retrieve the correct CertPathValidator for a
	 * CertificateValidator.
	 * 
	 * @return A valid CertPathValidator that should be used by subclasses of
	 *         this CertificatePathValidator
	 * @exception GeneralSecurityException
	 */
	protected abstract CertPathValidator getCertPathValidator()
			throws GeneralSecurityException;

	/**
	 * Retrieves the instance of the CertificatePathBuilder to be used for this
	 * <tt>CertificatePathValidator</tt>. This method is abstract to allow
	 * different builders for different subclasses.
	 * 
	 * @return The CertificatePathBuilder instance to be used by subclasses of
	 *         this CertificatePathValidator
	 */
	protected abstract CertificatePathBuilder getCertificatePathBuilder();

	/**
	 * Retrieves the instance of the CertificatePathBuilder to be used for the
	 * specified PSE. This method is abstract to allow different builders for
	 * different subclasses.
	 * 
	 * @param pse
	 *            The PSE to use to configure the returned
	 *            CertificatePathBuilder instance
	 * @return The CertificatePathBuilder instance to be used by subclasses of
	 *         this CertificatePathValidator
	 */
	protected abstract CertificatePathBuilder getCertificatePathBuilder(PSE pse);

	/**
	 * Retrieves the instance of the CertificatePathBuilder to be used for the
	 * specified KeyStore. This method is abstract to allow different builders
	 * for different subclasses.
	 * 
	 * @param keyStore
	 *            The keyStore to use to configure the returned
	 *            CertificatePathBuilder instance
	 * @return The CertificatePathBuilder instance to be used by subclasses of
	 *         this CertificatePathValidator
	 */
	protected abstract CertificatePathBuilder getCertificatePathBuilder(
			KeyStore keyStore);

	/**
	 * Returns true if the keyStore contains at least one certificate with a
	 * type of "trustedCert"
	 */
	protected boolean hasTrustedCerts(KeyStore keystore) {
		boolean found = false;
		try {
			for (Enumeration e = keystore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				if (keystore.isCertificateEntry(alias)) {
					found = true;
					break;
				}
			}
		} catch (KeyStoreException ignore) {
			// Ignore - no aliases
		}
		return found;
	}

	/**
	 * Retrieves the default set of trust anchors. This set will include a
	 * TrustAnchor with a name of "null".
	 * 
	 * @return A default set containing a single TrustAnchor "null".
	 */
	public static Set<TrustAnchor> getDefaultTrustAnchors() {
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(BigInteger.ZERO,
				BigInteger.ZERO);
		java.security.PublicKey publicKey = null;
		try {
			KeyFactory keyFactory = Crossworks.getInstance()
					.getSecurityProvider().getKeyExchangeRSA()
					.getKeyFactory();
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			logger.warn("Unable to get default trust anchors", e);
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Unable to get default trust anchors", e);
		}

		TrustAnchor nullAnchor = new TrustAnchor("cn=null", publicKey, null);
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		trustAnchors.add(nullAnchor);
		return trustAnchors;
	}

	/**
	 * Retrieves the CertPathParameters for this <tt>CertificatePathValidator</tt>
	 * from the specified PSE.
	 * 
	 * @param pse
	 *            The PSE with which to work
	 * @return A certificate path parameter object that will be used by this
	 *         <tt>CertificatePathValidator</tt> when performing certificate
	 *         path validation.
	 */
	protected CertPathParameters buildParameters(PSE pse)
			throws CertificateManagementException {
		return pse.getCertPathValidatorParameters(null);
	}

	public void setDate(Date validationDate) {
		if (this.certificatePathBuilder != null)
			this.certificatePathBuilder.setDate(validationDate);
	}

	/**
	 * Retrieves the CertPathParameters for this CertificatePathValidator. This
	 * method is abstract to allow different parameters for different
	 * subclasses.
	 * 
	 * @param keyStore
	 *            The keyStore with which to work
	 * @return A certificate path parameter object that will be used by this
	 *         CertificatePathValidator when performing certificate path
	 *         validation.
	 */
	protected abstract CertPathParameters buildParameters(KeyStore keyStore)
			throws CertificateManagementException;

	/**
	 * Retrieves the CertPathParameters for this CertificatePathValidator. This
	 * method is abstract to allow different parameters for different
	 * subclasses.
	 * 
	 * @return A certificate path parameter object that will be used by this
	 *         CertificatePathValidator when performing certificate path
	 *         validation.
	 */
	protected abstract CertPathParameters buildDefaultParameters()
			throws CertificateManagementException;

	/**
	 * Convert a Certificate[] chain to an appropriate CertPath for this
	 * CertificateValidator.
	 */
	protected abstract CertPath buildCertPath(Certificate[] certArray)
			throws GeneralSecurityException;

	protected abstract CertPath buildCertPath(List<? extends Certificate> chain)
			throws GeneralSecurityException;

	/**
	 * Sets whether or not revocation checking is enabled
	 */
	public abstract void setRevocationEnabled(boolean enabled);

	/**
	 * Validates the specified CertPath using the specified CertPathParameters.
	 * 
	 * @return A CertPathValidatorResult which results from validating the
	 *         specified CertPath.
	 * @exception CertificateValidationException
	 *                If unable to validate the specified CertPath. Note, the
	 *                exception thrown may be a subtype of
	 *                CertificateValidationException.
	 */
	private CertPathValidatorResult validate(CertPath certPath,
			CertPathParameters params) throws CertificateValidationException {
		try {
			return this.getCertPathValidator().validate(certPath, params);
		} catch (CertificateValidationException cve) {
			// Just propagate the CVE
			throw cve;
		} catch (CertPathValidatorException cpve) {
			// The certPath has an index so propagate that info up
			CertificateValidationException cve = new CertificateValidationException(
					"Unable to validate certificate path", cpve, cpve
							.getCertPath(), cpve.getIndex());
			throw cve;
		} catch (InvalidAlgorithmParameterException iape) {
			// Invalid parameters means the certpath is invalid
			CertificateValidationException cve = new CertificateValidationException(
					"Unable to validate certificate path due to invalid parameters",
					iape, certPath, 0);
			throw cve;
		} catch (GeneralSecurityException gse) {
			// Unable to validate the certPath
			CertificateValidationException cve = new CertificateValidationException(
					"Unable to validate certificate path", gse, certPath, 0);
			throw cve;
		}
	}
}
