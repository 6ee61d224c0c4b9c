// SSH replacement (no registry serves the original library): public key authentication.
package com.maverick.ssh;

import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.AuthenticationClient;

/**
 * Only stores the username and key pair; its method name is always publickey.
 */
public class PublicKeyAuthentication implements AuthenticationClient {

    private String username;
    private SshPublicKey publicKey;
    private SshPrivateKey privateKey;

    public void setUsername(String username) { this.username = username; }
    public String getUsername() { return username; }
    public void setPublicKey(SshPublicKey publicKey) { this.publicKey = publicKey; }
    public SshPublicKey getPublicKey() { return publicKey; }
    public void setPrivateKey(SshPrivateKey privateKey) { this.privateKey = privateKey; }
    public SshPrivateKey getPrivateKey() { return privateKey; }
    public String getMethod() { return "publickey"; }
}
