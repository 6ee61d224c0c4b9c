package com.maverick.ssh;

public interface SshClient {
}
