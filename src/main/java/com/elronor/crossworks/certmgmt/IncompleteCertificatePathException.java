/*
 * Signals that a certificate path could not be completed, optionally carrying the partial chain
 * that was found. Only the constructor taking a message and a list sets knownPath; every other
 * constructor leaves it null, so callers of getKnownPath must handle null.
 */
package com.elronor.crossworks.certmgmt;

import java.security.cert.CertPathBuilderException;
import java.security.cert.Certificate;
import java.util.List;

public class IncompleteCertificatePathException extends CertPathBuilderException {
    List<? extends Certificate> knownPath;

    public IncompleteCertificatePathException() {
        super();
    }

    public IncompleteCertificatePathException(String message) {
        super(message);
    }

    public IncompleteCertificatePathException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncompleteCertificatePathException(Throwable cause) {
        super(cause);
    }

    public IncompleteCertificatePathException(String message, List<? extends Certificate> knownPath) {
        super(message);
        this.knownPath = knownPath;
    }

    public List<? extends Certificate> getKnownPath() {
        return knownPath;
    }
}
