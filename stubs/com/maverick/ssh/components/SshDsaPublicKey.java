package com.maverick.ssh.components;

public interface SshDsaPublicKey {
}
