/*
 * Abstract base for WS-Security failures that can produce a SOAP fault reply. getFault builds a
 * new WSSMessage, adds a fault to its body and sets the code returned by the subclass's
 * getFaultCode.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

public abstract class WSSException
    extends SecureSOAPMessageException
{
    public WSSException()
    {
    }

    public WSSException(String reason)
    {
        super(reason);
    }

    public WSSException(String reason, Exception cause)
    {
        super(reason, cause);
    }

    public WSSException(Exception cause)
    {
        super(cause);
    }

    public SOAPMessage getFault()
        throws SOAPException
    {
        WSSMessage faultMsg = new WSSMessage();
        SOAPPart sp = faultMsg.getSOAPPart();
        SOAPEnvelope env = sp.getEnvelope();
        SOAPBody body = env.getBody();
        SOAPFault fault = body.addFault();

        // Only the fault code is set; the exception's reason and cause are not copied into the
        // fault.
        fault.setFaultCode(getFaultCode().getValue());
        return faultMsg;
    }

    protected abstract WSSFaultCode getFaultCode();
}
