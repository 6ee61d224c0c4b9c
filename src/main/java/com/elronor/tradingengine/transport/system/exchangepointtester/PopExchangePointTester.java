/*
 * Checks a POP exchange point step by step: an incomplete bean yields code 1, then a client is
 * built from the point's settings, connected, authenticated and disconnected. The first failing
 * step decides the returned code (2, 3, 4 or 6), and only when every step succeeds is code 0
 * returned, with a note naming the checked steps.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.pop.PopExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.email.pop.PopClient;
import com.elronor.tradingengine.transport.email.pop.PopClientFactory;
import com.elronor.tradingengine.transport.email.pop.PopClientFactoryException;
import com.elronor.tradingengine.transport.email.pop.PopClientSettings;

/**
 * <p>Purpose: Tests EPs of type {@link PopExchangePoint}.
 */
public class PopExchangePointTester extends AbstractExchangePointTester
{
	/**
	 * EP.
	 */
	private PopExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * 
	 * @param exchangePoint to test
	 */
	public PopExchangePointTester(PopExchangePoint exchangePoint)
	{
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
		PopClient popClient;
		// Settings are built outside the try, so an exception thrown here reaches the caller
		// instead of becoming code 2.
		PopClientSettings popClientSettings = 
			TransportSettingsBuilder.getSettings(exchangePoint);
		try
		{
			popClient = PopClientFactory.getInstance()
					.createPopClient(popClientSettings);
		}
		catch(PopClientFactoryException e)
		{
			// Reports the message of the factory exception's cause, not its own message.
			return new TestResults(
					2,
					e.getCause().getMessage()
			);
		}
		
		//TRY CONNECT
		try
		{
			popClient.connect();
		}
		catch(UnableToConnectException e)
		{
			return new TestResults(
					3,
					e.getMessage()
			);
		}
		
		//TRY LOGIN
		try
		{
			popClient.authenticate();
		}
		catch(UnableToAuthenticateException uae)
		{
			// Connect succeeded, so the client is disconnected before returning; a disconnect
			// failure is swallowed so the result stays code 4.
			try { popClient.disconnect(); } catch(UnableToDisconnectException e) { }
			return new TestResults(
				4,
				uae.getMessage()
			);
		}
		
		//TRY DISCONNECT
		try
		{
			popClient.disconnect();
		}
		catch(UnableToDisconnectException e)
		{
			return new TestResults(
					6,
					e.getMessage()
			);
		}
		
		//RETURN PASSED
		return new TestResults(0,
				": connection, authentication");
	}
}
