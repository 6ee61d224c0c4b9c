package com.elronor.crossworks.provider;

import com.elronor.crossworks.Crossworks;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This class implements a raw RSA signature: the bytes passed to update()
 * are encrypted (signing) or compared with the decrypted signature
 * (verifying) as they are, without hashing them first.
 */
public class RawRSASignature extends SignatureSpi {
	/**
	 * Cipher used to encrypt (for signing) and decrypt (for verifying)
	 * the DigestInfo blob.
	 */
	private Cipher rsaCipher;

	/**
	 * Append data for hashing until the data is completed.
	 */
	private ByteArrayOutputStream hashValue = new ByteArrayOutputStream();

	// Sun has deprecated getParameter and setParameter and boughtupJCE has
	// not implemented them.  There is really no solid documentation as
	// to what they should do.
	public Object engineGetParameter(String param)
		throws InvalidParameterException  {
		// Always throws; no parameters are supported.
		throw new InvalidParameterException("Method not supported!");
	}

	/**
	 * Called before issuing a sign operation. Initializes the RSA Cipher with
	 * the provided private key object.
	 * @param privateKey The private key used to initialize the Cipher.
	 * @throws InvalidKeyException if Cipher fails to initialze.
	 */
	public void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException  {
		hashValue.reset();
		try {
			// A new cipher is taken from the provider on every init, so a later init for verifying
			// replaces the signing cipher and its key.
			rsaCipher =
                Crossworks.getInstance().getSecurityProvider().getCipherRSASign().getCipher();
			// Signing is done as RSA encryption with the private key.
			rsaCipher.init(Cipher.ENCRYPT_MODE, privateKey);
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException("Could not initialize for "
										  + "signing with the given key: " +
										  e.toString());
		}
	}

	/**
	 * Called before issuing a verify operation. Initializes the RSA Cipher
	 * with the provided public key object.
	 * @param publicKey The public key used to initialize the Cipher.
	 * @throws InvalidKeyException if Cipher fails to initialze.
	 */
	public void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException {
		hashValue.reset();
		try {
            rsaCipher =
                Crossworks.getInstance().getSecurityProvider().getCipherRSAVerify().getCipher();
			// Verifying is done as RSA decryption with the public key, recovering the bytes that
			// were signed.
			rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
		} catch (GeneralSecurityException e) {
			throw new InvalidKeyException("Could not initialize for " +
										  "verifying with the given key: " +
										  e.toString());
		}
	}

	/**
	 * Generates the signature based on the bytes passed to update() and the
	 * private key signature algorithm.
	 * @return The signature bytes, the DigestInfo encrypted with the private
	 * key used to initialize this object.
	 * @throws SignatureException if the signing operation fails.
	 */
	public byte[] engineSign() throws SignatureException {
		try {
            // The buffered bytes are encrypted as they are, so the caller must pass data that is
            // already encoded (for example a DigestInfo) and short enough for one RSA block.
            // Calling this before engineInitSign gives a SignatureException, since any exception
            // is wrapped.
            return rsaCipher.doFinal(hashValue.toByteArray());
		} catch (Exception e) {
			throw new SignatureException("Signing error: " + e.toString());
		} finally {
			// Cleared even when signing fails, so the next signature starts from an empty buffer.
			hashValue.reset();
		}
	}

	/**
	 * Appends a single byte to the hash buffer.
	 * @param b byte to append to the hash buffer.
	 * @throws SignatureException
	 */
	public void engineUpdate(byte b) throws SignatureException {
		// Nothing is hashed; bytes accumulate in memory until sign or verify.
		hashValue.write(b);
	}

	/**
	 * Appends a byte array to the hash buffer. 
	 * @param b byte array to append to the hash buffer.
	 * @param off Where in the buffer we should start.
	 * @param len How many bytes to add.
	 * @throws SignatureException
	 */
	public void engineUpdate(byte[] b, int off, int len)
		throws SignatureException {
		hashValue.write(b, off, len);
	}

	/**
	 * Verifies a signature using the hash bytes passed to update() and a
	 * public key.
	 * @param signature The signature bytes to verify.
	 * @return true if the decrypted signature equals the hash bytes,
	 *         false otherwise.
	 * @throws SignatureException if the signature decryption fails
	 *         or if the comparison fails.
	 */
	public boolean engineVerify(byte[] signature) throws SignatureException {
        byte[] digestInfoValue;
        byte[] signedValue = hashValue.toByteArray();

        try {
            digestInfoValue = rsaCipher.doFinal(signature);
        } catch (Exception e) {
			throw new SignatureException("Signature decryption error: "
										 + e.toString());
		} finally {
			hashValue.reset();
		}

		try {
			// The comparison is exact and byte-for-byte, so any difference in length or content
			// yields false rather than an exception.
			if (!Arrays.equals(digestInfoValue, signedValue))
				return false;
		} catch (Exception e) {
			throw new SignatureException("ASN.1 Signature format error: "
										 + e.toString());
 		}

		return true;
	}

	// Sun has deprecated getParameter and setParameter and boughtupJCE has
	// not implemented them.  There is really no solid documentation as
	// to what they should do.
	public void engineSetParameter(String param, Object value)
		throws InvalidParameterException {
		// Always throws; no parameters are supported.
		throw new InvalidParameterException("Method not supported!");
	}

}
