package com.elronor.crossworks;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;

/**
 * CertificateValidationException is the generic exception for certificate validation failures.
 */
public class CertificateValidationException extends CertPathValidatorException {
    /**
     * An index for the certificate that failed validation or -1 if unknown.
     */
    protected int pathIndex = -1;

    /**
     * Creates a CertificateValidationException with message msg.
     * 
     * @param msg message describing error
     */
    public CertificateValidationException(String msg) {
        // The superclass index stays -1 and its cert path stays null.
        super(msg);
    }

    /**
     * Creates a CertificateValidationException with a message and a cause.
     * 
     * @param msg exception message
     * @param cause root cause of error
     */
    public CertificateValidationException(String msg, Throwable cause) {
        // The path index stays at its default of -1.
        super(msg, cause);
    }

    /**
     * Creates a CertificateValidationException with an index to the certificate which failed validation.
     * 
     * @param msg message
     * @param pathIndex index to certificate which failed validation
     */
    public CertificateValidationException(String msg, int pathIndex) {
        // The message-only constructor leaves the superclass index at -1, so only this field
        // carries the given index.
        this(msg);
        this.pathIndex = pathIndex;
    }

    /**
     * Create a CertificateValidationException with all of the settings available. This constructor is similar to the
     * one in the parent class, and additionally keeps the pathIndex for this exception.
     * 
     * @param msg exception message, may be null
     * @param cause can be null
     * @param path is the certificate path being validate and may also be null
     * @param pathIndex either -1 to indicate it is unknown or n pointing to the cert at index n in the path
     */
    public CertificateValidationException(String msg, Throwable cause, CertPath path, int pathIndex) {
        super(msg, cause, path, pathIndex);
        // Kept separately from the index stored by the superclass; getPathIndex and toString read
        // only this field.
        this.pathIndex = pathIndex;
    }

    /**
     * Get the pathIndex of the certificate that failed validation.
     * 
     * @return index of failed certificate or -1 if unknown
     */
    public int getPathIndex() {
        return pathIndex;
    }

    /**
     * toString method of CertificateValidationException.
     */
    @Override
    public String toString() {
        // Only -1 counts as unknown; any other value, negative or not, is printed. For example,
        // index 2 gives "Error at path index 2: " followed by the parent text.
        String returnText = "Error at unknown path index: ";
        if (pathIndex != -1) {
            returnText = "Error at path index " + pathIndex + ": ";
        }
        // The parent text is the class name followed by the message.
        return returnText + super.toString();
    }
}
