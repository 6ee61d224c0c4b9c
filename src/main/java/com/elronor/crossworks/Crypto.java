package com.elronor.crossworks;

import com.elronor.util.VirtualData;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Perform cryptographic transformation methods.
 */
public class Crypto {
    /**
     * Cannot construct a <code>Crypto</code> object.
     */
    private Crypto() {
        super();
    }

    /**
     * Generate a secret key from a <code>byte</code> array.
     * 
     * @param algorithm The key algorithm.
     * @param keyLength The key length.
     * @param keyData The <code>byte</code> array containing the key.
     * @return The generated secret key.
     */
    public static SecretKey generateSecretKey(String algorithm,
                                              int keyLength,
                                              byte[] keyData) {
        // Only the first keyLength bytes of keyData form the key, and keyLength counts bytes, not
        // bits. For example, a 16-byte array with keyLength 8 yields an 8-byte key. A keyLength
        // larger than keyData.length makes SecretKeySpec throw.
        return new SecretKeySpec(keyData, 0, keyLength, algorithm);
    }

    /**
     * Generate an asymmetric (e.g., RSA) key pair.
     * 
     * @param algorithm The algorithm.
     * @param keySize The desired bit size of the key.
     * @return The generated key pair.
     * @exception NoSuchAlgorithmException The algorithm was not found.
     */
    public static KeyPair generateKeyPair(final String algorithm, final int keySize)
        throws NoSuchAlgorithmException {
        
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        // keySize is in bits, for example 2048 for RSA. An unsupported size throws the unchecked
        // InvalidParameterException from initialize.
        keyPairGenerator.initialize(keySize);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Generate an asymmetric (e.g., RSA) key pair.
     * 
     * @param algorithm The algorithm.
     * @param keySize The desired bit size of the key.
     * @param providerName The name of the JCA crypto provider to use for the key generation.
     * @return The generated key pair.
     * @exception NoSuchAlgorithmException The algorithm was not found.
     * @exception NoSuchProviderException The specified provider was not found.
     */
    public static KeyPair generateKeyPair(final String algorithm,
                                          final int keySize,
                                          final String providerName)
        throws NoSuchAlgorithmException, NoSuchProviderException {

        // The provider must already be registered under this name, or NoSuchProviderException is
        // thrown.
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, providerName);
        keyPairGenerator.initialize(keySize);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Generate the hash using the Java Crypto API.
     * 
     * @param algorithm The hashing algorithm to use.
     * @param inputData The data to hash.
     * @return The digest.
     * @exception SecurityException If an error occurs.
     */
    public static byte[] hash(String algorithm, byte[] inputData) throws SecurityException {

        // The array is copied into a VirtualData so both overloads share one digest loop. reset
        // runs on every exit path, including a thrown SecurityException.
        VirtualData vd = new VirtualData();
        byte[] hash = null;
        try {
            vd.write(inputData);
            hash = hash(algorithm, vd);
        } catch (IOException ioe) {
            // A write failure returns null instead of throwing, so callers must check for null as
            // well as catch SecurityException.
            return null;
        } finally {
            if (vd != null) {
                vd.reset();
            }
        }
        return hash;
    }

    /**
     * Generate the hash using the Java Crypto API.
     * 
     * @param algorithm The hashing algorithm to use.
     * @param inputData The data to hash.
     * @return The digest.
     * @exception SecurityException If an error occurs.
     */
    public static byte[] hash(String algorithm, VirtualData inputData)
        throws SecurityException {

        // The digester.algorithm system property overrides the requested algorithm.
        String alg = System.getProperty("digester.algorithm", algorithm);
        // alg can differ from the requested algorithm. The system property is read on every call
        // and changes the digest for all callers.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Error hashing: No such algorithm: "
                                        + algorithm);
        }

        int readcount = 0;
        byte[] data = new byte[4096];

