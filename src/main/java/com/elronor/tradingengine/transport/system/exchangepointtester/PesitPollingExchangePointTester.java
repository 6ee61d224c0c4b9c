package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;

import org.apache.log4j.Logger;

/**
 * Purpose: Tester for PeSIT polling exchange
 * point. Provides basic connectivity testing without actually
 * performing any action, such as listing files etc. Test performed
 * is:
 * <li>Call connect and disconnect, if error return appropriate 
 * code/message set.
 */
public class PesitPollingExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(
			PesitPollingExchangePointTester.class.getName()
			);
	
	/**
	 * EP to test.
	 */
	private PesitPollingExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitPollingExchangePointTester(PesitPollingExchangePoint exchangePoint)
	{
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Calls connect and disconnect to check the socket connection.
	 * @return see {@link ExchangePointTester#test()}
	 */
	public TestResults test()
	{
		// The guard skips building the message when debug is off; with debug on, isComplete() is
		// evaluated twice.
		if(logger.isDebugEnabled())
		{
			logger.debug(
				"Exchange point " + exchangePoint.getUrlForDisplay() 
				+ " is complete: " + exchangePoint.isComplete()
			);
		}
		
		//check bean completeness first
		if(!exchangePoint.isComplete())
			return new TestResults(1);

		//build client
		IoClient pesitClient;
		try
		{
			// Each log call is guarded so the URL lookup and concatenation happen only at debug
			// level.
			if(logger.isDebugEnabled())
			{
				logger.debug("Initializing client settings for exchange point " 
					+ exchangePoint.getUrlForDisplay()
				);
			}
				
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
			if(logger.isDebugEnabled())
			{
				logger.debug("Trying to connect to exchange point " 
					+ exchangePoint.getUrlForDisplay()
				);
			}
			// Connect is the only protocol step; no file is listed or transferred.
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
			if(logger.isDebugEnabled())
			{
				logger.debug("Disconnecting from exchange point " 
					+ exchangePoint.getUrlForDisplay()
				);
			}
			// Reached only after a successful connect; its failure has its own result code,
			// separate from a connect failure.
			pesitClient.disconnect();
		}
		catch(Exception e)
		{
			return new TestResults(6, 
					e.getMessage());
		}

		// Logged only when every stage has passed.
		if(logger.isDebugEnabled())
		{
			logger.debug("Test successful for " 
				+ exchangePoint.getUrlForDisplay());
		}
		
		return new TestResults(0, ": socket connection");
	}
	
}
