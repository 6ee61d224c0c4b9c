/*
 * Turns a WSDD chain description into a SOAPHandlerChain that can run. The one-argument
 * makeNewInstance takes the handler descriptions out of the wrapped WSDDChain and passes them to
 * the two-argument form. That form resolves each description against the engine configuration and
 * appends the result.
 */
package com.elronor.webservices.protocols.ws.soap.axis.deployment.wsdd;

import com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain;

import org.apache.axis.Chain;
import org.apache.axis.ConfigurationException;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.Handler;
import org.apache.axis.deployment.wsdd.WSDDChain;
import org.apache.axis.deployment.wsdd.WSDDHandler;

/**
 * Class com.elronor.webservices.protocols.ws.soap.axis.deployment.wsdd.HandlerChainConfig.
 * 
 */
public class HandlerChainConfig
{

	/**
	 * Set only by the constructor and read only by the one-argument makeNewInstance.
	 */
	private WSDDChain	chain;


	/**
	 * Constructor for HandlerChainConfig.
	 * 
	 * @param chain
	 */
	public HandlerChainConfig(WSDDChain chain)
	{
		this.chain = chain;
	}


	/**
	 * Method makeNewInstance.
	 * 
	 * @param registry
	 * @return Handler
	 * @throws ConfigurationException
	 */
	public Handler makeNewInstance(EngineConfiguration registry) throws ConfigurationException
	{
		// A missing chain gives a ConfigurationException instead of a NullPointerException from
		// getHandlers().
		if ( chain == null )
			throw new ConfigurationException("chain is null");
		return this.makeNewInstance(registry, (WSDDHandler[]) chain.getHandlers()
				.toArray(new WSDDHandler[0]));
	}


	/**
	 * Method makeNewInstance.
	 * 
	 * @param registry
	 * @param handlers
	 * @return Handler
	 * @throws ConfigurationException
	 */
	public Handler makeNewInstance(EngineConfiguration registry, WSDDHandler[] handlers)
			throws ConfigurationException
	{
		// This local shadows the field, so building never reads or changes the wrapped WSDDChain.
		SOAPHandlerChain chain = new SOAPHandlerChain();
		// Handlers are appended in array order, which is the order onInvoke visits them; an empty
		// array gives an empty chain.
		for ( int i = 0; i < handlers.length; i++ )
		{
			WSDDHandler handler = handlers[i];
			Handler h = handler.getInstance(registry);
			// If any handler cannot be resolved, the build stops with its QName and type, and no
			// partly filled chain is returned.
			if ( h == null )
				throw new ConfigurationException("Can't find handler name:'"
						+ handler.getQName() + "' type:'" + handler.getType()
						+ "' in the registry");

			((Chain) chain).addHandler(h);
		}

		return (Handler) chain;
	}
}
