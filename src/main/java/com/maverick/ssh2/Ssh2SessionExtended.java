/*
 * Makes a session do its I/O straight on a supplied socket. Both stream getters return that
 * socket's streams, and startSubsystem reports success without doing anything.
 */
package com.maverick.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class Ssh2SessionExtended extends Ssh2Session
{
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.sftp.Ssh2SessionExtended");
	
	private Socket remote;
	
	public Ssh2SessionExtended(int windowsize, int packetsize,
			Ssh2Client client, Socket remote)
	{
		super(windowsize, packetsize, client);
		
		this.remote = remote;
	}

	public boolean startSubsystem(String subsystem)
	{
		// Always true, whatever subsystem name is passed.
		return true;
	}
	
	public InputStream getInputStream()
	{
		try 
		{
			return remote.getInputStream();
		} 
		catch (IOException e) 
		{
			logger.error("Error retrieving the input stream", e);
			
			// The IOException is wrapped in an unchecked exception because this method declares no
			// checked exception.
			throw new IllegalStateException("Error retrieving the input stream", e);
		}
	}
	
	public OutputStream getOutputStream()
	{
		try 
		{
			return remote.getOutputStream();
		} 
		catch (IOException e) 
		{
			logger.error("Error retrieving the output stream", e);
			
			throw new IllegalStateException("Error retrieving the output stream", e);
		}
	}

}
