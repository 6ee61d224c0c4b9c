package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;

import java.nio.ByteBuffer;

/**
 * <p>
 * ExchangeBuffer is the abstract base class for all implementations of buffers used for parsing
 * incoming byte streams as well as generating outgoing byte streams.  The only two methods ever
 * invoked on an ExchangeBuffer implementation are parseCommand(ByteBuffer which provides a standard
 * means for the engine to get a valid OftpCommand from the byte stream.  The other method
 * generateByteStream(OftpCommand is used to translate an OftpCommand into a byte stream by
 * calling the command.getCommandStream() method and formating the output byte array.
 * </p>
 *
 */
public abstract class ExchangeBuffer
{
	/**
	 * <p>
	 * This method builds an OftpCommand from the byte stream received and returns the parsed
	 * OftpCommand for accessing the fields for record FTP processing.
	 * </p>
	 *
	 * @param buffer Representing the specific OFTP command
	 * @return OftpCommand the constructed OFTP command instance
	 * @throws ExchangeBufferException
	 */
	public abstract OftpCommand parseCommand(ByteBuffer buffer) throws ExchangeBufferException;

	/**
	 * <p>
	 * This method creates a byte stream representation of the OftpCommand.
	 * </p>
	 *
	 * @param command Instance of the command to use in building the string representation
	 * @return ByteBuffer containing the created byte stream from the command
	 * @throws ExchangeBufferException
	 */
	public abstract ByteBuffer generateByteStream(OftpCommand command) throws ExchangeBufferException;
}
