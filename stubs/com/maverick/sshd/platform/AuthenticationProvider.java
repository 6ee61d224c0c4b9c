package com.maverick.sshd.platform;

public class AuthenticationProvider {
}
