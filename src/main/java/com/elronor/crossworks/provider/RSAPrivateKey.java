package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * An RSA private key decoded from its PKCS #1 form (RSAPrivateKey) or from a PKCS #8
 * PrivateKeyInfo that holds one:
 * <pre>
 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1,
 *   prime2, exponent1, exponent2, coefficient }
 * </pre>
 * Its encoding is PKCS #8, as the JDK's RSA key factory makes it.
 */
public class RSAPrivateKey implements RSAPrivateCrtKey {

	private static final long serialVersionUID = 1L;

	private final BigInteger[] values = new BigInteger[8];

	public RSAPrivateKey(byte[] encoded) throws CodingException {
		ASN1Object key = DerCoder.decode(encoded);
		if (key.countComponents() == 3 && key.getComponentAt(1).isA(ASN.SEQUENCE)) {
			// PKCS #8: the PKCS #1 key is in the OCTET STRING.
			key = DerCoder.decode((byte[]) key.getComponentAt(2).getValue());
		}
		if (key.countComponents() < 9) {
			throw new CodingException("Not a PKCS#1 RSAPrivateKey");
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = (BigInteger) key.getComponentAt(i + 1).getValue();
		}
	}

	public BigInteger getModulus() {
		return values[0];
	}

	public BigInteger getPublicExponent() {
		return values[1];
	}

	public BigInteger getPrivateExponent() {
		return values[2];
	}

	public BigInteger getPrimeP() {
		return values[3];
	}

	public BigInteger getPrimeQ() {
		return values[4];
	}

	public BigInteger getPrimeExponentP() {
		return values[5];
	}

	public BigInteger getPrimeExponentQ() {
		return values[6];
	}

	public BigInteger getCrtCoefficient() {
		return values[7];
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public byte[] getEncoded() {
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(values[0], values[1],
				values[2], values[3], values[4], values[5], values[6], values[7])).getEncoded();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
