// SSH replacement (no registry serves the original library): names the SSH cipher "blowfish-cbc"; the cipher itself is Apache MINA SSHD's.
package com.maverick.ssh.components.standalone;

public class BlowfishCbc {

    public static final String NAME = "blowfish-cbc";
}
