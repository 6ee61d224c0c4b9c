/*
 * Adapts BouncyCastle's CBC MAC over CAST5 to the JCE MacSpi interface. engineInit builds and keys
 * a fresh MAC, and the other methods pass their calls on to it.
 */
package com.elronor.crossworks.jce;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The CAST5 MAC: a CBC MAC over CAST5 (BouncyCastle's), keyed with the first key length octets of
 * the key and cut to the MAC length that a Cast5MACParameterSpec gives (8 and all of the key
 * without one).
 */
public class Cast5MAC extends MacSpi {

	private CBCBlockCipherMac mac = new CBCBlockCipherMac(new CAST5Engine());

	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] keyBytes = key.getEncoded();
		if (keyBytes == null) {
			throw new InvalidKeyException("CAST5 MAC needs a key with an encoding");
		}
		int macLength = 8;
		int keyLength = keyBytes.length;
		// A Cast5MACParameterSpec can only shorten the key, never lengthen it. A 16-octet key with
		// spec (4, 10) uses the first 10 octets and gives a 4-octet MAC; without a spec, the whole
		// key and 8 octets are used.
		if (params instanceof Cast5MACParameterSpec) {
			macLength = ((Cast5MACParameterSpec) params).getMacLength();
			keyLength = Math.min(keyLength, ((Cast5MACParameterSpec) params).getKeyLength());
		} else if (params != null) {
			throw new InvalidAlgorithmParameterException("Parameter must be Cast5MACParameterSpec.");
		}
		byte[] macKey = new byte[keyLength];
		System.arraycopy(keyBytes, 0, macKey, 0, keyLength);
		// BouncyCastle takes the MAC size in bits, hence the factor of 8.
		mac = new CBCBlockCipherMac(new CAST5Engine(), macLength * 8);
		mac.init(new KeyParameter(macKey));
	}

	protected int engineGetMacLength() {
		return mac.getMacSize();
	}

	protected void engineUpdate(byte input) {
		mac.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		mac.update(input, offset, len);
	}

	protected byte[] engineDoFinal() {
		// The output array is sized by the MAC's own size, so it matches the length set at init.
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	protected void engineReset() {
		mac.reset();
	}
}
