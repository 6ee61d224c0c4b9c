package com.dalrolia.collaboration.certexchange;

import com.elronor.crossworks.certmgmt.CertificateId;

import java.util.Set;

/**
 * Information about a certificate as defined in the Certificate Exchange Protocol.
 * This consists of a CertificateId and a list of Certificate Usages.
 */
public class CertExchangeCertificateInfo {
	private CertificateId certificateId;
	private Set<CertExchangeCertificateUsage> certificateUsage;
	
	/**
	 * Constructor
	 * @param certificateId - Certificate ID
	 * @param certificateUsage - Certificate Usage
	 * @throws IllegalArgumentException if either parameter is null
	 */
	public CertExchangeCertificateInfo(CertificateId certificateId, Set<CertExchangeCertificateUsage> certificateUsage) {
		// Both arguments are checked here, so the getters never return null.
		if (certificateId == null) {
			throw new IllegalArgumentException("Unable to create CertificateInfo with null certificate id");
		}
		if (certificateUsage == null) {
			throw new IllegalArgumentException("Unable to create CertificateInfo with null certificate usage");
		}
		
		this.certificateId = certificateId;
		// The set is stored by reference without a copy, so later changes by the caller show
		// through getCertificateUsage. An empty set is accepted.
		this.certificateUsage = certificateUsage;
	}

	/**
	 * @return Certificate ID
	 */
	public CertificateId getCertificateId() {
		return certificateId;
	}

	/**
	 * @return Certificate Usage
	 */
	public Set<CertExchangeCertificateUsage> getCertificateUsage() {
		return certificateUsage;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "certificateId=" + certificateId + ", certificateUsage=" + certificateUsage;
	}

	
}
