/*
 * Converts SSH public and private keys to and from a compact binary record, and turns such records
 * into standard Java keys or SSH library public keys. Each record is one algorithm code byte, then
 * a series of fields. Each field is a 4-byte big-endian length followed by the two's-complement
 * big-endian bytes of one key integer. RSA records carry two integers, and DSS/DSA records carry
 * four, in the order g, p, q after the key value. Each decode method must read the fields in
 * exactly the order its matching encode method wrote them.
 */
package com.dalrolia.dmznode.ssh.maverick;

import com.dalrolia.ssh.SSHException;
import com.dalrolia.ssh.SSHPublicKeyAlgorithm;
import com.dalrolia.xsr.agent.cfg.KeyType;
import com.maverick.ssh.components.SshDsaPublicKey;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh.components.SshRsaPrivateKey;
import com.maverick.ssh.components.SshRsaPublicKey;
import com.maverick.ssh.components.standalone.Ssh2DsaPrivateKey;
import com.maverick.ssh.components.standalone.Ssh2DsaPublicKey;
import com.maverick.ssh.components.standalone.Ssh2RsaPublicKey;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class SshKeyConverter {

	/**
	 * The key is cast to the DSA or RSA public key interface according to its algorithm tag, so a
	 * key whose tag and class disagree fails with a ClassCastException.
	 */
	public static byte[] encodePublic(SshPublicKey key) throws SSHException {
		String algorithm = key.getAlgorithm();

		byte[] A, B, C, D;

        ByteBuffer buffer;
        int capacity;

		switch (SSHPublicKeyAlgorithm.fromTag(algorithm)) {
		case DSS:
			// The field order y, g, p, q here is the order decodePublic and decode read back, so
			// changing it breaks both.
			A = ((SshDsaPublicKey) key).getY().toByteArray();
			B = ((SshDsaPublicKey) key).getG().toByteArray();
			C = ((SshDsaPublicKey) key).getP().toByteArray();
			D = ((SshDsaPublicKey) key).getQ().toByteArray();

			// The buffer is sized exactly, with one byte for the code and a 4-byte length before
			// each field, so every byte is written and none is left over.
			capacity = 1 + 4 + A.length + 4 + B.length + 4 + C.length + 4 + D.length;
			buffer = ByteBuffer.allocate(capacity);

			buffer.put(SSHPublicKeyAlgorithm.DSS.getCode());
            buffer.putInt(A.length);
            buffer.put(A);
            buffer.putInt(B.length);
            buffer.put(B);
            buffer.putInt(C.length);
            buffer.put(C);
            buffer.putInt(D.length);
            buffer.put(D);

			break;
		case RSA:
			A = ((SshRsaPublicKey) key).getModulus().toByteArray();
			B = ((SshRsaPublicKey) key).getPublicExponent().toByteArray();

			// Worked example: a 2048-bit modulus gives 257 bytes from toByteArray, because of its
			// leading sign byte, and exponent 65537 gives 3 bytes, so capacity = 1 + 4 + 257 + 4 +
			// 3 = 269.
			capacity = 1 + 4 + A.length + 4 + B.length;
			buffer = ByteBuffer.allocate(capacity);

			buffer.put(SSHPublicKeyAlgorithm.RSA.getCode());
            buffer.putInt(A.length);
            buffer.put(A);
            buffer.putInt(B.length);
            buffer.put(B);

			break;
		default:
			throw new SSHException("Unsupported PublicKey algorithm");
		}

		// Returns the whole backing array; because capacity equals the bytes written, no trailing
		// padding appears.
		return buffer.array();
	}

    /**
     * A truncated record throws BufferUnderflowException, a negative length throws
     * NegativeArraySizeException, and bytes past the last field are ignored.
     */
    public static PublicKey decodePublic(byte source[]) throws SSHException {
		ByteBuffer buffer = ByteBuffer.wrap(source);
		SSHPublicKeyAlgorithm algor = SSHPublicKeyAlgorithm.fromCode(buffer.get());

        int len;
        byte[] bytes;

		switch (algor) {
		case RSA:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            // toByteArray kept a sign byte, so these bytes decode back to the same positive value;
            // a zero length gives an empty array, which this constructor rejects with
            // NumberFormatException.
            BigInteger n = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger e = new BigInteger(bytes);
			KeyFactory kFactRSA;
			try {
				// Both JCA checked exceptions are wrapped in SSHException, so callers handle a
				// single exception type.
				kFactRSA = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new SSHException(e1);
			}
			try {
				return kFactRSA.generatePublic(new RSAPublicKeySpec(n, e));
			} catch (InvalidKeySpecException e1) {
				throw new SSHException(e1);
			}
		case DSS:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger y = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger g = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger p = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger q = new BigInteger(bytes);

			KeyFactory kFactDSA;
			try {
				kFactDSA = KeyFactory.getInstance("DSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new SSHException(e1);
			}
			try {
				// DSAPublicKeySpec takes y, p, q, g, which differs from the stream order y, g, p,
				// q.
				return kFactDSA.generatePublic(new DSAPublicKeySpec(y, p, q, g));
			} catch (InvalidKeySpecException e1) {
				throw new SSHException(e1);
			}
		default:
			throw new SSHException("Unsupported PublicKey algorithm");
		}
	}

    /**
     * Writes the same layout as encodePublic. For RSA it stores only the modulus and private
     * exponent, with no CRT values. For DSS the first field is the private value x rather than y.
     */
    public static byte[] encodePrivate(SshPrivateKey key) throws SSHException {
		String algorithm = key.getAlgorithm();

		byte[] A, B, C, D;

        ByteBuffer buffer;
        int capacity;

		switch (SSHPublicKeyAlgorithm.fromTag(algorithm)) {
		case DSS:
			A = ((Ssh2DsaPrivateKey) key).getX().toByteArray();
			B = ((Ssh2DsaPrivateKey) key).getG().toByteArray();
			C = ((Ssh2DsaPrivateKey) key).getP().toByteArray();
			D = ((Ssh2DsaPrivateKey) key).getQ().toByteArray();

			capacity = 1 + 4 + A.length + 4 + B.length + 4 + C.length + 4 + D.length;
			buffer = ByteBuffer.allocate(capacity);

			buffer.put(SSHPublicKeyAlgorithm.DSS.getCode());
            buffer.putInt(A.length);
            buffer.put(A);
            buffer.putInt(B.length);
            buffer.put(B);
            buffer.putInt(C.length);
            buffer.put(C);
            buffer.putInt(D.length);
            buffer.put(D);

			break;
		case RSA:
			A = ((SshRsaPrivateKey) key).getModulus().toByteArray();
			// Only these two RSA values are kept, and decodePrivate can rebuild only a plain
			// modulus/exponent key from them.
			B = ((SshRsaPrivateKey) key).getPrivateExponent().toByteArray();

			capacity = 1 + 4 + A.length + 4 + B.length;
			buffer = ByteBuffer.allocate(capacity);

			buffer.put(SSHPublicKeyAlgorithm.RSA.getCode());
            buffer.putInt(A.length);
            buffer.put(A);
            buffer.putInt(B.length);
            buffer.put(B);

			break;
		default:
			throw new SSHException("Unsupported PublicKey algorithm");
		}

		return buffer.array();
	}

    /**
     * Mirrors encodePrivate. In the DSS branch the first field, held in the variable y, is the x
     * that encodePrivate wrote first, and it is passed as the private value to DSAPrivateKeySpec.
     */
    public static PrivateKey decodePrivate(byte source[]) throws SSHException {
		ByteBuffer buffer = ByteBuffer.wrap(source);
		SSHPublicKeyAlgorithm algor = SSHPublicKeyAlgorithm.fromCode(buffer.get());

        int len;
        byte[] bytes;

		switch (algor) {
		case RSA:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger n = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger e = new BigInteger(bytes);
			KeyFactory kFactRSA;
			try {
				kFactRSA = KeyFactory.getInstance("RSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new SSHException(e1);
			}
			try {
				// The second field is the private exponent, so this builds an RSAPrivateKeySpec
				// from the modulus and private exponent only.
				return kFactRSA.generatePrivate(new RSAPrivateKeySpec(n, e));
			} catch (InvalidKeySpecException e1) {
				throw new SSHException(e1);
			}
		case DSS:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger y = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger g = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger p = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger q = new BigInteger(bytes);
			KeyFactory kFactDSA;
			try {
				kFactDSA = KeyFactory.getInstance("DSA");
			} catch (NoSuchAlgorithmException e1) {
				throw new SSHException(e1);
			}
			try {
				return kFactDSA.generatePrivate(new DSAPrivateKeySpec(y, p, q, g));
			} catch (InvalidKeySpecException e1) {
				throw new SSHException(e1);
			}
		default:
			throw new SSHException("Unsupported PublicKey algorithm");
		}
	}

    /**
     * Reads the public-key layout written by encodePublic and returns SSH library key objects
     * instead of JCA keys. The code byte is resolved through KeyType rather than
     * SSHPublicKeyAlgorithm, so the two code tables must assign the same byte to each type.
     */
    public static SshPublicKey decode(byte source[]) throws SSHException {
		ByteBuffer buffer = ByteBuffer.wrap(source);
		KeyType algor = KeyType.fromCode(buffer.get());

        int len;
        byte[] bytes;

		switch (algor) {
		case RSA:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger n = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger e = new BigInteger(bytes);

			return new Ssh2RsaPublicKey(n, e);
		case DSA:
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger y = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger g = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger p = new BigInteger(bytes);
            len = buffer.getInt();
            bytes = new byte[len];
            buffer.get(bytes);
            BigInteger q = new BigInteger(bytes);

			// This constructor takes p, q, g, y, so the values are reordered from the stream order
			// y, g, p, q.
			return new Ssh2DsaPublicKey(p, q, g, y);
		default:
			throw new SSHException("Unsupported PublicKey algorithm");
		}
	}

}
