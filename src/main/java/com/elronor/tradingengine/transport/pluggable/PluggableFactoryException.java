/*
 * Thrown when PluggableFactory fails to create a pluggable component. Each constructor passes its
 * message and cause unchanged to TransportServerException.
 */
package com.elronor.tradingengine.transport.pluggable;

import com.elronor.tradingengine.transport.TransportServerException;

/**
 * An exception thrown by the PluggableFactory class.
 * 
 */
public class PluggableFactoryException
extends TransportServerException
{
	public PluggableFactoryException() {
		super();
	}

	public PluggableFactoryException(String s) {
		super(s);
	}

	public PluggableFactoryException(String s, Throwable throwable) {
		super(s,throwable);
	}

	public PluggableFactoryException(Throwable throwable) {
		super(throwable);
	}	
}
