package com.elronor.persistence.configuration;

import com.elronor.util.codec.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts the passwords and other secrets that the configuration files and the database hold.
 * A value is encrypted with AES (CBC, PKCS#5 padding, a random IV) and stored as Base64 of the IV
 * followed by the cipher text. The key is the installation's own: it is read from the file named
 * by the system property dalrolia.encryptor.keyFile, by default encryptor.key in the
 * cyclone.confDir directory, and is generated there on first use. Every node that shares the
 * database must use the same key file. Without a usable key file canEncrypt() is false, and the
 * callers store their values Base64-encoded only.
 */
public final class Encryptor {

    private static final Logger logger = Logger.getLogger(Encryptor.class);

    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BITS = 128;
    private static final int IV_LENGTH = 16;

    private static SecretKey key;

    private Encryptor() {
    }

    /**
     * @return true if the key is available (it is created if there is none yet), so that
     * encryptString and decryptString can work
     */
    public static boolean canEncrypt() {
        try {
            getKey();
            return true;
        } catch (Exception e) {
            logger.warn("No encryption key available: " + e);
            return false;
        }
    }

    /**
     * @return Base64 of a random IV followed by the encryption of the UTF-8 bytes of clearText
     */
    public static String encryptString(String clearText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeWithoutLineSuffix(result);
    }

    /**
     * Reverses encryptString.
     * @throws IOException if the text is not Base64
     * @throws GeneralSecurityException if it was not encrypted with this installation's key
     */
    public static String decryptString(String encryptedText) throws GeneralSecurityException, IOException {
        byte[] data = base64Decode(encryptedText);
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * Encodes only, with no encryption: the form used when canEncrypt() is false, and by older
     * releases.
     */
    public static String base64EncodeString(String clearText) {
        return Base64.encodeWithoutLineSuffix(clearText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reverses base64EncodeString.
     * @throws IOException if the text is not Base64
     */
    public static String base64DecodeString(String encodedText) throws IOException {
        return new String(base64Decode(encodedText), StandardCharsets.UTF_8);
    }

    private static byte[] base64Decode(String text) throws IOException {
        try {
            return Base64.decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a Base64 value: " + e.getMessage(), e);
        }
    }

    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key != null) {
            return key;
        }
        File keyFile = new File(System.getProperty("dalrolia.encryptor.keyFile",
                System.getProperty("cyclone.confDir", "../conf/") + "encryptor.key"));
        try {
            if (keyFile.isFile()) {
                byte[] encoded = base64Decode(new String(Files.readAllBytes(keyFile.toPath()),
                        StandardCharsets.US_ASCII).trim());
                key = new SecretKeySpec(encoded, KEY_ALGORITHM);
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
                generator.init(KEY_BITS);
                SecretKey generated = generator.generateKey();
                Files.write(keyFile.toPath(), Base64.encodeWithoutLineSuffix(generated.getEncoded())
                        .getBytes(StandardCharsets.US_ASCII));
                logger.info("Generated a new encryption key in " + keyFile.getAbsolutePath());
                key = generated;
            }
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot read or write the key file " + keyFile + ": " + e, e);
        }
        return key;
    }
}
