package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateExpiredException is used by Crossworks when it encounters a certificate expired error.
 */
public class CertificateExpiredException extends CertificateValidationException {
    /**
     * Create a CertificateExpiredException with a message.
     * 
     * @param data message
     */
    public CertificateExpiredException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CertificateExpiredException with an index to the certificate path location where the error occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CertificateExpiredException(String data, int pathIndex) {
        // The index is held only in pathIndex; the inherited getIndex still returns -1 and
        // getCertPath returns null.
        super(data, pathIndex);
    }

    /**
     * Construct a certificate expired exception from another throwable.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path where exception was encountered
     * @param pathIndex index to problem spot in certificate path
     */
    public CertificateExpiredException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The parent also stores path and index, and throws if the index does not fit the path or
        // is not -1 with a null path.
        super(data, cause, path, pathIndex);
    }
}
