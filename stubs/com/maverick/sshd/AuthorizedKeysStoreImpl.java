package com.maverick.sshd;

public class AuthorizedKeysStoreImpl {
}
