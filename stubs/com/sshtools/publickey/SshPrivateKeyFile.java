package com.sshtools.publickey;

public interface SshPrivateKeyFile {
}
