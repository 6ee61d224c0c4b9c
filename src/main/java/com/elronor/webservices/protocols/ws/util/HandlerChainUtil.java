/*
 * Builds Axis SOAP handler chains from the request and response flows of a WSDD file's global
 * configuration. FileRegistry turns a WSDD name into a File, and the WSDDManager singleton
 * supplies the parsed document. HandlerChainConfig then turns the chosen flow into a
 * SOAPHandlerChain instance against the document's deployment. Both public methods return null
 * when the flow is absent and throw SoapHandlerChainException when the name can't be resolved or
 * loading fails. The class keeps no state beyond its logger.
 */
package com.elronor.webservices.protocols.ws.util;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.protocols.ws.soap.axis.deployment.wsdd.HandlerChainConfig;
import com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.deployment.wsdd.WSDDDeployment;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.deployment.wsdd.WSDDGlobalConfiguration;
import org.apache.axis.deployment.wsdd.WSDDRequestFlow;
import org.apache.axis.deployment.wsdd.WSDDResponseFlow;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class HandlerChainUtil {
    private static final Logger logger =Logger.getLogger(HandlerChainUtil.class);
    
    public HandlerChainUtil() {
        super();
    }
    
    /**
     * Returns null when the WSDD has no global configuration or no request flow. Only the three
     * parser and IO exceptions are wrapped here; a SoapHandlerChainException from name resolution
     * or chain building passes through unchanged, and runtime exceptions are not wrapped, unlike
     * in getResponseChain.
     */
    public SOAPHandlerChain getRequestChain(String wsddFilename) throws SoapHandlerChainException {
        try {
            WSDDDocument wsdd = getWSDDDocument(wsddFilename);
            
            WSDDDeployment deployment = wsdd.getDeployment();
            
            WSDDGlobalConfiguration global = deployment.getGlobalConfiguration();
            
            SOAPHandlerChain requestChain = getSOAPHandlerChain(deployment, global);
            
            if (requestChain != null) {
                return requestChain;
            }
            
            // getConfigFile resolves the name a second time only so the log line can show the file
            // path.
            logger.debug("Cannot resolve Request SOAPHandler Chain: "+getConfigFile(wsddFilename));
            
            return null;
        } catch (ParserConfigurationException e) {
            throw new SoapHandlerChainException("Error loading SOAPHandlerChain", e);
        } catch (SAXException e) {
            throw new SoapHandlerChainException("Error loading SOAPHandlerChain", e);
        } catch (IOException e) {
            throw new SoapHandlerChainException("Error loading SOAPHandlerChain", e);
        }
    }
    
    /**
     * Returns null when the WSDD has no global configuration or no response flow. Every exception, runtime
     * ones included, is wrapped in SoapHandlerChainException with no message of its own.
     */
    public SOAPHandlerChain getResponseChain(String wsddFilename) throws SoapHandlerChainException {
        try {
            WSDDDocument wsdd = getWSDDDocument(wsddFilename);
            
            WSDDDeployment deployment = wsdd.getDeployment();
            
            WSDDGlobalConfiguration global = deployment.getGlobalConfiguration();
            
            WSDDResponseFlow responseFlow = global == null ? null : global.getResponseFlow();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieved WSDDResponseFlow " + responseFlow + " from WSDDGlobalConfiguration " + global);
            }
                        
            if (responseFlow == null) {
                logger.debug("Cannot resolve Response SOAPHandler Chain: "+getConfigFile(wsddFilename));
                
                return null;
            }
            
            HandlerChainConfig handlerConfig = new HandlerChainConfig(responseFlow);
            
            return (SOAPHandlerChain) handlerConfig.makeNewInstance(deployment);
        } catch (Exception e) {
            throw new SoapHandlerChainException(e);
        }
    }
    
    /**
     * A null global configuration returns null without logging, while a global configuration
     * without a request flow logs at debug level first. Any failure while instantiating the chain
     * is wrapped with the common loading message.
     */
    private SOAPHandlerChain getSOAPHandlerChain(WSDDDeployment deployment, WSDDGlobalConfiguration global) throws SoapHandlerChainException {
        if (global != null) {
            WSDDRequestFlow flow = global.getRequestFlow();
            
            if (flow != null) {
                HandlerChainConfig handlerConfig = new HandlerChainConfig(flow);
                
                try {
                    return (SOAPHandlerChain) handlerConfig.makeNewInstance(deployment);
                } catch (Exception e) {
                    throw new SoapHandlerChainException("Error loading SOAPHandlerChain", e);
                } 
            }
            
            logger.debug("Cannot resolve Request SOAPHandler Chain.");
        }
        
        return null;
    }
    
    /**
     * Name resolution runs before any parsing, so a blank or unregistered name fails with
     * SoapHandlerChainException and never reaches WSDDManager, which reparses only when the file's
     * modification time has moved on.
     */
    private WSDDDocument getWSDDDocument(String wsddFilename) throws SoapHandlerChainException, ParserConfigurationException, SAXException, IOException {
        return WSDDManager.getInstance().getWSDDDocument(getConfigFile(wsddFilename));
    }
    
    private File getConfigFile(String wsddFilename) throws SoapHandlerChainException {
        // The blank check must come before the registry lookup so that a null, empty or blank name
        // gets its own message rather than a lookup failure.
        if (StringUtil.isNullEmptyOrBlank(wsddFilename)) {
             throw new SoapHandlerChainException("Error loading WSDD file. No WSDD file defined for message.");
        }
        
        File config =  FileRegistry.getInstance().getFile(wsddFilename);
        
        // A name the registry doesn't know yields null here, and the name is put into the message.
        if (config == null) {
            throw new SoapHandlerChainException("Error loading WSDD file. WSDD file not defined in filereg. " + wsddFilename);
        }
        
        return config;
      
    }

}
