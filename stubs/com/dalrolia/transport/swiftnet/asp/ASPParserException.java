// Stand-in for the SWIFTNet ASP (application service profile) parser library: a package or folder
// that cannot be read.
package com.dalrolia.transport.swiftnet.asp;

public class ASPParserException extends Exception {
    public ASPParserException(String message) {
        super(message);
    }

    public ASPParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
