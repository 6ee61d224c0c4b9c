package com.elronor.crossworks;

import java.security.cert.CertPath;

/**
 * CertificateInsaneException is used by Crossworks when it encounters an insane certificate error.
 */
public class CertificateInsaneException extends CertificateValidationException {
    /**
     * Create a CertificateInsaneException with a message.
     * 
     * @param data message
     */
    public CertificateInsaneException(String data) {
        // Only the message is set; the path index stays -1.
        super(data);
    }

    /**
     * Create a CertificateInsaneException with an index to the certificate path location where the error occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     */
    public CertificateInsaneException(String data, int pathIndex) {
        // Only pathIndex holds this index; the inherited getIndex returns -1 and getCertPath
        // returns null.
        super(data, pathIndex);
    }

    /**
     * Complete CertificateInsaneException constructor.
     * 
     * @param data message
     * @param cause cause of exception
     * @param path certificate path where problem occured
     * @param pathIndex index into certificate path where the error occured
     */
    public CertificateInsaneException(String data, Throwable cause, CertPath path, int pathIndex) {
        // The parent stores the path and index too, and rejects an index below -1 or beyond the
        // end of the path.
        super(data, cause, path, pathIndex);
    }
}
