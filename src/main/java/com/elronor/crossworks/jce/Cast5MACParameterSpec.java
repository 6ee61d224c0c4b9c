package com.elronor.crossworks.jce;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of the CAST5 MAC: the length of the MAC and of the key, in bytes.
 */
public class Cast5MACParameterSpec implements AlgorithmParameterSpec {

	private final int macLength;
	private final int keyLength;

	public Cast5MACParameterSpec(int macLength, int keyLength) {
		this.macLength = macLength;
		this.keyLength = keyLength;
	}

	public int getMacLength() {
		return macLength;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public String toString() {
		return "\nMAC length: " + macLength + "\nkey length: " + keyLength;
	}
}
