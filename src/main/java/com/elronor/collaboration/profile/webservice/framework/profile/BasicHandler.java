package com.elronor.collaboration.profile.webservice.framework.profile;

import org.dom4j.Element;

/**
 * Base of the handlers; a handler that needs no parameters keeps this empty init.
 */
public abstract class BasicHandler implements Handler {

    public void init(Element paramsElement) {
    }
}
