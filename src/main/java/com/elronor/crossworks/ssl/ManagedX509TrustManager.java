package com.elronor.crossworks.ssl;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.X509CertificatePathBuilder;
import com.elronor.crossworks.certmgmt.X509CertificatePathValidator;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * This <code>X509TrustManager</code> implementation validates client or server
 * certificate chains using a Crossworks
 * {@linkplain com.elronor.crossworks.certmgmt.CertificatePathValidator
 * certificate path validator} built from a PSE. Incomplete chains are
 * completed, where possible, from the Crossworks certificate store. Accepted
 * issuers are taken from the platform trust manager initialized with the PSE
 * keystore.
 */
public class ManagedX509TrustManager implements X509TrustManager {

    private static final Logger logger = Logger.getLogger(ManagedX509TrustManager.class.getCanonicalName());

    private X509TrustManager defaultX509TrustManager;
    private PSEId pseId;

    /*
     * Construct an instance with the PSE to be used for certificate path
     * validation.
     */
    ManagedX509TrustManager(PSE pse) throws GeneralSecurityException {
        // Only the id is kept, and getPSE resolves it through PSE.getInstance on each call. The
        // keystore below and every validator are built from that lookup, not from the pse
        // argument.
        this.pseId = pse.getId();
        if (logger.isDebugEnabled()) {
            logger.debug("Constructing ManagedX509TrustManager for PSE " + this.pseId);
        }

        // Trust manager of the platform's default algorithm, backed by the PSE keystore.
        String alg = TrustManagerFactory.getDefaultAlgorithm();
        if (logger.isDebugEnabled()) {
            logger.debug("Got default algorithm from trust manager factory: " + alg);
        }
        TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(alg);
        // This uses a fresh getPSE() lookup rather than the pse passed in. A subclass overriding
        // getKeyStore or getPSE runs before construction finishes.
        trustMgrFactory.init(getKeyStore(getPSE()));
        // Used only by getAcceptedIssuers. Chain checks never consult it.
        this.defaultX509TrustManager = getX509TrustManager(trustMgrFactory);
        if (logger.isDebugEnabled()) {
            logger.debug("Got default X509TrustManager: " + this.defaultX509TrustManager);
        }
    }

    /*
     * Construct an instance with the PSE to be used for certificate path
     * validation.
     */
    ManagedX509TrustManager(PSEId pseId) throws GeneralSecurityException {
        this(PSE.getInstance(pseId));
    }

