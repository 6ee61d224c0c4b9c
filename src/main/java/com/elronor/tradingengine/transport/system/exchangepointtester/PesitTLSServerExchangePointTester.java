package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint;

/**
 * Purpose: Tester for PeSIT with TLS 
 * server exchange point.
 */
public class PesitTLSServerExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private PesitTLSServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitTLSServerExchangePointTester(PesitTLSServerExchangePoint 
			exchangePoint)
	{
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * <b>Not implemented yet</b>.
	 * @return see {@link ExchangePointTester#test()}
	 * @throws UnsupportedOperationException Not implemented yet.
	 */
	public TestResults test()
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
