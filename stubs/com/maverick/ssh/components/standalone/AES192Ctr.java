// SSH replacement (no registry serves the original library): names the SSH cipher "aes192-ctr"; the cipher itself is Apache MINA SSHD's.
package com.maverick.ssh.components.standalone;

public class AES192Ctr {

    public static final String NAME = "aes192-ctr";
}
