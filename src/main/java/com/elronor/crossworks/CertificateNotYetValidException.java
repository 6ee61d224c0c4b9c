package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateNotYetValidException is used by Crossworks when it encounters a certificate not yet valid error.
 */
public class CertificateNotYetValidException extends CertificateValidationException {
    /**
     * Create a CertificateNotYetValidException with a message.
     * 
     * @param data message
     */
    public CertificateNotYetValidException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CertificateNotYetValidException with an index to the certificate path location where the error
     * occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CertificateNotYetValidException(String data, int pathIndex) {
        // The index goes into pathIndex only; the inherited getIndex still returns -1 and
        // getCertPath returns null.
        super(data, pathIndex);
    }

    /**
     * Construct a certificate not yet valid exception from another throwable.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path where exception was encountered
     * @param pathIndex index to problem spot in certificate path
     */
    public CertificateNotYetValidException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The superclass also stores path and index, and throws if the index is out of range for
        // the path.
        super(data, cause, path, pathIndex);
    }
}
