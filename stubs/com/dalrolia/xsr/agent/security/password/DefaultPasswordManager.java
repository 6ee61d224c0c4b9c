// Stand-in for the DMZ router agent library (no router agent is reachable here): keeps one password
// in a file, Base64-encoded, and reads it back.
package com.dalrolia.xsr.agent.security.password;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class DefaultPasswordManager {

    public void storePassword(byte[] clearPassword, File file) throws PasswordManagerException {
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Files.write(file.toPath(), Base64.getEncoder().encode(clearPassword));
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot write password file " + file, e);
        }
    }

    public byte[] getPassword(File file) throws PasswordManagerException {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
            return Base64.getDecoder().decode(text);
        } catch (IOException | IllegalArgumentException e) {
            throw new PasswordManagerException("Cannot read password file " + file, e);
        }
    }
}
