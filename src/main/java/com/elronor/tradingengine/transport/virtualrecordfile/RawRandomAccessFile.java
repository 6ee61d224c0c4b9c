/*
 * Adapts a RandomAccessFile to RawFileAccess, with no buffering of its own and sync through the
 * file descriptor. In exclusive mode, the default, position and length live in fields that seek,
 * read, skip and write update through the count methods, so tell and length avoid querying the
 * file. Otherwise each query goes to the file.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

public class RawRandomAccessFile implements RawFileAccess {
	public RawRandomAccessFile(RandomAccessFile data) throws IOException {
		this(data, true);
	}

	public RawRandomAccessFile(RandomAccessFile data, boolean exclusive) throws IOException {
		this.data = data;
		shadow = false;
		// with exclusive access, position and length are tracked locally
		if (exclusive) {
			shadow = true;
			position = data.getFilePointer();
			length = data.length();
		}
	}

	public boolean canBuffer() {
		return false;
	}

	public boolean canSync() {
		return true;
	}

	public void setBuffer(int length) throws IOException {
	}

	public void setBuffer() throws IOException {
	}

	public long tell() throws IOException {
		if (shadow)
			return position;
		else
			return data.getFilePointer();
	}

	public void seek(long pos) throws IOException {
		// Positions past the current length are refused, so seek cannot extend the file.
		if (pos > length())
			throw new IOException("seek past end of file");
		data.seek(pos);
		countSeek(pos);
	}

	public int read(byte b[], int off, int len) throws IOException {
		int count = data.read(b, off, len);
		countRead(count);
		return count;
	}

	public int read() throws IOException {
		int c = data.read();
		// One byte counts as 1 and end of file as -1, which countRead ignores.
		countRead(c < 0 ? -1 : 1);
		return c;
	}

	public void write(byte b[], int off, int len) throws IOException {
		data.write(b, off, len);
		countWrite(len);
	}

	public void flush() throws IOException {
	}

	public void sync() throws SyncFailedException, IOException {
		data.getFD().sync();
	}

	public long length() throws IOException {
		if (shadow)
			return length;
		else
			return data.length();
	}

	public int skip(int len) throws IOException {
		int len2 = len;
		for(int count=0; len2 > 0; len2 -= count) {
			count = data.skipBytes(len2);
			if (count <= 0)
				break;
		}
		// -1 only when nothing was skipped.
		int skipped = len2 == len ? -1 : len - len2;
		countSkip(skipped);
		return skipped;
	}

	public void seekEof() throws IOException {
		long pos = length();
		data.seek(pos);
		countSeek(pos);
	}

	public boolean isEof() throws IOException {
		return tell() >= length();
	}

	public void rewind() throws IOException {
		data.seek(0L);
		countSeek(0L);
	}

	private void countSeek(long pos) {
		if (!shadow)
			return;
		if (pos >= 0L)
			position = pos;
	}

	private void countRead(int count) {
		if (!shadow)
			return;
		if (count > 0)
			position += count;
	}

	private void countSkip(int count) {
		countRead(count);
	}

	private void countWrite(int count) {
		if (!shadow)
			return;
		if (count > 0) {
			position += count;
			// Only writes made here grow the shadow length: 10 bytes written at position 95 of a
			// 100-byte file give position 105 and length 105.
			if (position > length)
				length = position;
		}
	}

	private RandomAccessFile data;
	private boolean shadow;
	private long position;
	private long length;
}
