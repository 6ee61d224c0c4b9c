package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;

/**
 * <p>Purpose: Tester for PeSIT with TLS polling exchange point.
 * Uses the transports PSE of the local party, if found, and checks
 * the socket connection.
 */
public class PesitTLSPollingExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private PesitTLSPollingExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public PesitTLSPollingExchangePointTester(PesitTLSPollingExchangePoint 
			exchangePoint)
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
		try
		{
			PesitClientSettings settings = TransportSettingsBuilder
					.getSettings(exchangePoint);

			// The local party is looked up using the settings' local identifier as routing id.
			LocalParty lp = (LocalParty) PartyManagerFactory
					.getPartyManager().getPartyByRoutingId(settings
							.getLocalIdentifier()
			);
			// Without a matching party the settings keep whatever PSE the builder set.
			if(lp != null)
			{
				PSE pse = lp.getTransportsPse();
				// Set before the client is created so the client is built with the party's
				// transports PSE.
				settings.setPSE(pse);
			}
			
			pesitTLSClient = IoClientFactory.getIoClient(2, settings);
		}
		catch(Exception e)
		{
			return new TestResults(2, 
					causeMessage(e));
		}
		
		//try connect
		try
		{
			// Stages stop at the first failure; disconnect runs only after connect succeeds.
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
