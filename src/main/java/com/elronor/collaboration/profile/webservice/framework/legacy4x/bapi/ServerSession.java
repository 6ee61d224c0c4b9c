package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import java.util.HashMap;

/**
 * The server side of a profile service session: the cookie that identifies it and the values
 * that authenticators and handlers keep in it between calls.
 */
public class ServerSession extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private byte[] cookie;

    public byte[] getCookie() {
        return cookie;
    }

    public void setCookie(byte[] cookie) {
        this.cookie = cookie;
    }
}
