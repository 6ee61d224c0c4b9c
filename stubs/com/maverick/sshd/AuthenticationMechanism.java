package com.maverick.sshd;

public interface AuthenticationMechanism {
}
