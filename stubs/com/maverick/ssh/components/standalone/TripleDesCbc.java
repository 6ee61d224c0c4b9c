// SSH replacement (no registry serves the original library): names the SSH cipher "3des-cbc"; the cipher itself is Apache MINA SSHD's.
package com.maverick.ssh.components.standalone;

public class TripleDesCbc {

    public static final String NAME = "3des-cbc";
}
