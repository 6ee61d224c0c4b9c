package com.maverick.ssh;

public interface SshTunnel {
}
