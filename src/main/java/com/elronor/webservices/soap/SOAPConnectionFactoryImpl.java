/*
 * Each createConnection call hands out a new SOAPConnectionImpl, and the factory keeps no state of
 * its own.
 */
package com.elronor.webservices.soap;

import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

public class SOAPConnectionFactoryImpl extends SOAPConnectionFactory
{
    /**
     * Logger object
     */
    static Logger cat = Logger.getLogger(SOAPConnectionFactoryImpl.class.getName());

    public SOAPConnectionFactoryImpl()
    {
    }

    /**
     * Create a JAXM SOAPConnection
     */
    public SOAPConnection createConnection() throws SOAPException
    {
        // If the connection cannot build its MessageFactory, the SOAPException surfaces here.
        return new SOAPConnectionImpl();
    }
}
