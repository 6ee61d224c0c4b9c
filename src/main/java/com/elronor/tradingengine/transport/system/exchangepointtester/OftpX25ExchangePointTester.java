package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;

/**
 * Purpose: Tester for OFTP over X.25 
 * exchange point.
 */
public class OftpX25ExchangePointTester extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private OftpX25ExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public OftpX25ExchangePointTester(OftpX25ExchangePoint 
			exchangePoint)
	{
		// Stored by reference with no null check; a null exchange point fails only when test()
		// first calls isComplete().
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Calls connect and disconnect to check the X.25 connection.
	 * @return see {@link ExchangePointTester#test()}
	 */
	public TestResults test()
	{
		//check bean completeness first
		if(!exchangePoint.isComplete())
			return new TestResults(1);

		//build client
		IoClient oftpClient;
		// Settings building and client creation share one try, so a failure in either is reported
		// with the same result code.
		try
		{
			OftpClientSettings settings = TransportSettingsBuilder
					.getSettings(exchangePoint);
			oftpClient = IoClientFactory.getIoClient(3, 
					settings.getClientSettings()
					);
		}
		catch(Exception e)
		{
			return new TestResults(2, 
					causeMessage(e));
		}
		
		//try connect
		try
		{
			// Stages run in order and the first failure returns at once; later stages are not
			// attempted.
			oftpClient.connect();
		}
		catch(Exception e)
		{
			return new TestResults(3, 
					e.getMessage());
		}
		
		//try disconnect
		try
		{
			oftpClient.disconnect();
		}
		catch(Exception e)
		{
			return new TestResults(6, 
					e.getMessage());
		}

		return new TestResults(0, ": X.25 connection");
	}
}
