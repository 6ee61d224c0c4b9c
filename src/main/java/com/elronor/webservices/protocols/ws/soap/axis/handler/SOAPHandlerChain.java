package com.elronor.webservices.protocols.ws.soap.axis.handler;

import com.elronor.webservices.protocols.ws.soap.axis.Message;

import java.util.Iterator;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.HandlerIterationStrategy;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.components.logger.LogFactory;
import org.apache.axis.strategies.InvocationStrategy;
import org.apache.axis.strategies.WSDLGenStrategy;
import org.apache.commons.logging.Log;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain.
 * 
 */
public class SOAPHandlerChain
extends SimpleChain
{
	private static Log log = LogFactory.getLog(SOAPHandlerChain.class.getName());
	
	/**
	 * Both strategies are static and shared by every chain instance.
	 */
	private static final HandlerIterationStrategy invokeStrategy = new InvocationStrategy();
	private static final HandlerIterationStrategy wsdlStrategy = new WSDLGenStrategy();
	
	/**
	 * The key uses the SimpleChain name, so Axis SimpleChains and these chains set and test one
	 * shared marker.
	 */
	public static final String SIMPLE_CHAIN_CAUGHTFAULT_PROPERTY =
		"org.apache.axis.SimpleChain.caughtFaultInResponse";
	
	
	/** 
	 * Invoke all of the handlers in the chain.  Note that the Handler
	 * interface is subclassed by both HandlerChain and BasicHandler - so
	 * HandlerChains may contain both other chains and leaf-node handlers.
	 * 
	 * @param msgContext the current MessageContext
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		if(log.isDebugEnabled()) { log.debug("Enter: SOAPHandlerChain::invoke"); }
		// The chain is marked invoked before any handler runs, even if the first handler faults.
		invoked = true;
		onInvoke(msgContext,invokeStrategy);
		if(log.isDebugEnabled()) { log.debug("Exit: SOAPHandlerChain::invoke"); }
	}
	
	/**
	 * Spin through all the handlers ONLY generating WSDL.
	 * 
	 * @param msgContext the current MessageContext
	 * @see org.apache.axis.Handler#generateWSDL(MessageContext)
	 */
    public void generateWSDL(MessageContext msgContext) throws AxisFault {
		if(log.isDebugEnabled()) { log.debug("Enter: SOAPHandlerChain::generateWSDL"); }
		invoked = true;
		onInvoke(msgContext,wsdlStrategy);
		if(log.isDebugEnabled()) { log.debug("Exit: SOAPHandlerChain::generateWSDL"); }
    }  	
	
	
	/** 
	 * Execute whatever someone wants to do to run through the chain.
	 * 
	 * @param msgContext the current MessageContext
	 * @param visitor a visitor for the handlers
	 */
	protected void onInvoke(MessageContext msgContext, HandlerIterationStrategy visitor)
			throws AxisFault
	{
		// i counts the handlers that finished. When a fault occurs, it equals the index of the
		// failing handler.
		int i = 0;
		try
		{
			for ( Iterator itL = handlers.iterator(); itL.hasNext(); i++ )
			{
				Handler h = (Handler) itL.next();
				visitor.visit(h, msgContext);
			}
		}
		catch (AxisFault f)
		{
			// Only the innermost chain that catches the fault builds the response from it.
			// Enclosing chains see the marker and keep that response.
			if ( !msgContext.isPropertyTrue(SIMPLE_CHAIN_CAUGHTFAULT_PROPERTY) )
			{
				Message respMsg = new Message(f);
				msgContext.setResponseMessage(respMsg);

				// Mark the fault as already placed on the response message
				// so enclosing chains do not replace it again.
				msgContext.setProperty(SIMPLE_CHAIN_CAUGHTFAULT_PROPERTY, Boolean.TRUE);
			}

			// Visit the appropriate thing in reverse order.
			while ( --i >= 0 )
			{
				// Undoing runs in reverse over the handlers before the failing one. If handler 2
				// fails, onFault runs on 1 and then on 0; the failing handler itself gets no
				// onFault. Exceptions other than AxisFault skip this step entirely.
				Handler h = (Handler) handlers.get(i);
				h.onFault(msgContext);
			}
			// The fault is rethrown so enclosing chains also unwind their own handlers.
			throw f;
		}
	}

}
