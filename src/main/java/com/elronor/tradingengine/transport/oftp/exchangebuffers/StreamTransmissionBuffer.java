package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.dalrolia.transport.ioclients.IoClient;
import com.elronor.tradingengine.transport.oftp.OftpUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * <p>
 * The StreamTransmissionBuffer represents a streaming oriented message transport mechanism.
 * This is STCP, TLS/STCP, or SSL/STCP (inferred from the next layer down).  Stream Transmission
 * Headers (STH) are used here to provide delineation where the stream is broken.  The
 * StreamTransmissionBuffer takes care of the translation between the streams of data and reading
 * the exact length of that defined in the STH followed by a packet representation of the
 * inbound command.  The StreamTransmissionBuffer is built using an IOObject reference over any
 * channel that processes stream based transfers.  This keeps the StreamTransmissionBuffer
 * certificate and socket handling ignorant.
 * </p>
 *
 */
public class StreamTransmissionBuffer extends TransmissionBuffer
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.oftp.exchangebuffers.StreamTransmissionBuffer");

	/**
	 * The header is 4 bytes: one version/flags byte followed by a 24-bit big-endian total length.
	 */
	public static final byte STH_LENGTH = 4;
	public static final byte STH_VERSION = 16;
	public static final byte STH_FLAGS = 0;

	/**
	 * <p>
	 * Constructs a StreamTransmissionBuffer and associates it with the passed transport object
	 * directly, preventing the implementation from having to be aware of the actual transport
	 * implementation.  This also enables the transport implementation to handle the heavy
	 * lifting of supplementing the the readPacket(), sendPacket(), read(int) and send(),
	 * which should all be implemented to fit the current capabilities of the WAN Connectivity
	 * and Security Services layer. If a particular transport implementation can take advantage
	 * of alternate socket channel features (direct I/O specifically), then a new transmission
	 * should be created to represent that capability and the necessary OftpFileBuffer
	 * implementations should be provided to match.
	 * </p>
	 *
	 * @param transport Reference to the current transportClient controlling the outbound streams
	 * @param version
	 */
	public StreamTransmissionBuffer(IoClient transport, int version)
	{
		super(transport, version);
	}

	/**{@inheritDoc}*/
	protected ByteBuffer readExchangeBuffer() throws IOException
	{
		// Reads and parses the 4-byte STH.  The buffer returned is the
		// size as indicated by the STH
		ByteBuffer sth = transport.read(STH_LENGTH);
		if (sth == null)
		{
			throw new IOException("Disconnection received while trying to read Stream Transmission Header");
		}
		// The length in the header counts the 4 header bytes themselves.
		int bufferLength = streamTransmissionHeaderParseLength(sth);
		// A length of 4 or less would mean an empty or negative body read, so it is rejected.
		if (bufferLength <= STH_LENGTH)
		{
			throw new IOException("Invalid length in Stream Transmission Header: " + bufferLength);
		}
		// Only the body is returned, so parsers see the command byte first.
		sth = transport.read(bufferLength - STH_LENGTH);
		if (sth == null)
		{
			throw new IOException("Disconnection received while trying to read Exchange Buffer");
		}

		return sth;
	}

	/**{@inheritDoc}*/
	protected int sendExchangeBuffer(ByteBuffer exchangeBuffer) throws IOException
	{
		// The header is sent before the payload. The returned count includes the 4 header bytes.
		ByteBuffer header = buildStreamTransmissionHeader(exchangeBuffer.array().length);
		int bytesSent = 0;
		bytesSent = transport.send(header);
		if (logger.isDebugEnabled())
		{
			logger.debug("Sent " + bytesSent + " bytes in the Stream Transmission Header");
		}
		bytesSent += transport.send(exchangeBuffer);
		return bytesSent;
	}

	protected ByteBuffer buildStreamTransmissionHeader(int bufferLength)
	{
		byte[] sth = new byte[STH_LENGTH];

		// Example: a 100-byte payload gives totalSize 104, so the header is 0x10 0x00 0x00 0x68.
		int totalSize = bufferLength + STH_LENGTH;
		if (logger.isDebugEnabled())
		{
			logger.debug("Building a stream transmission header for content lenght: " + totalSize + " bytes");
		}

		// With STH_VERSION 16 and STH_FLAGS 0, the first byte is always 0x10.
		sth[0] = STH_VERSION;
		sth[0] += STH_FLAGS;
		// Only 24 bits are stored, so totals above 16777215 lose their high bits.
		sth[1] = (byte) ((totalSize & 16711680 ) >> 16);  // most-significant byte
		sth[2] = (byte) ((totalSize & 65280 ) >> 8);  // middle byte
		sth[3] = (byte) (totalSize & 255);  // least-significant byte

		ByteBuffer header = ByteBuffer.allocate(sth.length);
		header.put(sth);
		header.flip();
		return header;
	}

	protected int streamTransmissionHeaderParseLength(ByteBuffer buffer)
	{
		// The version/flags byte is skipped and not checked.
		buffer.get();
		int length = 0;
		// The bytes are read as unsigned, so values of 0x80 and above do not make the length
		// negative.
		length += OftpUtil.getUnsignedByte(buffer.get()) << 16;
		length += OftpUtil.getUnsignedByte(buffer.get()) << 8;
		length += OftpUtil.getUnsignedByte(buffer.get());

		return length;
	}
}