    /**
     * Validates client certificate chains. Path validation is performed using
     * a {@linkplain CertificatePathValidator certificate path validator}
     * constructed using the PSE passed to this instance's constructor.
     * 
     * @param x509Certificates certificate chain to validate where the first
     *        {@linkplain X509Certificate} in the array is for the general
     *        subject of the certificate.
     * @param authType the authentication type
     * 
     * @throws CertificateException if the certificate chain cannot be
     *         validated.
     */
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking if client trusted for chain of " + x509Certificates.length + " certificates and authType " + authType);
        }
        // Client and server checks share one path. authType is only logged and never affects the
        // outcome.
        validate(x509Certificates);
    }

    /**
     * Implementation uses a {@linkplain CertificatePathValidator} to validate
     * server certificate chains. Path validation is performed using a
     * {@linkplain CertificatePathValidator certificate path validator}
     * constructed using the PSE passed to this instance's constructor.
     * 
     * @param x509Certificates certificate chain to validate where the first
     *        {@linkplain X509Certificate} in the array is for the general
     *        subject of the certificate
     * @param authType the authentication type
     * 
     * @throws CertificateException if the certificate chain cannot be
     *         validated.
     */
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking if server trusted for chain of " + x509Certificates.length + " certificates and authType=" + authType);
        }
        validate(x509Certificates);
    }

    /**
     * Returns an array of trusted certificates.
     * 
     * @return Trusted certificates.
     */
    public X509Certificate[] getAcceptedIssuers() {
        // This list comes from the platform trust manager, not from the path validator used by
        // validate, so it does not decide which chains are accepted.
        X509Certificate[] issuers = this.defaultX509TrustManager.getAcceptedIssuers();
        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + issuers.length + " accepted issuers from default X509TrustManager");
        }
        return issuers;
    }

    protected KeyStore getKeyStore(PSE pse) throws CertificateManagementException {
        return pse.getKeystore();
    }

    protected X509TrustManager getX509TrustManager(TrustManagerFactory trustManagerFactory) throws GeneralSecurityException {
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // A null or empty result fails construction, so defaultX509TrustManager is never left
        // null.
        if (trustManagers == null || trustManagers.length == 0) {
            String error = "Got no trust managers from trust manager factory";
            logger.error(error);
            throw new GeneralSecurityException(error);
        }

        if (trustManagers.length > 1) {
            logger.warn("Got " + trustManagers.length + " trust managers from trust manager factory");
        }

        // When several are returned, the first X509TrustManager in array order is used and the
        // rest are ignored.
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        // Reached when the factory returns only managers of other types.
        String error = "No X509TrustManager returned from trust manager factory";
        logger.error(error);
        throw new GeneralSecurityException(error);
    }

    /*
     * Get the complete certificate path, either provided by the peer or built
     * using the underlying Crossworks certificate store, if possible.
     */
    protected X509Certificate[] getCertificatePath(X509Certificate[] x509Certificates) throws CertificateException {
        // Peers may send the chain in any order. Ordering it user-first puts the end-entity
        // certificate at index 0, which the builder call and the log messages rely on.
        X509CertificatePath path = new X509CertificatePath(Util.convertToCrossworksX509Certificates(x509Certificates));
        X509Certificate[] orderedCerts = path.orderCertificatesUserFirst().getOrderedCertificatesAsArray();
        // A complete chain from the peer is used as is, without consulting the certificate store.
        if (path.isCompletePath()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Complete certificate path of length " + orderedCerts.length + " provided by SSL server for:\n" + orderedCerts[0]);
            }
            return orderedCerts;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting to build complete path for:\n" + orderedCerts[0]);
            }
            // Only the end-entity certificate goes to the builder. The other certificates the peer
            // sent are not passed.
            path = new X509CertificatePathBuilder(getCertificateStore()).buildPath(orderedCerts[0]);
            orderedCerts = path.orderCertificatesUserFirst().getOrderedCertificatesAsArray();
            if (logger.isDebugEnabled()) {
                // The built path may still be incomplete. It is returned anyway, and rejecting it
                // is left to the validator.
                logger.debug("Returning " + (path.isCompletePath()? "complete": "incomplete") + " path of length " + orderedCerts.length);
            }
            return orderedCerts;
        } catch (Exception e) {
            logger.warn("Unable to build complete certificate path for:\n" + orderedCerts[0], e);
            logger.warn("Returning incomplete path of length " + orderedCerts.length + " provided by SSL server");
            return orderedCerts;
        }
    }

    protected CertificateStore getCertificateStore() {
        return Crossworks.getInstance().getCertificateStore();
    }

    protected CertificatePathValidator getCertificatepathValidator() throws CertificateException {
        try {
            // A new validator is built on every check, from a new getPSE() lookup.
            return new X509CertificatePathValidator(getPSE());
        } catch (CertificateManagementException e) {
            String error = "Unable to construct X509CertificatePathValidator";
            logger.error(error, e);
            // initCause returns Throwable, so the cast is needed to throw the declared
            // CertificateException while keeping the original cause.
            throw (CertificateException) new CertificateException(error).initCause(e);
        }
    }

    /*
     * Validate the cert chain using Crossworks X509CertificatePathValidator.
     */
    protected void validate(X509Certificate[] x509Certificates) throws CertificateException {
        // The validator is obtained first, so a PSE failure aborts before any path building or
        // store access.
        final CertificatePathValidator validator = getCertificatepathValidator();

        X509Certificate[] ordered = getCertificatePath(x509Certificates);
        try {
            validator.validate(ordered);
        } catch (CertificateValidationException e) {
            String error = "Unable to validate:\n" + ordered[0];
            logger.error(error);
            throw (CertificateException) new CertificateException(error).initCause(e);
        }
    }

    protected PSE getPSE() throws CertificateManagementException {
        return PSE.getInstance(pseId);
    }
}
