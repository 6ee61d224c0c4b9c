/*
 * Returns a new SOAP 1.1 builder when isSoap11 is true, otherwise a new SOAP 1.2 builder.
 */
package com.elronor.webservices.protocols.ws2.axis2.soap;

public class SOAPFaultBuilderFactory
{
	public static SOAPFaultBuilder getSOAPFaultBuilder(boolean isSoap11)
	{
		return isSoap11 ? new SOAP11FaultBuilder() : new SOAP12FaultBuilder();
	}
}
