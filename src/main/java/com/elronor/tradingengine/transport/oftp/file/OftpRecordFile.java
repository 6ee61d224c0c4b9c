/*
 * Pairs a record file reader or writer with an optional restart map so that a transfer can be
 * restarted at a record count or at a kilobyte count of virtual data. Virtual byte counts add a
 * separator length per record to the raw byte count. When the file cannot fast-seek, a lookup
 * first starts the file at the nearest saved restart point at or below the target. It then moves
 * forward record by record. A RecordFileException during a lookup empties the map and restarts the
 * file from zero. registerRestartPoint appends the file's current position to the map.
 */
package com.elronor.tradingengine.transport.oftp.file;

import com.elronor.tradingengine.transport.oftp.file.OftpRestartMap.OftpRestartPoint;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordContext;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileFactory;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.RandomAccessFile;

public class OftpRecordFile
{

	/**
	 * Underlying record reader or writer; every data, count and position call delegates to it.
	 */
	RecordFileAccess file;
	/**
	 * Saved restart points; null when no map file was supplied, and then lookups and
	 * registerRestartPoint ignore it.
	 */
	OftpRestartMap map;
	/**
	 * Separator length counted once per record in virtual byte counts; it stays 0 until
	 * setVirtualRecordSeparatorLength is called, and seekByKB also uses it in its fixed-record
	 * arithmetic.
	 */
	int recSepLen;

	public OftpRecordFile(RecordFileAccess file, OftpRestartMap map) {
		this.file = file;
		this.map = map;
	}

	/**
	 * Builds a reader when readMode is true and a writer otherwise; the restart map is opened only
	 * when rawMap is non-null.
	 */
	public OftpRecordFile(boolean readMode,
			RandomAccessFile rawFile, RandomAccessFile rawMap,
			RecordAttributes virtual, RecordAttributes local)
			throws IOException, RecordFileException {
		if (readMode) {
			file = RecordFileFactory.getReaderInstance(rawFile, virtual, local);
		} else {
			file = RecordFileFactory.getWriterInstance(rawFile, virtual, local);
		}
		if (rawMap != null) {
			map = new OftpRestartMap(rawMap);
		}
	}

	/**
	 * Same as the RandomAccessFile constructor, except the record data comes from a VirtualData
	 * source.
	 */
	public OftpRecordFile(boolean readMode,
			VirtualData rawFile, RandomAccessFile rawMap,
			RecordAttributes virtual, RecordAttributes local)
			throws IOException, RecordFileException {
		if (readMode) {
			file = RecordFileFactory.getReaderInstance(rawFile, virtual, local);
		} else {
			file = RecordFileFactory.getWriterInstance(rawFile, virtual, local);
		}
		if (rawMap != null) {
			map = new OftpRestartMap(rawMap);
		}
	}

	public void end(boolean syncDesirable) throws IOException {
		file.end(syncDesirable);
	}

	public void flush() throws IOException {
		file.flush();
	}

	public int skip() throws IOException, RecordFileException {
		return file.skip();
	}

	public int read(byte[] buf, int off, int len)
			throws IOException, RecordFileException {
		return file.read(buf, off, len);
	}

	public void write(byte[] buf, int off, int len)
			throws IOException, RecordFileException {
		file.write(buf, off, len);
	}

	public long getRecordCount() {
		return file.getRecordCount();
	}

	public long getByteCount() {
		return file.getByteCount();
	}

	/**
	 * A null rp starts the file with all three counters at zero, that is, from the beginning.
	 */
	private static void fileStart(RecordFileAccess file, OftpRestartPoint rp) throws IOException {
		long recordCount = (rp != null) ? rp.getRecordCount() : 0;
		long byteCount = (rp != null) ? rp.getByteCount() : 0;
		long filePosition = (rp != null) ? rp.getFilePosition() : 0;
		file.start(recordCount, byteCount, filePosition);
	}

	/**
	 * When record lengths are not preserved, no restart is attempted: the map is emptied and 0 is
	 * returned. Otherwise, points past the raw file's current length are dropped before the
	 * lookup, and the walk is limited to 2000 ms.
	 */
	public long lookupByKByteCount(long virtualKbyteCountMax)
			throws IOException, RecordFileException
	{
		OftpRestartPoint rp = null;
		long kByteCount = 0;
		int recSepLen = getVirtualRecordSeparatorLength();
		boolean caught = false;

		if (!file.preserveLengthOfRecords()) {
			if (map != null) map.truncate(0);
			fileStart(file, null);
			return 0;
		}

		try {
			if (!file.canFastSeek() && map != null) {
				map.truncate(file.getRawFileLength());
				rp = map.lookupByKByteCount(virtualKbyteCountMax, recSepLen);
			}
			fileStart(file, rp);
			kByteCount = seekByKB(virtualKbyteCountMax, 2000);
		} catch (RecordFileException e) {
			System.err.println("Caught RecordFileException: " + e.getMessage());
			caught = true;
		} finally {
			// Runs only after a RecordFileException; an IOException leaves caught false and
			// propagates without this reset to zero.
			if (caught) {
				System.err.println("Forcing restart from the beginning");
				if (map != null) map.truncate(0);
				fileStart(file, null);
				kByteCount = 0;
			}
		}

		return kByteCount;
	}

