package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;

/**
 * Purpose: Tester for SFTP embedded
 * server exchange point.
 */
public class SftpEmbeddedServerExchangePointTester extends
		AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private SftpEmbeddedServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public SftpEmbeddedServerExchangePointTester(SftpEmbeddedServerExchangePoint 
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
		// Always throws, so callers must handle UnsupportedOperationException; no TestResults is
		// returned and no completeness check runs.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
