/*
 * Contract for a processor of SOAP header blocks: it declares the roles and header names it
 * supports, processes one header element within a message context, reports its state and reacts to
 * faults.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.webservices.soap.SOAPFaultException;
import com.elronor.webservices.soap.SOAPMessageContext;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeaderElement;

public interface SOAPHeaderProcessor {

	public List getSupportedRoles();
	public boolean supportsRole(String targetRole);
	public List getSupportedHeaders();
	public boolean supportsHeader(QName targetHeader);
	public SOAPHeaderProcessorState getCurrentState();
	public void processHeader(SOAPHeaderElement header, SOAPMessageContext msgContext) throws SOAPFaultException;
	public void onFault(SOAPMessageContext msgContext);
}
