/*
 * Handler that holds other handlers, adding registration, membership test and listing.
 */
package com.elronor.webservices.soap.handler;

import java.util.List;

public interface SOAPHandlerChain extends SOAPHandler {
	public void addHandler(SOAPHandler handler);
	public boolean contains(SOAPHandler handler);
	public List getHandlers();
}
