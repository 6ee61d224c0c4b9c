/*
 * Reports EDIINT CEM failures as a CertExchangeException, so code that catches the general
 * exception also catches these; each constructor delegates to its superclass counterpart.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeException;

/**
 * EDIINT CEM extension of {@link CertExchangeException}.
 */
public class EdiintCemException extends CertExchangeException {
    public EdiintCemException() {
    }

    public EdiintCemException(String message) {
        super(message);
    }

    public EdiintCemException(String message, Throwable cause) {
        super(message, cause);
    }

    public EdiintCemException(Throwable cause) {
        super(cause);
    }
}
