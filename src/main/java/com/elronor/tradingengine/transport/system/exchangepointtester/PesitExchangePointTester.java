package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;

/**
 * Purpose: Tester for PeSIT without TLS exchange
 * point. Provides basic connectivity testing without actually
 * performing any action, such as listing files etc. Test performed
 * is:
 * <li>Call connect and disconnect, if error return appropriate 
 * code/message set.
 */
public class PesitExchangePointTester extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private PesitExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitExchangePointTester(PesitExchangePoint exchangePoint)
	{
		// Stored by reference with no null check.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Calls connect and disconnect to check the socket connection.
	 * @return see {@link ExchangePointTester#test()}
	 */
	public TestResults test()
	{
		//check bean completeness first
		if(!exchangePoint.isComplete())
			return new TestResults(1);

		//build client
		IoClient pesitClient;
		// Settings building and client creation share one try, so either failure yields the same
		// result code.
		try
		{
			PesitClientSettings settings = TransportSettingsBuilder
					.getSettings(exchangePoint);
			pesitClient = IoClientFactory.getIoClient(1, settings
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
			// Connect is the only exchange; no file is listed or transferred, so success shows
			// reachability only.
			pesitClient.connect();
		}
		catch(Exception e)
		{
			return new TestResults(3, 
					e.getMessage());
		}
		
		//try disconnect
		try
		{
			// Reached only after a successful connect; its failure is reported apart from a
			// connect failure.
			pesitClient.disconnect();
		}
		catch(Exception e)
		{
			return new TestResults(6, 
					e.getMessage());
		}

		return new TestResults(0, ": socket connection");
	}
}
