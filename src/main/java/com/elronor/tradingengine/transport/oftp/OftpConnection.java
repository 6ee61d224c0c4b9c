/*
 * Wraps an IoClient and its OFTP protocol settings as a Connection whose id comes from
 * ConnectionUtil.getUUID, and closing it disconnects that IoClient. Both the client and the
 * settings are fixed at construction and only read afterwards through their getters.
 */
package com.elronor.tradingengine.transport.oftp;

import com.dalrolia.transport.ioclients.IoClient;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.util.VirtualData;

import java.io.IOException;

/**
 * A Oftp connection.
 */
public class OftpConnection extends Connection
{
	/**
	 * Reference to the underlying IoClient.
	 */
	private IoClient ioClient;

	/**
	 * The OFTP Protocol settings used for this connection.
	 */
	private OftpProtocolSettings settings;

	/**
	 * Constructs a new OftpConnection instance.
	 *
	 * @param ioClient the IoClient
	 * @param settings the protocol settings
	 */
	public OftpConnection(IoClient ioClient, OftpProtocolSettings settings)
	{
		// The id comes from a static helper because nothing on the instance can run before the
		// super constructor call; each new connection asks for its own id.
		super(createUniqueConnectionId());
		this.ioClient = ioClient;
		this.settings = settings;
	}

	public IoClient getIoClient()
	{
		return ioClient;
	}

	public OftpProtocolSettings getSettings() {
		return settings;
	}

	@Override
	public void close()
	{
		// An IOException from disconnect is caught and dropped here, so this close never passes it
		// on to its caller.
		try
		{
			ioClient.disconnect();
		}
		catch (IOException e)
		{
		}
	}

	@Override
	public void close(ResponseCode responseCode)
	{
		throw new UnsupportedOperationException("Not implemented.");
	}

	@Override
	public void close(ResponseCode responseCode, VirtualData responseData) throws IOException
	{
		throw new UnsupportedOperationException("Not implemented.");
	}

	private static String createUniqueConnectionId()
	{
		return ConnectionUtil.getUUID();
	}
}
