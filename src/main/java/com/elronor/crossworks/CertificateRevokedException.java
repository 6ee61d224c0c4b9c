package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateRevokedException is used by Crossworks when it encounters a certificate revoked error.
 */
public class CertificateRevokedException extends CertificateValidationException {
    /**
     * Create a CertificateRevokedException with a message.
     * 
     * @param data message
     */
    public CertificateRevokedException(String data) {
        super(data);
    }

    /**
     * Create a CertificateRevokedException with an index to the certificate path location where the error occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CertificateRevokedException(String data, int pathIndex) {
        super(data, pathIndex);
    }

    /**
     * Create a CertificateRevokedException from another Throwable.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path where the exception originated
     * @param pathIndex index of the certificate in error in the certificate path
     */
    public CertificateRevokedException(String data, Throwable cause, CertPath path, int pathIndex) {
        super(data, cause, path, pathIndex);
    }
}
