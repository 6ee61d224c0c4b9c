package com.maverick.ssh.components;

public interface SshPublicKey {
}
