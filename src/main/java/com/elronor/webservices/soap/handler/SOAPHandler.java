/*
 * Contract for a serializable SOAP message handler: lifecycle calls initialize and cleanup, invoke
 * for a message and onFault when processing fails, plus a name and string-keyed options.
 * AbstractSOAPHandler gives defaults for most; BasicSOAPHandlerChain composes them.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.webservices.soap.SOAPFaultException;
import com.elronor.webservices.soap.SOAPMessageContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface SOAPHandler extends Serializable {

	public void initialize();
	public void cleanup();
	public void invoke(SOAPMessageContext msgContext) throws SOAPFaultException;
	public void onFault(SOAPMessageContext msgContext);
	public boolean canHandleBlock(QName qname);
	public List getUnderstoodHeaders() ;
	public void setOption(String name, Object value);
	public Object getOption(String name);
	public void setName(String name);
	public String getName();
	public Map getOptions();
	public void setOptions(java.util.Map options);
	public void getWSDL(SOAPMessageContext msgContext) throws SOAPFaultException;
}
