package com.elronor.crossworks.jce;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.provider.Cast5CBCParameterSpec;

/**
 * Security provider for the ciphers the JRE does not offer under the names the application asks
 * for: CAST5, RC2, RC4, the PKCS #12 password based ciphers and the CAST5 MAC.
 */
public final class CrossworksJCE extends Provider {

	private static final long serialVersionUID = 1L;

	public CrossworksJCE() {
		super("CrossworksJCE", 4.0, "Crossworks provider for CAST5, RC2, RC4, the CAST5 MAC and PKCS #12 ciphers");

		put("AlgorithmParameters.Cast5MAC", "com.elronor.crossworks.jce.Cast5MACParameters");
		put("Mac.Cast5MAC", "com.elronor.crossworks.jce.Cast5MAC");
		// The block ciphers take their mode and padding from the transformation.
		put("Cipher.CAST5", CAST5.class.getName());
		put("Cipher.RC2", RC2.class.getName());
		put("Cipher.RC4", "org.bouncycastle.jcajce.provider.symmetric.ARC4$Base");
		// The PKCS #12 ciphers take a PBEKey such as PKCS12PBEKeySpec and a PBEParameterSpec.
		put("Cipher.PBEWithSHA1And3_KeyTripleDES_CBC", "com.sun.crypto.provider.PKCS12PBECipherCore$PBEWithSHA1AndDESede");
		put("Cipher.PBEWithSHA1And128BitRC2_CBC", "com.sun.crypto.provider.PKCS12PBECipherCore$PBEWithSHA1AndRC2_128");
		put("Cipher.PBEWithSHA1And40BitRC2_CBC", "com.sun.crypto.provider.PKCS12PBECipherCore$PBEWithSHA1AndRC2_40");
	}

	/**
	 * BouncyCastle's CAST5, whose parameters are the Crossworks provider's Cast5CBC parameters:
	 * the IV and the key length in bits.
	 */
	public static final class CAST5 extends org.bouncycastle.jcajce.provider.symmetric.CAST5.ECB {

		private int keyBits;

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			keyBits = key.getEncoded().length * 8;
			super.engineInit(opmode, key, params, random);
		}

		protected AlgorithmParameters engineGetParameters() {
			byte[] iv = engineGetIV();
			return iv == null ? null : parameters("Cast5CBC", new Cast5CBCParameterSpec(iv, keyBits));
		}
	}

	/**
	 * BouncyCastle's RC2, whose parameters are the Crossworks provider's RC2 parameters: the IV
	 * and the effective key bits (the key length unless an RC2ParameterSpec gives them).
	 */
	public static final class RC2 extends org.bouncycastle.jcajce.provider.symmetric.RC2.ECB {

		private int effectiveKeyBits;

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			effectiveKeyBits = params instanceof RC2ParameterSpec
				? ((RC2ParameterSpec) params).getEffectiveKeyBits() : key.getEncoded().length * 8;
			super.engineInit(opmode, key, params, random);
		}

		protected AlgorithmParameters engineGetParameters() {
			byte[] iv = engineGetIV();
			return iv == null ? null : parameters("RC2", new RC2ParameterSpec(effectiveKeyBits, iv));
		}
	}

	static AlgorithmParameters parameters(String name, AlgorithmParameterSpec spec) {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance(name, Crossworks.PROVIDER_NAME_CROSSWORKS);
			parameters.init(spec);
			return parameters;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No " + name + " parameters of the Crossworks provider", e);
		}
	}
}
