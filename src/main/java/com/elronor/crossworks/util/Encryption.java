package com.elronor.crossworks.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.Crypto;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

/**
 * Provides a facility for encrypting and decrypting various data types.
 */
public class Encryption implements Serializable
{
    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.util.Encryption");

    private static Encryption _encryption = null;

    /**
     * Constructs a new Encryption object.
     */
    protected Encryption()
    {
        initialize();
    }

    /**
     * Performs any necessary initialization for usage.
     */
    protected void initialize()
    {
        Crossworks.getInstance().initialize();
    }

    /**
     * Returns the current Encryption instance.
     * 
     * @return Encryption
     */
    public static Encryption getInstance()
    {
        if (_encryption == null)
        {
            _encryption = new Encryption();
        }

        return _encryption;
    }

    /**
     * Encrypts a byte array with the given serial number.
     * 
     * @param serialNumber The serial number.
     * @param data The data to encrypt.
     * @return The encrypted bytes.
     */
    public byte[] encrypt(String serialNumber, byte[] data)
    {
        return Executor.encrypt(serialNumber, data);
    }

    /**
     * Decrypts a byte array with the given serial number.
     * 
     * @param serialNumber The serial number.
     * @param data The data to decrypt.
     * @return The decrypted bytes.
     */
    public byte[] decrypt(String serialNumber, byte[] data)
    {
        return Executor.decrypt(serialNumber, data);
    }

    /**
     * Encrypts a string with the given serial number.
     * 
     * @param serialNumber The serial number.
     * @param data The data to encrypt.
     * @return The encrypted string.
     */
    public String encrypt(String serialNumber, String data)
    {
        return Executor.encrypt(serialNumber, data);
    }

    /**
     * Decrypts a string with the given serial number.
     * 
     * @param serialNumber The serial number.
     * @param data The data to decrypt.
     * @return The decrypted string.
     */
    public String decrypt(String serialNumber, String data)
    {
        return Executor.decrypt(serialNumber, data);
    }

    /**
     * Encryption executor.
     * 
     */
    public static class Executor
    {
        // used for encryption routines
        private static final long MANGLE = 7819441292L;

        /**
         * Encrypts a byte array with the given serial number.
         * 
         * @param serialNumber The serial number.
         * @param data The data to encrypt.
         * @return The encrypted bytes.
         */
        public static byte[] encrypt(String serialNumber, byte[] data)
        {
            byte[] encoded = null;

            try
            {
                SecretKey key = getKey(serialNumber);
                byte[] encrypted = Crypto.encrypt("RC4", key, data); //$NON-NLS-1$

                // base64 encode the encrypted data
                encoded = Base64.encodeWithoutLineSuffix(encrypted).getBytes (StringUtil.getEncodingName());
            }
            // catch exceptions and log errors
            catch (Exception e)
            {
                logger.error("encrypt() error", e);
            }

            return encoded;
        }

        /**
         * Decrypts a byte array with the given serial number.
         * 
         * @param serialNumber The serial number.
         * @param data The data to decrypt.
         * @return The decrypted bytes.
         */
        public static byte[] decrypt(String serialNumber, byte[] data)
        {
            byte[] decrypted = null;

            try
            {
                SecretKey key = getKey(serialNumber);
                byte[] encrypted = Base64.decode(new ByteArrayInputStream(data));
                decrypted = Crypto.decrypt("RC4", key, encrypted); //$NON-NLS-1$
            }
            // catch exceptions and log errors
            catch (Exception e)
            {
                logger.error("decrypt() error", e);
            }

            return decrypted;
        }

        /**
         * Encrypts a string with the given serial number.
         * 
         * @param serialNumber The serial number.
         * @param data The data to encrypt.
         * @return The encrypted string.
         */
        public static String encrypt(String serialNumber, String data)
        {
            String encrypted = null;

            try
            {
                if (data == null) { data = ""; } //$NON-NLS-1$

                SecretKey key = getKey(serialNumber);

                // perform the encryption
                byte[] encData = Crypto.encrypt("RC4", key, data.getBytes (StringUtil.getEncodingName())); //$NON-NLS-1$

                // convert the encrypted data into a base64 string and then byte
                // array
                byte[] encoded = Base64.encodeWithoutLineSuffix(encData).getBytes (StringUtil.getEncodingName());

                // finally a String
                encrypted = new String(encoded, StringUtil.getEncodingName());

                // replace / with -
                encrypted = encrypted.replace('/', '-');
            }
            // catch exceptions and log errors
            catch (Exception e)
            {
                logger.error("encrypt() error", e);
            }

            return encrypted;
        }

        /**
         * Decrypts a string with the given serial number.
         * 
         * @param serialNumber The serial number.
         * @param data The data to decrypt.
         * @return The decrypted string.
         */
        public static String decrypt(String serialNumber, String data)
        {
            String decrypted = null;

            try
            {
                if (data == null) { data = ""; } //$NON-NLS-1$

                SecretKey key = getKey(serialNumber);

                // restore / from -
                data = data.replace('-', '/');

                // convert the base64 string back into encrypted data
                byte[] encData = data.getBytes (StringUtil.getEncodingName());

                byte[] encrypted = Base64.decode(new ByteArrayInputStream(encData));

                // run the decrypt operation
                byte[] decRaw = Crypto.decrypt("RC4", key, encrypted); //$NON-NLS-1$

                // finally a String
                decrypted = new String(decRaw, StringUtil.getEncodingName());
            }
            // catch exceptions and log errors
            catch (Exception e)
            {
                logger.error("decrypt() error", e);
            }

            return decrypted;
        }

        /**
         * Generates a secret key.
         * 
         * @param serialNumber The serial number.
         * @return The secret key.
         */
        private static SecretKey getKey(String serialNumber) throws UnsupportedEncodingException
        {
            BigInteger serialMangle = mangle(serialNumber);
            byte[] key = Crypto.hash("SHA", serialMangle.toByteArray()); //$NON-NLS-1$
            return Crypto.generateSecretKey("RC4", key.length, key); //$NON-NLS-1$
        }

        /**
         * Mangles a serial number into a code useable for crypto routines.
         * 
         * @param serialNumber The serial number.
         * @return The mangle code.
         */
        private static BigInteger mangle(String serialNumber) throws UnsupportedEncodingException
        {
            BigInteger serialMangle = new BigInteger(serialNumber.getBytes (StringUtil.getEncodingName()));
            return serialMangle.multiply(BigInteger.valueOf(MANGLE));
        }
    }
}
