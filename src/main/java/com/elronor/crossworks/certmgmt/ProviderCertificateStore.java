package com.elronor.crossworks.certmgmt;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * ProviderCertificateStore is a wrapper for the java.security.cert.CertStore
 * class.
 */
public class ProviderCertificateStore extends CertificateStore {
    /**
     * The provider certificate store to use.
     */
    protected CertStore certStore;

    private static final Logger logger = Logger.getLogger(ProviderCertificateStore.class);
    
    
    /**
     * Default constructor.
     */
    protected ProviderCertificateStore() {
    }

    /**
     * Constructor. The store is obtained from the Crossworks provider.
     * 
	 * @param type the name of the requested CertStore type.
	 * @param params the initialization parameters
     */
    public ProviderCertificateStore(String type, CertStoreParameters params) {
        try {
            // The provider is fixed by name; only the store type and parameters come from the
            // caller. Each checked lookup failure is logged and rethrown as an unchecked
            // ProviderException carrying the cause, so a constructed instance always holds a store
            // and callers need no throws clause.
            this.certStore = CertStore.getInstance(type, params, "Crossworks");
        } catch (NoSuchProviderException nspe) {
            String err = "Unable to construct " + type + " certificate store from Crossworks " +
            		"provider";
            // The error is logged before the rethrow, so the cause is recorded even if a caller
            // swallows the ProviderException.
            logger.error(err, nspe);
            throw new java.security.ProviderException(err, nspe);
        } catch (NoSuchAlgorithmException nsae) {
            String err = "Unable to construct " + type + " certificate store from Crossworks " +
            		"provider";
            logger.error(err, nsae);
            throw new java.security.ProviderException(err, nsae);
        } catch (InvalidAlgorithmParameterException iape) {
            String err = "Unable to construct " + type + " certificate store from Crossworks " +
            		"provider";
            logger.error(err, iape);
            throw new java.security.ProviderException(err, iape);
        }
    }

    /**
     * Retrieves certificates that match the specified CertSelector.
     * 
     * @param selector A CertSelector used to select which Certificates should 
     * be returned. Specify null to return all Certificates (or CRLs).
     * @return Collection of Certificates that match the specified selector 
     * (never null)
     * @throws CertStoreException If an exception occurs
     */
    @Override
    public Collection<? extends Certificate> getCertificates(CertSelector selector)
    	throws CertStoreException {    
        // Every query goes through getCertStore(), so a subclass that overrides it controls which
        // store answers. After the protected no-argument constructor, certStore stays null until a
        // subclass assigns it, and these calls throw NullPointerException.
        return getCertStore().getCertificates(selector);
    }

    /**
     * Returns the CertStoreParameters used to initialize this CertStore.
     * 
     * @return the parameters (or null if none were specified). Note 
     * that the CertStoreParameters object is cloned before being returned.
     */
    @Override
    public CertStoreParameters getCertStoreParameters() {
        return getCertStore().getCertStoreParameters();
    }

    /**
     * Retrieves CRLs that match the specified CRLSelector.
     * 
     * @param selector A CRLSelector used to select which CRLs should be 
     * returned. Specify null to return all CRLs.
     * @return a Collection of CRLs that match the specified selector 
     * (never null)
     * @throws CertStoreException if an exception occurs
     */
    @Override
    public Collection<? extends CRL> getCRLs(CRLSelector selector) 
    	throws CertStoreException {
        return getCertStore().getCRLs(selector);
    }

    /**
     * Returns the type of this CertStore.
     * 
     * @return the type of this CertStore
     */
    @Override
    public String getType() {
        return getCertStore().getType();
    }

    // Accessors and Mutators

    /**
     * @return the certStore
     */
    @Override
    public CertStore getCertStore() {
        return this.certStore;
    }
}
