package com.dalrolia.transport.ioservers.tcpserver;

import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.IoServerSettingsException;

public class TcpIoServerSettings extends IoServerSettings
{
	/** Class name. */
	private static final String CLASS_NAME = "TcpIoServerSettings";
	
	/** The port the server binds to */
	private int port;	

	public int getPort()
	{
		return port;
	}

	/**
	 * Sets the server port. The port can be checked via validate().
	 */
	public void setPort(int port)
	{
		// There is no range check here; out-of-range values fail only in validate().
		this.port = port;
	}

	/**
	 * Checks the variables for an Tcp server.
	 */
	@Override
	public void validate() throws IoServerSettingsException
	{
		super.validate();

		// The int field defaults to 0, which this range rejects, so a port must be set explicitly
		// before validation passes.
		if (port < 1 || port > 65535)
		{
			throw new IoServerSettingsException(CLASS_NAME + " has invalid port");
		}
	}

	@Override
	protected void appendClassName(StringBuilder buildString)
	{
		buildString.append(CLASS_NAME);
	}

	@Override
	protected void buildFieldsString(StringBuilder buildString)
	{
		super.buildFieldsString(buildString);
		buildString.append(", port=").append(port);
	}
}
