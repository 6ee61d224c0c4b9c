/*
 * Supplies key material for SSL handshakes from exactly one personal certificate held in the data
 * store. Only the certificate's identity is kept, and every lookup fetches the certificate again
 * through Crossworks.getEntityManager(). The chooseClientAlias and chooseServerAlias methods go
 * through getClientAliases or getServerAliases into getAliases. getAliases checks the requested
 * key algorithm and, when issuers are given, calls isPersonalCertificateAcceptable. The alias it
 * offers is the certificate's own, and getCertificateChain and getPrivateKey then resolve that
 * alias against the certificate's keystore and the certificate itself. Lookup failures are logged
 * and reported as null instead of being thrown.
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

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.persistence.EntityManager;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

/**
 * Extension of an ExtendedKeyManager that is managed by Crossworks
 * 
 *
 */

public class ManagedX509ExtendedKeyManager extends X509ExtendedKeyManager {

    /**
     * Holds only the identity, never the entity. getPersonalCertificate resolves it against the
     * current entity manager on every use.
     */
    private DataStoreIdentity<PersonalX509Certificate> personalCertificateId;
    
    private static final Logger logger = Logger.getLogger(ManagedX509ExtendedKeyManager.class.getName());
    

    /**
     * Creates instance of a ManagedX509ExtendedKeyManager for the given
     * personal certificate
     * 
     * @param personalCertificate
     */
    public ManagedX509ExtendedKeyManager(
            PersonalX509Certificate personalCertificate) {
        super();
        // A null certificate is rejected with IllegalArgumentException before any identity is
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
            logger.debug("Created ManagedX509ExtendedKeyManager: personalCertificate=" + this.personalCertificateId); //$NON-NLS-1$
        }
    }
    

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
            SSLEngine sslEngine) {
        // The engine variant delegates to the socket variant with a null socket. The socket is not
        // read there, so engine and socket handshakes choose the same alias.
        return this.chooseClientAlias(keyType,issuers,null);
    }


    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine sslEngine) {
        // Same delegation as for the client side: a null socket is passed and the result depends
        // only on keyType and issuers.
        return this.chooseServerAlias(keyType,issuers,null);
    }


    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#chooseClientAlias(java.lang.String[],
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        
        if (logger.isDebugEnabled()) {
            if (keyType != null) {
                for (String keyTypeElement : keyType) {
                    logger.debug("Finding aliases with keyType=" + keyTypeElement); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases with keyType=null"); //$NON-NLS-1$                
            }
            if (issuers != null) {
                for (Principal issuer : issuers) {
                    logger.debug("Finding aliases for issuer: " + issuer); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases for any issuer"); //$NON-NLS-1$
            }
        }
        
        // A null keyType array cannot be iterated, so null is returned. The debug block above
        // handles this case on its own.
        if (keyType == null) {
            logger.debug("Unable to find client alias with null keyType, returning null");
            return null;
        }
        
        String alias = null;
        
        // Key types are tried in the caller's order and the first one that yields an alias wins.
        // For {"EC", "RSA"} with an RSA certificate, EC gives null and RSA gives the certificate's
        // alias.
        for (String keyTypeElement : keyType) {
            // getClientAliases drops the issuers, so on the client side only the key algorithm
            // decides.
            final String[] aliases = getClientAliases(keyTypeElement, issuers);
            if (aliases != null && aliases.length > 0) {
                alias = aliases[0];
                break;
            }
        }

        logger.debug("Found alias: " + alias); //$NON-NLS-1$
        return alias;
    }

    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#chooseServerAlias(java.lang.String,
     *      java.security.Principal[], java.net.Socket)
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding aliases with keyType=" + keyType); //$NON-NLS-1$
            if (issuers != null) {
                for (Principal issuer : issuers) {
                    logger.debug("Finding aliases for issuer: " + issuer); //$NON-NLS-1$
                }
            } else {
                logger.debug("Finding aliases for any issuer"); //$NON-NLS-1$
            }
        }

        // getAliases returns either null or a one-element array. When the result is not null,
        // index 0 is therefore the certificate's alias.
        final String[] aliases = getServerAliases(keyType, issuers);
        final String alias;
        if (aliases != null) {
            alias = aliases[0];
        } else {
            alias = null;
        }
        logger.debug("Found alias: " + alias); //$NON-NLS-1$
        return alias;
    }

    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#getClientAliases(java.lang.String,
     *      java.security.Principal[])
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding client aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // The issuers are only logged here and are passed on as null. getAliases then applies no
        // issuer restriction and checks only the key algorithm.
        return getAliases(keyType, null);
    }

    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#getServerAliases(java.lang.String,
     *      java.security.Principal[])
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Finding server aliases for keyType=" + keyType + ", issuers=" + Arrays.toString(issuers)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Unlike the client path, the issuers reach getAliases. When any are given, the
        // certificate path must match one of them.
        return getAliases(keyType, issuers);
    }

    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#getCertificateChain(java.lang.String)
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
            
            // The chain is read by alias from the keystore of the certificate's PSE, not from the
            // certificate entity, and Util converts it before it is returned.
            X509Certificate[] result = Util.convertToCrossworksX509Certificates(getPersonalCertificate().getPSE().getKeystore().getCertificateChain(alias));
            
            if (result == null) {
                logger.debug("Unable to find desired certificate chain, returning null"); //$NON-NLS-1$
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Returning chain of " + result.length + " certificates"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Cloning gives the caller its own array. The certificate objects inside are
                // shared, since clone on an array is shallow.
                result = result.clone();
            }

            return result;
        } catch (Exception e) {
            // Any exception from the store, keystore or conversion is logged and becomes a null
            // return.
            logger.error("Unable to get certificate chain for alias:" + alias, e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * @see javax.net.ssl.X509ExtendedKeyManager#getPrivateKey(java.lang.String)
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
            // Only the personal certificate's key is ever returned, and the alias must match its
            // alias ignoring case. For example, "MyKey" matches "mykey", while any other alias
            // falls through to null.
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
     * Matching rule shared by the client and server paths. It returns a one-element array holding
     * the certificate's alias, or null when keyType is null, the algorithms differ, the issuers
     * reject the certificate, or the lookup fails.
     */
    protected String[] getAliases(String keyType, Principal[] issuers) {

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
            
            // The comparison is exact and case-sensitive against the public key's algorithm name,
            // so "RSA" matches an RSA key and "rsa" does not.
            if (!keyType.equals(pCertKeyType)) {
                logger.debug("Desired keyType (" + keyType + ") does not match that of personal certificate (" + pCertKeyType + "), returning null"); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }

            // A null or empty issuer array means no restriction, so the alias is returned as soon
            // as the algorithm matches. isPersonalCertificateAcceptable is therefore only reached
            // with a non-empty array.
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
     * path equals any given issuer. The loops cover every path-certificate and issuer pair.
     * Callers must pass a non-null array, which getAliases ensures.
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
                for (Principal trustedIssuer : issuers) {
                    logger.debug("Checking <" + certSubjectDN + "> = <" + trustedIssuer + ">");
                    
                    // Compare certSubjectDN with issuer
                    if (trustedIssuer.equals(certSubjectDN)) {
                        logger.debug("Found <" + certSubjectDN + "> = <" + trustedIssuer + ">");
                        return true;
                    }
                    
                    // Compare as X500Principals so that differences in the
                    // formatting of RDNs do not matter.
                    X500Principal issuer = new X500Principal(trustedIssuer.getName());
                    X500Principal certSubject = new X500Principal(certSubjectDN.getName());
                    
                    if (issuer.equals(certSubject)) {
                        logger.debug("Found X500Principal <" + certSubjectDN + "> = <" + trustedIssuer + ">");
                        return true;
                    }
                    
                    // Fall back to comparing the string forms, in case of a
                    // Principal implementation other than X500Principal.
                    if (trustedIssuer.toString().equalsIgnoreCase(certSubjectDN.toString())) {
                        logger.debug("Found <" + certSubjectDN + "> = <" + trustedIssuer + ">");
                        return true;
                    }
                }
            }
        } catch (CertificateManagementException e) {
            // Failing to load the certificate, or to build its path, counts as not acceptable.
            logger.error("Unable to determine if personal certificate is acceptable by any of " + issuers.length + " issuers", e); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IncompleteCertificatePathException e) {
            logger.error("Unable to build complete certificate path to determine if personal certificate is acceptable by any of " + issuers.length + " issuers", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // If no pair matches or an error occurs, the result is false, which makes getAliases
        // return null.
        return false;
    }

    /**
     * Resolves the stored identity through the entity manager on each call. The identity is the
     * only state this object keeps.
     */
    private PersonalX509Certificate getPersonalCertificate() throws CertificateManagementException {
        return this.personalCertificateId.find(getEntityManager());
    }
    
    private EntityManager getEntityManager() {
        return Crossworks.getEntityManager();
    }
}
