package com.elronor.collaboration.profile.webservice.framework.legacy4x.bapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The server side of a profile service session: the cookie that identifies it and the values
 * that authenticators and handlers keep in it between calls. A value is read under its name in
 * any case when no value is kept under that exact name: the authenticators write
 * organizationName, the profile handlers read ORGANIZATIONNAME.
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

    @Override
    public Object get(Object key) {
        if (containsKey(key) || !(key instanceof String)) {
            return super.get(key);
        }
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (((String) key).equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
