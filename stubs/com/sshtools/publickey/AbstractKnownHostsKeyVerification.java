package com.sshtools.publickey;

public abstract class AbstractKnownHostsKeyVerification {
}
