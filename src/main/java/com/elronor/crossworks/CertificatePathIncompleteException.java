package com.elronor.crossworks;

import java.util.List;

/**
 * CertificatePathIncompleteException is used by Crossworks when it encounters a certificate path incomplete error.
 */
public class CertificatePathIncompleteException extends CertificateValidationException {
    /**
     * Null unless set by the three-argument constructor or by setKnownPath; the list is kept by
     * reference, not copied.
     */
    List knownPath;

    /**
     * Create a CertificatePathIncompleteException with a message.
     * 
     * @param data message
     */
    public CertificatePathIncompleteException(String data) {
        // This form leaves knownPath null and pathIndex at -1.
        super(data);
    }

    /**
     * Create a CertificatePathIncompleteException with an index to the certificate path location where the error
     * occured.
     * 
     * @param data message
     * @param pathIndex index to path position where exception occured.
     * @param knownPath certificates found so far before the path build failed.
     */
    public CertificatePathIncompleteException(String data, int pathIndex, List knownPath) {
        // The index is kept only in pathIndex; the superclass index stays -1.
        super(data, pathIndex);
        this.knownPath = knownPath;
    }

    /**
     * Returns the part of the certificate path that could be found before the path build failed.
     * 
     * @return list containing the known part of the requested path, or null if none was set.
     */
    public List getKnownPath() {
        // Returned as stored, so the caller shares the same list.
        return knownPath;
    }

    /**
     * Sets the known path for this exception.
     * 
     * @param knownPath a list of certificates found so far from the start of th path to the point where the path build
     *                 failed.
     */
    public void setKnownPath(List knownPath) {
        // Null is accepted and clears the known path.
        this.knownPath = knownPath;
    }
}
