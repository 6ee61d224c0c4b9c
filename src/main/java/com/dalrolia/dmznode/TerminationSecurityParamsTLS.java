/*
 * Holds the settings for terminating a TLS connection (key manager and trust manager PSE ids,
 * certificate id, client-authentication flag, protocol names and cipher suite names) and turns
 * them into a TerminationSecurityParametersTLS through toTlsTermSecParams. Cipher names pass
 * through getCipherSuites, which drops any name isUnsupportedCipher rejects and falls back to
 * every name from RestrictedAvailableCipherSuite when none were set. The static filter methods
 * apply the same kind of name rules to RestrictedAvailableCipherSuite collections. Protocols and
 * cipher names are read only when toTlsTermSecParams runs, so set them before calling it.
 */
package com.dalrolia.dmznode;

import com.dalrolia.niocore.security.ssl.CipherSuite;
import com.dalrolia.niocore.security.ssl.TLSVersion;
import com.dalrolia.xsr.agent.cfg.SecurityPolicy;
import com.dalrolia.xsr.agent.parameters.TerminationSecurityParameters.TerminationSecurityParametersSSH;
import com.dalrolia.xsr.agent.parameters.TerminationSecurityParameters.TerminationSecurityParametersTLS;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class TerminationSecurityParamsTLS
    implements TerminationSecurityParams
{
    private static final Logger logger = Logger.getLogger(TerminationSecurityParamsTLS.class.getName());
    private PSEId keyMgrPseId;
    private PSEId trustMgrPseId;
    private CertificateId certId;
    /**
     * Stays null until setCipherSuites gets a non-null array; a null or empty collection makes
     * getCipherSuites offer every available suite instead.
     */
    private Collection<String> cipherSuites;
    /**
     * True makes toTlsTermSecParams set the client-auth policy to MANDATORY; false sets DISABLED.
     */
    private boolean authenticate;
    /**
     * Within this class it only steers toString; the no-arg constructor sets it false and the
     * other constructors set it true.
     */
    private boolean isSSL;
    private String[] protocols;

    /**
     * Leaves the PSE ids, certificate id, cipher names and protocols null.
     */
    public TerminationSecurityParamsTLS()
    {
        isSSL = false;
    }

    public TerminationSecurityParamsTLS(PSEId pseId, CertificateId certId, boolean authenticate)
    {
        // Uses one PSE as both the key manager and the trust manager store.
        this(pseId, pseId, certId, authenticate);
    }

    public TerminationSecurityParamsTLS(PSEId keyMgrPseId, PSEId trustMgrPseId, CertificateId certId, boolean authenticate)
    {
        this.keyMgrPseId = keyMgrPseId;
        this.trustMgrPseId = trustMgrPseId;
        this.certId = certId;
        this.authenticate = authenticate;
        isSSL = true;
    }

    public boolean isSSL() { return isSSL; }

    public void setSSL(boolean b) { isSSL = b; }

    public CertificateId getCertificateId()
    {
        return certId;
    }

    public PSEId getKeyManagerPseId()
    {
        return keyMgrPseId;
    }

    public PSEId getTrustManagerPseId()
    {
        return trustMgrPseId;
    }

    public boolean shouldAuthenticate()
    {
        return authenticate;
    }

    public String[] getProtocols()
    {
        // Returns a copy so callers cannot change the stored array.
        return protocols.clone();
    }

    public void setProtocols(String[] protocols)
    {
        // Stores a copy, so later writes to the caller's array do not alter the protocols.
        this.protocols = protocols.clone();
    }


    public void setCipherSuites(String[] cipherSuites)
    {
        if (cipherSuites != null)
        {
            // Arrays.asList wraps the caller's array without copying, so later writes to that
            // array show through; a null argument keeps the previous list.
            this.cipherSuites = Arrays.asList(cipherSuites);
        }
    }

    /**
     *
     * @return Collection<String> List of strings representing Cipher Suites;
     * while stripping out some resitricted Cipher Suites
     */
    public Collection<String> getCipherSuites()
    {
        // A fresh list is built on each call, so callers may change the result without touching
        // the stored names; an explicit list wins, and only a null or empty one falls back to all
        // available suites.
        ArrayList<String> supportedSuites = new ArrayList<String>();
        if (CollectionUtils.isNotEmpty(cipherSuites))
        {
            for(String cipher : cipherSuites)
            {
                if (!isUnsupportedCipher(cipher))
                {
                    supportedSuites.add(cipher);
                }
                else
                {
                    logger.info("The cipher suite " + cipher + " is not currently supported by Secure Relay. Ignoring it");
                }
            }
        }
        else
        {
            // we're getting all supported Ciphers for the current mode.
            String[] allCiphers = RestrictedAvailableCipherSuite.getAllByName();
            for(String cipher : allCiphers)
            {
                if (!isUnsupportedCipher(cipher))
                {
                    supportedSuites.add(cipher);
                }
                else
                {
                    logger.info("The cipher suite " + cipher + " is not currently supported by Secure Relay. Ignoring it");
                }
            }
        }

        return supportedSuites;
    }

    /**
     * Rejects names containing _KRB5_ or _ECDH_, one named ECDHE suite, and, only in FIPS mode,
     * the NULL SHA256 suite. The substring tests are case-sensitive while the two exact names
     * match ignoring case. For example TLS_ECDH_RSA_WITH_AES_128_CBC_SHA contains _ECDH_ and is
     * rejected, but TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA passes, because ECDH is followed there by E
     * rather than an underscore.
     */
    public static boolean isUnsupportedCipher(String selectedCiphersString) {
        if ((selectedCiphersString.contains("_KRB5_") ||
             selectedCiphersString.contains("_ECDH_") ||
             selectedCiphersString.equalsIgnoreCase("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA")) ||
             (Crossworks.getInstance().isFipsMode() && selectedCiphersString.equalsIgnoreCase("TLS_RSA_WITH_NULL_SHA256")))
        {
            return true;
        }
        return false;
    }

    /**
     * Flags any name ending in 256 or 384, so TLS_RSA_WITH_AES_128_CBC_SHA256 is flagged while
     * TLS_RSA_WITH_AES_128_CBC_SHA is not.
     */
    public static boolean isTls12UnsupportedCipher(String s) {
        if (s.endsWith("256") ||
            s.endsWith("384"))
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the entries whose name passes isUnsupportedCipher, in input order, into a new list;
     * the input collection is left unchanged.
     */
    public static Collection<RestrictedAvailableCipherSuite> filterBySupportedSSL(Collection<RestrictedAvailableCipherSuite> availableSSL){
        Collection<RestrictedAvailableCipherSuite> availableSSLFiltered = new ArrayList();
        for(RestrictedAvailableCipherSuite cipher : availableSSL)
        {
            if (!isUnsupportedCipher(cipher.getCipherSuitesName()))
            {
                availableSSLFiltered.add(cipher);
            }
        }
        return availableSSLFiltered;
    }

    /**
     * Works like filterBySupportedSSL but tests names only with isTls12UnsupportedCipher, so the
     * isUnsupportedCipher rules are not applied here.
     */
    public static Collection<RestrictedAvailableCipherSuite> filterBySupportedTLS(Collection<RestrictedAvailableCipherSuite> availableSSL){
        Collection<RestrictedAvailableCipherSuite> availableSSLFiltered = new ArrayList();
        for(RestrictedAvailableCipherSuite cipher : availableSSL)
        {
            if (!isTls12UnsupportedCipher(cipher.getCipherSuitesName()))
            {
                availableSSLFiltered.add(cipher);
            }
        }
        return availableSSLFiltered;
    }

    public TerminationSecurityParametersTLS toTlsTermSecParams()
    {
        Collection<CipherSuite> cipherSuite = new ArrayList<CipherSuite>();
        Collection<String> StringCipher = getCipherSuites();
        // Names that CipherSuite.fromString cannot parse are logged and skipped, so the result may
        // hold fewer suites than getCipherSuites returned.
        for (String cipher : StringCipher)
        {
            try {
                CipherSuite cipherCurrent = CipherSuite.fromString(cipher);
                cipherSuite.add(cipherCurrent);
            }
            catch (Exception ex)
            {
                logger.warn("Cipher Suite: " + cipher + " not Supported by Secure Relay");
            }
        }
        HashMap<String, String> tlsParams = new HashMap<String, String>();
        // The key manager and trust manager ids are always put in the map; the certificate id only
        // when one is set.
        tlsParams.put("kmPSEId", (getKeyManagerPseId().toString()));
        tlsParams.put("tmPSEId", (getTrustManagerPseId().toString()));

        if (getCertificateId() != null)
        {
            tlsParams.put("CertificateId", (getCertificateId().toString()));
        }

        TerminationSecurityParametersTLS secParams;
        // Without protocols the two-argument constructor is used and no protocol list is passed;
        // when protocols are set, a TLSVersion.fromString failure is not caught here and
        // propagates to the caller.
        if (protocols != null && protocols.length > 0)
        {
            Collection<TLSVersion> sslProtocols = new ArrayList<TLSVersion>();
            for (String protocol : getProtocols())
            {
                sslProtocols.add(TLSVersion.fromString(protocol));
            }
            secParams = new TerminationSecurityParametersTLS(tlsParams, cipherSuite, sslProtocols);
        }
        else
        {
            secParams = new TerminationSecurityParametersTLS(tlsParams, cipherSuite);
        }

        if(shouldAuthenticate())
        {
            secParams.setClientAuthPolicy(SecurityPolicy.MANDATORY);
        }
        else
        {
            secParams.setClientAuthPolicy(SecurityPolicy.DISABLED);
        }

        return secParams;
    }

    public String toString()
    {
        // Calls getCipherSuites, so each call filters the names again and may log info lines; with
        // isSSL false it yields just the braces.
        return "TerminationSecurityParamsTLS{" + (
                isSSL ? "keyMgrPseId=" + keyMgrPseId + ", trustMgrPseId=" + trustMgrPseId +
                ", certId=" + certId + ", authenticate=" + authenticate + ", cipherSuites=" + getCipherSuites() + '}'
                : '}');
    }


    public TerminationSecurityParametersSSH toSshTermSecParams(){
        return null;
    }

}
