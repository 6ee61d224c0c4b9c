package com.elronor.crossworks.provider;

import com.elronor.crossworks.util.Util;

import javax.crypto.spec.IvParameterSpec;

/**
 * An algorithm parameter specification class for CAST5
 * Derived from javax.crypto.spec.IvParameterSpec.
 */
public class Cast5CBCParameterSpec extends IvParameterSpec {
	private byte[] _iv;
	private int _keyLength;

/**
 * Create a new Cast5CBCParameterSpec object, given the values.
 */
public Cast5CBCParameterSpec(byte[] iv, int keyLength) {
	// IvParameterSpec copies the IV and rejects a null one; getIV() below reads it back from
	// there, as a fresh copy.
	super(iv);
	// Stored as given with no range check; Cast5CBCParameters passes it through unchanged.
	_keyLength = keyLength;
	}

/**
 * Get the key length of this parameter spec.
 *
 * @return key length
 */
public int getKeyLength() {
	return _keyLength;
	}

/**
 * Get a string representation for debugging purposes.
 *
 * @return string representation of the object
 */
public String toString() {
	StringBuffer buf = new StringBuffer();
	byte[] iv = getIV();

	buf.append("\nIV: " + iv.length +
           " bytes: " + Util.toString(iv));
	buf.append("\nkey length: " + _keyLength);

	return(buf.toString());
	}
}
