package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;

/**
 * Purpose: Tester for PeSIT with TLS exchange
 * point. Provides basic connectivity testing without actually
 * performing any action, such as listing files etc. Test performed
 * is:
 * <li>Call connect and disconnect, if error return appropriate 
 * code/message set.
 */
public class PesitTLSExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private PesitTLSExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitTLSExchangePointTester(PesitTLSExchangePoint exchangePoint)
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
		IoClient pesitTLSClient;
		// Settings building and client creation share one try and one result code.
		try
		{
			PesitClientSettings settings = TransportSettingsBuilder
					.getSettings(exchangePoint);
			pesitTLSClient = IoClientFactory.getIoClient(2, settings);
		}
		catch(Exception e)
		{
			// Uses the cause's message when there is one, otherwise the exception's own message,
			// so an exception without a cause is still reported.
			return new TestResults(2, 
					e.getCause() == null
					?e.getMessage()
					:e.getCause().getMessage());
		}
		
		//try connect
		try
		{
			// No file action follows, so success means connect and disconnect both returned
			// normally.
			pesitTLSClient.connect();
		}
		catch(Exception e)
		{
			return new TestResults(3, 
					e.getMessage());
		}
		
		//try disconnect
		try
		{
			pesitTLSClient.disconnect();
		}
		catch(Exception e)
		{
			return new TestResults(6, 
					e.getMessage());
		}

		return new TestResults(0, ": socket connection");
	}
}
