/*
 * Handler chain that runs its handlers in insertion order on invoke and in reverse order on fault.
 * The invoked flag is shared state: once invoke or getWSDL has run, addHandler refuses new
 * handlers, so the chain must be fully built before first use. initialize and cleanup forward to
 * every handler in order.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.webservices.soap.SOAPFaultException;
import com.elronor.webservices.soap.SOAPMessageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.InternalException;
import org.apache.axis.utils.Messages;
import org.apache.log4j.Logger;

public class BasicSOAPHandlerChain extends AbstractSOAPHandler implements SOAPHandlerChain {

	static Logger logger = Logger.getLogger("com.elronor.webservices.soap.handler.BasicSOAPHandlerChain");

	protected ArrayList handlers = new java.util.ArrayList();
	protected boolean invoked = false;

	public void initialize() {
		Iterator it = handlers.iterator();
		while(it.hasNext()) {
			((SOAPHandler)it.next()).initialize();
		}
	}
	
	public void cleanup() {
		Iterator it = handlers.iterator();
		while(it.hasNext()) {
			((SOAPHandler)it.next()).cleanup();
		}
	}

	public void invoke(SOAPMessageContext msgContext) throws SOAPFaultException {
		if(logger.isDebugEnabled()) {
			logger.debug("Enter: BasicSOAPHandlerChain::invoke");
		}
		// Set before running handlers so the chain stays closed to additions even if a handler
		// throws.
		invoked = true;
		onInvoke(msgContext);
		if(logger.isDebugEnabled()) {
			logger.debug("Exit: BasicSOAPHandlerChain::invoke");
		}
	}

	public void getWSDL(SOAPMessageContext msgContext) throws SOAPFaultException {
		if(logger.isDebugEnabled()) {
			logger.debug("Enter: BasicSOAPHandlerChain::getWSDL");
		}
		// Only marks the chain invoked; no handler is called.
		invoked = true;
		if(logger.isDebugEnabled()) {
			logger.debug("Exit: BasicSOAPHandlerChain::getWSDL");
		}
	}

	protected void onInvoke(SOAPMessageContext msgContext) throws SOAPFaultException {
		SOAPHandler handler;
		int i = 0;

		for(Iterator it = handlers.iterator(); it.hasNext(); i++) {
			handler = (SOAPHandler)it.next();
			// A SOAPFaultException from any handler stops the loop and propagates, so later
			// handlers do not run.
			handler.invoke(msgContext);
		}
	}

	public void onFault(SOAPMessageContext msgContext) {
		if(logger.isDebugEnabled()) {
			logger.debug("Enter: BasicSOAPHandlerChain::onFault");
		}
		//iterate in reverse through the list for faults
		for(int i=handlers.size()-1; i>=0; i--) {
			((SOAPHandler)handlers.get(i)).onFault(msgContext);
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Exit: BasicSOAPHandlerChain::onFault");
		}
	}

	public boolean canHandleBlock(QName qname) {
		for(int i=0; i < handlers.size(); i++) {
			// True as soon as one handler accepts the block; an empty chain returns false.
			if(((SOAPHandler)handlers.get(i)).canHandleBlock(qname)) {
				return true;
			}
		}
		return false;
	}

	public void addHandler(SOAPHandler handler) {
		// Null handlers and additions after invocation are rejected with InternalException.
		if(handler == null) {
			throw new InternalException(Messages.getMessage("nullHandler00", "BasicSOAPHandlerChain::addHandler"));
		}
		else if(invoked) {
			throw new InternalException(Messages.getMessage("addAfterInvoke00", "BasicSOAPHandlerChain::addHandler"));
		}
		handlers.add(handler);
	}

	public boolean contains(SOAPHandler handler) {
		return handlers.contains(handler);
	}

	public List getHandlers() {
		// The live list is returned, so changes made through it bypass addHandler's checks.
		return handlers;
	}
}
