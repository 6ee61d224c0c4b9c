package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.sftp.SftpClient;
import com.elronor.tradingengine.transport.sftp.SftpClientFactory;
import com.elronor.tradingengine.transport.sftp.SftpClientFactoryException;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;

/**
 * <p>Purpose: Test an {@link SftpExchangePoint}.
 */
public class SftpExchangePointTester extends AbstractExchangePointTester
{
	/**
	 * EP to test.
	 */
	private SftpExchangePoint exchangePoint;
	
	/**
	 * Create a new tester for exchange point passed as arg.
	 * 
	 * @param exchangePoint ...to test
	 */
	public SftpExchangePointTester(SftpExchangePoint exchangePoint)
	{
		// Stored by reference with no null check.
		this.exchangePoint = exchangePoint;
	}
	
	/**
	 * Connect, authenticate, list top-level folder, disconnect.
	 */
	public TestResults test()
	{
		// validate and give error if not complete
		if (!exchangePoint.isComplete()) 
		{
			return new TestResults(1);
		}
		
		// TRY CREATE CLIENT
		SftpClient sftpClient = null;
		try
		{
			SftpClientSettings sftpClientSettings = TransportSettingsBuilder
				.getSettings(exchangePoint);
			sftpClient = SftpClientFactory.getInstance()
								.createSftpClient(sftpClientSettings);
		}
		catch (SftpClientFactoryException e)
		{
			// Factory errors are reported through their cause; the next catch reports any other
			// exception from this try by its own message.
			return new TestResults(
				2,
				e.getCause().getMessage()
			);
		}
		catch (Exception e)
		{
			return new TestResults(
				2,
				e.getMessage()
			);			
		}
				
		// TRY CONNECT
		try
		{
			// Connect, login and listing failures each disconnect the client first and then return
			// their own result code.
			sftpClient.connect();
		}
		catch (UnableToConnectException e)
		{
			//force disconnect to free resources
			forceDisconnect(sftpClient);
			
			return new TestResults(
					3, 
					e.getMessage()
			);			
		}
		
		// TRY LOGIN
		try
		{
			sftpClient.authenticate();
		}
		catch (UnableToAuthenticateException e)
		{
			//force disconnect to free resources
			forceDisconnect(sftpClient);
			
			return new TestResults(
					4, 
					e.getMessage()
			);
		}
		
		//TRY LIST ONLY ON TOP LEVEL
		try
		{
			// Lists only the top level; a failure here means login worked but listing did not.
			sftpClient.list();
		}
		catch(UnableToConsumeException e)
		{
			//force disconnect to free resources
			forceDisconnect(sftpClient);

			// The message comes from the cause; without a cause a fixed text is used so the result
			// still describes the failure.
			Throwable cause = e.getCause();
			String detailedMessage = "";
			if (cause != null){
				detailedMessage = cause.getLocalizedMessage();				
			}else{
				detailedMessage = "Exception error: Throwable is null";
			}

			return new TestResults(5, detailedMessage);
		}
		
		// TRY DISCONNECT
		try
		{
			// On the success path disconnect is not forced, so its failure is reported with its
			// own result code.
			sftpClient.disconnect();
		}
		catch (UnableToDisconnectException e)
		{
			return new TestResults(
					6, 
					e.getMessage()
			);
		}
		
		// RETURN PASSED
		return new TestResults(0, 
				": connection, authentication, file listing");
	}
	
	/**
	 * Forces a disconnect. Aims to free system resources like closing
	 * ports and threads.
	 * 
	 * @param sftpClient client to disconnect
	 */
	private void forceDisconnect(SftpClient sftpClient)
	{
		// Every exception is swallowed so cleanup never replaces the result code of the stage that
		// failed.
		try
		{
			sftpClient.disconnect();
		}
		catch(Exception e)
		{
			//ignored, best effort only
		}
	}
}
