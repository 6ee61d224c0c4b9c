package com.elronor.collaboration.profile.webservice.framework.profile;

import org.dom4j.Element;

/**
 * A profile service handler, created and configured by the {@link HandlerFactory}.
 */
public interface Handler {

    /**
     * Configures the handler from its parameters element, which may be null.
     */
    void init(Element paramsElement);
}
