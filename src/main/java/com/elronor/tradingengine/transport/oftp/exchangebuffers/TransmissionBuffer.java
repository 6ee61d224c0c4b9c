package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.dalrolia.transport.ioclients.IoClient;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>
 * TransmissionBuffer is an abstract base class for all implementations of transmission streams
 * used for sending and receiving exchange buffers.
 * </p>
 *
 */
public abstract class TransmissionBuffer
{
	private static final Logger logger = Logger.getLogger(TransmissionBuffer.class);
	
	protected final IoClient transport;
	protected final int version;

	/**
	 * <p>
	 * TransmissionBuffer is the abstract base class for all implementations of buffers used for
	 * receiving and sending exchange buffers.  These are based on the underlying transport being
	 * used, such as TCP or Secure Socket Layer, etc.  The main reason for this model is to
	 * handle various types of decorators that have been added and also be able to support
	 * alternate NIO channels such as direct I/O buffer-to-buffer memory copies between the
	 * engine and the TPI.  This transmission buffer concept enables the exchange buffer to
	 * focus on parsing and generating the various representations of the OftpCommand instances.
	 * </p>
	 *
	 * @param transport Reference to the current transport data controlling the streams
	 * @param version  ~ indicates the version of OFTP being used
	 */
	protected TransmissionBuffer(IoClient transport, int version)
	{
		this.transport = transport;
		this.version = version;
	}

	/**
	 * <p>
	 * This method retrieves the next 'exchange buffer' from the TPI according to the 
	 * transmission buffer implementation.  The exchange buffer is then analyzed to determine the
	 * appropriate exchange buffer to create for handling the parsing of the OftpCommand.  The
	 * exchange buffer is then resolved back to the OftpCommand for processing within the enigne.
	 * </p>
	 *
	 * @return OftpCommand reference representing the byte stream received via the transport
	 * @throws IOException
	 * @throws ExchangeBufferException
	 */
	public final OftpCommand getNextOftpCommand() throws IOException, ExchangeBufferException
	{
		// The shown subclasses throw IOException instead of returning null.
		ByteBuffer exchangeBuffer = readExchangeBuffer();
		// the first byte identifies the command
		byte commandChar = exchangeBuffer.get();
		// the parsers expect the buffer to start at the command byte
		exchangeBuffer.rewind();
		if (logger.isDebugEnabled())
		{
			logger.debug("Transmission Buffer parsing command of type: " + String.valueOf(commandChar) + "; exchange buffer length is : " + exchangeBuffer.remaining());
		}
		// Only 'D' goes to DataExchangeBuffer; every other command character is parsed by
		// CommandExchangeBuffer. A fresh, version-bound parser is made per call.
		if (commandChar=='D')

		{
			return (new DataExchangeBuffer(version)).parseCommand(exchangeBuffer);
		}
		else
		{
			return (new CommandExchangeBuffer(version)).parseCommand(exchangeBuffer);
		}
	}

	/**
	 * <p>
	 * This method is called in its respective implementations to read the appropriate next
	 * command and return the command to the engine.  This typically boils down to how many
	 * bytes should be read in before returning the results.
	 * </p>
	 *
	 * @return ByteBuffer reference representing the byte stream read from the TPI
	 * @throws IOException
	 */
	protected abstract ByteBuffer readExchangeBuffer() throws IOException;
	/**
	 * <p>
	 * This method builds the command using the appropriate exchange buffer implementation.
	 * The respective exchange buffer is used to assemble the byte stream from the command
	 * instance and then sent to the TPI using the transmission implementation.
	 * </p>
	 *
	 * @param command Instance of OftpCommand to build in the appropriate byte stream format
	 * @return int indicating the actual number of bytes written out to the underlying transport
	 * @throws IOException
	 * @throws ExchangeBufferException
	 */
	public final int sendOftpCommand(OftpCommand command) throws IOException, ExchangeBufferException
	{
		ExchangeBuffer buffer;
		// The command character is compared as a String here, unlike the byte comparison in
		// getNextOftpCommand.
		if (command.getCommandChar().equals("D"))
		{
			buffer = new DataExchangeBuffer(version);
		}
		else
		{
			buffer = new CommandExchangeBuffer(version);
		}
		ByteBuffer commandStream = buffer.generateByteStream(command);
		int bytesSent;
		// The subclass adds any framing, so the returned count may exceed the command length.
		bytesSent = sendExchangeBuffer(commandStream);
		if (logger.isDebugEnabled())
		{
			logger.debug("Sent " + bytesSent + " bytes to the oftp transport client. Command string: " + command.toString());
		}
		return bytesSent;		
	}
	
	/**
	 * Implementations add their transport framing and return the total bytes written, header
	 * included.
	 */
	protected abstract int sendExchangeBuffer(ByteBuffer exchangeBuffer) throws IOException;

}
