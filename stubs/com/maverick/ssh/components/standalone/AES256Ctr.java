// SSH replacement (no registry serves the original library): names the SSH cipher "aes256-ctr"; the cipher itself is Apache MINA SSHD's.
package com.maverick.ssh.components.standalone;

public class AES256Ctr {

    public static final String NAME = "aes256-ctr";
}
