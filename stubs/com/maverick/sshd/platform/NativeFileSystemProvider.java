package com.maverick.sshd.platform;

public interface NativeFileSystemProvider {
}
