// SSH replacement (no registry serves the original library): host-based authentication with the client host's key pair.
package com.maverick.ssh2;

import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

/**
 * Only stores the user, client host name and key pair; its method name is fixed as "hostbased".
 */
public class Ssh2HostbasedAuthentication implements AuthenticationClient {

    private String username;
    private String clientHostname;
    private SshPublicKey publicKey;
    private SshPrivateKey privateKey;

    public void setUsername(String username) { this.username = username; }
    public String getUsername() { return username; }
    public void setClientHostname(String clientHostname) { this.clientHostname = clientHostname; }
    public String getClientHostname() { return clientHostname; }
    public void setPublicKey(SshPublicKey publicKey) { this.publicKey = publicKey; }
    public SshPublicKey getPublicKey() { return publicKey; }
    public void setPrivateKey(SshPrivateKey privateKey) { this.privateKey = privateKey; }
    public SshPrivateKey getPrivateKey() { return privateKey; }
    public String getMethod() { return "hostbased"; }
}
