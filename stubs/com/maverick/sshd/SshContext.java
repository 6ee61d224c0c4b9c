package com.maverick.sshd;

public class SshContext {
}
