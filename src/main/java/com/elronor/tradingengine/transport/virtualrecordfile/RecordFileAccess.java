/*
 * Defines record-level access over a raw file: records are read, written or skipped one at a time
 * while record count, byte count and file position are tracked. A position can be saved into a
 * RecordContext and restored later. RecordAttributes describe a layout by format, record length,
 * padding code and character set.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;

public interface RecordFileAccess {
	void start(long recordCount, long byteCount, long filePosition) throws IOException;
	void end(boolean closing) throws IOException;
	RecordFileAccess.RecordFormat getRecordFormat();
	int getRecordLength();
	long getRecordCount();
	long getByteCount();
	long getFilePosition() throws IOException;
	void mark() throws IOException;
	void reset() throws IOException;
	void flush() throws IOException;
	void sync() throws IOException;
	int read(byte[] bytes, int offset, int length) throws IOException, RecordFileException;
	void write(byte[] bytes, int offset, int length) throws IOException, RecordFileException;
	int skip() throws IOException, RecordFileException;
	void rewind() throws IOException;
	long seek(long recordCount) throws RecordFileException, IOException;
	long estimate() throws IOException, RecordFileException;
	long seekEof() throws IOException, RecordFileException;
	long length() throws IOException, RecordFileException;
	long seek(long recordCount, long byteCount) throws RecordFileException, IOException;
	long seekEof(long recordCount) throws RecordFileException, IOException;
	boolean canFastSeek();
	boolean preserveLengthOfRecords();
	RecordFileAccess.RecordContext save(RecordFileAccess.RecordContext context) throws IOException;
	RecordFileAccess.RecordContext save() throws IOException;
	void restore(RecordFileAccess.RecordContext context) throws IOException;
	long getRawFileLength() throws IOException;

	public static enum RecordFormat {
		FIXED_BINARY, VARIABLE_BINARY, FIXED_TEXT, VARIABLE_TEXT, OCTET_STREAM;
	};

	public static class RecordAttributes {
		public RecordAttributes(RecordFileAccess.RecordFormat recFmt, int recLen) {
			this(recFmt, recLen, 0, null);
		}

		/**
		 * The two-argument form uses padding 0 and no character set.
		 */
		public RecordAttributes(RecordFileAccess.RecordFormat recFmt, int recLen, int paddingCode, String charSet) {
			this.recFmt = recFmt;
			this.recLen = recLen;
			this.paddingCode = paddingCode;
			// a blank character set name counts as none
			if (charSet != null
					&& (charSet.length() == 0 || charSet.trim().length() == 0))
				charSet = null;
			this.charSet = charSet;
		}

		/**
		 * Returns a new object with the same four values, or null for null.
		 */
		public static RecordFileAccess.RecordAttributes duplicate(RecordFileAccess.RecordAttributes original) {
			if (original == null) {
				return null;
			} else {
				return new RecordFileAccess.RecordAttributes(original.recFmt, original.recLen, original.paddingCode,
						original.charSet);
			}
		}

		public RecordFileAccess.RecordFormat getRecFmt() {
			return recFmt;
		}

		public int getRecLen() {
			return recLen;
		}

		public int getPaddingCode() {
			return paddingCode;
		}

		public String getCharSet() {
			return charSet;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("RecordAttributes {");
			sb.append("recFmt=").append(recFmt);
			sb.append(", recLen=").append(recLen);
			sb.append(", paddingCode=").append(paddingCode);
			sb.append(", charSet=").append(charSet);
			sb.append("}");
			return sb.toString();
		}

		/**
		 * Package-private, so RecordFileUtil and RecordFileFactory read these fields directly.
		 */
		RecordFileAccess.RecordFormat recFmt;
		int recLen;
		int paddingCode;
		String charSet;
		/**
		 * Upper bounds of 2^32 records, 2^48 bytes and 65535 bytes per record.
		 */
		public static final long RECORD_COUNT_MAX = 0x100000000L;
		public static final long BYTE_COUNT_MAX = 0x1000000000000L;
		public static final long RECORD_LENGTH_MAX = 65535L;
	}

	/**
	 * One saved position: record count, byte count and raw file position, with subContext able to
	 * chain a further context.
	 */
	public static class RecordContext {

		long recordCount;
		long byteCount;
		long filePosition;
		RecordFileAccess.RecordContext subContext;
	}
}
