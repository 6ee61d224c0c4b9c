package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.pluggable.PluggableFactory;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;

/**
 * <p>Purpose: Test a pluggable exchange point.
 */
public class PluggableExchangePointTester extends AbstractExchangePointTester
{
	/**
	 * Exchange point to test.
	 */
	private PluggableExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * 
	 * @param exchangePoint ...to test
	 */
	public PluggableExchangePointTester(PluggableExchangePoint exchangePoint)
	{
		// Stored by reference with no null check.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TestResults test()
	{
		//validate and give error if not complete
		if(!exchangePoint.isComplete()) return new TestResults(
				1
		);
		
		//TRY CREATE CLIENT
		PluggableClient client = null;
		// Any exception from settings building or client creation maps to the same result code.
		try
		{
			client = PluggableFactory.getInstance().createPluggableClient(
					TransportSettingsBuilder.getSettings(exchangePoint
			));
		}
		catch(Exception e)
		{
			return new TestResults(
					2, 
					causeMessage(e)
			);
		}
		
		//TRY CONNECT
		try
		{
			// Each later stage catches only its own checked exception; any other exception
			// propagates out of test().
			client.connect();
		}
		catch(UnableToConnectException e)
		{
			return new TestResults(
					3, 
					e.getMessage()
			);
		}
		
		//TRY AUTHENTICATE
		try
		{
			// Runs only after a successful connect.
			client.authenticate();
		}
		catch(UnableToAuthenticateException e)
		{
			try { client.disconnect(); } catch(UnableToDisconnectException de) { }
			return new TestResults(
					4, 
					e.getMessage()
			);
		}
		
		//TRY CLIENT'S OWN TEST
		try
		{
			// Runs after authentication and before disconnect, so the client's own check works on
			// an authenticated connection.
			client.test();
		}
		catch(TransportTestException e)
		{
			try { client.disconnect(); } catch(UnableToDisconnectException de) { }
			return new TestResults(
					7,
					e.getMessage()
			);
		}
		
		//TRY DISCONNECT
		try
		{
			client.disconnect();
		}
		catch(UnableToDisconnectException e)
		{
			return new TestResults(
					6,
					e.getMessage()
			);
		}
		
		//return passed
		return new TestResults(0);
	}
}
