/*
 * Reports a POP server reply that cannot be parsed or is not positive; every constructor passes
 * its arguments unchanged to ResponseException.
 */
package com.elronor.tradingengine.transport.email.pop;

import com.elronor.tradingengine.transport.ResponseException;

public class PopResponseException extends ResponseException {

    public PopResponseException() {
        super();
    }

    public PopResponseException(String msg) {
        super(msg);
    }

    public PopResponseException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public PopResponseException(Throwable cause) {
        super(cause);
    }
}
