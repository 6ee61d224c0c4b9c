package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateExtensionException is used by Crossworks when it encounters a certificate extension error.
 */
public class CertificateExtensionException extends CertificateValidationException {
    /**
     * Create a CertificateExtensionException with a message.
     * 
     * @param data message
     */
    public CertificateExtensionException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CertificateExtensionException with an index to the position where the error occured in a certificate
     * path.
     * 
     * @param data message
     * @param pathIndex index into certificate path where the error occured
     */
    public CertificateExtensionException(String data, int pathIndex) {
        // The index lives only in pathIndex; the superclass index stays -1 and no cert path is
        // recorded.
        super(data, pathIndex);
    }

    /**
     * Complete constructor for CertificateExtensionException.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certifcate path where problem occured
     * @param pathIndex index into certificate path where the error occured
     */
    public CertificateExtensionException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The superclass checks the index: it must be -1, or lie within the path when a path is
        // given.
        super(data, cause, path, pathIndex);
    }
}