	public long lookupByKByteCount() throws IOException, RecordFileException {
		return lookupByKByteCount(0x4000000000L);
	}

	/**
	 * Strict variant: it walks with no time limit and throws unless exactly virtualKByteCount is
	 * reached. It neither checks preserveLengthOfRecords nor trims the map, and it does not fall
	 * back to zero.
	 */
	public long seekByKByteCount(long virtualKByteCount)
			throws IOException, RecordFileException
	{
		OftpRestartPoint rp = null;
		int recSepLen = getVirtualRecordSeparatorLength();
		if (!file.canFastSeek() && map != null) {
			rp = map.lookupByKByteCount(virtualKByteCount, recSepLen);
		}
		fileStart(file, rp);
		long result = seekByKB(virtualKByteCount);
		if (result != virtualKByteCount) {
			throw new RecordFileException("can seek to specified position");
		}
		return result;
	}

	/**
	 * Record-count counterpart of lookupByKByteCount, with the same fallback and 2000 ms limit,
	 * but the forward move is file.seek by record count instead of the kilobyte walk.
	 */
	public long lookupByRecordCount(long recordCountMax)
			throws IOException, RecordFileException
	{
		OftpRestartPoint rp = null;
		long recordCount = 0;
		boolean caught = false;

		if (!file.preserveLengthOfRecords()) {
			if (map != null) map.truncate(0);
			fileStart(file, null);
			return 0;
		}

		try {
			if (!file.canFastSeek() && map != null) {
				map.truncate(file.getRawFileLength());
				rp = map.lookupByRecordCount(recordCountMax);
			}
			fileStart(file, rp);
			recordCount = file.seek(recordCountMax, 2000);
		} catch (RecordFileException e) {
			System.err.println("Caught RecordFileException: " + e.getMessage());
			caught = true;
		} finally {
			if (caught) {
				System.err.println("Forcing restart from the beginning");
				if (map != null) map.truncate(0);
				fileStart(file, null);
				recordCount = 0;
			}
		}

		return recordCount;
	}

	public long lookupByRecordCount() throws IOException, RecordFileException {
		return lookupByRecordCount(RecordAttributes.RECORD_COUNT_MAX);
	}

	/**
	 * Throws unless file.seek lands on exactly recordCount; there is no fallback to the beginning.
	 */
	public long seekByRecordCount(long recordCount)
			throws IOException, RecordFileException
	{
		OftpRestartPoint rp = null;
		if (!file.canFastSeek() && map != null) {
			rp = map.lookupByRecordCount(recordCount);
		}
		fileStart(file, rp);
		long result = file.seek(recordCount);
		if (result != recordCount) {
			throw new RecordFileException("can seek to specified position");
		}
		return result;
	}

	/**
	 * Registers a point only under the same conditions in which the lookups consult the map: a map
	 * exists, the file cannot fast-seek, and record lengths are preserved.
	 */
	public void registerRestartPoint() throws IOException {
		if (map != null && !file.canFastSeek() && file.preserveLengthOfRecords()) {
			map.registerRestartPoint(file.getRecordCount(),
					file.getByteCount(), file.getFilePosition());
		}
	}

	/**
	 * For example, 3 records holding 100 bytes in total with recSepLen 2 give 106.
	 */
	public long getVirtualByteCount() {
		return file.getByteCount() + ((recSepLen == 0) ? 0 : (file.getRecordCount() * recSepLen));
	}

	public void setVirtualRecordSeparatorLength(int recSepLen) {
		this.recSepLen = recSepLen;
	}

	public int getVirtualRecordSeparatorLength() {
		return recSepLen;
	}


