package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateNotCompliantException is used by Crossworks when it encounters a certificate not compliant error.
 */
public class CertificateNotCompliantException extends CertificateValidationException {
    /**
     * Create a CertificateNotCompliantException with a message.
     * 
     * @param data message
     */
    public CertificateNotCompliantException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CertificateNotCompliantException with an index to the certificate path location where the error
     * occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CertificateNotCompliantException(String data, int pathIndex) {
        // The index is kept in pathIndex only; the superclass index remains -1 with no cert path.
        super(data, pathIndex);
    }

    /**
     * Complete certificate not compliant exception.
     * 
     * @param data message
     * @param cause cause of exception
     * @param cp certificate path where exception was encountered
     * @param pathIndex index to problem spot in certificate path
     */
    public CertificateNotCompliantException(String data, Throwable cause, CertPath cp, int pathIndex) {
        // The parent validates cp and pathIndex: the index must be -1 with a null path, or in
        // range for the path.
        super(data, cause, cp, pathIndex);
    }
}
