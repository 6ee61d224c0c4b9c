/*
 * An inbound Axis2 handler that searches the SOAP header for a block named Security in the
 * WS-Security 1.0 secext namespace. When it finds none, it takes every phase named "Security" out
 * of the message context's execution chain, so those phases never run for this message. In both
 * cases it returns CONTINUE, so the chain goes on.
 */
package com.elronor.webservices.protocols.ws2.axis2.engine;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.handlers.AbstractHandler;

/*
 * This handler is to be added to the "In" "Security" phase.  It only allows
 * processing of the "Security" phase to happen if there is a WS-Security
 * header in the message. 
 *
 */
public class SecurityChecker extends AbstractHandler {    
    
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        boolean hasSecurity = false;
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        // An envelope with no header leaves hasSecurity false, so the Security phases are removed.
        if(header != null) {
            ArrayList headerBlocks = header.getHeaderBlocksWithNSURI(
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
            if(headerBlocks != null) {
                Iterator headerBlocksIterator = headerBlocks.iterator();
                // The loop stops at the first matching block; blocks after it are not examined.
                while(headerBlocksIterator.hasNext() && !hasSecurity) {
                    SOAPHeaderBlock elem = (SOAPHeaderBlock)headerBlocksIterator.next();
                    // The namespace is already filtered by the lookup, so only the local name is
                    // compared. A block in that namespace with any other local name does not
                    // count.
                    if(elem.getLocalName().equals("Security")) {
                        hasSecurity = true;
                    }
                }
            }
        }
        if(!hasSecurity) {
            // cancel security
            Iterator i = msgContext.getExecutionChain().iterator();
            while(i.hasNext()) {
                Phase phase = (Phase)i.next();
                if("Security".equals(phase.getName())) {
                    // Removing through the iterator lets the chain change during the walk. Every
                    // phase with that name is removed, not only the first.
                    i.remove();
                }
            }
        }
        return InvocationResponse.CONTINUE;
    }
}
