package com.maverick.ssh;

public interface SshAuthentication {
}
