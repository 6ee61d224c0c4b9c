package com.elronor.tradingengine.transport.oftp.exchangebuffers;

import com.dalrolia.transport.ioclients.IoClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * The PacketTransmissionBuffer represents a packet based transmission mechanism.  The packets
 * are ByteBuffers sent back and forth directly between the engine and the transport.
 * </p>
 *
 */
public class PacketTransmissionBuffer extends TransmissionBuffer
{
	/**
	 * <p>
	 * Constructs a PacketTransmissionBuffer and associates it with the passed transport object
	 * directly, preventing the implementation from having to be aware of the actual transport
	 * implementation.  This also enables the transport implementation to handle the heavy
	 * lifting of supplementing the the readPacket(), sendPacket(), read(int and send(),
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
	public PacketTransmissionBuffer(IoClient transport, int version)
	{
		super(transport, version);
	}

	/**{@inheritDoc}*/
	protected ByteBuffer readExchangeBuffer() throws IOException
	{
		// Each packet is one whole exchange buffer, so no framing is parsed here.
		ByteBuffer buffer = transport.readPacket();
		// A null packet means the peer disconnected. It becomes an IOException, so callers never
		// receive null.
		if (buffer == null)
		{
			throw new IOException("Disconnection received while trying to read Exchange Buffer");
		}

		return buffer;
	}

	/**{@inheritDoc}*/
	protected int sendExchangeBuffer(ByteBuffer exchangeBuffer) throws IOException
	{
		// The packet goes out without an added header. The transport's byte count is returned.
		return transport.send(exchangeBuffer);
	}
}
