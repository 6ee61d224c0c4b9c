/*
 * Adapts a VirtualData to RawFileAccess, using its read position marker as the one current
 * position for tell, seek, skip and rewind. It offers no buffering or sync, so those calls do
 * nothing.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.SyncFailedException;

public class RawVirtualData implements RawFileAccess {
	public RawVirtualData(VirtualData data) {
		this.data = data;
	}

	public boolean canBuffer() {
		return false;
	}

	public boolean canSync() {
		return false;
	}

	public void setBuffer(int length) throws IOException {
	}

	public void setBuffer() throws IOException {
	}

	public long tell() throws IOException {
		return data.getReadPosMarker();
	}

	public void seek(long pos) throws IOException {
		// Seeking exactly to the length is allowed; anything further is an error.
		long length = data.length();
		if (pos > length)
			throw new IOException("attempt to seek beyond the end of a VirtualData");
		data.setReadPosMarker(pos);
	}

	public int read(byte b[], int off, int len) throws IOException {
		return data.read(b, off, len);
	}

	public int read() throws IOException {
		return data.read();
	}

	public void write(byte b[], int off, int len) throws IOException {
		data.write(b, off, len);
	}

	public void flush() throws IOException {
	}

	public void sync() throws SyncFailedException, IOException {
	}

	public long length() throws IOException {
		return data.length();
	}

	public void seekEof() {
		long pos = data.length();
		data.setReadPosMarker(pos);
	}

	public boolean isEof() {
		return data.isEOF();
	}

	public void rewind() {
		data.setReadPosMarker(0L);
	}

	/**
	 * Clamps to the bytes left: at position 90 of 100, a skip of 25 moves to 100 and returns 10.
	 * At or past the end it returns -1.
	 */
	public int skip(int len) throws IOException {
		long pos = data.getReadPosMarker();
		long length = data.length();
		if (pos >= length())
			return -1;
		if (pos + len > length)
			len = (int) (length - pos);
		data.setReadPosMarker(pos + len);
		return len;
	}

	private VirtualData data;
}