	/*****************************************************************************

	The following routines provide generic support for seeking and backout processing
	of record oriented file formats.

	 *
	 * The switch fallthrough is intentional here.
	 ****************************************************************************/
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SF_SWITCH_FALLTHROUGH",
		justification = "The switch fallthrough is intentional here.")
	public long seekByKB(long virtualKByteCountMax, long timeOutMillis)
			throws IOException, RecordFileException
	{
		// Leaves the file at a record start and returns the kilobyte boundary found for it, at
		// most virtualKByteCountMax, or -1 if the walk found none; a timeOutMillis of 0 means no
		// time limit.
		long retKB = virtualKByteCountMax;

		RecordFormat recFmt = file.getRecordFormat();
		long recLen = file.getRecordLength();

		switch (recFmt) {
			case FIXED_TEXT:
			case FIXED_BINARY: {
				// With fast seek, file.length() is treated as a record count and the file jumps to
				// the record holding the target. Example: 100 records of 80 bytes, recSepLen 0,
				// max 10 KB: 8000 is below 10240, so retKB is 7, length is 7168 and recordCount is
				// 89.
				if (file.canFastSeek()) {
					long recordCountMax = file.length();
					long length = recordCountMax * (recLen + recSepLen);
					long lengthMax = virtualKByteCountMax * 1024;

					if (length > lengthMax) {
						length = lengthMax;
					} else {
						retKB = length / 1024;
						length = retKB * 1024;
					}
					long recordCount = length / (recLen + recSepLen);

					file.seek(recordCount);
				}
			}
			// FALLTHROUGH
			// Fall through and use walkByKB to do the backout processing
			case VARIABLE_BINARY:
			// Variable formats get no jump, so the walk starts from wherever fileStart left the
			// file.
			case VARIABLE_TEXT: {
			}
				break;
			case OCTET_STREAM: {
				throw new RecordFileException(
						"operation not supported for this record format");
			}
			default: {
				throw new RecordFileException("unknown record format");
			}
		}

		// The walk's result replaces retKB, so the fixed-record computation only decides where the
		// walk begins.
		retKB = walkByKB(virtualKByteCountMax, timeOutMillis);

		return retKB;
	}

	/**
	 * A zero timeout disables the clock check in walkByKB.
	 */
	public long seekByKB(long virtualKByteCount)
			throws IOException, RecordFileException {
		return seekByKB(virtualKByteCount, 0);
	}

	/**
	 * Keeps contexts for the start of the current record and the next one, and remembers the last
	 * record start whose span from curr to next holds a kilobyte boundary. It stops at maxK, at
	 * end of data or on timeout. It then restores that start and returns its boundary, or returns
	 * -1 after restoring the starting position.
	 */
	private long walkByKB(long virtualKByteCountMax, long timeOutMillis)
			throws IOException, RecordFileException
	{
		RecordContext currCtx = null;
		RecordContext nextCtx = null;
		RecordContext hintCtx = null;
		RecordContext tempCtx = null;

		long startTime = 0;
		int loopCount = 0;
		long maxK = virtualKByteCountMax;
		long curr = -1, next = -1, hintK = -1;

		if (timeOutMillis != 0) {
			startTime = System.currentTimeMillis();
		}

		// curr and next are equal before the first skip, so the first check matches only if the
		// start already sits exactly on a kilobyte boundary.
		curr = getVirtualByteCount();
		hintCtx = file.save(hintCtx);
		next = curr;
		currCtx = file.save(currCtx);
		nextCtx = file.save(nextCtx);

		for (;;) {
			long vK = matchSomeKbBoundary(curr, next, maxK);
			if (vK >= 0) {
				// The old hint context is no longer referenced and becomes the object handed to
				// the next save; the current record start becomes the hint.
				tempCtx = hintCtx;
				hintCtx = currCtx;
				hintK = vK;
				if (vK >= maxK) {
					break;
				}
			} else {
				// No boundary in this record, so its start context is the one handed to the next
				// save.
				tempCtx = currCtx;
			}

			// A negative skip result ends the walk at end of data.
			if (file.skip() < 0) {
				break;
			}
			// The clock is read only when loopCount passes 10, which happens every twelfth record,
			// and the count then restarts.
			if (timeOutMillis != 0 && loopCount++ > 10) {
				if (System.currentTimeMillis() >= startTime + timeOutMillis) {
					break;
				}
				loopCount = 0;
			}
			// Moves the window one record forward.
			curr = next;
			next = getVirtualByteCount();
			currCtx = nextCtx;
			nextCtx = file.save(tempCtx);
		}
		file.restore(hintCtx);

		return hintK;
	}

	/**
	 * Returns the KB boundary B with curr <= B*1024 < next. It prefers maxK when it lies in that
	 * span, then curr when curr is exactly on a boundary, then the last boundary before next, and
	 * returns -1 if none applies. Example: curr 2000, next 2100, maxK 10 gives 2.
	 */
	private static long matchSomeKbBoundary(long curr, long next, long maxK) {
		long currR = (curr / 1024) * 1024;
		long nextR = (next / 1024) * 1024;
		long maxR = maxK * 1024;
		long hintK = -1;
		if (curr <= maxR && maxR < next) {
			hintK = maxR / 1024;
		} else if (curr == currR) {
			hintK = currR / 1024;
		} else if (curr <= nextR && nextR < next) {
			hintK = nextR / 1024;
		}
		return hintK;
	}

}
