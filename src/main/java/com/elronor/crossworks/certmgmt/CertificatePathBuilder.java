package com.elronor.crossworks.certmgmt;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Both build methods take a single target certificate and throw CertPathBuilderException when no
 * path to a trust anchor can be completed. setDate fixes the date that later builds certify
 * against.
 */
public interface CertificatePathBuilder
{

	/**
	 * Build a certificate path for a given certificate.
	 * 
	 * @param targetCertificate the certificate to build the path for
	 * @return the certificate path
	 * @throws CertPathBuilderException
	 *             if it cannot finish building a certification path
	 */
	public CertificatePath buildPath(Certificate targetCertificate) throws CertPathBuilderException;

	/**
	 * Build a certificate path for a given certificate.
	 * 
	 * @param targetCertificate the certificate to build the path for
	 * @return the result of building the path
	 * @throws CertPathBuilderException
	 *             if it cannot finish building a certification path
	 */
	public CertPathBuilderResult build(Certificate targetCertificate)
			throws CertPathBuilderException;

	/**
	 * Set this certificate path builder so that we are certifying "as of" a given date.
	 * 
	 * @param date the date to certify against
	 */
	public void setDate(Date date);
}
