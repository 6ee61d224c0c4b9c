package com.maverick.ssh;

public interface HostKeyVerification {
}
