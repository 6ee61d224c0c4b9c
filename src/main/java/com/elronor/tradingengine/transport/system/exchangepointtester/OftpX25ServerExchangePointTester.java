package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.x25client.X25IoClientSettings;
import com.dalrolia.transport.x25.X25Brick;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint;

/**
 * Purpose: Tester for OFTP over X.25 
 * server exchange point.
 */
public class OftpX25ServerExchangePointTester 
extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private OftpX25ServerExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * @param exchangePoint EP to test.
	 */
	public OftpX25ServerExchangePointTester(OftpX25ServerExchangePoint 
			exchangePoint)
	{
		// Stored by reference; test() reads only the server settings and their network settings
		// from it.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Calls connect and disconnect against the server's local NUA
	 * to check the X.25 connection.
	 * @return see {@link ExchangePointTester#test()}
	 */
	public TestResults test()
	{
		//check bean completeness first
		if(!exchangePoint.isComplete())
			return new TestResults(1);
		
		//build client
		IoClient oftpClient;
		// Client settings are copied from the server's own network settings instead of coming from
		// TransportSettingsBuilder.
		try
		{
			//build settings
			X25ServerNetworkSettings srvSettings = 
				exchangePoint.getServerSettings()
				.getNetworkSettings();
			X25IoClientSettings settings = new X25IoClientSettings();
			// One X25Brick is added per configured brick; an empty brick list adds none and is
			// passed to the factory as is.
			for(Brick brick : srvSettings.getBricks())
			{
				X25Brick x25brick = new X25Brick();
				x25brick.setHost(brick.getHost());
				x25brick.setMaxOutCalls(brick.getX25MaxOutCalls());
				x25brick.setSnmpCommunityPassword(brick
						.getSnmpCommunityPassword()
						);
				x25brick.setSnmpPort(brick.getSnmpPort());
				x25brick.setSyslogTableId(brick.getSyslogTableId());
				settings.addBrick(x25brick);
			}
			// Derived from the server name, e.g. a server named MAIN gives
			// OftpX25ServerExchangePointTester-MAIN.
			settings.setLogicalName("OftpX25ServerExchangePointTester-"
					+ exchangePoint.getServerSettings().getName());
			settings.setMaximumDataSize(99999);
			settings.setPacketSize(srvSettings.getPacketSize());
			// The server's local NUA becomes the remote NUA, so the test calls the server's own
			// address.
			settings.setRemoteNUA(srvSettings.getLocalNUA());
			settings.setWindowSize(srvSettings.getWindowSize());
			
			//build client
			oftpClient = IoClientFactory.getIoClient(3, settings);
		}
		catch(Exception e)
		{
			return new TestResults(2, 
					causeMessage(e));
		}
		
		//try connect
		try
		{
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

		return new TestResults(
				0, 
				": X.25 connection to server established"
				);
	}
}
