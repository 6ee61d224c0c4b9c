/*
 * An outbound Axis2 handler for WS-ReliableMessaging. It acts only on messages that carry a
 * Message under the "ci.message" property and passes every other message on untouched. If the
 * message has "rm.sequence.message.type" metadata, that value replaces the type Sandesha2
 * detected. The handler then calls the outbound method of the processor that matches the type. A
 * SandeshaException is logged and rethrown; otherwise the result is CONTINUE.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers;

import com.elronor.collaboration.Message;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.AckRequestProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.ApplicationMsgProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.CloseSequenceProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.CloseSequenceResponseProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.CreateSequenceProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.CreateSequenceResponseProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.MakeConnectionProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.SequenceAcknowledgementProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.TerminateSequenceProcessor;
import com.elronor.webservices.protocols.ws2.axis2.handlers.processors.TerminateSequenceResponseProcessor;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.log4j.Logger;
import org.apache.sandesha2.RMMsgContext;
import org.apache.sandesha2.Sandesha2Constants;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.util.MsgInitializer;

public class InterchangeRMOutHandler extends AbstractHandler{
	/**
	 * Shared by all instances of this handler and used only to log Sandesha failures.
	 */
	private static Logger logger = Logger.getLogger(InterchangeRMOutHandler.class);

	public InvocationResponse invoke(MessageContext messageContext) throws AxisFault {
	    // Without this property the message is not one this handler manages, so RM processing is
	    // skipped and the chain continues.
	    Message message = (Message)messageContext.getProperty("ci.message");        
	    if(message == null) {
	        return InvocationResponse.CONTINUE;
	    }
	    try{	        
			RMMsgContext rmMsgCtx = MsgInitializer.initializeMessage(messageContext);
			rmMsgCtx.setRMNamespaceValue("http://docs.oasis-open.org/ws-rx/wsrm/200702");
						
			int messageType = 0;		
			// The metadata value must be a decimal integer. For example, a value of "3" sets the
			// type to 3 before dispatch. A value that cannot be parsed throws
			// NumberFormatException, which the catch below does not handle.
			if (message.getMetadata("rm.sequence.message.type") != null) {
				messageType = Integer.parseInt(message.getMetadata("rm.sequence.message.type"));
				rmMsgCtx.setMessageType(messageType);
			}
			
			// A type of 0 is sent to the application processor, the same as an explicit
			// application type.
			if ((rmMsgCtx.getMessageType() == 0) || (rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.APPLICATION )){
				ApplicationMsgProcessor processor = new ApplicationMsgProcessor();				
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.CREATE_SEQ){
				CreateSequenceProcessor processor = new CreateSequenceProcessor();							
				processor.processOutMessage(rmMsgCtx);
			
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.CREATE_SEQ_RESPONSE){
				CreateSequenceResponseProcessor processor = new CreateSequenceResponseProcessor();	
				processor.processOutMessage(rmMsgCtx);
					
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.CLOSE_SEQUENCE){
				CloseSequenceProcessor processor = new CloseSequenceProcessor();
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.CLOSE_SEQUENCE_RESPONSE){
				CloseSequenceResponseProcessor processor = new CloseSequenceResponseProcessor();
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.TERMINATE_SEQ){
				TerminateSequenceProcessor processor = new TerminateSequenceProcessor();
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.TERMINATE_SEQ_RESPONSE){
				TerminateSequenceResponseProcessor processor = new TerminateSequenceResponseProcessor();
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.MAKE_CONNECTION_MSG){
				MakeConnectionProcessor processor = new MakeConnectionProcessor();
				processor.processOutMessage(rmMsgCtx);
				
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.ACK_REQUEST){
				AckRequestProcessor processor = new AckRequestProcessor();
				processor.processOutMessage(rmMsgCtx);
												
			}else if(rmMsgCtx.getMessageType() == Sandesha2Constants.MessageTypes.ACK){
				SequenceAcknowledgementProcessor processor = new SequenceAcknowledgementProcessor();
				processor.processOutMessage(rmMsgCtx);
			}
	    }catch(SandeshaException se){
			// The exception object itself is passed as the log message, along with its stack
			// trace, and is then rethrown so the engine sees the fault.
			logger.error(se,se);
			throw se;
		}
		return InvocationResponse.CONTINUE;    
	}       
}
