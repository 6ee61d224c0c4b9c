package com.elronor.tradingengine.transport.oftp.commands;

import java.nio.ByteBuffer;

/**
 * Commands implement OftpConstants so subclasses can use the field types, encodings and release
 * levels without a prefix.
 */
public abstract class OftpCommand implements OftpConstants
{

	/**
	 * Parses the OFTP command from the specified byte array.
	 * 
	 * @param command
	 *            The OFTP command to parse.
	 * @throws OftpCommandException
	 */
	public abstract void parseCommand(byte[] command) throws OftpCommandException;

	/**
	 * Returns the OFTP command stream as a ByteBuffer.
	 * 
	 * @throws OftpCommandException
	 */
	public abstract ByteBuffer getCommandStream() throws OftpCommandException;

	/**
	 * Returns the length of the complete command.
	 * 
	 * @return the length of the complete command.
	 */
	public abstract int getCommandLength();

	/**
	 * Returns the Command Char
	 * 
	 * @return the Command Char
	 */
	public abstract String getCommandChar();

	/**
	 * Returns true if OFTP 2.0 or later.
	 * 
	 * @param protocolReleaseLevel
	 *            The release level
	 * @return true or false
	 */
	public static boolean isVersion20(int protocolReleaseLevel)
	{
		// These checks depend on the numeric order of the release-level constants (1, 2, 4, 5).
		// Any new level must keep that order.
		return protocolReleaseLevel >= PROTOCOL_VERSION_2;
	}

	/**
	 * Returns true if OFTP 1.4 or later.
	 * 
	 * @param protocolReleaseLevel
	 *            The release level
	 * @return true or false
	 */
	public static boolean isVersion14(int protocolReleaseLevel)
	{
		return protocolReleaseLevel >= PROTOCOL_VERSION_1_4;
	}

	/**
	 * Returns true if OFTP 1.3 or later.
	 * 
	 * @param protocolReleaseLevel
	 *            The release level
	 * @return true or false
	 */
	public static boolean isVersion13(int protocolReleaseLevel)
	{
		// The threshold is the RFC 5024 value (2), so PROTOCOL_VERSION_1_3_RFC2204 (1) returns
		// false here.
		return protocolReleaseLevel >= PROTOCOL_VERSION_1_3_RFC5024;
	}
}
