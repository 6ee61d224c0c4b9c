package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;

/**
 * Purpose: Tester for PeSIT 
 * server exchange point.
 */
public class PesitServerExchangePointTester extends
		AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private PesitServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitServerExchangePointTester(PesitServerExchangePoint 
			exchangePoint)
	{
		// Stored by reference with no null check.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * <b>Not implemented yet</b>.
	 * @return see {@link ExchangePointTester#test()}
	 * @throws UnsupportedOperationException Not implemented yet
	 */
	public TestResults test()
	{
		// Always throws, so callers must handle UnsupportedOperationException instead of getting
		// TestResults; no completeness check runs first.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
