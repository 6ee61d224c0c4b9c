/*
 * Makes each createMessage method here return a WSSMessage, built by the matching WSSMessage
 * constructor from the given MIME headers and input stream. Two overloads also take a
 * decryptionPSE and hand it to WSSMessage along with the stream. Those two declare the WS-Security
 * and SOAP exceptions of that constructor instead of IOException.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolvingException;
import com.elronor.webservices.soap.SOAPMessageFactoryImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Message factory that creates WSSMessage instances.
 */
public class WSSMessageFactory
    extends SOAPMessageFactoryImpl
{
    public SOAPMessage createMessage()
        throws SOAPException
    {
        return new WSSMessage();
    }

    public SOAPMessage createMessage(MimeHeaders headers, InputStream input)
        throws IOException, SOAPException
    {
        return new WSSMessage(headers, input);
    }
    
    public SOAPMessage createMessage(InputStream input)
        throws IOException, SOAPException
    {
        return new WSSMessage(input);
    }    
    
    /**
     * Takes no MIME headers, so the WSSMessage is built from the stream and the PSE alone.
     */
    public SOAPMessage createMessage(InputStream input, PSE decryptionPSE)
        throws WSSKeyInfoResolvingException, WSSInvalidSecurityException,
            WSSFailedCheckException, SOAPException
    {
        return new WSSMessage(input, decryptionPSE);
    }    
    
    /**
     * Same as the overload above, with the MIME headers also passed through to WSSMessage.
     */
    public SOAPMessage createMessage(MimeHeaders headers, InputStream input, PSE decryptionPSE)
        throws WSSKeyInfoResolvingException, WSSInvalidSecurityException,
            WSSFailedCheckException, SOAPException
    {
        return new WSSMessage(headers, input, decryptionPSE);
    }
}
