package com.elronor.crossworks.jce;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SSH "arcfour256" cipher (RFC 4345): RC4 with a 256 bit key whose first 1536 keystream
 * octets are discarded. The stream cipher itself is the JCE's ARCFOUR.
 */
public class RC4Cipher {

	public static final String NAME = "arcfour256";

	/** Key length in octets. */
	public static final int KEY_LENGTH = 32;

	private static final int DISCARD = 1536;

	private Cipher cipher;

	public RC4Cipher() {
	}

	/**
	 * @param encrypt true to encrypt, false to decrypt (the same for a stream cipher)
	 * @param key at least 32 octets; the first 32 are used
	 */
	public void init(boolean encrypt, byte[] key) throws GeneralSecurityException {
		byte[] k = new byte[KEY_LENGTH];
		System.arraycopy(key, 0, k, 0, KEY_LENGTH);
		cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
		cipher.update(new byte[DISCARD]);
	}

	/**
	 * Transforms len octets of data in place from off.
	 */
	public void transform(byte[] data, int off, int len) throws GeneralSecurityException {
		byte[] out = cipher.update(data, off, len);
		if (out != null) {
			System.arraycopy(out, 0, data, off, out.length);
		}
	}

	public String getAlgorithm() {
		return NAME;
	}

	public int getBlockSize() {
		return 8;
	}
}
