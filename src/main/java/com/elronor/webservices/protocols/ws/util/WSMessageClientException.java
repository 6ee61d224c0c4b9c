package com.elronor.webservices.protocols.ws.util;

import javax.xml.soap.SOAPException;

/**
 * SOAPException subtype that WSMessageClient throws when the template's WSDL has no service or
 * port, or its SOAP address can't become an endpoint.
 */
public class WSMessageClientException extends SOAPException {

    public WSMessageClientException() {
        super();
    }

    public WSMessageClientException(String message) {
        super(message);
    }

    public WSMessageClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public WSMessageClientException(Throwable cause) {
        super(cause);
    }
}
