package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.x509.X509CertificatePath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Abstracts access to a Certificate database. This class is basically a
 * wrapper for CertStore that provides a mechanism to access non-Certificate
 * information about the Certificates stored. An implementation of this class
 * could keep this additional information in a JDBC database or some other
 * storage mechanism.
 *
 **/
public abstract class CertificateStore
{
    /**
     * Returns a collection of Certificates that match the given
     * CertSelector.  If no Certificates match the selector, the
     * returned collection will be empty. It is guaranteed that
     * the Collection will not contain any null entries.
     *
     * @param selector A CertSelector used to select
     * which Certificates should be returned. Specify null
     * to return all Certificates.
     * @return A Collection of Certificates that match the
     * specified selector
     * @throws CertStoreException An exception occurred while retrieving
     * Certificates from the CertStore
     **/
      public abstract Collection<? extends Certificate> getCertificates (
			CertSelector selector) throws CertStoreException;

		/**
		 * Returns the parameters used to initialize this CertStore.
		 * 
		 * @return the parameters, or null if none were specified
		 */
		public abstract CertStoreParameters getCertStoreParameters();

		/**
		 * Returns a Collection of CRLs that match the specified selector.
		 * 
		 * @param selector
		 *            A CRLSelector used to select which CRLs should be
		 *            returned. Specify null to return all CRLs.
		 * @return A Collection of CRLs that match the specified selector
		 * @throws CertStoreException
		 *             an exception occurred while retrieving CRLs from this
		 *             CertStore
		 */
		public abstract Collection<? extends CRL> getCRLs(CRLSelector selector)
				throws CertStoreException;

	public static CertificateStore getInstance(String type,
			CertStoreParameters params)
	{
		if ("JDBC".equalsIgnoreCase(type))
		{
			return new JDBCCertificateStore();
		}
		else
		{
			return new ProviderCertificateStore(type, params);
		}
	}

	/**
	 * Get type of certificate store implementation
	 * 
	 * @return type name
	 */
	public abstract String getType();

	/**
	 * Returns a collection of Certificates in this database that may be
	 * deleted.
	 * 
	 * @param tester
	 *            User-provided object to filter unacceptable Certificates
	 * @return A collection of deletable Certificates
	 * @throws CertStoreException
	 * @see CertificateTester
	 */
	public Collection getDeletableCertificates(CertificateTester tester)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.getDeletable(CertificateTester)");
	}

	/**
	 * Adds all of the certificates in the given input stream to the database.
	 * 
	 * @param in
	 *            An InputStream to read certificates from
	 * @return A Collection of ManagedX509Certificates added to this
	 *          CertificateStore.
	 */
	public Collection<ManagedX509Certificate> addCertificates(InputStream in)
			throws CertStoreException, IOException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCertificates(InputStream)");
	}

	/**
	 * Adds the certificate specified in the File to the database.
	 * 
	 * @param file
	 */
	public void addCertificates(File file)
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCertificates(File)");
	}


	/**
	 * Adds the specified certificate if it does not already exist in this
	 * CertificateStore.
	 * 
	 * @param cert
	 *            The certificate to add
	 * @return The ManagedX509Certificate instance representing the added
	 *         certificate.
	 * @throws CertStoreException
	 */
	public ManagedX509Certificate addCertificate(Certificate cert)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCertificate(Certificate)");
	}

	/**
	 * Adds the specified certificate if it does not already exist in this
	 * CertificateStore.
	 * 
	 * @param cert
	 *            The certificate to add
	 * @return The ManagedX509Certificate instance representing the added
	 *         certificate.
	 * @throws CertStoreException
	 */
	public ManagedX509Certificate addCertificate(Certificate cert, String... certAttributes)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
		"CertificateStore.addCertificate(Certificate, certAttributes)");
	}
  
	/**
	 * Adds a CRL in the given InputStream to the database.
	 * 
	 * @param in
	 *            An InputStream from which to read in a X509CRL instance.
	 * @return The added X509CRL instance.
	 */
	public ManagedX509CRL addCRL(InputStream in) throws CertStoreException,
			IOException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCRL(InputStream)");
	}

	public ManagedX509CRL addCRL(InputStream in, String distributionPoint)
			throws CertStoreException, IOException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCRL(InputStream, String)");
	}

	/**
	 * Adds the specified CRL to this database.
	 * 
	 * @param crl
	 *            The X509CRL to add to the database.
	 * @return The ManagedX509CRL instance representing the added X509CRL.
	 */
	public ManagedX509CRL addCRL(CRL crl) throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCRL(CRL)");
	}

	public ManagedX509CRL addCRL(CRL crl, String distributionPointUrl)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCRL(CRL, String)");
	}

	/**
	 * Adds the certificates in the specified path.
	 * 
	 * @param path
	 *            The list of certificates to add.
	 * @return A List of the ManagedX509Certificate instances representing the
	 *         certificates added by this method.
	 */
	public List addCertificates(X509CertificatePath path)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.addCertificates(X509CertificatePath)");
	}

	/**
	 * Delete the specified certificate from the database.
	 * 
	 * @param certId
	 *            The Id of the certificate to delete from this database.
	 * @throws CertStoreException
	 */
	public void deleteCertificate(CertificateId certId)
			throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.deleteCertificate(CertificateId)");
	}

	/**
	 * Delete the specified CRL from the database.
	 * 
	 * @param id
	 *            The Id of the CRL to delete from the database.
	 * @throws CertStoreException
	 */
	public void deleteCRL(CRLId id) throws CertStoreException
	{
		throw new UnsupportedOperationException(
				"CertificateStore.deleteCRL(CRLId)");
	}

	/**
	 * Get the CertStore maintained by this CertificateStore.
	 * 
	 * @return The current CertStore object
	 */
	public abstract CertStore getCertStore();

}
