package com.elronor.persistence.providers.jpa.openjpa;

import org.apache.openjpa.util.Proxy;
import org.apache.openjpa.util.ProxyBean;
import org.apache.openjpa.util.ProxyManagerImpl;

/**
 * This proxy manager is responsible for preventing the creation of proxies from persistable objects.
 */
public class InterchangeProxyManager extends ProxyManagerImpl {

    /**
     * Attempt to copy the specified object.
     *
     * @param orig The original object.
     * @return The copy made by the superclass, or 'null' if none was made or
     * the copy is a bean proxy.
     */
    @Override
    public Object copyCustom(Object orig) {
        // Copies and new proxies get the same filter, so neither path ever hands out a bean proxy.
        Object rtnVal = super.copyCustom(orig);

        // don't allow the creation of proxies of persistable objects
        if (rtnVal instanceof ProxyBean) {
            // Null is the same result the superclass gives when it makes no copy, so callers need
            // no extra case.
            rtnVal = null;
        }

        return rtnVal;
    }

    /**
     * Create a new proxy instance or null if no proxy class exists for the object type.
     *
     * @param orig The original object.
     * @param autoOff Passed on to the superclass.
     * @return Returns an instance of the proxy or 'null' if no proxy class exists for the object type
     * or the proxy is a bean proxy.
     */
    @Override
    public Proxy newCustomProxy(Object orig, boolean autoOff) {
        Proxy rtnVal = super.newCustomProxy(orig, autoOff);

        // don't allow the creation of proxies of persistable objects
        if (rtnVal instanceof ProxyBean) {
            // Null makes the caller treat the value as having no proxy class, just as for
            // unsupported types.
            rtnVal = null;
        }

        return rtnVal;
    }
}
