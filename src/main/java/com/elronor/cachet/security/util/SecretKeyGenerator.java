/*
 * Turns raw key bytes into a SecretKey: the algorithm name picks a DES, DESede or generic key
 * spec, and a SecretKeyFactory for the same name converts that spec into the key.
 */
package com.elronor.cachet.security.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class SecretKeyGenerator {

    private static final Logger logger =
            Logger.getLogger("com.elronor.cachet.security.util.SecretKeyGenerator");

    public static SecretKey generate(byte[] keyMaterial, String algorithm)
            throws InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException {

        KeySpec keySpec;

        // Names are matched case-insensitively; DESKeySpec reads the first 8 bytes and throws
        // InvalidKeyException when fewer are given, and DESedeKeySpec likewise needs 24.
        if ("DES".equalsIgnoreCase(algorithm)) {
            keySpec = new DESKeySpec(keyMaterial);
        } else if ("DESede".equalsIgnoreCase(algorithm)) {
            keySpec = new DESedeKeySpec(keyMaterial);
        } else {
            keySpec = new SecretKeySpec(keyMaterial, algorithm);
        }

        // Throws NoSuchAlgorithmException when no installed provider offers a factory for this
        // name.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);

        if (logger.isDebugEnabled()) {
            logger.debug("Got SecretKeyFactory for " + algorithm + " (" +
                         keyFactory.getClass().getName() + ") from " +
                         keyFactory.getProvider().getName());
        }

        return keyFactory.generateSecret(keySpec);
    }
}
