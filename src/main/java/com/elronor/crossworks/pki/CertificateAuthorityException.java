package com.elronor.crossworks.pki;

import java.security.GeneralSecurityException;

/**
 * <P>Description: An exception that can be thrown if an error occurs while 
 * exchanging certificates with a PKI.</P>
 */
public class CertificateAuthorityException extends GeneralSecurityException {

    /**
     * There is no cause constructor, so callers attach causes with initCause, as CMPProtocol does.
     */
    public CertificateAuthorityException() {

    }

    public CertificateAuthorityException(String s) {
        super(s);
    }
}
