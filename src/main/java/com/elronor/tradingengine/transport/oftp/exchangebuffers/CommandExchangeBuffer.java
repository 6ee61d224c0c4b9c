package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.vx.CommandFactory;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>
 * The CommandExchangeBuffer parses incoming command byte streams to initialize instances that
 * extend the OftpCommand directly as well as generate the byte streams to be sent to the TPI.
 * The CommandExchangeBuffer should be used as the standard means to parse and generate OftpCommand
 * based instances except in the case of the DATA command, which although an implementation of
 * OftpCommand, should be used with the DataExchangeBuffer instead.
 * </p>
 *
 */
public class CommandExchangeBuffer extends ExchangeBuffer
{
	private static final Logger logger = Logger.getLogger(CommandExchangeBuffer.class);

	private final int version;
	
	/**
	 * <p>
	 * Constructs a CommandExchangeBuffer for the specified OFTP version
	 * </p>
	 *
	 * @param version
	 */
	public CommandExchangeBuffer(int version)
	{
		// Set the version based on the context
		this.version = version;
	}

	/**{@inheritDoc}*/
	public OftpCommand parseCommand(ByteBuffer buffer) throws ExchangeBufferException
	{
		try
		{
			// The first byte is the command character; together with the OFTP version it selects
			// which OftpCommand implementation is created.
			OftpCommand command = CommandFactory.getOftpCommand(buffer.get(), version);
			buffer.rewind();
			// The whole backing array is passed, starting at the command byte, not only the bytes
			// after the current position.
			command.parseCommand(buffer.array());
			if (logger.isDebugEnabled())
			{
				logger.debug("Parsed Command: " + command.toString());
			}
			return command;
		}
		catch (OftpCommandException oce)
		{
			// The OftpCommandException is kept as the cause.
			throw new ExchangeBufferException("Command Exchange Buffer could not parse byte stream", oce);
		}
	}

	/**{@inheritDoc}*/
	public ByteBuffer generateByteStream(OftpCommand command) throws ExchangeBufferException
	{
		try
		{
			ByteBuffer commandStream = command.getCommandStream();
			// This assumes getCommandStream leaves the position just after the last written byte.
			// Flipping sets the limit to the written length and the position to 0 so the stream
			// can be sent.
			commandStream.flip();
			return commandStream;
		}
		catch (OftpCommandException oce)
		{
			throw new ExchangeBufferException("Error building OftpCommand byte stream", oce);
		}
	}
}
