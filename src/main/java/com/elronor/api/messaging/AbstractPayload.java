package com.elronor.api.messaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract implementation for a particular payload serialization model.
 */
public abstract class AbstractPayload implements Payload {

	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Reused copy buffer; not serialized.
	 */
	private transient byte[] buffer;

	/**
	 * Moves number of bytes from one stream to another.
	 * 
	 * @param src
	 *          the source of the bytes
	 * @param dst
	 *          the destination of the bytes
	 * @return number of bytes moved
	 * @throws IOException
	 *           in case of I/O error
	 */
	protected int moveBytes(InputStream src, OutputStream dst)
			throws IOException {
		// Allocated on first use and then reused. Being transient, it is null again after
		// deserialization and is reallocated here.
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE];
		}

		int totalSize = 0;
		for (int readSize = 0; (readSize = src.read(buffer)) != -1; totalSize += readSize) {
			dst.write(buffer, 0, readSize);
		}
		// Flushes dst but closes neither stream; the caller owns both.
		dst.flush();
		return totalSize;
	}

}
