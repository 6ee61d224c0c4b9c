/*
 * Makes the SSH2 client open sessions bound to a given socket. openSessionChannel builds an
 * Ssh2SessionExtended that carries this client's socket, and disconnect only closes that socket.
 */
package com.maverick.ssh2;

import com.maverick.ssh.ChannelEventListener;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class Ssh2ClientExtended extends Ssh2Client
{
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.sftp.Ssh2ClientExtended");
	
	private Socket remoteAddr;
	
	public Ssh2ClientExtended(Socket remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}
	
	public Ssh2Session 	openSessionChannel(
			int windowspace,
			int packetsize,
			ChannelEventListener listener)
			throws ChannelOpenException, SshException
			{
		Ssh2Session sess=new Ssh2SessionExtended(windowspace, packetsize, this, remoteAddr);
		// The listener is attached only when it is non-null.
		if(listener!=null) sess.addChannelEventListener(listener);
		return sess; 
			}

	
	@Override
	public void disconnect() 
	{
		try 
		{
			// A failure to close is logged and not rethrown.
			remoteAddr.close();
		} 
		catch (IOException e) 
		{
			logger.error("Error closing the remote socket", e);
		}
	}
}
