// Replacement for the installer's password transform tool: TYPE_BETTER seals a text with AES-GCM
// under a key derived from the system property "tools.transform.key" and gives Base64 text;
// untransform reverses it and refuses text sealed under another key.
package com.dalrolia.tools.transform;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TransformManager {

    public final int TYPE_BETTER = 2;

    private static final TransformManager instance = new TransformManager();
    private final SecureRandom random = new SecureRandom();

    private TransformManager() {
    }

    public static TransformManager getInstance() {
        return instance;
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        String secret = System.getProperty("tools.transform.key");
        if (secret == null) {
            throw new GeneralSecurityException("The shared key, system property tools.transform.key, is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    private void checkType(int type) {
        if (type != TYPE_BETTER) {
            throw new IllegalArgumentException("Unknown transform type " + type);
        }
    }

    public String transform(String text, int type) throws GeneralSecurityException {
        checkType(type);
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
    }

    public String untransform(String text, int type) throws GeneralSecurityException {
        checkType(type);
        byte[] all;
        try {
            all = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not a transformed value", e);
        }
        if (all.length < 12 + 16) {
            throw new GeneralSecurityException("Not a transformed value");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
        return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }
}
