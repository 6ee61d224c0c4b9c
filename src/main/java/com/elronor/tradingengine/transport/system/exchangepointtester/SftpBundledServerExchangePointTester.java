package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;

/**
 * Purpose: Tester for SFTP bundled
 * server exchange point.
 */
public class SftpBundledServerExchangePointTester extends
		AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private SftpBundledServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public SftpBundledServerExchangePointTester(SftpBundledServerExchangePoint 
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
