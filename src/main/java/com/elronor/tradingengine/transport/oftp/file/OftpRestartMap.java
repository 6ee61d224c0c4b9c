/*
 * Stores restart points in a file as 64-byte slots. Each slot holds a record count, a byte count
 * and a raw file position as 8-byte big-endian values at offsets 0, 8 and 16. The constructor
 * loads every whole slot into an array and leaves the file pointer after them, so registrations
 * append. Lookups scan for the last point at or below a target, which relies on the points
 * ascending. truncate drops points past a file position from both the array and the file.
 */
package com.elronor.tradingengine.transport.oftp.file;

import java.io.IOException;
import java.io.RandomAccessFile;

public class OftpRestartMap {

	private RandomAccessFile file;
	private OftpRestartPoint[] map;
	/**
	 * Index of the newest usable point, or -1 when empty; truncate lowers it and the lookups scan
	 * only up to it.
	 */
	int last;

	private static final int RESTART_POINT_LENGTH = 64;

	public OftpRestartMap(RandomAccessFile file) throws IOException {
		this.file = file;
		loadMap();
	}

	/**
	 * Example: points at positions 100, 200 and 300 with truncate(250) keep two, so last becomes 1
	 * and the file is cut to 128 bytes. The seek places later appends right after the kept slots.
	 */
	public void truncate(long filePosition) throws IOException {
		if (map == null || last < 0 || map[last].filePosition <= filePosition) {
			return;
		}
		int prevLast = last;
		for (int i = 0; i <= last; i++) {
			if (map[i].filePosition > filePosition) {
				last = i-1;
				break;
			}
		}
		if (last < prevLast) {
			long truncatePosition = (last + 1) * RESTART_POINT_LENGTH;
			file.getChannel().truncate(truncatePosition);
			file.seek(truncatePosition);
		}
	}

	/**
	 * Returns the last point whose record count does not exceed recordCount. If none exceeds it,
	 * the result is the final point; if the first point already exceeds it, or there are no
	 * points, the result is null. Example: counts 10, 20 and 30 with a target of 25 give the point
	 * at 20.
	 */
	public OftpRestartPoint lookupByRecordCount(long recordCount) {
		if (map == null) {
			return null;
		}
		int found = last;
		for (int i = 0; i <= last; i++) {
			if (map[i].recordCount > recordCount) {
				found = i - 1;
				break;
			}
		}
		return (found >= 0) ? map[found] : null;
	}

	/**
	 * Same search, comparing virtual byte count (byte count plus recordCount times recSepLen)
	 * against KByteCount*1024.
	 */
	public OftpRestartPoint lookupByKByteCount(long KByteCount, int recSepLen) {
		if (map == null) {
			return null;
		}
		int found = last;
		for (int i = 0; i <= last; i++) {
			if (virtualByteCount(map[i], recSepLen) > (KByteCount * 1024)) {
				found = i - 1;
				break;
			}
		}
		return (found >= 0) ? map[found] : null;
	}

	public void registerRestartPoint(long recordCount, long byteCount,
			long filePosition) throws IOException {
		OftpRestartPoint rp = null;
		byte[] buf = new byte[RESTART_POINT_LENGTH];

		// A point is appended only if all three values exceed those of the last loaded point,
		// which keeps the file ascending. The write goes only to the file: map and last keep the
		// values from loading or truncate, so this check and later lookups do not see the new
		// point.
		if ((map != null) && (last >= 0) && (
				(recordCount <= map[last].recordCount) ||
				(byteCount <= map[last].byteCount) ||
				(filePosition <= map[last].filePosition)
				)
			) {
			return;
		}
		rp = OftpRestartPoint.setup(rp, recordCount, byteCount, filePosition);
		formatPoint(rp, buf);
		file.write(buf);
		return;
	}


	public static class OftpRestartPoint {
		private long filePosition;
		private long recordCount;
		private long byteCount;

		private static OftpRestartPoint setup(OftpRestartPoint rp,
				long recordCount, long byteCount, long filePosition) {
			if (rp == null) {
				rp = new OftpRestartPoint();
			}
			rp.recordCount = recordCount;
			rp.byteCount = byteCount;
			rp.filePosition = filePosition;
			return rp;
		}

		public long getRecordCount() {
			return recordCount;
		}

		public long getByteCount() {
			return byteCount;
		}

		public long getFilePosition() {
			return filePosition;
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append(recordCount + " " + byteCount + " " + filePosition);
			return s.toString();
		}

	}


	private void loadMap() throws IOException {
		file.seek(0);
		last = -1;
		// A trailing partial slot is ignored, and the pointer stops before it.
		int n = (int)(file.length()/RESTART_POINT_LENGTH);
		if (n <= 0) {
			return;
		}
		map = new OftpRestartPoint[n];
		for (int i = 0; i < n; i++) {
			map[i] = loadPoint();
		}
		if (n > 0) {
			last = n-1;
		}
	}

	private OftpRestartPoint loadPoint() throws IOException {
		byte[] buf = new byte[RESTART_POINT_LENGTH];
		file.readFully(buf, 0, buf.length);
		return parsePoint(buf);
	}

	private static OftpRestartPoint parsePoint(byte[] buf) {
		long recordCount = parseLong(buf, 0);
		long byteCount = parseLong(buf, 8);
		long filePosition = parseLong(buf, 16);
		return OftpRestartPoint.setup(null, recordCount, byteCount, filePosition);
	}

	private static void formatPoint(OftpRestartPoint rp, byte[] buf) {
		formatLong(rp.recordCount, buf, 0);
		formatLong(rp.byteCount, buf, 8);
		formatLong(rp.filePosition, buf, 16);
	}

	/**
	 * Reads big-endian with the top bit masked off, so stored values come back as non-negative;
	 * formatLong applies the same mask when writing.
	 */
	private static long parseLong(byte[] buf, int off) {
		long l = 0;
		l |= ((long)(buf[off+0] & 0x7F) << 56);
		l |= ((long)(buf[off+1] & 0xFF) << 48);
		l |= ((long)(buf[off+2] & 0xFF) << 40);
		l |= ((long)(buf[off+3] & 0xFF) << 32);
		l |= ((long)(buf[off+4] & 0xFF) << 24);
		l |= ((long)(buf[off+5] & 0xFF) << 16);
		l |= ((long)(buf[off+6] & 0xFF) << 8);
		l |= ((long)(buf[off+7] & 0xFF) << 0);
		return l;
	}

	private static void formatLong(long l, byte[] buf, int off) {
		buf[off+0] = (byte)((l >> 56) & 0x7F);
		buf[off+1] = (byte)((l >> 48) & 0xFF);
		buf[off+2] = (byte)((l >> 40) & 0xFF);
		buf[off+3] = (byte)((l >> 32) & 0xFF);
		buf[off+4] = (byte)((l >> 24) & 0xFF);
		buf[off+5] = (byte)((l >> 16) & 0xFF);
		buf[off+6] = (byte)((l >>  8) & 0xFF);
		buf[off+7] = (byte)((l >>  0) & 0xFF);
	}

	private static long virtualByteCount(OftpRestartPoint rp, int recSepLen) {
		return rp.byteCount + (rp.recordCount * recSepLen);
	}



}
