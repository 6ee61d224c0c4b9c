package com.elronor.util;

import java.io.InputStream;

/**
 * Reads a stream and hands out its content compressed in the zlib format (RFC 1950).
 */
public class DeflaterInputStream extends java.util.zip.DeflaterInputStream
{
	public DeflaterInputStream(InputStream in)
	{
		super(in);
	}
}
