// Stand-in for the SWIFTNet ASP (application service profile) parser library: the parser cannot
// work at all.
package com.dalrolia.transport.swiftnet.asp;

public class ASPParserFatalException extends Exception {
    public ASPParserFatalException(String message) {
        super(message);
    }

    public ASPParserFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
