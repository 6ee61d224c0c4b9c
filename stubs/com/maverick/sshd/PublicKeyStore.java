package com.maverick.sshd;

public interface PublicKeyStore {
}
