package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;

/**
 * <p>Purpose: Tests the server side of a pluggable exchange point.
 */
public class PluggableServerExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * Exchange point to test.
	 */
	private PluggableServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * 
	 * @param exchangePoint ...to test
	 */
	public PluggableServerExchangePointTester(PluggableServerExchangePoint exchangePoint)
	{
		// Stored by reference with no null check.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Not implemented yet.
	 * @throws UnsupportedOperationException not implemented yet.
	 */
	public TestResults test()
	{
		// Always throws; callers get UnsupportedOperationException instead of TestResults, and no
		// completeness check is made.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
