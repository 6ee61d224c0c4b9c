package com.sshtools.publickey;

public class SshPublicKeyFileFactory {
}
