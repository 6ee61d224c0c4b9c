package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Collection;

/**
 * Implementations come from CertificateAuthorityFactory. The overload that takes parameters calls
 * initialize immediately; instances obtained by name alone must be initialized by the caller.
 */
public interface CertificateAuthority {
    /**
     * Called by CertificateAuthorityFactory right after construction when parameters are supplied;
     * a failure here means no instance is returned.
     */
    void initialize(PersonalCertificateParameters params) throws CertificateAuthorityException;

    /**
     * <P>Performs certificate registration with an Internet PKI and returns the
     * generated certificate and key pair.</P>
     * @return a collection of certificate and associated key pairs.
     * @throws CertificateAuthorityException if an error occurs communicating
     * with the certification authority.
     */
    Collection register() throws CertificateAuthorityException;

    /**
     * <P>Sends a key update request to the certification authority to update 
     * the given certificate that corresponds to the verification certificate.</P>
     * @return the updated certificate and associated private key.
     * @throws CertificateAuthorityException if unable to contact the certification authority.
     */
    CertificateAndPrivateKey update() throws CertificateAuthorityException;

    /**
     * <P>Sends a key update request to the certification authority to update 
     * the given certificate that corresponds to the verification certificate.</P>
     * @param certToUpdate the certificate that will be updated.
     * @param verificationCert the certificate used to sign the update request.
     * @param signingKey the key used to sign the update request.
     * @return the updated certificate and associated private key.
     * @throws CertificateAuthorityException if unable to contact the certification authority.
     */
    CertificateAndPrivateKey update(X509Certificate certToUpdate,
                                           X509Certificate verificationCert,
                                           PrivateKey signingKey)
            throws CertificateAuthorityException;

    /**
     * <P>Sends a request to revoke a certificate to the certification authority.</P>
     */
    void revokeCertificate();
}
