package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.api.SecureApiExchangePoint;

/**
 * Purpose: SecureApi exchange point tester.
 */
public class SecureApiExchangePointTester extends
		AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private SecureApiExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public SecureApiExchangePointTester(SecureApiExchangePoint exchangePoint)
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
		// Always throws; callers get UnsupportedOperationException instead of TestResults, with no
		// completeness check first.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
