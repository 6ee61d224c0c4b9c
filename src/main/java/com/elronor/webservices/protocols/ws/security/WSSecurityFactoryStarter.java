/*
 * Service starter that, when started, routes SAAJ factory lookups to this library's WS-Security
 * message factory and SOAP factory by setting JVM system properties. Stopping only logs.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.webservices.soap.SOAPFactoryImpl;

import org.apache.log4j.Logger;

/**
 * Registers the WS-Security message factory and the SOAP factory
 * as the SAAJ factory implementations through system properties.
 *
 */
public class WSSecurityFactoryStarter implements ServiceStarter {
    private static final Logger logger =
        Logger.getLogger(WSSecurityFactoryStarter.class.getName());
    
    public WSSecurityFactoryStarter() {
        
    }
    
    public void start() {
        logger.debug("WSSecurityFactoryStarter start executing");

        // These properties apply to the whole JVM, so only SAAJ factory lookups made after start()
        // pick up these classes.
        System.setProperty("javax.xml.soap.MessageFactory", WSSMessageFactory.class.getName());
        System.setProperty("javax.xml.soap.SOAPFactory", SOAPFactoryImpl.class.getName());

        logger.debug("WSSecurityFactoryStarter start completed");        
    }
    
    /**
     * Does not clear the properties, so the factories stay registered after stop.
     */
    public void stop() {
        logger.debug("WSSecurityFactoryStarter stop executing");
        logger.debug("WSSecurityFactoryStarter stop completed");        
    }
}
