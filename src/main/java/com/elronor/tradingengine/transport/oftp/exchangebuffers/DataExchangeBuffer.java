package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.vx.DATA;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>
 * The DataExchangeBuffer is instantiated and utilized to parse incoming DATA Commands and
 * serialize them for sending to the TPI.  The DATA command represents a direct mapping
 * with the virtual record.  This is all taken care of by an OftpFile implentation which
 * makes the parsed data available through writeNextRecord() (or rather, stores the data
 * for the actual call to writeNextRecord()), and calling makExchangeBuffer() to get the
 * next DATA command buffer.
 * </p>
 */
public class DataExchangeBuffer extends ExchangeBuffer
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.oftp.exchangebuffers.DataExchangeBuffer");

	private final int version;

	/**
	 * <p>
	 * Constructs a DataExchangeBuffer instance based on the specified OFTP version.
	 * </p>
	 *
	 * @param version
	 */
	public DataExchangeBuffer(int version)
	{
		this.version = version;
	}
	
	/**{@inheritDoc}*/
	public OftpCommand parseCommand(ByteBuffer buffer) throws ExchangeBufferException
	{
		logger.debug("Parsing DataExchangeBuffer with a limit of: " + buffer.limit());
		try
		{
			// A new DATA is built for each exchange buffer. The full backing array is handed over,
			// including the leading 'D' byte.
			DATA data = new DATA(version);
			data.setData(buffer.array());
			return data;
		}
		catch (BufferUnderflowException e)
		{
			// A short DATA record is reported as a checked ExchangeBufferException rather than the
			// unchecked BufferUnderflowException.
			throw new ExchangeBufferException("Invalid number of bytes in the DATA record.  Possible data corruption has occurred.", e);
		}
	}

	/**{@inheritDoc}*/
	public ByteBuffer generateByteStream(OftpCommand command) throws ExchangeBufferException
	{
		try
		{
                        // This exception is not caught by the OftpCommandException clause below,
                        // so it reaches the caller as is.
                        if (!(command instanceof DATA)) {
                            throw new ExchangeBufferException("DataExchangeBuffer can only be used with DATA OftpCommands");
                        }
                        
			// A wrapped array already has position 0 and limit equal to its length, so no flip is
			// needed here.
			return ByteBuffer.wrap(((DATA) command).getData());
		}
		catch (OftpCommandException oce)
		{
			throw new ExchangeBufferException("DATA Exchange Buffer could not build byte stream", oce);
		}
	}
}
