/*
 * Signals that a container XML document lacks required content or holds an invalid value; the Util
 * helpers and MapContainerInfo throw it, and XsdContainerManager catches it to skip business
 * documents it cannot parse. Each constructor only passes its arguments on to MapProxyException.
 */
package com.dalrolia.b2bi.mapproxy.container;

import com.dalrolia.b2bi.mapproxy.MapProxyException;

import org.apache.log4j.Logger;

public class MapContainerParseException extends MapProxyException {
    private static final Logger logger = Logger.getLogger(MapContainerParseException.class);

    public MapContainerParseException() {
        super();
    }

    /**
     * @param message
     */
    public MapContainerParseException(final String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public MapContainerParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     */
    public MapContainerParseException(final Throwable cause) {
        super(cause);
    }

}
