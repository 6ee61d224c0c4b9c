package com.elronor.crossworks.provider.pkcs12;

import java.util.Arrays;

import javax.crypto.interfaces.PBEKey;

/**
 * A password as a PKCS #12 password based encryption key. Its encoding is the password as a
 * BMPString (two octets a character, big endian) followed by two zero octets (RFC 7292,
 * appendix B.1); ciphers of the PKCS #12 PBE scheme take the password itself.
 */
public class PKCS12PBEKeySpec implements PBEKey {

	private static final long serialVersionUID = 1L;

	private final char[] password;

	public PKCS12PBEKeySpec(char[] password) {
		this.password = password == null ? new char[0] : password.clone();
	}

	public char[] getPassword() {
		return password.clone();
	}

	public byte[] getSalt() {
		return null;
	}

	public int getIterationCount() {
		return 0;
	}

	public String getAlgorithm() {
		return "PBE";
	}

	public String getFormat() {
		return "PKCS12";
	}

	public byte[] getEncoded() {
		byte[] encoded = new byte[(password.length + 1) * 2];
		for (int i = 0; i < password.length; i++) {
			encoded[2 * i] = (byte) (password[i] >>> 8);
			encoded[2 * i + 1] = (byte) password[i];
		}
		return encoded;
	}

	public boolean equals(Object obj) {
		return obj instanceof PKCS12PBEKeySpec && obj.getClass() == getClass()
			&& Arrays.equals(password, ((PKCS12PBEKeySpec) obj).password);
	}

	public int hashCode() {
		return Arrays.hashCode(password);
	}
}
