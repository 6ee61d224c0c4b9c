/*
 * Provides a blocking ByteChannel that carries plaintext through TLS on a socket channel. netOut
 * holds one wrapped record until it is written out. netIn gathers network bytes until the engine
 * can unwrap a whole record, and appIn keeps decrypted bytes that read has not yet handed out.
 * doHandshake drives the engine's handshake states, and read reruns it when the engine asks for a
 * handshake mid-stream.
 */
package com.elronor.crossworks.ssl.nio;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * A blocking byte channel that runs TLS over a socket channel with an SSLEngine: writes are
 * wrapped into TLS records, reads unwrap them.
 */
public class SSLSocketChannel implements ByteChannel {

	private final SocketChannel channel;
	private final SSLEngine engine;
	/** TLS records read from the network, not yet unwrapped (read mode between calls: no). */
	private ByteBuffer netIn;
	/** Application data unwrapped but not yet returned (kept in read mode). */
	private ByteBuffer appIn;
	private final ByteBuffer netOut;

	public SSLSocketChannel(SocketChannel channel, SSLEngine engine) {
		this.channel = channel;
		this.engine = engine;
		this.netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		this.appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		// Flipping the new buffer gives position 0 and limit 0, so read treats appIn as empty
		// before the first unwrap.
		this.appIn.flip();
		this.netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
	}

	public SocketChannel getSocketChannel() {
		return channel;
	}

	public SSLEngine getSSLEngine() {
		return engine;
	}

	/**
	 * Runs the TLS handshake to its end.
	 */
	public void doHandshake() throws IOException {
		engine.beginHandshake();
		HandshakeStatus status = engine.getHandshakeStatus();
		ByteBuffer empty = ByteBuffer.allocate(0);
		while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
			switch (status) {
				case NEED_WRAP:
					status = wrap(empty).getHandshakeStatus();
					break;
				case NEED_UNWRAP:
					status = unwrapOnce().getHandshakeStatus();
					break;
				case NEED_TASK:
					Runnable task;
					// All delegated tasks run on the calling thread before the status is asked
					// again.
					while ((task = engine.getDelegatedTask()) != null) {
						task.run();
					}
					status = engine.getHandshakeStatus();
					break;
				default:
					throw new SSLException("Unexpected handshake status " + status);
			}
		}
	}

	private SSLEngineResult wrap(ByteBuffer src) throws IOException {
		netOut.clear();
		SSLEngineResult result = engine.wrap(src, netOut);
		// Any other status, including BUFFER_OVERFLOW of netOut, ends the call with an
		// SSLException.
		if (result.getStatus() != SSLEngineResult.Status.OK && result.getStatus() != SSLEngineResult.Status.CLOSED) {
			throw new SSLException("TLS wrap failed: " + result.getStatus());
		}
		netOut.flip();
		while (netOut.hasRemaining()) {
			channel.write(netOut);
		}
		return result;
	}

	/**
	 * Unwraps one TLS record into appIn, reading from the network as needed.
	 */
	private SSLEngineResult unwrapOnce() throws IOException {
		while (true) {
			// netIn stays in write mode and appIn in read mode between calls. Both are switched
			// for the unwrap and switched back in the finally block, even when unwrap throws, so
			// unconsumed record bytes and unread plaintext survive.
			netIn.flip();
			appIn.compact();
			SSLEngineResult result;
			try {
				result = engine.unwrap(netIn, appIn);
			} finally {
				appIn.flip();
				netIn.compact();
			}
			switch (result.getStatus()) {
				case OK:
				case CLOSED:
					return result;
				case BUFFER_UNDERFLOW:
					// A full buffer that still underflows holds part of a record larger than its
					// capacity, so its capacity is doubled, for example from 100 to 200 bytes,
					// keeping the bytes already read.
					if (netIn.remaining() == 0) {
						ByteBuffer bigger = ByteBuffer.allocate(netIn.capacity() * 2);
						netIn.flip();
						bigger.put(netIn);
						netIn = bigger;
					}
					if (channel.read(netIn) < 0) {
						throw new EOFException("Connection closed during TLS read");
					}
					break;
				case BUFFER_OVERFLOW:
					// The unread plaintext is copied into a buffer grown by one application buffer
					// size and flipped back to read mode before the unwrap is retried.
					ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() + engine.getSession().getApplicationBufferSize());
					bigger.put(appIn);
					bigger.flip();
					appIn = bigger;
					break;
				default:
					throw new SSLException("TLS unwrap failed: " + result.getStatus());
			}
		}
	}

	public int read(ByteBuffer dst) throws IOException {
		while (!appIn.hasRemaining()) {
			if (engine.isInboundDone()) {
				return -1;
			}
			SSLEngineResult result = unwrapOnce();
			if (result.getStatus() == SSLEngineResult.Status.CLOSED && !appIn.hasRemaining()) {
				return -1;
			}
			if (result.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
					&& result.getHandshakeStatus() != HandshakeStatus.FINISHED) {
				doHandshake();
			}
		}
		// Copies at most what dst can take; the rest stays in appIn for the next call.
		int n = Math.min(dst.remaining(), appIn.remaining());
		for (int i = 0; i < n; i++) {
			dst.put(appIn.get());
		}
		return n;
	}

	public int write(ByteBuffer src) throws IOException {
		int written = 0;
		while (src.hasRemaining()) {
			SSLEngineResult result = wrap(src);
			if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
				throw new SSLException("TLS session closed for writing");
			}
			// The count is plaintext consumed from src, not the larger number of bytes sent on the
			// network.
			written += result.bytesConsumed();
		}
		return written;
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

	public void close() throws IOException {
		try {
			engine.closeOutbound();
			// Wrapping after closeOutbound produces the closing alert; the loop runs until the
			// engine has nothing left to send.
			while (!engine.isOutboundDone()) {
				wrap(ByteBuffer.allocate(0));
			}
		} catch (IOException e) {
			// The peer may already be gone; the socket is closed anyway.
		} finally {
			channel.close();
		}
	}
}
