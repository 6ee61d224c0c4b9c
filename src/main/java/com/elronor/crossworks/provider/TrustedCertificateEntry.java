/*
 * Records a certificate as a trusted key store entry persisted through JPA: the constructor
 * registers the certificate with the shared certificate store and keeps the managed record it
 * returns, and getCertificate decodes that record back into a Certificate on request. Rows live in
 * TrustedCertEntries, joined to the parent entry by OID, with the certificate linked by CertOID.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;

import java.security.KeyStoreException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;

/**
 * This class is used to represent TrustedCertificates within the KeyStore.
 */
@Entity
@Table(name = "TrustedCertEntries")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class TrustedCertificateEntry extends KeyStoreEntry {

	/**
	 * Persisting an entry also persists its certificate record; the lazy hint lets the record load
	 * only when first read.
	 */
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "CertOID")
	private ManagedX509Certificate certificate;
	
	private static final Logger logger = Logger.getLogger(
			"com.elronor.crossworks.provider.TrustedCertificateEntry");
	  
	/**
	 * protected constructor which will only be used by the persistence
	 * engine.
     */
    protected TrustedCertificateEntry() {
    	super();
    }
	
	public
	TrustedCertificateEntry(String alias, Certificate cert)
		throws KeyStoreException {
		
		super(alias);
		CertificateStore certStore =
			Crossworks.getInstance().getCertificateStore();
		
		try {
			// Keeps the managed record returned by the store, not the caller's Certificate.
			certificate = certStore.addCertificate(cert);
		} catch (CertStoreException e) {
			// initCause returns Throwable, hence the cast; the store error stays attached as the
			// cause.
			throw (KeyStoreException)(new
				KeyStoreException("Unable to trust certificate for <" +
								  alias + ">")).initCause(e);					
		}
	}

	@Override
	public Certificate
	getCertificate() {
		Certificate cert = null;
		
		try {
			cert = this.certificate.getCertificate();
		} catch (CertificateManagementException e) {
			// A decoding failure is logged and the method returns null instead of throwing.
			logger.error("Unexpected exception decoding certificate from db", e);
		}
		
		return cert;
	}
	
	
}
