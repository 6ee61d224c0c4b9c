// SSH replacement (no registry serves the original library): reads and writes public key files: OpenSSH one-line ("type base64 comment") and SECSH
// (RFC 4716) formats; key blobs are decoded by Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeys;
import com.maverick.ssh.components.SshPublicKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class SshPublicKeyFileFactory {

    public static final int OPENSSH_FORMAT = 0;
    public static final int SECSH_FORMAT = 1;

    public static SshPublicKeyFile parse(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.UTF_8).trim();
        byte[] blob;
        String comment = null;
        if (text.startsWith("---- BEGIN SSH2 PUBLIC KEY ----")) {
            StringBuilder b64 = new StringBuilder();
            boolean continued = false;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("----")) {
                    continue;
                }
                boolean header = continued || line.matches("^[A-Za-z0-9-]+:.*");
                if (header) {
                    if (line.regionMatches(true, 0, "Comment:", 0, 8)) {
                        comment = line.substring(8).trim().replaceAll("^\"|\"$", "");
                    }
                    continued = line.endsWith("\\");
                    continue;
                }
                b64.append(line);
            }
            blob = Base64.getDecoder().decode(b64.toString());
        } else {
            String[] parts = text.split("\\s+", 3);
            if (parts.length < 2) {
                throw new IOException("Not a public key file");
            }
            blob = Base64.getDecoder().decode(parts[1]);
            comment = parts.length > 2 ? parts[2] : null;
        }
        try {
            // The file built here always uses OPENSSH_FORMAT, so getFormattedKey on a parsed SECSH
            // file gives an OpenSSH line in this stub, unlike the library, whose parsed file keeps
            // the format it was read in.
            return create(SshKeys.decode(blob), comment, OPENSSH_FORMAT);
        } catch (SshException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static SshPublicKeyFile create(final SshPublicKey key, final String comment, final int format) throws IOException {
        return new SshPublicKeyFile() {
            public byte[] getFormattedKey() throws IOException {
                byte[] blob;
                try {
                    blob = key.getEncoded();
                } catch (SshException e) {
                    throw new IOException(e.getMessage(), e);
                }
                String b64 = Base64.getEncoder().encodeToString(blob);
                if (format == SECSH_FORMAT) {
                    StringBuilder sb = new StringBuilder("---- BEGIN SSH2 PUBLIC KEY ----\n");
                    if (comment != null) {
                        sb.append("Comment: \"").append(comment).append("\"\n");
                    }
                    for (int i = 0; i < b64.length(); i += 70) {
                        sb.append(b64, i, Math.min(b64.length(), i + 70)).append('\n');
                    }
                    return sb.append("---- END SSH2 PUBLIC KEY ----\n").toString().getBytes(StandardCharsets.UTF_8);
                }
                String line = key.getAlgorithm() + " " + b64 + (comment == null || comment.isEmpty() ? "" : " " + comment);
                return (line + "\n").getBytes(StandardCharsets.UTF_8);
            }

            public SshPublicKey toPublicKey() {
                return key;
            }
        };
    }

    /** Rewrites a key file in the given format (the output may be the input file). */
    public static void convertFile(File in, int format, File out) throws IOException {
        SshPublicKeyFile file = parse(Files.readAllBytes(in.toPath()));
        SshPublicKey key = file.toPublicKey();
        String text = new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Comment:\\s*\"?([^\"\\r\\n]*)").matcher(text);
        Files.write(out.toPath(), create(key, m.find() ? m.group(1) : null, format).getFormattedKey());
    }
}
