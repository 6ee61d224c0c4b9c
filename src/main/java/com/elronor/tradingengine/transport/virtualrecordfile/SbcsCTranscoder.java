/*
 * Transcodes single-byte character data one byte at a time through a lookup table from SbcsTables,
 * so output length equals input length and nothing carries between calls. Instances come only from
 * getInstance, which returns null when no table exists for the pair of code names.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SbcsCTranscoder implements ICTranscoder {
	private SbcsCTranscoder(int[] table) {
		this.table = table;
	}

	public boolean preserveLength() {
		return true;
	}

	public int remaining() {
		return 0;
	}

	public void reset() {
	}

	public static boolean isSupported(String inCodeName, String outCodeName) throws IOException {
		if (SbcsTables.getTable(inCodeName, outCodeName) != null)
			return true;
		else
			return false;
	}

	public static ICTranscoder getInstance(String inCodeName, String outCodeName) throws IOException {
		int[] table = SbcsTables.getTable(inCodeName, outCodeName);
		if (table != null)
			return new SbcsCTranscoder(table);
		else
			return null;
	}

	public static int getDefaultPaddingCode(String codeName) {
		return SbcsTables.getDefaultPaddingCode(codeName);
	}

	/**
	 * Writes inLength bytes starting at outOffset and returns inLength.
	 */
	public int transcode(byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength) {
		transcode(table, in, inOffset, out, outOffset, inLength);
		return inLength;
	}

	/**
	 * Reads the input's backing array from index 0 up to its limit and writes at the output's
	 * position; neither buffer's position moves.
	 */
	public int transcode(ByteBuffer in, ByteBuffer out) {
		transcode(table, in.array(), 0, out.array(), out.position(), 
				in.limit());
		return in.limit();
	}

	private void transcode(int table[], byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		if (table == null)
			System.arraycopy(in, inOffset, out, outOffset, length);
		else
			for (int index = 0; index < length; index++)
				out[outOffset + index] = (byte) transcode(table, in[inOffset + index]);

	}

	// maps one byte through the 256-entry table
	private int transcode(int table[], int c) {
		// c & 255 maps a signed byte such as -1 to index 255.
		return table[c & 255] & 255;
	}

	private int[] table;
}
