// SSH replacement (no registry serves the original library): host key verification against a table of allowed host keys (loaded from an OpenSSH
// known_hosts file when one is named); unknown and mismatching keys go to the subclass.
package com.sshtools.publickey;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

public abstract class AbstractKnownHostsKeyVerification implements HostKeyVerification {

    private final Hashtable<String, SshPublicKey> hosts = new Hashtable<String, SshPublicKey>();

    public AbstractKnownHostsKeyVerification(String knownHostsFile) throws SshException {
        if (knownHostsFile != null && new File(knownHostsFile).isFile()) {
            try {
                for (String line : Files.readAllLines(new File(knownHostsFile).toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+", 2);
                    if (parts.length == 2 && !parts[0].startsWith("#")) {
                        for (String host : parts[0].split(",")) {
                            hosts.put(host, SshPublicKeyFileFactory.parse(parts[1].getBytes(StandardCharsets.UTF_8)).toPublicKey());
                        }
                    }
                }
            } catch (IOException e) {
                throw new SshException("Unable to read " + knownHostsFile + ": " + e.getMessage(), e);
            }
        }
    }

    public abstract void onHostKeyMismatch(String host, SshPublicKey allowedKey, SshPublicKey actualKey) throws SshException;

    public abstract void onUnknownHost(String host, SshPublicKey key) throws SshException;

    /**
     * The always flag is ignored in this stub: the key goes only into the in-memory table and is
     * never written to the known_hosts file, unlike the library, which saves it to that file when
     * always is true.
     */
    public void allowHost(String host, SshPublicKey key, boolean always) {
        hosts.put(host, key);
    }

    public Hashtable allowedHosts() {
        return hosts;
    }

    public boolean verifyHost(String host, SshPublicKey key) throws SshException {
        Hashtable allowed = allowedHosts();
        SshPublicKey known = (SshPublicKey) allowed.get(host);
        if (known == null) {
            onUnknownHost(host, key);
            known = (SshPublicKey) allowedHosts().get(host);
            return known != null && known.equals(key);
        }
        if (!known.equals(key)) {
            onHostKeyMismatch(host, known, key);
            return false;
        }
        return true;
    }
}
