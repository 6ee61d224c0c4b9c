/*
 * Puts an optional in-memory buffer in front of any RawFileAccess, holding either read or write
 * data at any one time. read, skip and write switch the buffer into the right mode through
 * switchMode, which first flushes what the other mode left behind. seek, rewind, seekEof, sync and
 * setBuffer flush too, so the wrapped file's position matches the logical one. With no buffer, or
 * when the wrapped file buffers itself, calls pass straight through.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.io.SyncFailedException;

public class RawBufferedFile implements RawFileAccess {
	public RawBufferedFile(RawFileAccess data) {
		this.data = data;
		index = 0;
		used = 0;
		buffer = null;
		mode = UNBUFFERED;
	}

	public boolean canBuffer() {
		return true;
	}

	public boolean canSync() {
		return data.canSync();
	}

	/**
	 * Flushes first so pending bytes survive the change. If the wrapped file can buffer, the job
	 * is handed to it and the local buffer is dropped. Otherwise length 0 removes the buffer and
	 * an equal length keeps the old array. The threshold is half the size, e.g. 8000 for the
	 * default 16000.
	 */
	public void setBuffer(int length) throws IOException {
		flushBuffer();
		if (data.canBuffer()) {
			buffer = null;
			data.setBuffer(length);
			return;
		}
		if (length == 0)
			buffer = null;
		else if (buffer == null || buffer.length != length)
			buffer = new byte[length];
		if (buffer != null)
			threshold = buffer.length / 2;
		mode = UNBUFFERED;
	}

	public void setBuffer() throws IOException {
		setBuffer(BUFSIZ);
	}

	/**
	 * While reading, the wrapped position lies past the unread bytes: 100 bytes filled from 0 with
	 * index 30 gives 100 - 70 = 30. While writing, the index pending bytes have not reached it
	 * yet, so they are added.
	 */
	public long tell() throws IOException {
		long pos = data.tell();
		switch (mode) {
		case READ_BUFFERED:
			pos -= used - index;
			break;
		case WRITE_BUFFERED:
			pos += index;
			break;
		}
		return pos;
	}

	public void seek(long pos) throws IOException {
		flushBuffer();
		data.seek(pos);
	}

	public int read(byte b[], int off, int len) throws IOException {
		int count;
		if (len == 0)
			count = 0;
		else if (mode != READ_BUFFERED && !switchMode(READ_BUFFERED))
			count = data.read(b, off, len);
		else
			count = readBuffered(b, off, len);
		return count;
	}

	public int skip(int len) throws IOException {
		int count;
		if (mode == READ_BUFFERED || switchMode(READ_BUFFERED))
			count = skipBuffered(len);
		else
			count = skipUnbuffered(len);
		return count;
	}

	public int read() throws IOException {
		int c;
		if (mode != READ_BUFFERED && !switchMode(READ_BUFFERED))
			c = data.read();
		else {
			int count = used - index;
			if (count == 0)
				count = fillBuffer();
			if (count > 0)
				c = buffer[index++] & 255;
			else
				c = -1;
		}
		return c;
	}

	public void write(byte b[], int off, int len) throws IOException {
		if (mode != WRITE_BUFFERED && !switchMode(WRITE_BUFFERED))
			data.write(b, off, len);
		else
			writeBuffered(b, off, len);
	}

	public void flush() throws IOException {
		flushBuffer();
	}

	public void sync() throws SyncFailedException, IOException {
		flushBuffer();
		data.sync();
	}

	public long length() throws IOException {
		long ulen = data.length();
		long blen = 0L;
		// pending buffered writes may extend the file
		if (mode == WRITE_BUFFERED && index > 0)
			blen = data.tell() + index;
		// e.g. a 50-byte file at position 48 with 10 pending bytes reports 58.
		return ulen <= blen ? blen : ulen;
	}

	public void seekEof() throws IOException {
		flushBuffer();
		data.seekEof();
	}

	public boolean isEof() throws IOException {
		return tell() >= length();
	}

	public void rewind() throws IOException {
		flushBuffer();
		data.rewind();
	}

	/**
	 * Starts over at offset 0 once every byte is consumed, then reads as much as fits after the
	 * used bytes. It returns the unread count, so 0 means the wrapped file gave nothing more.
	 */
	private int fillBuffer() throws IOException {
		int count = 0;
		if (index == used) {
			used = 0;
			index = 0;
		}
		int space = buffer.length - used;
		if (space > 0) {
			count = data.read(buffer, used, space);
			if (count > 0)
				used += count;
		}
		return used - index;
	}

	private void flushBuffer() throws IOException {
		switch (mode) {
		case READ_BUFFERED:
			// move the underlying position back over the unread buffered bytes
			if (used > index)
				data.seek(data.tell() - (used - index));
			break;
		case WRITE_BUFFERED:
			if (index > 0)
				data.write(buffer, 0, index);
			break;
		}
		used = 0;
		index = 0;
	}

	/**
	 * Returns false when there is no buffer, leaving the mode UNBUFFERED so callers use the
	 * wrapped file directly.
	 */
	private boolean switchMode(int newMode) throws IOException {
		if (mode == newMode)
			return true;
		flushBuffer();
		mode = buffer != null ? newMode : UNBUFFERED;
		return mode == newMode;
	}

	private int skipUnbuffered(int len) throws IOException {
		int len2 = len;
		int count;
		for (; len2 > 0; len2 -= count) {
			count = data.skip(len2);
			if (count <= 0)
				break;
		}
		// -1 only when nothing at all was skipped, otherwise the count, which may be below len.
		return len2 == len ? -1 : len - len2;
	}

	private int readBuffered(byte b[], int off, int len) throws IOException {
		int len2 = len;
		int off2 = off;
		int count;
		for (; len2 > 0; len2 -= count) {
			count = used - index;
			if (count == 0) {
				// large requests bypass the buffer
				if (threshold > 0 && len2 >= threshold) {
					count = data.read(b, off2, len2);
					if (count > 0)
						len2 -= count;
					break;
				}
				count = fillBuffer();
			}
			if (count > len2)
				count = len2;
			if (count <= 0)
				break;
			System.arraycopy(buffer, index, b, off2, count);
			index += count;
			off2 += count;
		}
		return len2 == len ? -1 : len - len2;
	}

	private int skipBuffered(int len) throws IOException {
		int len2 = len;
		int count;
		for (; len2 > 0; len2 -= count) {
			count = used - index;
			if (count == 0) {
				if (threshold > 0 && len2 >= threshold) {
					count = skipUnbuffered(len2);
					if (count > 0)
						len2 -= count;
					break;
				}
				count = fillBuffer();
			}
			if (count > len2)
				count = len2;
			if (count <= 0)
				break;
			index += count;
		}
		return len2 == len ? -1 : len - len2;
	}

	private void writeBuffered(byte b[], int off, int len) throws IOException {
		int len2 = len;
		int off2 = off;
		for (; len2 > 0;) {
			int count = buffer.length - index;
			if (count == 0) {
				flushBuffer();
				count = buffer.length - index;
			}
			// large writes on an empty buffer go straight through
			if (index == 0 && threshold > 0 && len2 >= threshold) {
				data.write(b, off2, len2);
				break;
			}
			if (count > len2)
				count = len2;
			if (count > 0) {
				System.arraycopy(b, off2, buffer, index, count);
				len2 -= count;
				off2 += count;
				index += count;
			}
		}

	}

	private RawFileAccess data;
	private int mode;
	private static final int UNBUFFERED = 0;
	private static final int READ_BUFFERED = 1;
	private static final int WRITE_BUFFERED = 2;
	private byte buffer[];
	private static final int BUFSIZ = 16000;
	/**
	 * In read mode the next unread byte of the buffer; in write mode the number of bytes waiting
	 * to be written.
	 */
	private int index;
	/**
	 * Bytes of the buffer filled from the wrapped file in read mode.
	 */
	private int used;
	private int threshold;
}
