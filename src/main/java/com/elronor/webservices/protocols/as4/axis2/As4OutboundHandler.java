/*
 * Builds the outgoing AS4 message for the "ci.message" Message through AS4SOAPHeader, then lets
 * the Axis2 chain continue; any failure while building stops the flow as an AxisFault.
 */
package com.elronor.webservices.protocols.as4.axis2;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.as4.AS4SOAPHeader;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.log4j.Logger;

public class As4OutboundHandler extends AbstractHandler
{
	private static final Logger logger = Logger.getLogger(As4OutboundHandler.class);
	
	public As4OutboundHandler() {
		
	}

	@Override
	public InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {
		Message messageToSend = (Message) msgContext
		.getProperty("ci.message");

		try {
			AS4SOAPHeader container = new AS4SOAPHeader(msgContext, messageToSend);
			container.createMessage();
		} catch (Exception e) {
			// makeFault keeps an existing AxisFault and wraps any other exception.
			throw AxisFault.makeFault(e);
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("As4OutboundHandler finished Message receive");
		}

		return InvocationResponse.CONTINUE;
	}

	

	
}
