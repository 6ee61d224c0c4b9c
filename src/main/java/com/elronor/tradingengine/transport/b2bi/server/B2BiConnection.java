/*
 * Connection held by a B2BiServerAcceptorJob; each close overload sets a close flag and calls
 * notify() to wake one thread waiting on this object's monitor. The response-carrying overloads
 * all end in the three-argument close, which writes a TWOWAYRESPONSE event back through the host
 * acceptor job.
 */
package com.elronor.tradingengine.transport.b2bi.server;

import com.elronor.tradingengine.transport.b2bi.B2BiClientException;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.BlockableConnection;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Blockable Connection to support the synchronous B2Bi Server
 */
public class B2BiConnection extends BlockableConnection
{
	private static Logger logger = Logger.getLogger(B2BiConnection.class.getName());
	private boolean closeRequested;
	private B2BiServerAcceptorJob serverAcceptorJob; // host AcceptorJob 

	/**
	 * Creates a B2BiConnection
	 * @param id unique id for this connection
	 */
	public B2BiConnection(String id, B2BiServerAcceptorJob serverAcceptorJob)
	{
		super(id);
		this.closeRequested = false;
		this.serverAcceptorJob = serverAcceptorJob;
		logger.debug("B2BiConnection: New B2BiConnection: id=" + id);
	}

	/**
	 * This method tells the connection to close without sending back a response. 
	 */
	public synchronized void close()
	{
		logger.debug("Close requested");
		closeRequested = true;
		// Only this overload writes no event to the acceptor job.
		notify();
	}

	/**
	 * Passes null data, so a TWOWAYRESPONSE event carrying a null message is still written; an
	 * IOException is logged, not rethrown.
	 */
	public synchronized void close(ResponseCode responseCode)
	{
		try
		{
			close(responseCode, null);
		}
		catch (IOException e)
		{
			logger.error(null,e);
		}
	}

	/**
	 * Unlike the one-argument overload, an IOException is logged and then rethrown.
	 */
	public synchronized void close(ResponseCode responseCode,
			VirtualData responseData) throws IOException
	{
		try
		{
			close(responseCode, responseData, null);
		}
		catch (IOException e)
		{
			logger.error(null,e);
			throw e;
		}
	}

	public synchronized void close(ResponseCode responseCode,
			VirtualData responseData, Map<String, String> metadata)
			throws IOException
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("B2BiConnection: Close " + 
					((responseData == null) ? "WITHOUT" : "WITH") + " response requested");
		}

		// Set before the write, so the woken thread sees the close even if writing fails.
		closeRequested = true;

		B2BiMessage msg = null;
		// With null data, msg stays null and any metadata is dropped.
		if (responseData != null)
		{	
			msg = new B2BiMessage();
			msg.setData(responseData);
			msg.setMetadata(metadata);
		}
		
		// send response
		try
		{
			serverAcceptorJob.writeEvent("TWOWAYRESPONSE", msg);
		}
		catch (B2BiClientException e)
		{
			logger.debug("Error writing response",e);
			throw new IOException(e);
		}
		finally
		{
			// Runs even when the write fails, so the waiting thread is always released.
			notify(); // wake the waiting thread
		}
	}

	protected void cleanup()
	{
		// nothing to cleanup
	}

	protected boolean wasCloseRequested()
	{
		return closeRequested;
	}
}
