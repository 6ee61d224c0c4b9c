package com.dalrolia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream as a row of sections, split where the marker bytes occur: the stream ends at
 * the end of each section until releaseNextSection() moves on to the next one. close() leaves the
 * underlying stream open, so that a reader may close each section; forceClose() closes it.
 */
public class SectionedInputStream extends InputStream {

	private final PushbackInputStream in;
	private final byte[] marker;
	private final boolean markerInSection;
	private boolean sectionEnd;
	private boolean eof;
	private long sectionLength;

	/**
	 * @param markerInSection whether the marker belongs to the section that it starts, or is only
	 * a separator that is left out
	 */
	public SectionedInputStream(InputStream in, byte[] marker, boolean markerInSection) {
		this.in = new PushbackInputStream(in, marker.length);
		this.marker = marker.clone();
		this.markerInSection = markerInSection;
	}

	@Override
	public int read() throws IOException {
		if (sectionEnd) {
			return -1;
		}
		if (!markerInSection && sectionLength == 0) {
			skipMarker();
		} else if (sectionLength > 0 && atMarker()) {
			sectionEnd = true;
			return -1;
		}
		int b = in.read();
		if (b == -1) {
			eof = true;
			sectionEnd = true;
			return -1;
		}
		sectionLength++;
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		int count = 0;
		while (count < length) {
			int b = read();
			if (b == -1) {
				break;
			}
			buffer[offset + count++] = (byte) b;
		}
		return count == 0 ? -1 : count;
	}

	/**
	 * Moves on to the next section.
	 *
	 * @return false when the stream holds no further section
	 */
	public boolean releaseNextSection() throws IOException {
		if (eof) {
			return false;
		}
		sectionEnd = false;
		sectionLength = 0;
		if (!markerInSection) {
			skipMarker();
		}
		int b = in.read();
		if (b == -1) {
			eof = true;
			sectionEnd = true;
			return false;
		}
		in.unread(b);
		return true;
	}

	/**
	 * Leaves the underlying stream open; see forceClose().
	 */
	@Override
	public void close() {
		sectionEnd = true;
	}

	public void forceClose() throws IOException {
		eof = true;
		sectionEnd = true;
		in.close();
	}

	/**
	 * Whether the next bytes are the marker; they stay unread.
	 */
	private boolean atMarker() throws IOException {
		byte[] next = new byte[marker.length];
		int count = 0;
		while (count < next.length) {
			int n = in.read(next, count, next.length - count);
			if (n == -1) {
				break;
			}
			count += n;
		}
		boolean match = count == marker.length;
		for (int i = 0; match && i < count; i++) {
			match = next[i] == marker[i];
		}
		in.unread(next, 0, count);
		return match;
	}

	private void skipMarker() throws IOException {
		if (atMarker()) {
			long skipped = 0;
			while (skipped < marker.length) {
				in.read();
				skipped++;
			}
		}
	}
}
