package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.Crossworks;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

/**
 * This class exports an PersonalX509Certificate to an OutputStream.
 * This is not to be confused with a trust cert. 
 */
public class PersonalX509CertificateExport {
    /**
     * Writes one private key entry and its certificate chain as PKCS#12. The KeyStore,
     * NoSuchAlgorithm, Certificate and CertPathBuilder exceptions are logged and wrapped in
     * CertificateManagementException with the same message. IOException and CertStoreException
     * propagate unchanged.
     */
    private static final Logger logger = Logger.getLogger(PersonalX509CertificateExport.class);

    /**
     * Export a personal certificate with its private key and certificate chain
     * as a PKCS#12 key store
     *
     * @param os The stream the key store is written to
     * @param password The key store password; null is treated as empty
     * @param certificate The personal certificate
     * @throws java.io.IOException
     * @throws com.elronor.crossworks.certmgmt.CertificateManagementException
     * @throws java.security.cert.CertStoreException
     */
    public static void export(OutputStream os, String password, PersonalX509Certificate certificate)
    throws IOException, CertificateManagementException, CertStoreException {
    
        if(password == null) {
            password = "";
        }
               
        try {
            KeyStore keyStore = Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();
            // A KeyStore must be loaded before entries can be set. Loading from a null stream
            // creates an empty store.
            keyStore.load(null, null);
            
            // The same password protects both the key entry and the store. KeyStore.setKeyEntry
            // expects the chain to start with the certificate for this private key.
            keyStore.setKeyEntry(certificate.getAlias(),
            		certificate.getPrivateKey(),
            		password.toCharArray(),
            		certificate.getManagedCertificate().getX509CertificatePath().getOrderedCertificatesAsArray());

            keyStore.store(os, password.toCharArray());
            return;
            
        } catch (KeyStoreException ex) {
            String error = "Unable to export personal X.509 certificate " + certificate.getManagedCertificate().getId() + " to output stream";
            logger.error(error, ex);
            throw new CertificateManagementException(error, ex);
        } catch (NoSuchAlgorithmException ex) {
            String error = "Unable to export personal X.509 certificate " + certificate.getManagedCertificate().getId() + " to output stream";
            logger.error(error, ex);
            throw new CertificateManagementException(error, ex);
        } catch (CertificateException ex) {
            String error = "Unable to export personal X.509 certificate " + certificate.getManagedCertificate().getId() + " to output stream";
            logger.error(error, ex);
            throw new CertificateManagementException(error, ex);    		
    	}
        catch ( CertPathBuilderException ex ) {
            String error = "Unable to export personal X.509 certificate " + certificate.getManagedCertificate().getId() + " to output stream";
            logger.error(error, ex);
            throw new CertificateManagementException(error, ex);
        }
    }
}
