package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * BadCertificateChainException is used by Crossworks when it encounters a bad certificate chain error.
 */
public class BadCertificateChainException extends CertificateValidationException {
    /**
     * Create a BadCertificateChainException with a message.
     * 
     * @param data message
     */
    public BadCertificateChainException(String data) {
        // Only the message is set; the path index stays -1 (unknown).
        super(data);
    }

    /**
     * Create a BadCertificateChainException from another throwable.
     * 
     * @param data message
     * @param cause cause of exception
     */
    public BadCertificateChainException(String data, Throwable cause) {
        // The two-argument parent constructor leaves the path index at -1, so getPathIndex reports
        // it as unknown.
        super(data, cause);
    }

    /**
     * Create a BadCertificateChainException with an index to the certificate path location where the error occurred.
     * 
     * @param data message
     * @param pathIndex index for certificate path position where error occurred.
     */
    public BadCertificateChainException(String data, int pathIndex) {
        // The index is kept only in this exception's pathIndex field; the inherited getIndex still
        // returns -1 and there is no cert path.
        super(data, pathIndex);
    }

    /**
     * Complete BadCertificateChainException constructor.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path certificate chain error occurred within
     * @param pathIndex index for certificate path position where error occurred.
     */
    public BadCertificateChainException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The parent also records path and index, and throws if the index is below -1, past the
        // end of the path, or not -1 with a null path.
        super(data, cause, path, pathIndex);
    }
}
