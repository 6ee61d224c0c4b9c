package com.elronor.collaboration.transport.x400;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkcs.pkcs12.KeyBag;
import com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.elronor.crossworks.provider.RSAPrivateKey;
import com.elronor.crossworks.provider.RSAPublicKey;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Provides utility methods for dealing with an RSA key.
 */
public class X435KeyUtil {

    /** The RSA private key we're dealing with, if there is one */
    private final RSAPrivateKey rsaPrivateKey;

    /** The RSA public key we're dealing with, if there is one */
    private final RSAPublicKey rsaPublicKey;
    
    /** List of chars that represent values 0-15 */
    private char[] alphabet = new char[] { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /** Class logger */
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.transport.x400.X435KeyUtil");

    /**
     * Basic constructor for wrapping an RSA private key
     * 
     * @param privateKey
     *            The private key we've read
     */
    private X435KeyUtil(final RSAPrivateKey privateKey) {
        this.rsaPrivateKey = privateKey;
        rsaPublicKey = null;
    }

    /**
     * Basic constructor for wrapping an RSA public key
     * 
     * @param publicKey
     *            The public key we've read
     */
    private X435KeyUtil(final RSAPublicKey publicKey) {
        this.rsaPublicKey = publicKey;
        rsaPrivateKey = null;
    }

    /**
     * Gets a {@link X435KeyUtil} wrapping an existing private key
     * 
     * @param key
     *            The key we're wrapping
     * @return A {@link X435KeyUtil}
     * @throws CodingException
     *             if the key cannot be read as an RSA private key
     */
    public static X435KeyUtil getInstanceFromPrivateKey(final PrivateKey key)
            throws CodingException {
        final RSAPrivateKey realKey = new RSAPrivateKey(key.getEncoded());
        return new X435KeyUtil(realKey);
    }

    /**
     * Gets a {@link X435KeyUtil} wrapping an existing public key
     * 
     * @param key
     *            The key we're wrapping
     * @return A {@link X435KeyUtil}
     * @throws CodingException
     *             if the key cannot be read as an RSA public key
     */
    public static X435KeyUtil getInstanceFromPublicKey(final PublicKey key)
            throws CodingException {
        final RSAPublicKey realKey = new RSAPublicKey(key.getEncoded());
        return new X435KeyUtil(realKey);
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link ASN1} object that
     * represents a private key. If the {@link ASN1} object does not represent
     * an RSAPrivateKey, PKCS12 KeyBag, or PKCS8 EncryptedPrivateKeyInfo this
     * method throws an Exception.
     * 
     * @param obj
     *            The {@link ASN1} object that might represent a private key
     * @param password
     *            An array of chars that form the password for encrypted key
     *            data. If the key data isn't known to be encrypted and this
     *            parameter is null or 0-length this method throws an exception
     * @return The {@link X435KeyUtil} built around the private key
     * @throws Exception
     *             if the {@link ASN1} object cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPrivateKey(ASN1 obj,
            char[] password) throws Exception {
        return X435KeyUtil.getInstanceFromPrivateKey("ASN.1 object", obj, password); 
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link ASN1} object that
     * represents a public key. If the {@link ASN1} object does not represent a
     * public key, this method throws an Exception.
     * 
     * @param obj
     *            The {@link ASN1} object that might represent a public key.
     * @return The {@link X435KeyUtil} built around the public key
     * @throws Exception
     *             if the {@link ASN1} object cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPublicKey(ASN1 obj)
            throws Exception {
        return X435KeyUtil.getInstanceFromPublicKey("ASN.1 object", obj);
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link byte[]} that
     * represents a private key. If the {@link byte[]} does not represent an
     * RSAPrivateKey, PKCS12 KeyBag, or PKCS8 EncryptedPrivateKeyInfo this
     * method throws an Exception.
     * 
     * @param privateKeyData
     *            The {@link byte[]} that might contain a private key
     * @param password
     *            An array of chars that form the password for encrypted key
     *            data. If the key data isn't known to be encrypted and this
     *            parameter is null or 0-length this method throws an exception
     * @return The {@link X435KeyUtil} built around the private key
     * @throws Exception
     *             if the {@link byte[]} cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPrivateKey(byte[] privateKeyData,
            char[] password) throws Exception {
        return X435KeyUtil.getInstanceFromPrivateKey("byte array", new ASN1(
                privateKeyData), password);
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link byte[]} that
     * represents a public key. If the {@link byte[]} does not represent a
     * public key this method throws an Exception.
     * 
     * @param publicKeyData
     *            The {@link byte[]} that might contain a public key
     * @return The {@link X435KeyUtil} built around the public key
     * @throws Exception
     *             if the {@link byte[]} cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPublicKey(byte[] publicKeyData)
            throws Exception {
        return X435KeyUtil.getInstanceFromPublicKey("byte array", new ASN1(
                publicKeyData));
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link InputStream} that
     * contains a private key. If the {@link InputStream} does not contain data
     * that appears to be an RSAPrivateKey, a PKCS12 KeyBag, or a PKCS8
     * EncryptedPrivateKeyInfo this method throws an Exception.
     * 
     * @param privateKeyData
     *            The {@link InputStream} that might contain a private key
     * @param password
     *            An array of chars that form the password for encrypted key
     *            data. If the key data isn't known to be encrypted and this
     *            parameter is null or 0-length this method throws an exception
     * @return The {@link X435KeyUtil} built around the private key
     * @throws Exception
     *             if the {@link InputStream} cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPrivateKey(
            InputStream privateKeyData, char[] password) throws Exception {
        return X435KeyUtil.getInstanceFromPrivateKey("input stream",
                new ASN1(privateKeyData), password);
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from an {@link InputStream} that
     * contains a public key. If the {@link InputStream} does not contain data
     * that appears to be a public key this method throws an Exception.
     * 
     * @param publicKeyData
     *            The {@link InputStream} that might contain a public key
     * @return The {@link X435KeyUtil} built around the public key
     * @throws Exception
     *             if the {@link InputStream} cannot be parsed
     */
    public static X435KeyUtil getInstanceFromPublicKey(
            InputStream publicKeyData) throws Exception {
        return X435KeyUtil.getInstanceFromPublicKey("input stream",
                new ASN1(publicKeyData));
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from the provided ASN1 object
     * assuming it represents a PKCS#1 RSAPrivateKey, a PKCS#12 KeyBag, or a
     * PKCS#8 EncryptedPrivateKeyInfo object
     * 
     * @param source
     *            The origin of the object, used for logging
     * @param obj
     *            The object we're trying to parse
     * @param password
     *            An array of chars that form the password for encrypted key
     *            data. If the key data isn't known to be encrypted and this
     *            parameter is null or 0-length this method throws an exception
     * @return The {@link X435KeyUtil} built around the private key
     * @throws Exception
     *             if the {@link ASN1} object cannot be parsed
     */
    private static X435KeyUtil getInstanceFromPrivateKey(String source,
            ASN1 obj, char[] password) throws Exception {
        // 1. Is it an RSAPrivateKey?
        try {
            RSAPrivateKey key = new RSAPrivateKey(obj.getBytes());
            return new X435KeyUtil(key);
        } catch (Exception e) {
            logger.debug("Unable to interpret " + source
                    + " as RSAPrivateKey: " + e);
        }
        // 2. It isn't a private key, but it might be key bag containing a
        // private key
        try {
            KeyBag bag = new KeyBag();
            bag.decode(obj.toASN1Object());
            return X435KeyUtil.getInstanceFromPrivateKey(bag.getPrivateKey());
        } catch (Exception e) {
            logger.debug("Unable to interpret " + source + " as KeyBag: " + e);
        }

        // 3. It wasn't an RSAPrivateKey and it wasn't a KeyBag, but it might be
        // an encrypted private key
        if (password == null || 0 == password.length) {
            final String msg = "Unable to interpret " + source + " as "
                    + "unencrypted private key "
                    + "and unable to attempt to interpret " + source + " as "
                    + "encrypted private key " + "without a password";
            logger.debug(msg);
            throw new Exception(msg);
        }
        try {
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(obj
                    .getBytes());
            return X435KeyUtil.getInstanceFromPrivateKey(epki
                    .decrypt(password));
        } catch (Exception e) {
            logger.debug("Unable to interpret " + source
                    + " as EncryptedPrivateKeyInfo: " + e);
            throw e;
        }
    }

    /**
     * Attempts to build a {@link X435KeyUtil} from the provided ASN1 object
     * assuming it represents a public key.
     * 
     * @param source
     *            The origin of the object, used for logging
     * @param obj
     *            The object we're trying to parse
     * @return The {@link X435KeyUtil} built around the public key
     */
    private static X435KeyUtil getInstanceFromPublicKey(String source, ASN1 obj)
            throws Exception {
        // 1. It's an RSA public key?
        try {
            RSAPublicKey key = new RSAPublicKey(obj.getBytes());
            return new X435KeyUtil(key);
        } catch (Exception e) {
            logger.debug("Unable to interpret " + source
                    + " as RSAPublicKey: " + e);
            throw e;
        }
    }

    /**
     * Convenience method to get the modulus of an RSA key
     * 
     * @return The modulus of the RSA key
     */
    public BigInteger getModulus() {
        if (rsaPrivateKey != null) {
            return rsaPrivateKey.getModulus();
        }
        return rsaPublicKey.getModulus();
    }

    /**
     * Convenience method to get the public exponent of an RSA key
     * 
     * @return The public exponent of the RSA key
     */
    public BigInteger getPublicExponent() {
        if (rsaPrivateKey != null) {
            return rsaPrivateKey.getPublicExponent();
        }
        return rsaPublicKey.getPublicExponent();
    }

    /**
     * Convenience method to get the private exponent of an RSA key
     * 
     * @return The private exponent of the RSA key
     */
    public BigInteger getPrivateExponent() {
        if (rsaPrivateKey != null) {
            return rsaPrivateKey.getPrivateExponent();
        }
        throw new IllegalStateException(
                "Public keys don't have private exponents");
    }

    /**
     * Encrypts the private exponent with DES in CBC mode using a fixed key
     * and IV.
     * 
     * @return The encrypted private exponent
     */
    public byte[] getEncryptedPrivateExponent() throws GeneralSecurityException {

        if (rsaPrivateKey == null) {
            throw new IllegalStateException(
                    "Public keys don't have private exponents");
        }

        byte[] keyBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00 };
        byte[] ivBytes = new byte[] { 0x12, 0x34, 0x56, 0x78, (byte) 0x90,
                (byte) 0xAB, (byte) 0xCD, (byte) 0xEF };

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "DES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        // Pad the exponent with leading zeros, or drop leading bytes, so that
        // its length becomes a multiple of 64 bytes.
        byte[] plainText = getPrivateExponent().toByteArray();
        int nearestValidLength = ((plainText.length + 60) / 64) * 64;
        if (plainText.length > nearestValidLength) {
            if (logger.isDebugEnabled()) {
                logger.debug("Shortening plain text from " + plainText.length
                        + " bytes to " + nearestValidLength + " bytes");
            }
            byte[] temp = new byte[nearestValidLength];
            System.arraycopy(plainText, plainText.length - nearestValidLength,
                    temp, 0, nearestValidLength);
            plainText = temp;
        } else if (plainText.length < nearestValidLength) {
            if (logger.isDebugEnabled()) {
                logger.debug("Lengthing plain text from " + plainText.length
                        + " bytes to " + nearestValidLength + " bytes");
            }
            byte[] temp = new byte[nearestValidLength];
            Arrays.fill(temp, (byte) 0);
            System.arraycopy(plainText, 0, temp, nearestValidLength
                    - plainText.length, plainText.length);
            plainText = temp;
        }
        Cipher encrypt = Crossworks.getInstance().getSecurityProvider()
                .getCipherDES_CBC().getCipher();
        encrypt.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] cipherText = encrypt.doFinal(plainText);

        // keep only as many bytes as the plain text had
        if (logger.isDebugEnabled()) {
            logger.debug("Returning first " + plainText.length + " bytes of "
                    + cipherText.length + " bytes of encrypted data");
        }
        byte[] encryptedExponent = new byte[plainText.length];
        System.arraycopy(cipherText, 0, encryptedExponent, 0,
                encryptedExponent.length);
        return encryptedExponent;
    }

    /**
     * Converts the encrypted private exponent to a hexadecimal sequence of
     * characters.
     * 
     * @return A {@link String} that represents the encrypted private exponent
     *         in hex
     */
    public String getEncryptedPrivateExponentAsString()
            throws GeneralSecurityException {

        if (rsaPrivateKey == null) {
            throw new IllegalStateException(
                    "Public keys don't have private exponents");
        }
        return getHexadecimalRepresentation(getEncryptedPrivateExponent(),
                false);
    }

    /**
     * Converts the bytes of the public exponent to a hexadecimal sequence of
     * characters.
     * 
     * @return {@link String} representing the public exponent
     */
    public String getPublicExponentAsString() {
        BigInteger publicExponent = getPublicExponent();
        return getHexadecimalRepresentation(publicExponent.toByteArray(),
                publicExponent.bitLength() % 8 == 0);
    }

    /**
     * Converts the bytes of the modulus to a hexadecimal sequence of
     * characters.
     * 
     * @return {@link String} representing the modulus
     */
    public String getModulusAsString() {
        BigInteger modulus = getModulus();
        return getHexadecimalRepresentation(modulus.toByteArray(), modulus
                .bitLength()
                % 8 == 0);
    }

    /**
     * Converts a byte array to a hexadecimal sequence of characters. Java
     * inserts a leading zero byte if necessary to avoid having the MSB set,
     * so the leading byte can be skipped when the value's length ends on a
     * byte boundary.
     * 
     * @param bytes
     *            the bytes to convert
     * @param skipFirstByte
     *            whether the first byte should be removed
     * @return {@link String} representing the bytes
     */
    private String getHexadecimalRepresentation(byte[] bytes,
            boolean skipFirstByte) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = skipFirstByte ? 1 : 0; i < bytes.length; i++) {
            sb.append(alphabet[(bytes[i] & 0xF0) >> 4]).append(
                    alphabet[bytes[i] & 0x0F]);
        }

        return sb.toString();
    }
}
