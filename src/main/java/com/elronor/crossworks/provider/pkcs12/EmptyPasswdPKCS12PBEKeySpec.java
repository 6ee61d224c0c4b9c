package com.elronor.crossworks.provider.pkcs12;

/**
 * A PKCS #12 password key whose empty password is encoded as no octets at all, rather than as
 * the two terminating zero octets; some PKCS #12 files are protected that way.
 */
public class EmptyPasswdPKCS12PBEKeySpec extends PKCS12PBEKeySpec {

	private static final long serialVersionUID = 1L;

	public EmptyPasswdPKCS12PBEKeySpec(char[] password) {
		super(password);
	}

	public byte[] getEncoded() {
		return getPassword().length == 0 ? new byte[0] : super.getEncoded();
	}
}
