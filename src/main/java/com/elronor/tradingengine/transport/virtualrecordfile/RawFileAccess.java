/*
 * Contract for a positioned byte file: read, skip and write at a current position, move it with
 * seek, rewind or seekEof, and ask canBuffer and canSync whether buffering and sync are offered.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.io.SyncFailedException;

public interface RawFileAccess {
	boolean canBuffer();
	boolean canSync();
	void setBuffer(int length) throws IOException;
	void setBuffer() throws IOException;
	void flush() throws IOException;
	void sync() throws IOException, SyncFailedException;
	long tell() throws IOException;
	void seek(long pos) throws IOException;
	int read(byte b[], int off, int len) throws IOException;
	int read() throws IOException;
	int skip(int len) throws IOException;
	void write(byte b[], int off, int len) throws IOException;
	long length() throws IOException;
	void seekEof() throws IOException;
	boolean isEof() throws IOException;
	void rewind() throws IOException;
}
