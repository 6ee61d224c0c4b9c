package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.CertificateExpiredException;
import com.elronor.crossworks.CertificateNotYetValidException;
import com.elronor.crossworks.CertificateRevokedException;
import com.elronor.crossworks.TrustAnchorException;
import com.elronor.crossworks.util.CrossworksStringConstant;
import com.elronor.crossworks.x509.X509Certificate;

import org.apache.log4j.Logger;

/**
 * Represents the state of the certificate, based on validation rules.
 * OPERATIONAL indicates the certificate can be successfully validated at the
 * current time. PENDING indicates the certificate is not yet valid, EXPIRED
 * indicates the certificate has expired, REVOKED indicates the certificate
 * has been revoked, FAILED indicates the certificate has failed validation.
 */
public class CertificateState extends CrossworksStringConstant {
	/**
	 * Indicates a certificate is not yet valid (notBefore date in future).
	 */
	public static final CertificateState PENDING = new CertificateState(
			"Pending");

	/**
	 * Indicates a certificate can be successfully validated.
	 */
	public static final CertificateState OPERATIONAL = new CertificateState(
			"Operational");

	/**
	 * Indicates a certificate is expired (notAfter date in the past).
	 */
	public static final CertificateState EXPIRED = new CertificateState(
			"Expired");

	/**
	 * Indicates a certificate failed a validation check such as invalid
	 * signature or invalid chain.
	 */
	public static final CertificateState FAILED = new CertificateState(
			"Failed");

	/**
	 * Indicates a certificate is revoked.
	 */
	public static final CertificateState REVOKED = new CertificateState(
			"Revoked");

	public static final CertificateState UNKNOWN = new CertificateState(
			"Unknown");

	private static final Logger logger = Logger
			.getLogger("com.elronor.crossworks.certmgmt.CertificateState");

	/**
	 * Protected constructor for CertificateState. Since this a type-safe enum,
	 * the constructor should not be called by anyone except this class.
	 * 
	 * @param state
	 *            The state the CertificateState instance represents(such as
	 *            PENDING, OPERATIONAL, etc.)
	 */
	protected CertificateState(String state) {
		super(state);
	}

	/**
	 * @return Returns true if the CertificateState equals EXPIRED
	 */
	public boolean isExpired() {
		return equals(EXPIRED);
	}

	/**
	 * @return Returns true if the CertificateState equals FAILED
	 */
	public boolean isFailed() {
		return equals(FAILED);
	}

	/**
	 * @return Returns true if the CertificateState equals OPERATIONAL
	 */
	public boolean isOperational() {
		return equals(OPERATIONAL);
	}

	/**
	 * @return Returns true if the CertificateState equals PENDING
	 */
	public boolean isPending() {
		return equals(PENDING);
	}

	/**
	 * @return Returns true if the CertificateState equals REVOKED
	 */
	public boolean isRevoked() {
		return equals(REVOKED);
	}

	/**
	 * @return Returns true if the CertificateState equals UNKNOWN
	 */
	public boolean isUnknown() {
		return equals(UNKNOWN);
	}

	public static CertificateState from(X509Certificate cert) {

		X509CertificatePathValidator validator = null;
		try {
			validator = new X509CertificatePathValidator();
			validator.validate(cert);
			return OPERATIONAL;
		} catch (TrustAnchorException e) {
			return OPERATIONAL;
		} catch (CertificateExpiredException e) {
			if (e.getPathIndex() == 0)
				return EXPIRED;
			logger
					.debug("Certificate state is FAILED because certificate at path index "
							+ e.getPathIndex()
							+ " is expired: "
							+ cert);
		} catch (CertificateNotYetValidException e) {
			if (e.getPathIndex() == 0)
				return PENDING;
			logger
					.debug("Certificate state is FAILED because certificate at path index "
							+ e.getPathIndex()
							+ " is not yet valid: "
							+ cert);
		} catch (CertificateRevokedException e) {
			if (e.getPathIndex() == 0)
				return REVOKED;
			logger
					.debug("Certificate state is FAILED because certificate at path index "
							+ e.getPathIndex() + " is revoked: " + cert);
		} catch (Exception ignore) {
			logger
					.debug(
							"Certificate state is FAILED because of unexpected exception: "
									+ cert, ignore);
		}
		return FAILED;
	}
}
