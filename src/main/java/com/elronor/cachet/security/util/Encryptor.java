package com.elronor.cachet.security.util;

import com.elronor.crossworks.Crossworks;
import com.elronor.util.codec.Base64;

import java.security.Key;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * Encryptor - A simple class to obscure data using DES.
 *
 * Encryptor is a utility class that encrypts/decrypts data using
 * DES in Electronic Code Book mode.
 */
public class Encryptor {

    public static final String KEY_ALGORITHM = "DES";
    public static final int KEY_LENGTH = 56;
    private static Cipher cipher;
    private static Logger logger =
            Logger.getLogger("com.elronor.cachet.security.Encryptor");

    static {
        try {
            // initialize security providers
            Crossworks.getInstance().initializeSecurityProviders();

            // DES (Electronic Code Book)
            cipher = Crossworks.getInstance()
                    .getSecurityProvider()
                    .getCipherDES_ECB()
                    .getCipher();

        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    /**
     * This functions accepts a clear text string and a Key. It initializes the
     * Cipher and encrypts the string. It returns a base64 encoded 
     * representation of encrypted bytes as String.
     *
     * @param clearString the string to encrypt.
     * @param key SecretKey used for the encryption.
     *
     * @return a Base64 encoded representation of encrypted bytes as String, or null on failure.
     */
    public static String encryptString(String clearString, Key key) {

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encode(cipher.doFinal(clearString.getBytes()));

        } catch (Exception e) {
            logger.error(null, e);
            return null;
        }
    }

    /**
     * This functions accepts encrypted bytes as a Base64 String and a Key. It initializes the
     * Cipher and decrypts the string.
     *
     * @param encryptedString encrypted bytes as String
     * @param key SecretKey used for the decryption.
     *
     * @return  a String of decrypted bytes, or null on failure
     */
    public static String decryptString(String encryptedString, Key key) {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(encryptedString)));

        } catch (Throwable e) {
            logger.error(null, e);
            return null;
        }
    }
}
