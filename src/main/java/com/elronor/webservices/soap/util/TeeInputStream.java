package com.elronor.webservices.soap.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that copies every byte read from it to a listener stream.
 */
public class TeeInputStream extends FilterInputStream {

	protected OutputStream listener;

	public TeeInputStream(InputStream in, OutputStream listener) {
		super(in);
		this.listener = listener;
	}

	public int read() throws IOException {
		int b = super.read();
		if(b != -1 && listener != null)
			listener.write(b);
		return b;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		if(count > 0 && listener != null)
			listener.write(buffer, offset, count);
		return count;
	}

	/**
	 * Skipped bytes are read, so the listener sees them too.
	 */
	public long skip(long n) throws IOException {
		byte[] buffer = new byte[(int)Math.min(n, 8192)];
		long skipped = 0;
		while(skipped < n) {
			int count = read(buffer, 0, (int)Math.min(buffer.length, n - skipped));
			if(count < 0)
				break;
			skipped += count;
		}
		return skipped;
	}

	public boolean markSupported() {
		return false;
	}

	public void close() throws IOException {
		super.close();
		if(listener != null)
			listener.flush();
	}
}
