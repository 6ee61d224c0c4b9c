// SSH replacement (no registry serves the original library): names the SSH cipher "aes192-cbc"; the cipher itself is Apache MINA SSHD's.
package com.maverick.ssh.components.standalone;

public class AES192Cbc {

    public static final String NAME = "aes192-cbc";
}
