package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Collection;

/**
 * <P>Title: Certificate Mgmt. Protocol</P>
 * <P>Description: This interface is for all the supported certificate exchange protocols</P>
 */

public interface CertificateMgmtProtocol {

    /**
     * <P>Retrieve any needed information about this certification authority
     * such as hints about subject DNs or issuer hierarchies.</P>
     * @return a collection of certificate and associated key pairs.
     * @throws CertificateAuthorityException if an error communicating 
     *  with the certification authority.
     */
    public Collection requestInfo() throws CertificateAuthorityException;

    /**
     * <P>Performs certificate registration with an Internet PKI and returns the
     * generated certificate and key pairs.</P>
     * @return a collection of certificate and associated key pairs.
     * @throws CertificateAuthorityException if an error occurs communicating
     * with the certification authority.
     */
    public Collection register() throws CertificateAuthorityException;


    /**
     * <P>Sends a key update request to the certification authority to update the
     * given certificate that corresponds to the verification certificate.</P>
     * @param certToUpdate the certificate that will be updated.
     * @param verificationCert the certificate used to sign the update request.
     * @param signingKey the key used to sign the update request.
     * @return the updated certificate and associated private key.
     * @throws CertificateAuthorityException if unable to contact the certification authority.
     */
    public CertificateAndPrivateKey update(X509Certificate certToUpdate,
                                           X509Certificate verificationCert,
                                           PrivateKey signingKey) throws CertificateAuthorityException;


    /**
     * <P>Sends a request to revoke the given certificate to the certification authority.</P>
     */
    public void revoke();

}
