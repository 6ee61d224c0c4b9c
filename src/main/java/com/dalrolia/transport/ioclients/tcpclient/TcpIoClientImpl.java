/*
 * Opens and reads a plain TCP connection, either directly or through a DMZ node's outbound
 * forwarding proxy. connectSocket chooses the route from DmzConfig and the host in the settings.
 * read then pulls exact byte counts from the inherited input stream and disconnects when the peer
 * closes. The client is stream-oriented, so packet reads are refused and packet boundaries are
 * reported as not kept.
 */
package com.dalrolia.transport.ioclients.tcpclient;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.transport.ioclients.SocketIoClientImpl;
import com.elronor.util.MillisFormat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class TcpIoClientImpl extends SocketIoClientImpl {

	private static final Logger logger = Logger.getLogger(TcpIoClientImpl.class.getName());

	public TcpIoClientImpl(final TcpIoClientSettings ioClientSettings) {
		super(ioClientSettings);
	}

	public TcpIoClientImpl(final Socket socket) throws IOException {
		super(socket);
	}

	/**
	 * Reads SO_TIMEOUT from the inherited socket; per java.net.Socket, 0 means reads block with no
	 * limit.
	 */
	public int getSoTimout() throws SocketException {
		return socket.getSoTimeout();
	}

	public void setSoTimeout(final int soTimeout) throws SocketException {
		socket.setSoTimeout(soTimeout);
	}

	@Override
	protected Socket connectSocket() throws IOException, GeneralSecurityException {
		Socket sock;
		// The proxy decision depends on the integration flag and the target host. The forwarded
		// socket comes back already connected, so the TCP_NODELAY and linger options of the direct
		// branch are not applied to it.
		if (DmzConfig.getInstance().useOutProxy(settings.isIntegration(), getSettings().getHost())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to " + getSettings().getHost() + ":" + getSettings().getPort() + 
						" via DMZ node proxy; timeout=" + new MillisFormat().format2(settings.getConnectTimeout()));
			}

			try {

				final ForwardingOptions forwardingOptions = new ForwardingOptions(getSettings().getDmzZone());
				// The address is created unresolved, so no name lookup happens here. Any failure,
				// checked or unchecked, is rewrapped as an IOException whose message carries the
				// original exception text.
				sock = DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(
						InetSocketAddress.createUnresolved(getSettings().getHost(), getSettings().getPort()), 
						settings.getConnectTimeout(), forwardingOptions);
			} catch (Exception e) {
				throw new IOException("Unable to connect to " + getSettings().getHost() + 
						":" + getSettings().getPort() + 
						" via DMZ node proxy; " + e);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to " + getSettings().getHost() + ":" + getSettings().getPort() + 
						"; timeout=" + new MillisFormat().format2(settings.getConnectTimeout()));
			}
			sock = new Socket();

			sock.setTcpNoDelay(getSettings().isTcpNoDelay());
            if (logger.isDebugEnabled()) {
                logger.debug("Using TCP_NODELAY " + sock.getTcpNoDelay());
            }
            // Linger takes whole seconds, so the millisecond connect timeout is rounded up: 1500
            // ms gives (1500+999)/1000 = 2 s, and 0 gives 0. These options are set before connect
            // is called.
            sock.setSoLinger(true, (settings.getConnectTimeout() + 999) / 1000);
			sock.connect(new InetSocketAddress(getSettings().getHost(), getSettings().getPort()), 
					settings.getConnectTimeout());
		}

		return sock;
	}

	private TcpIoClientSettings getSettings() {
		return (TcpIoClientSettings) settings; 
	}




	@Override
	public ByteBuffer read(int numBytes) throws IOException {
		if (inStream == null) throw new IOException("Attempted to read from a null stream");

		byte[] arrayData = new byte[numBytes];

		int totalRead = 0;
		int justRead = 0;
		while (totalRead < numBytes) {
			justRead = inStream.read(arrayData, totalRead, numBytes - totalRead);
			if (justRead == -1) {		// Disconnected
				disconnect();
				return null;
			} else {
				totalRead += justRead;
			}
		}

		return  ByteBuffer.wrap(arrayData);
	}

	@Override
	public final ByteBuffer readPacket() throws IOException {
		throw new IOException("Packet-oriented read is not available for this client");
	}

	@Override
	public String getClientName() {
		return "TcpIoClient";
	}

	@Override
	public final boolean preservesPacketBoundaries() {
		return false;
	}

	@Override
	public String getRemoteDescription() {
		return socket.getRemoteSocketAddress().toString();
	}

}
