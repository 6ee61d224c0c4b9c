package com.elronor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream in ASCII or EBCDIC and hands out ASCII characters. The byte as it stood in the
 * stream before conversion stays available through readLastOriginal().
 */
public class CharacterFormatInputStream extends InputStream
{
	/** Format of a stream that is already ASCII. */
	public static final int ASCII = 0;
	/** Format of an EBCDIC stream, converted to ASCII while reading. */
	public static final int EBCDIC = 1;

	private final InputStream in;
	private final int format;
	private int lastOriginal = -1;

	public CharacterFormatInputStream(InputStream in, int format)
	{
		if (format != ASCII && format != EBCDIC)
		{
			throw new IllegalArgumentException("Unknown character format: " + format);
		}
		this.in = in;
		this.format = format;
	}

	public int getFormat()
	{
		return format;
	}

	public String getFormatAsString()
	{
		return format == EBCDIC ? "EBCDIC" : "ASCII";
	}

	/**
	 * Returns the next character in ASCII, or -1 at the end of the stream.
	 */
	@Override
	public int read() throws IOException
	{
		lastOriginal = in.read();
		if (lastOriginal == -1 || format == ASCII)
		{
			return lastOriginal;
		}
		return CharacterConvert.ebcdicToAscii(lastOriginal);
	}

	/**
	 * Returns the unconverted byte that the last read() took from the stream, or -1 at its end.
	 */
	public int readLastOriginal()
	{
		return lastOriginal;
	}

	@Override
	public int available() throws IOException
	{
		return in.available();
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}

	@Override
	public boolean markSupported()
	{
		return in.markSupported();
	}

	@Override
	public synchronized void mark(int readLimit)
	{
		in.mark(readLimit);
	}

	@Override
	public synchronized void reset() throws IOException
	{
		in.reset();
	}
}
