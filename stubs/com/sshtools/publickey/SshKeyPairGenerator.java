package com.sshtools.publickey;

public class SshKeyPairGenerator {
}
