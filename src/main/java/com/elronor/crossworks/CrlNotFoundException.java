package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CrlNotFoundException is used by Crossworks when it encounters a crl not found error.
 */
public class CrlNotFoundException extends CertificateValidationException {
    /**
     * Create a CrlNotFoundException with a message.
     * 
     * @param data message
     */
    public CrlNotFoundException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CrlNotFoundException with an index to the certificate path location where the error occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CrlNotFoundException(String data, int pathIndex) {
        // The index is stored in pathIndex only; the superclass index stays -1 and no cert path is
        // kept.
        super(data, pathIndex);
    }

    /**
     * Construct a CRL not found exception from another throwable.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path being verified
     * @param pathIndex index to problem cert in the path
     */
    public CrlNotFoundException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The parent also records path and index, and throws if the index is out of range for the
        // path.
        super(data, cause, path, pathIndex);
    }
}
