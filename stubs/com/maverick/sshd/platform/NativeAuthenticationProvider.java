package com.maverick.sshd.platform;

public interface NativeAuthenticationProvider {
}