        // Start reading from the beginning of the input data.
        inputData.setReadPosMarker(0);
        // The loop runs while read returns a positive count; 0 or -1 ends it. With the 4096-byte
        // buffer, 10000 bytes take three updates: 4096, 4096 and 1808.
        while ((readcount = inputData.read(data)) > 0) {
            md.update(data, 0, readcount);
        }
        byte[] hash = md.digest();
        if (hash == null) {
            throw new SecurityException("Error hashing: No hash created");
        }
        return hash;
    }

    /**
     * Decrypt using a symmetric algorithm, such as DES.
     * 
     * @param algorithm The algorithm used when decrypting.
     * @param key The cryptographic key.
     * @param anEncrypted The data to decrypt.
     * @return The decrypted data (null is returned on an error).
     */
    public static byte[] decrypt(String algorithm,
                                 SecretKey key,
                                 byte[] anEncrypted) {

        // Only the five listed checked exceptions turn into a null result. Runtime exceptions from
        // getInstance, init or doFinal still propagate.
        byte[] plain = null;
        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.DECRYPT_MODE, key);
            plain = c.doFinal(anEncrypted);
        } catch (BadPaddingException noPadException) {
        } catch (IllegalBlockSizeException hz) {
        } catch (NoSuchAlgorithmException a) {
        } catch (NoSuchPaddingException ns) {
        } catch (InvalidKeyException inv) {
        }

        return plain;
    }

    /**
     * Encrypt using a symmetric algorithm, such as DES.
     * 
     * @param algorithm The algorithm used when encrypting.
     * @param key The cryptographic key.
     * @param anPlainText The data to encrypt.
     * @return The encrypted data (null is returned on an error).
     */
    public static byte[] encrypt(String algorithm,
                                 SecretKey key,
                                 byte[] anPlainText) {
        // Same null-on-failure rule as decrypt: only the five checked exceptions are absorbed.
        byte[] enc = null;
        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE, key);
            enc = c.doFinal(anPlainText);
        } catch (BadPaddingException noPadException) {
        } catch (IllegalBlockSizeException hz) {
        } catch (NoSuchAlgorithmException a) {
        } catch (NoSuchPaddingException ns) {
        } catch (InvalidKeyException inv) {
        }

        return enc;
    }

    /**
     * Generate the signature using the Java Crypto API.
     * 
     * @param algorithm The signature algorithm to use.
     * @param key The cryptographic key to use.
     * @param value The data to sign.
     * @return The signature.
     * @exception NoSuchAlgorithmException If the algorithm does not exist.
     * @exception InvalidKeyException If the key is invalid.
     * @exception SignatureException If an error occurs.
     */
    public static byte[] sign(String algorithm, Key key, byte[] value)
        throws NoSuchAlgorithmException, InvalidKeyException,
        SignatureException {

        Signature signature = Signature.getInstance(algorithm);
        // The cast requires a PrivateKey. A public or secret key fails with ClassCastException,
        // not InvalidKeyException.
        signature.initSign((PrivateKey) key);
        signature.update(value);
        return signature.sign();
    }

    /**
     * Verify a signature using the Java Crypto API.
     * 
     * @param algorithm The signature algorithm to use.
     * @param key The cryptographic key to use.
     * @param value The data to verify.
     * @param signature The signature block.
     * @return <code>true</code> if verification successful.
     * @exception NoSuchAlgorithmException If the algorithm does not exist.
     * @exception InvalidKeyException If the key is invalid.
     * @exception SignatureException If an error occurs.
     */
    public static boolean verify(String algorithm,
                                 Key key,
                                 byte[] value,
                                 byte[] signature)
        throws NoSuchAlgorithmException, InvalidKeyException,
        SignatureException {

        Signature verifier = Signature.getInstance(algorithm);
        // The cast requires a PublicKey. Any other key type fails with ClassCastException before
        // verification starts.
        verifier.initVerify((PublicKey) key);
        verifier.update(value);
        // A mismatch returns false, while a malformed signature block throws SignatureException.
        return verifier.verify(signature);
    }
}
