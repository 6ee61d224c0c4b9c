package com.elronor.webservices.protocols.ws.security.xmlenc;

import com.elronor.webservices.protocols.ws.security.WSSException;

import com.ibm.xml.enc.KeyInfoResolvingException;

/**
 * A key resolving failure that carries the WS-Security exception describing it as its cause,
 * so the handler can return that exception's fault.
 */
public class WSSKeyInfoResolvingException extends KeyInfoResolvingException {

    public WSSKeyInfoResolvingException(WSSException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
