package com.maverick.sshd;

public class AuthenticationProtocol {
}
