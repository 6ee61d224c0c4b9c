/*
 * Implements X509KeyManager over exactly one personal certificate from the data store and has no
 * SSLEngine-specific methods. Only the certificate's identity is stored, and each lookup fetches
 * it again through Crossworks.getEntityManager(). Both choose methods reach the public getAliases,
 * which offers the certificate's alias only when the key algorithm matches and, for servers, when
 * the issuers accept its path. getCertificateChain and getPrivateKey then resolve the chosen
 * alias. Failures are logged and returned as null.
 */
package com.elronor.crossworks.ssl;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.IncompleteCertificatePathException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.DataStoreIdentity;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;
import javax.persistence.EntityManager;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

/**
 * Implementation of a KeyManager that is managed by Crossworks
 * 
 *
 */

public class ManagedX509KeyManager implements X509KeyManager {

    /**
     * Holds only the identity, never the entity. getPersonalCertificate resolves it on each use.
     */
    private DataStoreIdentity<PersonalX509Certificate> personalCertificateId;
    
    private static final Logger logger = Logger.getLogger(ManagedX509KeyManager.class.getName());
    

    /**
     * Creates instance of a ManagedX509KeyManager for the given
     * personal certificate
     * 
     * @param personalCertificate
     */
    public ManagedX509KeyManager(PersonalX509Certificate personalCertificate) {
        super();
        // A null certificate is rejected with IllegalArgumentException before an identity is
        // taken.
        if (personalCertificate == null)
        {
            throw new IllegalArgumentException("No personal certificate specified for authentication"); //$NON-NLS-1$
        }
        
        //
        // Store the id so that when the certificate is needed, it can be
        // re-attached to the appropriate EntityManager and retrieved. This
        // allows this object to be dereferenced so that the contained EntityManager
        // can be cleaned up/garbage collected if appropriate.
        //
        
        this.personalCertificateId = DataStoreIdentity.getDataStoreIdentity(personalCertificate);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Created ManagedX509KeyManager: personalCertificateId=" + this.personalCertificateId); //$NON-NLS-1$
        }
    }
    
    /**
     * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[],
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        if (logger.isDebugEnabled()) {
            if (keyType != null) {
                for (int i = 0; i < keyType.length; i++) {
                    logger.debug("Finding aliases with keyType=" + keyType[i]); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases with keyType=null"); //$NON-NLS-1$                
            }
            if (issuers != null) {
                for (int i = 0; i < issuers.length; i++) {
                    logger.debug("Finding aliases for issuer: " + issuers[i]); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases for any issuer"); //$NON-NLS-1$
            }
        }
        
        // A null array of key types cannot be iterated, so null is returned at once.
        if (keyType == null) {
            logger.debug("Unable to find client alias with null keyType, returning null");
            return null;
        }
        
        String alias = null;
        
        // Key types are tried in array order and the first that yields an alias wins. For {"DSA",
        // "RSA"} with an RSA certificate, DSA gives null and RSA gives the alias.
        for (int i = 0; i < keyType.length; i++) {
            // getClientAliases discards the issuers, so on the client side only the key algorithm
            // decides.
            final String[] aliases = getClientAliases(keyType[i], issuers);
            if (aliases != null && aliases.length > 0) {
                alias = aliases[0];
                break;
            }
        }

        logger.debug("Found alias: " + alias); //$NON-NLS-1$
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String,
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding aliases with keyType=" + keyType); //$NON-NLS-1$
            if (issuers != null) {
                for (int i = 0; i < issuers.length; i++) {
                    logger.debug("Finding aliases for issuer: " + issuers[i]); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases for any issuer"); //$NON-NLS-1$
            }
        }

        final String[] aliases = getServerAliases(keyType, issuers);
        final String alias;
        // getAliases returns null or a one-element array, so index 0 is safe to read whenever the
        // result is not null.
        if (aliases == null) {
            alias = null;
        } else {
            alias = aliases[0];
        }
        logger.debug("Found alias: " + alias); //$NON-NLS-1$
        return alias;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String,
     *      java.security.Principal[])
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding client aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // The issuers are logged but replaced by null, so getAliases checks only the key algorithm
        // for client aliases.
        return getAliases(keyType, null);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String,
     *      java.security.Principal[])
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding server aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The issuers reach getAliases here, so a non-empty list must match a subject in the
        // certificate's path.
        return getAliases(keyType, issuers);
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding certificate chain for alias: " + alias); //$NON-NLS-1$
        }
        
        try {
            if (alias == null) {
                logger.debug("Unable to get certificate chain for null alias, returning null");
                return null;
            }
            
            // The chain is read by alias from the keystore of the certificate's PSE and converted
            // by Util.
            X509Certificate[] result = Util.convertToCrossworksX509Certificates(getPersonalCertificate().getPSE().getKeystore().getCertificateChain(alias));
            
            if (result == null) {
                logger.debug("Unable to find desired certificate chain, returning null"); //$NON-NLS-1$
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Returning chain of " + result.length + " certificates"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // The caller receives its own copy of the array, while the certificates inside it
                // are shared.
                result = result.clone();
            }

            return result;
        } catch (Exception e) {
            // Any exception is logged and turned into a null result.
            logger.error("Unable to get certificate chain for alias:" + alias, e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding private key for alias:" + alias); //$NON-NLS-1$
        }
        if (alias == null) {
            logger.debug("Unable to find private key for null alias, returning null"); //$NON-NLS-1$
            return null;
        }
        
        try {
            PersonalX509Certificate pCert = getPersonalCertificate();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Personal certificate has alias: " + pCert.getAlias()); //$NON-NLS-1$
            }
            // Only the personal certificate's key can be returned, and the alias must match its
            // alias ignoring case. Any other alias yields null.
            if (pCert.getAlias().equalsIgnoreCase(alias)) {
                return pCert.getPrivateKey();
            }
        } catch (CertificateManagementException e) {
            logger.error("Unable to get private key for alias: " + alias, e); //$NON-NLS-1$
        }
        
        logger.debug("Unable to find desired private key, returning null"); //$NON-NLS-1$
        return null;
    }

    
    /**
     * Core matching rule, public in this class. It yields a one-element array with the
     * certificate's alias, or null for a null keyType, a different key algorithm, rejecting
     * issuers, or a failed lookup.
     */
    public String[] getAliases(String keyType, Principal[] issuers) {

        if (logger.isDebugEnabled()) {
            logger.debug("Finding aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        String[] aliases = null;
        
        try {

            if (keyType == null) {
                logger.debug("Unable to find aliases for null key type, returning null"); //$NON-NLS-1$
                return null;
            }
            
            PersonalX509Certificate pCert = getPersonalCertificate();
            
            // Verify that the algorithm for this specific key type and the
            // certificate's key type match.
            String pCertKeyType = pCert.getCertificate().getPublicKey().getAlgorithm();
            if (logger.isDebugEnabled()) {
                logger.debug("Personal certificate keyType=" + pCertKeyType); //$NON-NLS-1$
            }
            
            // This is an exact, case-sensitive comparison with the public key's algorithm name.
            // For example, "EC" never matches an RSA key.
            if (!keyType.equals(pCertKeyType)) {
                logger.debug("Desired keyType (" + keyType + ") does not match that of personal certificate (" + pCertKeyType + "), returning null"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }

            // A null or zero-length issuer array skips the issuer check, so a matching algorithm
            // alone is enough. Any non-empty array passed on is never null.
            int numIssuers = (issuers != null) ? issuers.length : 0;
            
            if (numIssuers == 0 || isPersonalCertificateAcceptable(issuers)) {
                aliases = new String[1];
                aliases[0] = pCert.getAlias();
            } // else: leave aliases set to null, indicating that desired alias is not present
        } catch (CertificateManagementException e) {
            logger.error("Unable to get aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers), e); //$NON-NLS-1$ //$NON-NLS-2$
            // Return null to indicate that the desired key type/issuer combination
            // was not found.
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning aliases: " + Arrays.toString(aliases)); //$NON-NLS-1$
        }
        return aliases;
    }
    
    /**
     * Returns true as soon as the subject of any certificate in the personal certificate's managed
     * path equals one of the issuers under any of three comparisons. The loops cover every
     * certificate and issuer pair, and the issuers array must be non-null.
     */
    protected boolean isPersonalCertificateAcceptable(Principal[] issuers) {
        try {
            
            List path = getPersonalCertificate().getManagedCertificate().getPath();
            
            //
            // Check each certificate in the personal certificate's path against
            // the list of acceptable issuers provided.
            //
            for (Object obj : path) {
                ManagedX509Certificate element = (ManagedX509Certificate)obj;
                Principal certSubjectDN = element.getCertificate().getSubjectDN();
                for (int i = 0; i < issuers.length; i++) {
                    logger.debug("Checking <" + certSubjectDN + "> = <" + issuers[i] + ">");
                    
                    // Compare certSubjectDN with issuer
                    if (issuers[i].equals(certSubjectDN)) {
                        logger.debug("Found <" + certSubjectDN + "> = <" + issuers[i] + ">");
                        return true;
                    }
                    
                    // Compare as X500Principals so that differences in the
                    // formatting of RDNs do not matter.
                    X500Principal issuer = new X500Principal(issuers[i].getName());
                    X500Principal certSubject = new X500Principal(certSubjectDN.getName());
                    
                    if (issuer.equals(certSubject)) {
                        logger.debug("Found X500Principal <" + certSubjectDN + "> = <" + issuers[i] + ">");
                        return true;
                    }
                    
                    // Fall back to comparing the string forms, in case of a
                    // Principal implementation other than X500Principal.
                    if (issuers[i].toString().equalsIgnoreCase(certSubjectDN.toString())) {
                        logger.debug("Found <" + certSubjectDN + "> = <" + issuers[i] + ">");
                        return true;
                    }
                }
            }
        } catch (CertificateManagementException e) {
            // A failure to load the certificate or build its path counts as not acceptable.
            logger.error("Unable to determine if personal certificate is acceptable by any of " + issuers.length + " issuers", e); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IncompleteCertificatePathException e) {
            logger.error("Unable to build complete certificate path to determine if personal certificate is acceptable by any of " + issuers.length + " issuers", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // No match, or an error, returns false, which leaves getAliases with a null result.
        return false;
    }

    /**
     * Looks up the stored identity through the entity manager that Crossworks returns for each
     * call. Nothing besides the identity is kept.
     */
    private PersonalX509Certificate getPersonalCertificate() {
        return this.personalCertificateId.find(getEntityManager());
    }
    
    private EntityManager getEntityManager() {
        return Crossworks.getEntityManager();
    }
}
