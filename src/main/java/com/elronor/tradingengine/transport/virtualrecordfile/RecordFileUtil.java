/*
 * Static helpers for record files: choosing a line separator, deciding whether two attribute sets
 * need a transform, and mapping EBCDIC text formats to binary ones. It also counts or walks
 * records through RecordFileAccess.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordAttributes;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordContext;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess.RecordFormat;

import java.io.IOException;

public class RecordFileUtil {
	static byte[] guessLineSeparator() {
		byte b[] = null;
		String s = System.getProperty("line.separator");
		// A missing or one-character separator gives LF; any longer one, such as CR LF, gives CR
		// LF.
		if (s == null || s.length() <= 1)
			b = (new byte[] { 10 });
		else
			b = (new byte[] { 13, 10 });
		return b;
	}

	public static boolean needTransform(RecordAttributes virtual,
			RecordAttributes local) {
		if (virtual == null)
			return false;
		// A null character set on either side matches anything, and names compare without case.
		// local is dereferenced here, so it must be non-null whenever virtual is.
		if (virtual.recFmt == local.recFmt && virtual.recLen == local.recLen
				&& virtual.paddingCode == local.paddingCode
				&& (virtual.charSet == null || local.charSet == null
						|| virtual.charSet.equalsIgnoreCase(local.charSet)))
			return false;
		else
			return true;
	}

	static RecordFormat getCompatibleRecordFormat(RecordAttributes attr) {
		String charSet = getCompatibleCharSet(attr);		
		if (charSet != null) {
			switch (attr.recFmt) {
			case FIXED_TEXT:
				// Text in EBCDIC is treated as binary of the same fixed or variable kind; the name
				// must match exactly, case included.
				if (charSet.equals("EBCDIC"))
					return RecordFormat.FIXED_BINARY;
				break;

			case VARIABLE_TEXT:
				if (charSet.equals("EBCDIC"))
					return RecordFormat.VARIABLE_BINARY;
				break;
			}
		}
		return attr.recFmt;
	}

	static String getCompatibleCharSet(RecordAttributes attr) {
		String charSet = attr.charSet;
		switch (attr.recFmt) {
		case FIXED_TEXT:
		case VARIABLE_TEXT:
			if (charSet == null)
				charSet = "ASCII";
			break;
		}
		return charSet;
	}

	public static long length(RecordFileAccess file) throws IOException,
			RecordFileException {
		RecordContext context = null;
		context = file.save(context);
		long recCnt = file.seekEof();
		file.restore(context);
		return recCnt;
	}

	static long walk(RecordFileAccess file, long recordCountMax, long timeOutMillis) throws IOException,
			RecordFileException {
		long startTime = 0L;
		int loopCount = 0;
		if (recordCountMax < file.getRecordCount())
			file.rewind();
		if (timeOutMillis != 0L)
			startTime = System.currentTimeMillis();
		// the clock is only checked every few records
		while (file.getRecordCount() < recordCountMax && file.skip() >= 0) {
			// With no timeout the clock is never read. With one, loopCount runs 0 to 10 first, so
			// the clock is read once every 12 skips.
			if (timeOutMillis == 0L || loopCount++ <= 10)
				continue;
			if (System.currentTimeMillis() >= startTime + timeOutMillis)
				break;
			loopCount = 0;
		}
		return file.getRecordCount();
	}
}
