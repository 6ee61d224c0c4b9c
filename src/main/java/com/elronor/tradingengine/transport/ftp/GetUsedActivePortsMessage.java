package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.cluster.messaging.Message;

/**
 * Submitted by remote daemons to get a list of ports reserved for active FTP connections.
 */
class GetUsedActivePortsMessage extends Message
{

	private static final long serialVersionUID = 6379031915454790917L;

	/**
	 * Submitted by a remote daemon. Responds to the caller with a list of ports that have been reserved for active FTP
	 * data connections.
	 * 
	 * @see com.dalrolia.cluster.messaging.Message#execute()
	 */
	public void execute()
	{
		// Replies with the ports DataPortServer reports as used, so the remote daemon avoids
		// choosing them.
		respond(DataPortServer.getUsedPorts());
	}
}
